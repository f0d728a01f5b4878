/*
 * Stores handwritten characters in a zip package and reads them back, and turns captured touch
 * events into a stroke string. persist writes each character's entries named by its list position,
 * then writes the index last. load first buffers every entry in memory, then rebuilds the
 * characters from the index, matching bitmap and stroke entries by position. The index alone
 * decides how many characters come back, so a character whose png or strokes entry is absent loads
 * with a null bitmap or null strokes.
 */
package com.youdao.note.data.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.youdao.note.utils.image.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One handwritten character of a handwrite resource: its bitmap, its strokes and its kind
 * (0 character, 1 line break, 2 blank). A handwrite resource keeps its characters in a zip
 * package: characters.json lists the kinds in order, and <index>.png / <index>.strokes hold each
 * character's bitmap and strokes.
 */
public class HandwriteCharacter {
    public static final int TYPE_HANDWRITE = 0;
    public static final int TYPE_RETURN = 1;
    public static final int TYPE_BLANK = 2;

    private static final String INDEX_ENTRY = "characters.json";
    private static final String PNG = ".png";
    private static final String STROKES = ".strokes";

    private Bitmap mBitmap;
    private String mStrokes;
    /**
     * Defaults to a written character; load overwrites it with the stored value.
     */
    private int mCharacterType = TYPE_HANDWRITE;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public String getStrokes() {
        return mStrokes;
    }

    public void setStrokes(String strokes) {
        mStrokes = strokes;
    }

    /**
     * Strokes are kept as a JSON array of strokes, each a flat array x0, y0, x1, y1, ...
     */
    public void setStrokes(List<ArrayList<MotionEvent>> strokeList) {
        // A null list clears the strokes, so persist then writes no strokes entry for this
        // character.
        if (strokeList == null) {
            mStrokes = null;
            return;
        }
        JSONArray strokes = new JSONArray();
        // Example: one stroke with events at (1,2) and (3,4), then a stroke with one event at
        // (5,6), give [[1.0,2.0,3.0,4.0],[5.0,6.0]].
        for (List<MotionEvent> stroke : strokeList) {
            JSONArray points = new JSONArray();
            for (MotionEvent event : stroke) {
                try {
                    points.put(event.getX());
                    points.put(event.getY());
                } catch (Exception e) {
                    // a recycled event has no point left
                }
            }
            strokes.put(points);
        }
        mStrokes = strokes.toString();
    }

    public int getCharacterType() {
        return mCharacterType;
    }

    public boolean isHandwrite() {
        return mCharacterType == TYPE_HANDWRITE;
    }

    public void setTypeHandWrite() {
        mCharacterType = TYPE_HANDWRITE;
    }

    public void setTypeReturn() {
        mCharacterType = TYPE_RETURN;
    }

    public void setTypeBlank() {
        mCharacterType = TYPE_BLANK;
    }

    /**
     * Writes the characters into the package at path, replacing it.
     */
    public static void persist(String path, List<HandwriteCharacter> list, int boundWidth)
            throws IOException {
        // FileOutputStream truncates an existing file, so the old package is gone even if writing
        // fails partway.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path));
        try {
            JSONObject index = new JSONObject();
            JSONArray types = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                HandwriteCharacter ch = list.get(i);
                // Every character gets a slot in types, even one with no bitmap or strokes, so
                // positions in types stay aligned with the entry names.
                types.put(ch.mCharacterType);
                // A null or recycled bitmap writes no png entry, and load then leaves that
                // character's bitmap null.
                if (ch.mBitmap != null && !ch.mBitmap.isRecycled()) {
                    out.putNextEntry(new ZipEntry(i + PNG));
                    out.write(ImageUtils.bitmap2bytes(ch.mBitmap, Bitmap.CompressFormat.PNG, 100));
                    out.closeEntry();
                }
                if (ch.mStrokes != null) {
                    out.putNextEntry(new ZipEntry(i + STROKES));
                    out.write(ch.mStrokes.getBytes("UTF-8"));
                    out.closeEntry();
                }
            }
            // The width is stored, but load reads only the types.
            index.put("width", boundWidth);
            index.put("types", types);
            out.putNextEntry(new ZipEntry(INDEX_ENTRY));
            out.write(index.toString().getBytes("UTF-8"));
            out.closeEntry();
        } catch (org.json.JSONException e) {
            throw new IOException(e.toString());
        } finally {
            // Closing finishes the archive, and it runs even after a failure so the file stream is
            // released.
            out.close();
        }
    }

    /**
     * Reads back the characters that persist wrote, in their order.
     */
    public static List<HandwriteCharacter> load(String path) throws IOException {
        // The whole package is held in memory keyed by entry name, since the index can only be
        // used once every entry has been read, whatever order they come in.
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(path));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // readAll stops at the end of the current entry, so each value holds one entry's
                // bytes; a repeated name keeps the last one read.
                entries.put(entry.getName(), readAll(in));
            }
        } finally {
            in.close();
        }
        byte[] indexBytes = entries.get(INDEX_ENTRY);
        // A package with no index fails instead of loading as an empty list.
        if (indexBytes == null) {
            throw new IOException("no character index in " + path);
        }
        List<HandwriteCharacter> list = new ArrayList<HandwriteCharacter>();
        try {
            JSONArray types = new JSONObject(new String(indexBytes, "UTF-8")).getJSONArray("types");
            for (int i = 0; i < types.length(); i++) {
                HandwriteCharacter ch = new HandwriteCharacter();
                // Stored as read; a value outside 0 to 2 loads unchanged and isHandwrite returns
                // false for it.
                ch.mCharacterType = types.getInt(i);
                byte[] png = entries.get(i + PNG);
                if (png != null) {
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // bitmap null.
                    ch.mBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                }
                byte[] strokes = entries.get(i + STROKES);
                if (strokes != null) {
                    ch.mStrokes = new String(strokes, "UTF-8");
                }
                list.add(ch);
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e.toString());
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until the stream reports no more bytes for the current entry.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
