/*
 * Lowers the static resource cache limit, stores ten-byte pictures one after another and lets the
 * cache manager's background clean-up run. The oldest clean picture's file must be gone
 * afterwards, while the dirty one keeps both its file and its row.
 */
package com.youdao.note.datasource.localcache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.ImageResource;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * When the cached resources outgrow their limit, the oldest clean ones are removed from the disk;
 * resources with unsynced changes stay, and a resource deleted earlier does not stop the clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanResourceCacheTest {

    private final long mOldLimit = CacheManager.MAX_CACHE_RESOURCE_SIZE;

    @After
    public void restoreLimit() {
        // The limit is static and shared across tests in the same JVM, so it is restored here.
        CacheManager.MAX_CACHE_RESOURCE_SIZE = mOldLimit;
    }

    private static ImageResource picture(DataSource ds, boolean dirty) throws InterruptedException {
        Thread.sleep(5); // distinct touch times, oldest first
        ImageResource image = ResourceUtils.genEmptyImageResource(null);
        image.getMeta().setNoteId("note1");
        image.getMeta().setDirty(dirty);
        image.getMeta().setDownloaded(true);
        image.setContentBytes(new byte[10]);
        image.getMeta().setLength(10);
        assertTrue(ds.insertOrUpdateResource(image));
        return image;
    }

    @Test
    public void oldestCleanPicturesAreRemovedOverTheLimit() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // At 25 bytes with ten-byte pictures, the two live pictures "old" and "edited" hold 20
        // bytes, and the fourth picture brings the total to 30, over the limit.
        CacheManager.MAX_CACHE_RESOURCE_SIZE = 25;
        // This picture is deleted at once, so the clean-up meets a resource that is no longer
        // there before it reaches the live ones.
        ImageResource deleted = picture(ds, false);
        ds.deleteResource(deleted.getMeta());
        ImageResource old = picture(ds, false);
        ImageResource edited = picture(ds, true);
        File oldFile = new File(ds.getResourcePath(old.getMeta()));
        File editedFile = new File(ds.getResourcePath(edited.getMeta()));
        assertTrue(oldFile.exists());

        picture(ds, false); // goes over the limit: the cleaner starts
        // Polls for up to 100 × 50 ms, about five seconds, until the background cleaner reports it
        // has finished.
        for (int i = 0; i < 100 && ds.getCacheManager().isCleaning(); i++) {
            Thread.sleep(50);
        }

        // old is the oldest clean picture, so it is the one removed; edited is dirty and must
        // stay.
        assertFalse(oldFile.exists());
        assertTrue(editedFile.exists());
        assertTrue(ds.existResource(edited.getMeta()));
    }
}
