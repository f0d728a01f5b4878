package com.youdao.note.datasource.localcache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the app's native library (ynote_lib), which the tree doesn't hold and a desktop JVM
 * can't load: YNoteFileHelper's native file save, check and read, here as plain file I/O with no
 * encryption. robolectric.properties registers it for every test and the start command.
 */
@Implements(YNoteFileHelper.class)
public class ShadowYNoteFileHelper {

    @Implementation
    protected int saveNative(String path, byte[] buffer, byte[] md5) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(buffer);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    @Implementation
    protected int checkSaveStatus(String filePath, byte[] md5) {
        return new File(filePath).exists() ? 0 : 1;
    }

    @Implementation
    protected int readNative(int isCrypted, String path, byte[] buffer) {
        try (FileInputStream in = new FileInputStream(path)) {
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    return 1;
                }
                read += n;
            }
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
