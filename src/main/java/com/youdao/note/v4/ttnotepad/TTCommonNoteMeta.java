/*
 * Converts one common (text) note row into a TTConvertedSource. setFromCursor must run first: it
 * fills the base fields and then this class's content, time, importance and completion values.
 * innerConvert then writes, in order, the body parsed as XML (text plus resource placeholders), a
 * newline, formatted time lines, an importance label, a completion label, and finally whatever
 * super.innerConvert appends. The inner ContentParser reads the outer mContent and store path and
 * writes into the same TTConvertedSource.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;
import android.util.Xml;

import com.youdao.corp.R;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TTCommonNoteMeta extends TTBaseNoteMeta {

    /**
     * The note body as an XML fragment. ContentParser wraps it in a tt-content root element before
     * it parses it.
     */
    private String mContent = null;
    private String mStartTime = null;
    private String mEndTime = null;
    private String mImportant = null;
    /**
     * -1 means the flag was not read. Only TTCOMPLETION.YES (4) produces a completion line, so
     * every other value, this default included, adds nothing.
     */
    private int mIsCompleted = -1;
    
    /**
     * Each pattern gets exactly one argument through String.format in the set* methods. The
     * patterns are loaded from app resources when the object is built, through
     * YNoteApplication.getInstance().
     */
    private final String mFmtStartTime = getResourceString(R.string.tt_start_time);
    private final String mFmtEndTime = getResourceString(R.string.tt_end_time);
    private final String mFmtImportant = getResourceString(R.string.tt_important);
    private final String mFmtComplete = getResourceString(R.string.tt_complete);
    
    public TTCommonNoteMeta() {
        
    }
    
    @Override
    public void setFromCursor(Cursor cursor) {
        // super reads the shared book columns. This class then takes the content, time, importance
        // and completion columns from the same cursor row.
        super.setFromCursor(cursor);
        
        final CursorHelper helper = new CursorHelper(cursor);
        
        mContent = helper.getString(TT_COMMON_NOTE_TABLE.CONTENT);
        mStartTime = helper.getString(TT_BOOK_TABLE.STARTTIME);
        mEndTime = helper.getString(TT_BOOK_TABLE.ENDTIME);
        mImportant = helper.getString(TT_BOOK_TABLE.IMPORTANTFLAG);
        mIsCompleted = helper.getInt(TT_BOOK_TABLE.COMPLETEFLAG);
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder((super.toString()));
        
        builder.append("<content, " + mContent + ">");
        
        builder.append("<startTime, " + mStartTime + ">");
        
        builder.append("<endTime, " + mEndTime + ">");
        
        builder.append("<importantFlag, " + mImportant + ">");
        
        builder.append("<completeFlag, " + mIsCompleted + ">");
        
        return builder.toString();
    }
    
    /**
     * Times are stored as strings holding a long. Each non-null time is parsed with Long.valueOf,
     * so a non-numeric value throws NumberFormatException out of innerConvert. The start line is
     * always written before the end line.
     */
    private void setStartEndTime(TTConvertedSource cvtSrc) {
        String srcStr = mStartTime;
        String desStr;
        if (srcStr != null) {
            desStr = String.format(mFmtStartTime, StringUtils.getPrettyTime4(Long.valueOf(srcStr)));
            cvtSrc.addContent(desStr);
        }
        
        srcStr = mEndTime;
        if (srcStr != null) {
            desStr = String.format(mFmtEndTime, StringUtils.getPrettyTime4(Long.valueOf(srcStr)));
            cvtSrc.addContent(desStr);
        }
    }
    
    private void setImportance(TTConvertedSource cvtSrc) {
        final String srcStr = mImportant;
        if (srcStr == null) {
            return;
        }
        
        // 0 means no match. Only "1", "2" and "3" map to a label; any other flag value adds no
        // line.
        int id = 0;
        if (TTIMPORTANCE.LOW.equals(srcStr)) {
            id = R.string.tt_imp_low;
        } else if (TTIMPORTANCE.MEDIUM.equals(srcStr)) {
            id = R.string.tt_imp_medium;
        } else if (TTIMPORTANCE.HIGH.equals(srcStr)) {
            id = R.string.tt_imp_high;
        }
        
        if (id != 0) {
            String desStr = String.format(mFmtImportant, getResourceString(id));
            cvtSrc.addContent(desStr);
        }
    }
    
    private void setCompletion(TTConvertedSource cvtSrc) {
        if (mIsCompleted == TTCOMPLETION.YES) {
            String desStr = String.format(mFmtComplete, getResourceString(R.string.yes));
            cvtSrc.addContent(desStr);
        }
    }
    
    private void parserContent(TTConvertedSource cvtSrc) {
        ContentParser parser = new ContentParser(cvtSrc);
        parser.parserContent();
    }
    
    @Override
    protected void innerConvert(TTConvertedSource cvtSrc) {
        
        // The call order sets the layout of the note text: body, newline, times, importance,
        // completion, then super's output. Moving a call moves its text.
        parserContent(cvtSrc);
        
        cvtSrc.addContent("\n");
        
        setStartEndTime(cvtSrc);
        
        setImportance(cvtSrc);
        
        setCompletion(cvtSrc);
        
        super.innerConvert(cvtSrc);
    }
    
    private class ContentParser implements TTResourceInfo {

        private static final String TT_CONTENT_TAG = "tt-content";
        private static final String TT_CONTENT_HEAD_TAG = "<" + TT_CONTENT_TAG + ">";
        private static final String TT_CONTENT_TAIL_TAG = "</" + TT_CONTENT_TAG + ">";
        
        private TTConvertedSource mCvtSrc = null;
        
        public ContentParser(TTConvertedSource cvtSrc) {
            mCvtSrc = cvtSrc;
        }
        
        /**
         * On any parse failure, two newlines are appended. Text and resources added before the
         * failure stay in the output.
         */
        private String getExceptionStr(Exception e) {
            return "\n\n";
        }

        public void parserContent() {

            // The wrapper gives the fragment one root element, because the content may mix bare
            // text with resource tags.
            final String ttContent = TT_CONTENT_HEAD_TAG + mContent + TT_CONTENT_TAIL_TAG;
            
            final StringReader in = new StringReader(ttContent);
            
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in);
                
                parser.nextTag();
                readContent(parser);
                
            } catch (Exception e) {
                e.printStackTrace();
                mCvtSrc.addContent(getExceptionStr(e));
                
            } finally {
                in.close();
                // Drops the target so the parser writes nothing after it finishes. The outer
                // parserContent builds a new parser for each conversion.
                mCvtSrc = null;
            }
        }
        
        private void readContent(XmlPullParser parser) throws XmlPullParserException, IOException {
            
            parser.require(XmlPullParser.START_TAG, null, TT_CONTENT_TAG);
            // readResource and skip consume nested elements completely, so the first END_TAG seen
            // here is the closing tt-content.
            while (parser.next() != XmlPullParser.END_TAG) {
                
                if (parser.getEventType() == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    // Markers such as "[seq_01]" and "[seq_02]" become "*".
                    text = text.replaceAll("\\[seq_0[1,2]\\]", "*"); 
                    mCvtSrc.addContent(text);
                    
                } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (IMAGE_TAG.equals(name)) {
                        readResource(parser, IMAGE_TAG);
                    } else if (AUDIO_TAG.equals(name)) {
                        readResource(parser, AUDIO_TAG);
                    } else if (VIDEO_TAG.equals(name)){
                        readResource(parser, VIDEO_TAG);
                    } else if (MEDIA_TAG.equals(name)){
                        readResource(parser, MEDIA_TAG);
                    } else {
                        skip(parser);
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, null, TT_CONTENT_TAG);
            
        }
        
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nesting until the matching end tag is reached. For <b><i>x</i></b> the depth
            // goes 1, 2, 1, 0, and the parser stops on </b>.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                }
            }
        }
        
        private void readResource(XmlPullParser parser, final String tagName)
                throws XmlPullParserException, IOException {
            
            parser.require(XmlPullParser.START_TAG, null, tagName);
            
            final String src = parser.getAttributeValue(null, "src");
            String name = parser.getAttributeValue(null, "name");
            
            // The identity comparison holds because readContent passes the TTResourceInfo
            // constants themselves.
            if (tagName == AUDIO_TAG) {
                name = addAudioExtensionIfNeed(name, src);
            }
            
            // Images are only checked for existence and are passed length -1, so they never reach
            // the size limit. Other media need a non-negative length. A missing file adds nothing,
            // not even a placeholder.
            if (tagName == IMAGE_TAG) {
                if (TTNotepadImporter.checkFileExist(getStorePath() + src)) {
                    mCvtSrc.addResource(name, src, false, -1);
                }
            } else {
                long length = TTNotepadImporter.checkNonDirFileLength(getStorePath() + src);
                if (length >= 0) {
                    mCvtSrc.addResource(name, src, false, length);
                }
            }
            
            // The element must be empty. Non-whitespace text makes nextTag throw, and a child
            // element fails require; either way the whole parse drops into parserContent's catch.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, tagName);
            
        }
        
        /**
         * Appends the extension after src's last dot when name lacks it. For example, src
         * "rec/a.amr" with name "memo" gives "memo.amr", while "memo.amr" stays as it is.
         */
        private String addAudioExtensionIfNeed(String name, String src) {
            int index;
            index = src.lastIndexOf(".");
            if (index != -1) {
                String str = src.substring(index, src.length());
                if (!name.endsWith(str)) {
                    name += str;
                }
            }
            return name;
        }
    }

}
