/*
 * Reads a shorthand note's JSON file and rebuilds its records for viewing, together with total
 * duration, total size, local audio paths and whether all audio is present. initResourceMetaMap
 * first indexes the note's shorthand resources by resource id, and each record is then matched by
 * its recordID. Records without text, with zero size or without a matching resource still count
 * toward the time and size totals but are not listed. An IO or JSON error stops parsing, and the
 * method returns mShorthandViewFileData, which stays null if no load has completed.
 */
package com.youdao.note.loader;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ShorthandMeta;
import com.youdao.note.data.ShorthandViewFileData;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.BaseResourceCache;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YDocShorthandViewFileLoader extends OneTimeAsyncTaskLoader<ShorthandViewFileData> {
    private NoteMeta mNoteMeta;
    private List<ShorthandMeta> mShorthandList;
    private List<String> mPaths;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    private YNoteActivity mActivity;
    /**
     * Keys are resource ids; only ShorthandResourceMeta instances are kept.
     */
    private Map<String, ShorthandResourceMeta> mResourceMetaMap;
    private ShorthandViewFileData mShorthandViewFileData;
    /**
     * Accumulated over all records, including skipped ones; becomes the total time of the result.
     */
    private long mTotalTimeMs = 0;

    public YDocShorthandViewFileLoader(YNoteActivity mActivity, NoteMeta mNoteMeta) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mShorthandList = new ArrayList<>();
        this.mPaths = new ArrayList<>();
        this.mNoteMeta = mNoteMeta;
    }

    @Override
    public ShorthandViewFileData loadInBackground() {
        initResourceMetaMap();
        BaseResourceCache cache = mDataSource.getResourceCache(11);
        String noteContent;
        // Turns false once any listed record's resource is not marked downloaded or its file is
        // missing, and is not rechecked after that.
        boolean isAllResourceDowmloaded = true;
        try {
            String path = mDataSource.getNoteCache(mNoteMeta.getDomain())
                    .getAbsolutePath(mNoteMeta.genRelativePath());
            noteContent = FileUtils.readFromFileAsStr(path);
            final JSONObject contentObject = new JSONObject(noteContent);
            final JSONArray shorthandItemJosn = contentObject.getJSONArray("recordList");
            if (shorthandItemJosn == null) {
                return mShorthandViewFileData;
            }
            long totalResourceSize = 0;
            for (int i = 0, length = shorthandItemJosn.length(); i < length; i++) {
                ShorthandMeta shorthandMeta = new ShorthandMeta();
                final JSONObject shorthandItemObject = shorthandItemJosn.getJSONObject(i);

                // recordDuration is in seconds (with a fraction) and is converted to milliseconds
                // here. Each record starts where the previous ones end. For example, with
                // durations 2.5 and 5, the second record starts at 2500 and the total is 7500.
                long recordTime = (long) (shorthandItemObject.getDouble("recordDuration") * 1000);
                String recordTextContent = shorthandItemObject.getString("recordTextContent");
                long recordSize = shorthandItemObject.getLong("recordSize");
                String recordNoteID = shorthandItemObject.getString("noteID");
                String recordRecordID = shorthandItemObject.getString("recordID");
                // Records written without a version get -1.
                int recordVersion = shorthandItemObject.optInt("recordVersion", -1);
                // The size total includes records that are skipped below.
                totalResourceSize += recordSize;
                shorthandMeta.setRecordDuration(recordTime);
                shorthandMeta.setRecordTextContent(recordTextContent);
                shorthandMeta.setRecordSize(recordSize);
                shorthandMeta.setNoteID(recordNoteID);
                shorthandMeta.setRecordID(recordRecordID);
                // The start time is set before this record's duration is added, so the first
                // record starts at 0.
                shorthandMeta.setRecordStartTime(mTotalTimeMs);
                shorthandMeta.setRecordVersion(recordVersion);
                mTotalTimeMs += recordTime;
                // Skipped records have already advanced the timeline, so later records keep their
                // offsets.
                if (recordTextContent == null || recordSize == 0) {
                    continue;
                }
                ShorthandResourceMeta resourceMeta = mResourceMetaMap.get(recordRecordID);
                // The record and its path are added together, so mShorthandList and mPaths stay
                // index-aligned.
                if (resourceMeta != null) {
                    String resourcePath = cache.getAbsolutePath(resourceMeta.genRelativePath());
                    mShorthandList.add(shorthandMeta);
                    if (isAllResourceDowmloaded) {
                        // A resource counts as present only if it is marked downloaded and its
                        // file exists at the cache path.
                        if (resourceMeta.isDownloaded()) {
                            if (!FileUtils.exist(resourcePath)) {
                                isAllResourceDowmloaded = false;
                            }
                        } else {
                            isAllResourceDowmloaded = false;
                        }
                    }
                    mPaths.add(resourcePath);
                }
            }
            mShorthandViewFileData = new ShorthandViewFileData();
            // The raw JSON array is kept alongside the parsed list and still contains the skipped
            // records.
            mShorthandViewFileData.setmShorthandListItemJosn(shorthandItemJosn);
            mShorthandViewFileData.setShorthandList(mShorthandList);
            mShorthandViewFileData.setmTotalTime(mTotalTimeMs);
            mShorthandViewFileData.setResourceSize(totalResourceSize);
            mShorthandViewFileData.setFilePaths(mPaths);
            mShorthandViewFileData.setAllResourceDownlloaded(isAllResourceDowmloaded);

        } catch (IOException e) {
            // IO errors are passed to checkException with the loader's context, and the method
            // returns without a new result.
            UIUtilities.checkException(getContext(), e);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mShorthandViewFileData;

    }

    /**
     * Builds mResourceMetaMap from all resources of the note; it must run before the record loop,
     * which looks records up by recordID.
     */
    private void initResourceMetaMap() {
        mResourceMetaMap = new HashMap<>();
        List<BaseResourceMeta> resourceMetas =
                mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId());
        for (BaseResourceMeta meta : resourceMetas) {
            if (meta instanceof ShorthandResourceMeta) {
                mResourceMetaMap.put(meta.getResourceId(), (ShorthandResourceMeta) meta);
            }
        }
    }
}
