/*
 * Stores one group file row, then writes its downloaded copy and an empty partial copy straight to
 * disk beside it. After deleteGroupFile, the row lookup by file id and version must find nothing
 * and both files must be gone.
 */
package com.youdao.note.datasource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupUserMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A group file that was downloaded is deleted: its row and its downloaded copy (and the partial
 * .tmp copy) leave the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteGroupFileTest {

    @Test
    public void deletingAGroupFileRemovesItsDownloadedCopy() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        GroupUserMeta me = new GroupUserMeta();
        me.setUserID("u1");
        GroupFileMeta meta = new GroupFileMeta();
        meta.setGroupID(7);
        meta.setFileID(123);
        meta.setVersion(4);
        meta.setParentID(0);
        meta.setFileName("a.pdf");
        meta.setCreator(me);
        meta.setModifier(me);
        assertTrue(ds.insertOrUpdateGroupFileMeta(meta));
        // The copy's path comes from the group file cache root plus the meta's relative path, so
        // the delete has to find the file from the meta alone.
        File copy = new File(ds.getGroupFileCache().getAbsolutePath(meta.genRelativePath()));
        copy.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(copy);
        out.write(new byte[] {1, 2, 3});
        out.close();
        // The partial copy is named as the full copy's path plus ".tmp".
        File partial = new File(copy.getPath() + ".tmp");
        partial.createNewFile();

        ds.deleteGroupFile(meta);

        // Looked up with the same file id 123 and version 4 that were stored.
        assertNull(ds.getGroupFileMetaById(123, 4));
        assertFalse(partial.exists());
        assertFalse(copy.exists());
    }
}
