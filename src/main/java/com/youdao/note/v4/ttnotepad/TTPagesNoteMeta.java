/*
 * Represents one page-based note built from rows of the page query, where each row carries the
 * note's fields plus a single page. combine merges rows with the same note id so that one object
 * collects every page of the note in row order. On conversion it writes the description, then the
 * background music file if it exists, then a thumbnail image resource for each page whose image
 * file is found, a newline, and finally the base class output.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.utils.CursorHelper;

import java.util.ArrayList;
import java.util.List;

class TTPagesNoteMeta extends TTBaseNoteMeta implements TTCombinable
{
    private int mType;
    private String mBgMusicPath;
    
    /**
     * Pages in the order their rows were combined, which is page-number order from the query.
     */
    private List<PageImageBase> mPageImageArray = new ArrayList<PageImageBase>();
    
    @Override
    public void setFromCursor(Cursor cursor)
    {        
        super.setFromCursor(cursor);
        
        CursorHelper cursorHelper = new CursorHelper(cursor);
        mBgMusicPath = cursorHelper.getString("background_music");
        mType = cursorHelper.getInt("type");
        
        // Each row resets the list to exactly its own page; further pages arrive only through
        // combine.
        mPageImageArray.clear();
        PageImageBase fmCur = new PageImageBase();
        fmCur.setFromCurser(cursor);
        mPageImageArray.add(fmCur);
    }

    @Override
    public boolean combine(Object curObj)
    {
        // Merges only another object of exactly this class with the same note id, appending its
        // pages after these; in every other case returns false and leaves both unchanged.
        if (curObj != this && curObj.getClass() == this.getClass())
        {
            TTPagesNoteMeta another = (TTPagesNoteMeta) curObj;
            if (another.getNoteId() == this.getNoteId())
            {
                mPageImageArray.addAll(another.mPageImageArray);
                return true;
            }
        }
        return false;
    }
    
    public PageImageBase[] getAllPages()
    {
        PageImageBase[] values = new PageImageBase[mPageImageArray.size()];
        return mPageImageArray.toArray(values);
    }
    
    private void setAllPages(TTConvertedSource outputSrc)
    {
        for (PageImageBase curPage : mPageImageArray)
        {
            String pageImgPath = curPage.getPagePath();
            if (pageImgPath != null)
            {
                // The thumbnail path has no extension, so each supported image extension is tried
                // under the note's store path; the resource name itself omits the store path, and
                // pages with no matching file are skipped.
                String extension = TTNotepadImporter.checkImageExistWithoutExtentsion(
                        getStorePath() + pageImgPath);
                if (extension != null)
                    outputSrc.addResource(null, pageImgPath + extension, false, -1);
            }
        }
    }
    
    private void setBgMusic(TTConvertedSource outputSrc)
    {
        if (mBgMusicPath != null)
        {
            long fileLength = TTNotepadImporter.checkNonDirFileLength(
                    getStorePath() + mBgMusicPath);
            // Added only when the file exists, with its real length, while page images pass -1.
            if (fileLength >= 0)
                outputSrc.addResource(null, mBgMusicPath, false, fileLength);
        }
    }
    
    @Override
    protected void innerConvert(TTConvertedSource outputSrc)
    {
        String convertedText = getDescription();
        if (!TextUtils.isEmpty(convertedText))
        {
            outputSrc.addContent(convertedText);
        }
        
        setBgMusic(outputSrc);
        setAllPages(outputSrc);
        
        // Separates the resources from the content written by the base class.
        outputSrc.addContent("\n");    

        super.innerConvert(outputSrc);
    }

    public class PageImageBase
    {
        private static final String PAGE_PATH = "/page_xml/";
        private static final String PAGE_EXTENTION = ".xml";
        private static final String PAGE_IMAGE_PATH_FORMAT = "/page_thumbnail/%s";
        
        private String mPagePath;
        
        /**
         * 将 /page_xml/name.xml 形式的页面路径转换为 /page_thumbnail/name 缩略图路径（不含扩展名），
         * 其他形式的路径置为null
         */
        public void setFromCurser(Cursor cursor)
        {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            mPagePath = cursorHelper.getString("xml_path");
            // E.g. "/page_xml/p1.xml" becomes "/page_thumbnail/p1", while "/page_xml/p1.png"
            // becomes null and is later skipped by setAllPages.
            if (mPagePath.startsWith(PAGE_PATH) && mPagePath.endsWith(PAGE_EXTENTION))
            {
                String pageFileName = mPagePath.substring(PAGE_PATH.length(), 
                        mPagePath.length() - PAGE_EXTENTION.length());
                mPagePath = String.format(PAGE_IMAGE_PATH_FORMAT, pageFileName);
            }
            else
            {
                mPagePath = null;
            }
        }

        public String getPagePath()
        {
            return mPagePath;
        }
    }
}
