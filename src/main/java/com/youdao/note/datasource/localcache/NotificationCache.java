/*
 * Keeps notifications as JSON files in the cache's data directory and reads them back. getAllFiles
 * picks the files whose names are made only of digits. getAllData parses each of them into
 * NotificationData and sorts the result by id, newest id first. The two clean methods delete
 * directory entries, either all of them or those ending in a given suffix.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.note.data.NotificationData;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * 缓存通知
 *
 */
public class NotificationCache extends AbstractLocalCache {

    public NotificationCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "Notification";
    }

    /**
     * Deletes only the entries whose names end with the given suffix. For example, "5.bak" matches
     * ".bak" but "5" does not. A missing directory makes listFiles return null, so nothing
     * happens.
     */
    public void clean(String  endWith) {
        File direct = new File(this.getDataPath());
        File[] fs = direct.listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f.getName().endsWith(endWith)) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Deletes every entry listed in the data directory, whatever its name.
     */
    public void clean() {
        File direct = new File(this.getDataPath());
        File[] fs = direct.listFiles();
        if (fs != null) {
            for (File f : fs) {
                f.delete();
            }
        }
    }


    public boolean exist() {
        return FileUtils.exist(getDataPath());
    }

    /**
     * Returns null, never an empty array, when the directory is missing or no file name is all
     * digits. For example, "1024" is kept while "1024.json" is skipped.
     */
    public File[] getAllFiles() {
        File[] files = null;
        if (exist()) {
            File direct = new File(this.getDataPath());
            File[] fs = direct.listFiles();
            ArrayList<File> res = new ArrayList<File>();

            for (int i = 0; i < fs.length; i++) {
                if (TextUtils.isDigitsOnly(fs[i].getName())) {
                    res.add(fs[i]);
                }
            }
            if (res.size() > 0) {
                files = res.toArray(new File[res.size()]);
            }
        }
        return files;
    }

    /**
     * Reads and parses each file separately, so one unreadable or malformed file is logged and
     * skipped instead of aborting the whole read. Returns null when there are no files or none of
     * them parse.
     */
    public NotificationData[] getAllData() {
        NotificationData[] datas = null;
        File[] files = getAllFiles();
        if (files != null && files.length > 0) {
            // This first array keeps nulls in the slots of files that failed to parse. It is
            // replaced below by one built from the list of successes only.
            datas = new NotificationData[files.length];
            ArrayList<NotificationData> notifications = new ArrayList<NotificationData>();
            for (int i = 0; i < files.length; i++) {
                try {
                    JSONObject jsonObject = new JSONObject(FileUtils.readFromFileAsStr(files[i].getAbsolutePath()));
                    datas[i] = NotificationData.fromJsonObject(jsonObject);
                    notifications.add(datas[i]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (notifications.size() > 0) {
                datas = new NotificationData[notifications.size()];
                datas = notifications.toArray(datas);
                // Sorts in descending id order via ByIdComparator.
                Arrays.sort(datas, new ByIdComparator());
            } else {
                datas = null;
            }
        }
        return datas;
    }

    /**
     * Orders notifications by id, larger ids first. For example, with ids 5 and 9 the difference
     * is -4, so compare returns 1 and 9 sorts ahead of 5.
     */
    class ByIdComparator  implements Comparator {

		@Override
		public final int compare(Object pFirst, Object pSecond) {
			long aFirstWeight = ((NotificationData) pFirst).getId();
			long aSecondWeight = ((NotificationData) pSecond).getId();
			long aDiff = aFirstWeight - aSecondWeight;

			return  aDiff < 0 ? 1 : aDiff > 0 ? -1 : 0 ;
		}
    }
}
