/*
 * Stream helpers: copying one stream into another in 4096-byte chunks, reading a whole stream into
 * bytes or UTF-8 text, writing a byte array, and closing without throwing. None of them closes the
 * streams passed in; the caller closes them, for example with closeQuietly.
 */
package com.youdao.note.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流的读写与关闭
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Accepts null, and drops any IOException from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** 把输入流全部写入输出流，返回复制的字节数 */
    public static long copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // Reads until end of stream (-1). The count is a long, so streams over 2 GB are counted
        // correctly.
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        copy(is, os);
        return os.toByteArray();
    }

    /** 以 UTF-8 读出整个流 */
    public static String toString(InputStream is) throws IOException {
        return new String(toByteArray(is), "UTF-8");
    }

    /**
     * A null array writes nothing.
     */
    public static void write(byte[] data, OutputStream os) throws IOException {
        if (data != null) {
            os.write(data);
        }
    }
}
