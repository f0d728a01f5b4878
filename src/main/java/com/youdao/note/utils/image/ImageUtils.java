/*
 * Loads, caches, transforms and stores bitmaps for notes, their attachments and thumbnails.
 * Bitmaps come from files, Uris, assets, raw resources or MediaStore thumbnails, and all of them
 * go into one shared BitmapMemCache. Uri keys are built from the Uri, the requested box size and
 * the file's modification time. An image-quality level becomes a square bounding box through
 * computMaxSize. The save paths encode a bitmap into a resource, then persistImage writes a
 * thumbnail and either registers the original file (original quality with a Uri) or re-encodes a
 * scaled copy through DataSource. Other helpers draw attachment cards, snippets, rounded, blurred
 * and QR bitmaps, read, write and copy EXIF orientation, and compute target sizes in the nested
 * Size class.
 */
package com.youdao.note.utils.image;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Snippet;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.AbstractImageResource;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.DoodleResource;
import com.youdao.note.data.resource.DoodleResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.data.resource.HandwriteResource;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.data.resource.ImageResource;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.data.resource.ScanImageResource;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.ui.skitch.doodle.IDoodle;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.youdao.note.YNoteApplication.DEFAULT_SCREEN_HEIGHT;
import static com.youdao.note.YNoteApplication.DEFAULT_SCREEN_WIDTH;
import static com.youdao.note.YNoteApplication.getInstance;

/**
 * Every member is static, so the caches and lazily loaded defaults below are shared by all callers
 * in the process.
 */
public class ImageUtils {

    /**
     * A fixed 20x20 sentinel; isEmptyBitmap tests by identity, so only this exact instance counts
     * as empty, not any other blank bitmap.
     */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);

    /**
     * Prefixes for MediaStore thumbnail keys and asset keys, so they cannot collide with Uri keys,
     * which begin with the Uri string itself.
     */
    private static final String DB_THUMBNAIL_KEY_PREFIX = "dbthu";

    private static final String ASSETS_KEY_PREFIX = "assets_img_";
    
    /**
     * The single cache that every get, update and recycle method here reads and writes; a bitmap
     * recycled through one path is also gone for the others.
     */
    private static final BitmapMemCache BITMAP_CACHE = BitmapMemCache.getInstance();

    /**
     * Lazily filled by the getDefault… getters; each stays null until first use, and again if
     * decoding the resource fails, so that getter retries on its next call.
     */
    private static Bitmap DEFALTBITMAP;
    private static Bitmap DEFALTBITMAP_SMALL;
    private static Bitmap DEFALT_USER_HEAD_BITMAP;
    private static Bitmap DEFALT_USER_HEAD_SQUARE_BITMAP;

    /**
     * Longest-side limits in pixels for each quality level, used as both width and height of a
     * square box; computMaxSize and saveImageResource map the QUALITY_ constants onto them.
     */
    public static final int NOMAL_SIZE = 800;
    public static final int HIGH_SIZE = 1200;
    public static final int MAX_SIZE = 1600;
    public static final int LOW_SIZE = 640;

    private static final int THUMBNAIL_SIZE = 800;

    /**
     * Quality levels chosen by the caller or the app setting. QUALITY_ORIGINAL has no size of its
     * own: loading falls back to MAX_SIZE, and saving keeps the original file when a Uri is known.
     */
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_NORMAL = 2;
    public static final int QUALITY_HIGH = 3;
    public static final int QUALITY_ORIGINAL = 4;

    /**
     * Sits between the source part and the size part of a cache key, e.g. a Uri key ends in
     * "-imgq-800x800" followed by the modification time.
     */
    private static final String URI_BITMAP_KEY_SEPATOR = "-imgq-";

    /**
     * Canvas for handwriting snippets: 490 wide and 245 high after integer division.
     */
    private static final int HANDWRITE_SNIPPET_WIDTH = 490;
    private static final int HANDWRITE_SNIPPET_HEIGHT = HANDWRITE_SNIPPET_WIDTH / 2;
    /**
     * Requested width and height when down-sampling a thumbnail for a regular snippet; it only
     * chooses the inSampleSize, so the decoded image can stay larger than 90 pixels.
     */
    private static final int SNIPPET_MAX_SIZE = 90;
    /**
     * Raw-resource id to decoded bitmap, filled by decodeResourcesBitmap and recycled and emptied
     * only by clearCache; it is separate from BITMAP_CACHE.
     */
    private static final Map<Integer, Bitmap> RESOURCES_BITMAP_CACHE = new HashMap<>();

    /**
     * Tags that copyExif carries from a source to a destination file when the source has a value
     * for them.
     */
    private static final String[] sExifTags = new String[]{ExifInterface.TAG_ORIENTATION
            , ExifInterface.TAG_DATETIME
            , ExifInterface.TAG_MAKE
            , ExifInterface.TAG_MODEL
            , ExifInterface.TAG_FLASH
            , ExifInterface.TAG_IMAGE_WIDTH
            , ExifInterface.TAG_IMAGE_LENGTH
            , ExifInterface.TAG_GPS_LATITUDE
            , ExifInterface.TAG_GPS_LONGITUDE
            , ExifInterface.TAG_GPS_LATITUDE_REF
            , ExifInterface.TAG_GPS_LONGITUDE_REF
            , ExifInterface.TAG_EXPOSURE_TIME
            , ExifInterface.TAG_F_NUMBER
            , ExifInterface.TAG_ISO
            , ExifInterface.TAG_GPS_ALTITUDE
            , ExifInterface.TAG_GPS_ALTITUDE_REF
            , ExifInterface.TAG_GPS_TIMESTAMP
            , ExifInterface.TAG_GPS_DATESTAMP
            , ExifInterface.TAG_WHITE_BALANCE
            , ExifInterface.TAG_FOCAL_LENGTH
            , ExifInterface.TAG_GPS_PROCESSING_METHOD};

    /**
     * Tags that copyExif never copies from the source; instead it writes the fixed value stored
     * here, so every destination ends with orientation set to normal.
     */
    private static final HashMap<String, String> sCustomOrientationTag = new HashMap<>();

    static {
        sCustomOrientationTag.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }

    /**
     * Clears the shared cache and then recycles each cached resource bitmap before emptying the
     * map; any bitmap a caller still holds from decodeResourcesBitmap is unusable afterwards.
     */
    public static void clearCache() {
        ImageUtils.BITMAP_CACHE.clearAll();

        Set<Integer> keySet = RESOURCES_BITMAP_CACHE.keySet();
        for (Integer id : keySet) {
            Bitmap tmpBitmap = RESOURCES_BITMAP_CACHE.get(id);
            if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                tmpBitmap.recycle();
            }
        }
        RESOURCES_BITMAP_CACHE.clear();
    }

    /**
     * Returns the cached bitmap for a raw resource id, decoding it again when it is missing or was
     * recycled. The stream is closed even if decoding throws. A null decode result is cached too,
     * but the null check makes the next call try again.
     */
    public static Bitmap decodeResourcesBitmap(Context ctx, int id) {
        Bitmap bitmap = null;
        if (RESOURCES_BITMAP_CACHE.containsKey(id)) {
            bitmap = RESOURCES_BITMAP_CACHE.get(id);
        }

        if (bitmap == null || bitmap.isRecycled()) {
            InputStream rawStream = ctx.getResources().openRawResource(id);
            try {
                bitmap = BitmapFactory.decodeStream(rawStream);
            } finally {
                IOUtils.closeQuietly(rawStream);
            }
            RESOURCES_BITMAP_CACHE.put(id, bitmap);
        }

        return bitmap;
    }

    public static Bitmap generateAttachmentBitmap(BaseResourceMeta resourceMeta) {
        YNoteApplication ctx = YNoteApplication.getInstance();
        String iconName = FileUtils.getResourceIconName(resourceMeta.getFileName());
        Bitmap iconBitmap = null;
        InputStream iconStream = null;
        try {
            iconStream = ctx.getAssets().open(iconName);
            iconBitmap = BitmapFactory.decodeStream(iconStream);
        } catch (IOException e) {
            L.e(ImageUtils.class, e);
        } finally {
            IOUtils.closeQuietly(iconStream);
        }
        String fileName = resourceMeta.getFileName();
        boolean isMusic = FileUtils.isPlayable(fileName);
        if (isMusic && ctx.getDataSource().existResource(resourceMeta)) {
            InputStream arrowStream = null;
            try {
                arrowStream = ctx.getAssets().open("arrow.png");
                BitmapFactory.decodeStream(arrowStream);
            } catch (IOException e) {
                L.e(ImageUtils.class, e);
            } finally {
                IOUtils.closeQuietly(arrowStream);
            }
        }

        Bitmap bitmap = null;
        if (iconBitmap != null) {
            // Four pixels are added to the cell height so the 2-pixel gray border above and below
            // does not eat into the cell.
            int total_height = TodoGroup.cell_height + 4;

            bitmap = Bitmap.createBitmap(TodoGroup.total_width
                    + TodoGroup.extra_hor_margin * 2, TodoGroup.ver_margin * 2
                    + total_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setTextSize(TodoGroup.title_size);
            paint.setAntiAlias(true);

            Paint subtitle_paint = new Paint();
            subtitle_paint.setAntiAlias(true);
            subtitle_paint.setColor(0xFFA6A6A6);
            subtitle_paint.setTextSize(TodoGroup.subtitle_size);

            paint.setColor(0xFFCFCFCF);
            RectF rect = new RectF();
            rect.left = TodoGroup.extra_hor_margin;
            rect.top = TodoGroup.ver_margin;
            rect.right = rect.left + TodoGroup.total_width;
            rect.bottom = rect.top + total_height;
            // Both rectangles use a corner radius of 10; the white one is 4 pixels smaller in each
            // dimension, so only a 2-pixel gray edge remains visible.
            canvas.drawRoundRect(rect, 10, 10, paint);

            paint.setColor(0xFFFFFFFF);
            rect.left = TodoGroup.extra_hor_margin + 2;
            rect.top = TodoGroup.ver_margin + 2;
            rect.right = rect.left + TodoGroup.total_width - 4;
            rect.bottom = rect.top + total_height - 4;
            canvas.drawRoundRect(rect, 10, 10, paint);

            // Centers the icon vertically in the cell. With a 40-pixel cell and a 30-pixel icon,
            // padding is 10 and half is 5, so the icon spans top+5 to top+35. A taller icon gets
            // padding 0 and is squeezed into the cell height.
            int padding = TodoGroup.cell_height - iconBitmap.getHeight();
            if (padding < 0) {
                padding = 0;
            }
            int padding_half = padding / 2;

            // draw icon
            rect.left = TodoGroup.extra_hor_margin * 2 + 2
                    + TodoGroup.content_margin;
            rect.top = TodoGroup.ver_margin + 2 + padding_half;
            rect.right = rect.left + iconBitmap.getWidth();
            rect.bottom = rect.top + TodoGroup.cell_height - padding;
            canvas.drawBitmap(iconBitmap, null, rect, paint);
            // Resets rect to the full cell, keeping the icon's right edge, so the text below is
            // positioned against the cell top and starts just after the icon.
            rect.top -= padding_half;
            rect.bottom = rect.top + TodoGroup.cell_height;

            // Room left for text after the icon and four content margins; getVisibleText shortens
            // the name and size strings to this width.
            float text_width = TodoGroup.width - TodoGroup.content_margin * 4
                    - iconBitmap.getWidth();

            // draw file name
            paint.setTextSize(TodoGroup.title_size);
            paint.setColor(0xFF292929);
            String text = StringUtils.getVisibleText(fileName, paint,
                    text_width);
            Paint.FontMetrics text_metric = paint.getFontMetrics();

            Paint.FontMetrics sub_text_metric = subtitle_paint.getFontMetrics();
            // Vertical slack once both text lines are stacked in the cell, halved and rounded up.
            // A 40-pixel cell with a 20-pixel title and a 14-pixel subtitle leaves 6, which gives
            // 3 above the title.
            padding = (int) (TodoGroup.cell_height
                    - (text_metric.bottom - text_metric.top)
                    - (sub_text_metric.bottom - sub_text_metric.top));
            if (padding < 0) {
                padding = 0;
            }
            padding = (padding + 1) / 2;

            // draw text
            float text_x = rect.right + TodoGroup.content_margin;
            // FontMetrics.top is negative, so subtracting it moves the baseline down by the ascent
            // and the glyph tops land at rect.top plus padding.
            float text_y = rect.top + padding - text_metric.top;
            canvas.drawText(text, text_x, text_y, paint);

            String subtext = StringUtils.getVisibleText(
                    UnitUtils.getSize(resourceMeta.getLength()), subtitle_paint,
                    text_width);
            // The subtitle baseline goes below the title baseline by the gap between lines plus
            // the subtitle's own ascent.
            text_y += TodoGroup.text_between_margin - sub_text_metric.top;
            canvas.drawText(subtext, text_x, text_y, subtitle_paint);
        }

        return bitmap;
    }

    /**
     * Wraps the attachment card in a drawable and scales its bounds down, keeping the aspect
     * ratio, when the bitmap is wider than DEFAULT_SCREEN_WIDTH. For example, a 1000x200 card
     * against a 720 limit gets bounds of 720x144. Returns null when no card could be drawn.
     */
    public static Drawable generateAttachmentDrawable(BaseResourceMeta resourceMeta) {
        Bitmap bitmap = generateAttachmentBitmap(resourceMeta);
        Drawable drawable = null;
        if (bitmap != null) {
            Resources res = YNoteApplication.getInstance().getResources();

            drawable = new BitmapDrawable(res, bitmap);

            int dWidth = drawable.getIntrinsicWidth();
            int dHeight = drawable.getIntrinsicHeight();

            if (bitmap.getWidth() > DEFAULT_SCREEN_WIDTH) {
                float radio = DEFAULT_SCREEN_WIDTH / (float) dWidth;
                dWidth = DEFAULT_SCREEN_WIDTH;
                dHeight = (int) (dHeight * radio);
            }

            drawable.setBounds(0, 0, dWidth, dHeight);
        }

        return drawable;
    }

    /**
     * Looks up a MediaStore thumbnail in the shared cache and, when allowed, queries it (type 1
     * selects video thumbnails, any other value selects images) and caches it. Returns the cached
     * value or null when loadIfNotExist is false. Throws FileNotFoundException when the query
     * fails or returns null.
     */
    public static Bitmap getThumbnail(long origId, int type, int kind,
                                      BitmapFactory.Options options, boolean loadIfNotExist) throws FileNotFoundException {
        String key = generateDBThumbnailKey(origId, kind, options);
        Bitmap bitmap = BITMAP_CACHE.get(key);
        if (loadIfNotExist && (bitmap == null || bitmap.isRecycled())) {
            if (type == 1) {
                try {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(getInstance()
                            .getContentResolver(), origId, kind, options);
                } catch (Exception e) {
                    // Exceptions are only printed so that the null check below turns any failure
                    // into FileNotFoundException.
                    e.printStackTrace();
                }
            } else {
                try {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(getInstance()
                            .getContentResolver(), origId, kind, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bitmap == null) {
                throw new FileNotFoundException();
            }

            BITMAP_CACHE.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * will check settings and select a proper resolution
     *
     * @param uri
     * @param loadIfNotExist
     * @return
     * @throws FileNotFoundException
     */
    public static Bitmap getBitmapFromUri(String uri, boolean loadIfNotExist)
            throws FileNotFoundException {
        // Uses the app's current image-quality setting; an empty or null path returns null without
        // touching the cache.
        Bitmap ret;
        if (TextUtils.isEmpty(uri)) {
            ret = null;
        } else {
            int imgQuarity = getInstance().getImageQuality();
            ret = getBitmapFromUri(uri, imgQuarity, loadIfNotExist);
        }
        return ret;
    }

    /**
     * Stores a caller-made bitmap under the key that a quality-based load of the same path would
     * use, so later getBitmapFromUri calls at that quality return it.
     */
    public static void updateBitmapFromUri(Bitmap bitmap, String uri, int imgQuarity) {
        if (!TextUtils.isEmpty(uri)) {
            int maxSize = computMaxSize(imgQuarity);
            updateBitmapFromUri(bitmap, uri, maxSize, maxSize);
        }
    }

    public static Bitmap getBitmapFromUri(String uri, int imgQuarity, boolean loadIfNotExist)
            throws FileNotFoundException {
        Bitmap ret;
        if (TextUtils.isEmpty(uri)) {
            ret = null;
        } else {
            int maxSize = computMaxSize(imgQuarity);
            ret = getBitmapFromUri(uri, maxSize, maxSize, loadIfNotExist);
        }
        return ret;
    }

    /**
     * Maps a quality level to a square box side: LOW 640, NORMAL 800, HIGH 1200. QUALITY_ORIGINAL
     * and any unknown value give 1600.
     */
    private static int computMaxSize(int imgQuarity) {
        int maxSize = MAX_SIZE;
        switch (imgQuarity) {
            case QUALITY_LOW:
                maxSize = LOW_SIZE;
                break;
            case QUALITY_NORMAL:
                maxSize = NOMAL_SIZE;
                break;
            case QUALITY_HIGH:
                maxSize = HIGH_SIZE;
                break;
            default:
                break;
        }
        return maxSize;
    }

    /**
     * Releases the bitmap cached for this path at the current quality setting; if the setting
     * changed since loading, the key differs and the old entry is not found.
     */
    public static void recycleBitmapFromUri(String uri) {
        recycleBitmapFromUri(uri, getInstance().getImageQuality());
    }

    public static void recycleBitmapFromUri(String uri, int imgQuarity) {
        if (!TextUtils.isEmpty(uri)) {
            int maxSize = computMaxSize(imgQuarity);
            recycleBitmapFromUri(uri, maxSize, maxSize);
        }
    }

    /**
     * Delegates with sampleMore set to false; the width and height form part of the cache key, so
     * the same file loaded at another size is cached separately.
     */
    public static Bitmap getBitmapFromUri(String uri, int width, int height, boolean loadIfNotExist)
            throws FileNotFoundException {
        return getBitmapFromUri(uri, width, height, loadIfNotExist, false);
    }

    public static Bitmap getBitmapFromUri(String uri, int width, int height, boolean loadIfNotExist,
                                          boolean sampleMore) throws FileNotFoundException {
        // Empty paths give null; a path to a file that does not exist also gives null rather than
        // an exception.
        return TextUtils.isEmpty(uri) ? null
                : getBitmapFromFileDescriptor(uri, width, height, loadIfNotExist, sampleMore);
    }

    /**
     * Returns the cached asset bitmap or, when allowed, decodes it from the assets and caches the
     * result. An open failure is only printed, and the null result is cached.
     */
    public static Bitmap getBitmapFromAssets(String path, boolean loadIfNotExist) {
        String key = generateAssetsBitmapKey(path);
        Bitmap bitmap = BITMAP_CACHE.get(key);
        if ((bitmap == null || bitmap.isRecycled()) && loadIfNotExist) {
            AssetManager assetManager = getInstance().getAssets();
            InputStream istr = null;
            try {
                istr = assetManager.open(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(istr);
            IOUtils.closeQuietly(istr);
            BITMAP_CACHE.put(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Converts the path to a file Uri the same way the loaders do, so the update lands on the same
     * key; nothing happens if the file is missing.
     */
    public static void updateBitmapFromUri(Bitmap bitmap, String uri, int width, int height) {
        if (!TextUtils.isEmpty(uri)) {
            File file = new File(uri);
            if (file.exists()) {
                Uri uriFile = Uri.fromFile(file);
                updateBitmapFromUri(bitmap, uriFile, width, height);
            }
        }
    }

    /**
     * Same path-to-Uri conversion as the loaders, so the matching cache entry is found; nothing
     * happens if the file is missing.
     */
    public static void recycleBitmapFromUri(String uri, int width, int height) {
        if (!TextUtils.isEmpty(uri)) {
            File file = new File(uri);
            if (file.exists()) {
                Uri uriFile = Uri.fromFile(file);
                recycleBitmapFromUri(uriFile, width, height);
            }
        }
    }

    /**
     * Uri overloads mirror the String ones: the quality comes from the app setting and is turned
     * into a square box by computMaxSize.
     */
    public static Bitmap getBitmapFromUri(Uri uri, boolean loadIfNotExist)
            throws FileNotFoundException {
        int imgQuarity = getInstance().getImageQuality();
        return getBitmapFromUri(uri, imgQuarity, loadIfNotExist);
    }

    public static void recycleBitmapFromUri(Uri uri) {
        int imgQuarity = getInstance().getImageQuality();
        recycleBitmapFromUri(uri, imgQuarity);
    }

    public static void updateBitmapFromUri(Bitmap bitmap, Uri uri, int imgQuarity) {
        int maxSize = computMaxSize(imgQuarity);
        updateBitmapFromUri(bitmap, uri, maxSize, maxSize);
    }

    public static Bitmap getBitmapFromUri(Uri uri, int imgQuarity, boolean loadIfNotExist)
            throws FileNotFoundException {
        int maxSize = computMaxSize(imgQuarity);
        return getBitmapFromUri(uri, maxSize, maxSize, loadIfNotExist);
    }

    public static void recycleBitmapFromUri(Uri uri, int imgQuarity) {
        int maxSize = computMaxSize(imgQuarity);
        recycleBitmapFromUri(uri, maxSize, maxSize);
    }

    public static Bitmap getBitmapFromUri(Uri uri, int width, int height, boolean loadIfNotExist)
            throws FileNotFoundException {
        // The Uri path never checks whether a file exists first; a Uri that cannot be opened ends
        // in FileNotFoundException when loading is allowed.
        return getBitmapFromFileDescriptor(uri, width, height, loadIfNotExist, false);
    }

    /**
     * Replaces the cached bitmap for this key. The previous entry is recycled unless it is the
     * same object being stored, so re-storing a bitmap does not destroy it.
     */
    public static void updateBitmapFromUri(Bitmap bitmap, Uri uri, int width, int height) {
        String key = generateUriBitmapKey(uri, width, height);
        Bitmap tmpBitmap = BITMAP_CACHE.put(key, bitmap);
        if (tmpBitmap != bitmap && tmpBitmap != null && !tmpBitmap.isRecycled()) {
            tmpBitmap.recycle();
        }
    }

    /**
     * Recycles and removes the cached bitmap for this key. A garbage-collection request is made on
     * every call, even when nothing was cached.
     */
    public static void recycleBitmapFromUri(Uri uri, int width, int height) {
        String key = generateUriBitmapKey(uri, width, height);
        Bitmap bitmap = BITMAP_CACHE.get(key);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            BITMAP_CACHE.remove(key);
        }

        System.gc();
    }

    /**
     * Loads the Uri at the quality's box size (throws FileNotFoundException if it cannot be
     * decoded), stores the JPEG bytes as the resource content, then persists the resource. Passing
     * the Uri lets QUALITY_ORIGINAL keep the source file instead of re-encoding it.
     */
    public static ScanImageResourceMeta saveScanImage(Uri uri, String ownerId, int imgQuarity, boolean needCrop)
            throws FileNotFoundException {
        ScanImageResource resource = ResourceUtils.genEmptyScanImageResource(ownerId);
        Bitmap bitmap = getBitmapFromUri(uri, imgQuarity, true);
        resource.setContentBytes(bitmap2bytes(bitmap, Bitmap.CompressFormat.JPEG, 100));

        ScanImageResourceMeta meta;
        if (bitmap != null) {
            persistImage(resource, bitmap, imgQuarity, needCrop, uri);
            meta = resource.getMeta();
        } else {
            meta = null;
        }

        return meta;
    }

    /**
     * Same flow as saveScanImage for a plain image resource, and also records where the picture
     * came from before persisting.
     */
    public static ImageResourceMeta saveImage(Uri uri, String ownerId, int imgQuarity, int picFrom, boolean needCrop)
            throws FileNotFoundException {
        ImageResource resource = ResourceUtils.genEmptyImageResource(ownerId);
        Bitmap bitmap = getBitmapFromUri(uri, imgQuarity, true);
        resource.setContentBytes(bitmap2bytes(bitmap, Bitmap.CompressFormat.JPEG, 100));

        ImageResourceMeta meta;
        if (bitmap != null) {
            resource.getMeta().setPicFrom(picFrom);
            persistImage(resource, bitmap, imgQuarity, needCrop, uri);
            meta = resource.getMeta();
        } else {
            meta = null;
        }

        return meta;
    }

    /**
     * Saves an in-memory bitmap. No Uri is passed on, so QUALITY_ORIGINAL re-encodes the full
     * bitmap instead of copying a source file.
     */
    public static ImageResourceMeta saveImage(Bitmap bitmap, String ownerId, int imgQuarity, int picFrom, boolean needCrop)
            throws FileNotFoundException {
        ImageResource resource = ResourceUtils.genEmptyImageResource(ownerId);
        resource.setContentBytes(bitmap2bytes(bitmap, Bitmap.CompressFormat.JPEG, 100));

        ImageResourceMeta meta;
        if (bitmap != null) {
            resource.getMeta().setPicFrom(picFrom);
            persistImage(resource, bitmap, imgQuarity, needCrop);
            meta = resource.getMeta();
        } else {
            meta = null;
        }

        return meta;
    }

    /**
     * Rebuilds a note's snippet from a stored image thumbnail and sets the note's handwriting
     * flag. Returns false when the snippet or thumbnail record is missing, when handwriting
     * rendering throws, or when the thumbnail has no bytes; otherwise it returns the result of
     * writing the snippet.
     */
    public static boolean generateSnippet(NoteMeta noteMeta, AbstractImageResourceMeta imageMeta) {
        boolean ret;
        DataSource dataSource = getInstance().getDataSource();
        Snippet snippet = dataSource.getSnippet(noteMeta);
        Thumbnail thumbnail = dataSource.getThumbnail(imageMeta);
        if (snippet == null || thumbnail == null)
            ret = false;
        else {
            if (isHandwrite(imageMeta)) {
                try {
                    ret = generateHandwriteSnippet(imageMeta);
                    noteMeta.setIsSnippetHandwrite(true);
                } catch (FileNotFoundException e) {
                    ret = false;
                    e.printStackTrace();
                } catch (IOException e) {
                    ret = false;
                    e.printStackTrace();
                }
            } else {
                ret = false;
                noteMeta.setIsSnippetHandwrite(false);

                // Two-pass decode: the first pass reads only the dimensions, so the sample size
                // can be chosen before any pixels are allocated.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                byte[] data = thumbnail.getContentBytes();
                if (data != null) {
                    int len = data.length;
                    BitmapFactory.decodeByteArray(data, 0, len, options);
                    // For an 800x600 thumbnail and a 90x90 target, the width ratio rounds up to 9
                    // and the height ratio to 7, so the sample size is 9.
                    options.inSampleSize = computeSampleSize(options, SNIPPET_MAX_SIZE, SNIPPET_MAX_SIZE, false);

                    options.inJustDecodeBounds = false;
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, len, options);
                    byte[] compressedBytes = bitmap2bytes(image, Bitmap.CompressFormat.JPEG, 100);
                    snippet.setContentBytes(compressedBytes);
                    ret = dataSource.writeSnippet(snippet);
                    image.recycle();
                }
            }
        }
        return ret;
    }

    /**
     * Writes a centered square crop, at most 180 pixels on a side, as a PNG snippet. An existing
     * snippet is kept unless force is set. A 400x300 bitmap gives a 180-pixel square starting at
     * (110, 60); a 100x50 bitmap gives a 50-pixel square at (25, 0).
     */
    private static boolean generateSnippet(Bitmap bitmap, AbstractImageResourceMeta meta, boolean force) {
        boolean ret;
        if (bitmap == null || meta == null) {
            ret = false;
        } else {
            Snippet snippet = new Snippet(meta);
            DataSource ds = getInstance().getDataSource();

            if (!force && ds.existSnippet(snippet)) {
                ret = true;
            } else {
                int size = Math.min(180, Math.min(bitmap.getWidth(), bitmap.getHeight()));
                Bitmap bm = Bitmap.createBitmap(bitmap,
                        (bitmap.getWidth() - size) / 2,
                        (bitmap.getHeight() - size) / 2,
                        size, size);
                snippet.setContentBytes(bitmap2bytes(bm, Bitmap.CompressFormat.PNG, 100));
                ret = ds.writeSnippet(snippet);
            }
        }

        return ret;
    }

    /**
     * Treats an image as handwriting exactly when the character-pack file for its package id
     * exists on disk.
     */
    public static boolean isHandwrite(AbstractImageResourceMeta meta) {
        DataSource data = getInstance().getDataSource();
        String packPath = data.getCharacterPackPath(meta.getPackageId());
        return FileUtils.exist(packPath);
    }

    /**
     * Encodes the doodle view's bitmap into a doodle resource. An existing meta reloads the stored
     * resource; otherwise a new one is created. Quality 100 matches none of the QUALITY_
     * constants, so saveImageResource stores it full size. The doodle bitmap is recycled
     * afterwards. With no bitmap, the given meta is returned unchanged.
     */
    public static DoodleResourceMeta saveDoodleResource(IDoodle doodleView, String ownerId,
                                                        DoodleResourceMeta resourceMeta) {
        DoodleResourceMeta ret;
        Bitmap bitmap = doodleView.getBitmap();
        if (bitmap == null) {
            ret = resourceMeta;
        } else {
            DoodleResource resource;
            if (resourceMeta != null
                    && resourceMeta instanceof DoodleResourceMeta) {
                DataSource dataSource = getInstance().getDataSource();
                resource = (DoodleResource) dataSource.getResource(resourceMeta);
            } else {
                resource = ResourceUtils.genEmptyDoodleResource(ownerId);
            }
            resource.setContentBytes(bitmap2bytes(bitmap,
                    Bitmap.CompressFormat.JPEG, 100));

            persistImage(resource, bitmap, 100, false);

            ret = resource.getMeta();
            bitmap.recycle();
        }
        return ret;
    }

    /**
     * Stores a handwriting image as PNG, reusing the stored resource when a meta is given. Quality
     * 100 keeps full size. The returned meta is the one persistImage took from the stored
     * resource; it is marked downloaded and stamped with the current time after persisting, and a
     * snippet is regenerated on request.
     */
    public static HandwriteResourceMeta saveHandwriteResource(Bitmap image, String ownerId,
                                                              HandwriteResourceMeta resourceMeta, boolean snippet) {
        HandwriteResource resource;
        if (resourceMeta != null
                && resourceMeta instanceof HandwriteResourceMeta) {
            DataSource dataSource = getInstance().getDataSource();
            resource = (HandwriteResource) dataSource.getResource(resourceMeta);
        } else {
            resource = ResourceUtils.genEmptyHandwriteResource(ownerId);
        }
        resource.setContentBytes(bitmap2bytes(image,
                Bitmap.CompressFormat.PNG, 100));

        persistImage(resource, image, 100, false);
        resourceMeta = resource.getMeta();

        if (snippet) {
            ImageUtils.generateSnippet(image, resourceMeta, true);
        }

        resourceMeta.setDownloaded(true);
        resourceMeta.setModifyTime(System.currentTimeMillis());

        return resourceMeta;
    }

    /**
     * Renders the snippet from the note's character pack rather than from an image; loading the
     * pack can throw IOException, which reaches the caller.
     */
    public static boolean generateHandwriteSnippet(AbstractImageResourceMeta meta)
            throws IOException {
        DataSource data = getInstance().getDataSource();
        String pack = data.getCharacterPackPath(meta.getPackageId());
        List<HandwriteCharacter> chars = HandwriteCharacter.load(pack);
        Bitmap bm = drawHandwriteCharacter(chars);
        Snippet snippet = new Snippet(meta);
        snippet.setContentBytes(bitmap2bytes(bm, Bitmap.CompressFormat.PNG, 100));
        bm.recycle();
        return data.writeSnippet(snippet);
    }

    /**
     * Lays characters out left to right and wraps when the next one would pass 490 pixels. The row
     * advances by the height of the character that triggers the wrap. Returns and blanks are
     * skipped. Layout stops once y reaches 245; with 50-pixel characters, 9 fit per row and rows
     * start at 0, 50, 100, 150 and 200, so at most 45 are drawn.
     */
    private static Bitmap drawHandwriteCharacter(List<HandwriteCharacter> chars) {
        int cw = HANDWRITE_SNIPPET_WIDTH;
        int che = HANDWRITE_SNIPPET_HEIGHT;
        int x = 0;
        int y = 0;
        Bitmap bm = Bitmap.createBitmap(cw, che, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Rect dst = new Rect();

        for (HandwriteCharacter ch : chars) {
            if (ch.getCharacterType() == HandwriteCharacter.TYPE_RETURN
                    || ch.getCharacterType() == HandwriteCharacter.TYPE_BLANK) {
                continue;
            }
            if (y >= che) {
                break;
            }

            Bitmap b = ch.getBitmap();
            int w = b.getWidth();
            int h = b.getHeight();
            if (x + w > cw) {
                y += h;
                x = 0;
            }
            dst.set(x, y, x + w, y + h);
            cv.drawBitmap(b, null, dst, p);
            x += w;
        }

        return bm;
    }

    /**
     * Reads only the image bounds; a relative path is first resolved against the image cache. For
     * an unreadable file, outWidth and outHeight are not filled with real sizes.
     */
    public static BitmapFactory.Options getBitmapOption(String filePath, boolean isPathRelative)
            throws FileNotFoundException {
        if (isPathRelative) {
            DataSource data = YNoteApplication.getInstance().getDataSource();
            filePath = data.getImageCache().getAbsolutePath(filePath);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }

    /**
     * createBitmap and generateSnapshot both go through bytes2bitmap, so null or undecodable bytes
     * give null.
     */
    public static Bitmap createBitmap(byte[] data) {
        return bytes2bitmap(data);
    }

    /**
     * Compares by identity against the lazily loaded default, so this call may decode the default
     * bitmap if it is not loaded yet.
     */
    public static boolean isDefaultBitmap(Bitmap bm) {
        return bm == getDefaultBitmap();
    }

    public static boolean isEmptyBitmap(Bitmap bm) {
        return bm == EMPTY_BITMAP;
    }

    /**
     * Snapshots are stored as lossless PNG, unlike note images, which are stored as JPEG.
     */
    public static byte[] getSnapshotBytes(Bitmap bitmap) {
        return bitmap2bytes(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static Bitmap generateSnapshot(byte[] data) {
        return bytes2bitmap(data);
    }

    /**
     * 取图片的旋转角度
     *
     * @param filePath
     * @return
     */
    public static int getOrientationDegree(String filePath) {
        // Only the three rotation values give non-zero degrees; a missing tag, a flip value or an
        // unreadable file all give 0.
        int degree = 0;
        ExifInterface ei;
        try {
            ei = new ExifInterface(filePath);
            String os = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = os == null ? ExifInterface.ORIENTATION_NORMAL : Integer.valueOf(os);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 取图片的Exif方向值
     *
     * @param filePath
     * @return
     */
    public static int getOrientation(String filePath) {
        // Returns the EXIF constant rather than degrees: -1 when the tag is absent,
        // ORIENTATION_NORMAL for any non-rotation value such as a flip, and 0 when the file cannot
        // be read.
        int degree = 0;
        try {
            ExifInterface ei = new ExifInterface(filePath);
            String os = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (os == null) {
                degree = -1;
            } else {
                int orientation = Integer.valueOf(os);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = ExifInterface.ORIENTATION_ROTATE_270;
                        break;
                    default:
                        degree = ExifInterface.ORIENTATION_NORMAL;
                        break;
                }
            }
        } catch (IOException e) {
            L.e(ImageUtils.class, "failed to check", e);
        }
        return degree;
    }

    /**
     * 设置图片的旋转角度
     *
     * @param filePath    文件路径
     * @param orientation 旋转角度，参照ExifInterface
     * @throws IOException 读写Exif失败时抛出IOException
     */
    public static void setOrientation(String filePath, int orientation) throws IOException {
        // Rewrites the file's EXIF block in place; the pixel data is not changed.
        ExifInterface exifInterface = new ExifInterface(filePath);
        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exifInterface.saveAttributes();
    }

    /**
     * 设置图片的旋转角度
     *
     * @param filePath 文件路径
     * @param degree   角度，会自定转化为0、90、180、270角度
     * @throws IOException 读写Exif失败时抛出IOException
     */
    public static void setOrientation(String filePath, Float degree) throws IOException {
        // Normalizes the angle before mapping it, so -90 becomes 270 and 450 becomes 90. Angles
        // that are not right angles, and values at or below -360 (whose remainder stays negative),
        // map to ORIENTATION_NORMAL.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        int degreeTmp = (int) ((degree + 360) % 360);
        switch (degreeTmp) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                break;
        }
        setOrientation(filePath, orientation);
    }

    /**
     * 把拍出来的竖拍照片纠正回来
     *
     * @param bm
     * @param path
     */
    public static Bitmap correctRotation(Bitmap bm, String path, boolean isRecycle) {
        // Rotates the bitmap by its file's EXIF orientation; a 90 or 270 turn swaps width and
        // height. When no rotation applies or the path is null, the same object comes back. The
        // input is recycled only if isRecycle is set and a new bitmap was made.
        if (path != null) {
            int degree = 0;
            try {
                ExifInterface ei = new ExifInterface(path);
                String os = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                int orientation = os == null ? ExifInterface.ORIENTATION_NORMAL : Integer.valueOf(os);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            } catch (IOException e) {
                L.e(ImageUtils.class, "failed to check", e);
            }

            if (degree != 0) {
                Matrix mtx = new Matrix();
                mtx.postRotate(degree);
                System.gc();
                Bitmap nb = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                        bm.getHeight(), mtx, false);
                if (isRecycle) {
                    bm.recycle();
                }
                bm = nb;
            }
        }
        return bm;
    }

    /**
     * 对图片进行压缩
     *
     * @param bitmap    待压缩的图片
     * @param maxHeight 压缩之后的最大高度
     * @param minWidth  压缩之后的最大宽度
     * @return 压缩之后的图片(复制一份)
     */
    private static Bitmap compressImage(Bitmap bitmap, int maxHeight, int minWidth) {
        // Always returns a new bitmap, so the caller can recycle the result independently of the
        // input. The no-scale test checks both sides against the larger of the two bounds, while
        // scaling uses each bound separately. With bounds of 800, a 3000x2000 image scales by
        // min(0.4, 0.267) to about 800x533.
        if (bitmap == null) {
            return null;
        }

        Bitmap result;
        Matrix matrix = new Matrix();
        int maxLen = maxHeight > minWidth ? maxHeight : minWidth;
        if (bitmap.getHeight() <= maxLen
                && bitmap.getWidth() <= maxLen) {
            Bitmap.Config conf = bitmap.getConfig();
            // getConfig can return null for some bitmap formats, so copy falls back to ARGB_8888.
            if (conf == null) {
                conf = Bitmap.Config.ARGB_8888;
            }
            System.gc();
            result = bitmap.copy(conf, bitmap.isMutable());
        } else {
            float heightScale = maxHeight / (float) bitmap.getHeight();
            float widthScale = minWidth / (float) bitmap.getWidth();
            float scale = heightScale < widthScale ? heightScale : widthScale;
            matrix.postScale(scale, scale);
            System.gc();
            result = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
        return result;
    }

    /**
     * bitmap转换为byte[]
     *
     * @param image
     * @return
     */
    public static byte[] bitmap2bytes(Bitmap image, CompressFormat format, int quality) {
        // The image must be non-null; a quality of 100 is used everywhere in this class.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compress(format, quality, os);
        return os.toByteArray();
    }

    /**
     * 字节数组到图片的转换
     *
     * @param bytes
     * @return
     */
    private static Bitmap bytes2bitmap(byte[] bytes) {
        // Decodes the bytes and passes the result through createScaledBitmap at its own size, so
        // the caller gets a bitmap from that call rather than the decoder's; null or undecodable
        // input gives null.
        Bitmap bitmap = null;
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        bitmap.getWidth(), bitmap.getHeight(), false);
            }
        }
        return bitmap;
    }

    /**
     * 保存resource信息，并更新内存中的数据
     *
     * @param imageResource
     * @param img
     * @param <T>
     */
    private static <T extends AbstractImageResourceMeta>
    void persistImage(AbstractImageResource<T> imageResource,
                      Bitmap img, int quality, boolean needCrop) {
        // With no Uri, the original file can never be kept, so the image is always re-encoded
        // through saveImageResource.
        persistImage(imageResource, img, quality, needCrop, null);
    }

    /**
     * 保存resource信息，并更新内存中的数据
     *
     * @param imageResource
     * @param img
     * @param quality
     * @param needCrop
     * @param uri           只有原图质量选项的图片才会使用该字段
     * @param <T>
     */
    private static <T extends AbstractImageResourceMeta>
    void persistImage(AbstractImageResource<T> imageResource,
                      Bitmap img, int quality, boolean needCrop, Uri uri) {
        // The thumbnail is written first. For QUALITY_ORIGINAL with a Uri, the meta gets the
        // file's real dimensions and byte length from the file, and DataSource caches the file
        // itself. Every other case re-encodes the bitmap at the quality's size.
        saveThumbnail(imageResource, img, needCrop);
        if (uri != null && quality == ImageUtils.QUALITY_ORIGINAL) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), options);
            imageResource.getMeta().setHeight(options.outHeight);
            imageResource.getMeta().setWidth(options.outWidth);
            imageResource.getMeta().setLength(FileUtils.getFileSize(uri));
            DataSource dataSource = getInstance().getDataSource();
            dataSource.updateResourceCacheFromUri(imageResource, uri);
        } else {
            saveImageResource(imageResource, img, quality);
        }
    }

    private static boolean saveThumbnail(
            AbstractImageResource<? extends AbstractImageResourceMeta> imageResource,
            Bitmap img, boolean needCrop) {
        // Callers must set the resource's content bytes before persisting: without cropping, the
        // thumbnail reuses those bytes as they are.
        Thumbnail thumbnail = new Thumbnail(imageResource.getMeta());
        if (needCrop) {
            // With cropping, the thumbnail is scaled into the default screen bounds and encoded as
            // PNG for handwriting or JPEG otherwise; the scaled copy is recycled right after
            // encoding.
            Bitmap tmpBitmap = compressImage(img, DEFAULT_SCREEN_HEIGHT,
                    DEFAULT_SCREEN_WIDTH);
            Bitmap.CompressFormat format = CompressFormat.JPEG;
            if (imageResource instanceof HandwriteResource) {
                format = CompressFormat.PNG;
            }
            thumbnail.setContentBytes(bitmap2bytes(tmpBitmap, format, 100));
            if (!tmpBitmap.isRecycled()) {
                tmpBitmap.recycle();
            }
        } else {
            thumbnail.setContentBytes(imageResource.getContentBytes());
        }
        return getInstance().getDataSource().writeThumbnail(thumbnail);
    }

    private static <T extends AbstractImageResourceMeta> boolean saveImageResource(AbstractImageResource<T> imageResource,
                                                                                   Bitmap img, int quality) {
        // Loads the stored resource for the same meta and writes the resized bytes into it. The
        // size and length are set on the caller's meta, the cache is updated with the stored
        // resource, and then the caller adopts the stored resource's meta. Both resources release
        // their data at the end, so the caller's content bytes are gone after this call.
        DataSource dataSource = getInstance().getDataSource();
        AbstractImageResource<T> tmpResource = (AbstractImageResource<T>) dataSource.getResource(
                imageResource.getMeta());
        CompressFormat format = CompressFormat.JPEG;
        if (imageResource instanceof HandwriteResource) {
            format = CompressFormat.PNG;
        }
        switch (quality) {
            case QUALITY_LOW:
                resizeImg(img, tmpResource, LOW_SIZE, imageResource, format);
                break;
            case QUALITY_NORMAL:
                resizeImg(img, tmpResource, NOMAL_SIZE, imageResource, format);
                break;
            case QUALITY_HIGH:
                resizeImg(img, tmpResource, HIGH_SIZE, imageResource, format);
                break;
            // QUALITY_ORIGINAL and any other value, such as the 100 passed for doodles and
            // handwriting, store the full bitmap without scaling.
            default:
                tmpResource.setContentBytes(bitmap2bytes(img, format, 100));
                setResourceSize(imageResource, img);
                imageResource.getMeta().setLength(tmpResource.getLength());
                break;
        }
        boolean ret = dataSource.updateResourceCache(tmpResource);
        imageResource.setMeta(tmpResource.getMeta());
        tmpResource.releaseData();
        imageResource.releaseData();

        return ret;
    }

    /**
     * Scales into a size x size box, records the scaled dimensions and the length tmpResource
     * reports once its new bytes are set, then recycles the scaled copy.
     */
    private static void resizeImg(Bitmap img,
                                  AbstractImageResource<? extends AbstractImageResourceMeta> tmpResource, int size,
                                  AbstractImageResource<? extends AbstractImageResourceMeta> imageResource, CompressFormat format) {
        Bitmap tmpBitmap = compressImage(img, size, size);
        tmpResource.setContentBytes(bitmap2bytes(tmpBitmap, format, 100));
        setResourceSize(imageResource, tmpBitmap);
        imageResource.getMeta().setLength(tmpResource.getLength());
        if (!tmpBitmap.isRecycled()) {
            tmpBitmap.recycle();
        }
    }

    private static void setResourceSize(
            AbstractImageResource<? extends AbstractImageResourceMeta> imageResource,
            Bitmap tmpBitmap) {
        imageResource.getMeta().setHeight(tmpBitmap.getHeight());
        imageResource.getMeta().setWidth(tmpBitmap.getWidth());
    }

    /**
     * Takes the larger of the rounded-up width and height ratios, so the sampled image fits inside
     * the request. For 4000x3000 into 800x800 that is max(5, 4) = 5. With sampleMore, the size
     * drops until both sides reach the request: 5 gives 800x600, 4 gives 1000x750, 3 gives
     * 1333x1000, so 3 is kept.
     */
    private static int computeSampleSize(BitmapFactory.Options options,
                                         int reqWidth, int reqHeight, boolean sampleMore) {
        int w = options.outWidth;
        int h = options.outHeight;
        // Requests below 1 are raised to 1, so the divisions never divide by zero.
        int minWidth = Math.max(1, reqWidth);
        int minHeight = Math.max(1, reqHeight);
        int sampleSize = (int) Math.max(Math.ceil(w / (float) minWidth),
                Math.ceil(h / (float) minHeight));

        // Unknown or failed bounds (0 or negative sizes) give a non-positive ratio, which is
        // forced to 1.
        if (sampleSize <= 0) {
            sampleSize = 1;
        }

        if (sampleMore) {
            while (sampleSize > 1) {
                int width = w / sampleSize;
                int height = h / sampleSize;
                if (width < minWidth || height < minHeight) {
                    sampleSize--;
                } else {
                    break;
                }
            }
        }

        return sampleSize;
    }

    private static Bitmap getBitmapFromFileDescriptor(String uri,
                                                      int width, int height, boolean loadIfNotExist, boolean sampleMore)
            throws FileNotFoundException {
        // A path to a file that does not exist returns null without throwing; otherwise it goes
        // through the Uri loader with a file Uri.
        File file = new File(uri);
        Bitmap bitmap;
        if (!file.exists()) {
            bitmap = null;
        } else {
            Uri uriFile = Uri.fromFile(file);
            bitmap = getBitmapFromFileDescriptor(uriFile, width, height,
                    loadIfNotExist, sampleMore);
        }

        return bitmap;
    }

    /**
     * Reads only the bounds from the Uri's path and always closes the stream; an open failure
     * surfaces as IOException to the caller.
     */
    public static BitmapFactory.Options getBitmapOptionsFromUri(Uri uri) throws IOException {
        FileInputStream fin = null;
        BitmapFactory.Options options;
        try {
            fin = new FileInputStream(new File(uri.getPath()));
            FileDescriptor fd = fin.getFD();
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
        return options;
    }

    private static Bitmap getBitmapFromFileDescriptor(Uri uri,
                                                      int width, int height, boolean loadIfNotExist, boolean sampleMore)
            throws FileNotFoundException {
        // Cache hit or no-load returns immediately. Otherwise the file is opened through a
        // ParcelFileDescriptor, falling back to a plain FileInputStream, and decoded by
        // BitmapUtils.SimpleResize at the requested size. The result is rotated upright (the
        // unrotated decode is recycled) and cached under the requested size, not the actual one.
        String key = generateUriBitmapKey(uri, width, height);
        Bitmap bitmap = BITMAP_CACHE.get(key);
        if (loadIfNotExist && (bitmap == null || bitmap.isRecycled())) {
            FileDescriptor fd = null;
            BitmapFactory.Options options = null;
            ParcelFileDescriptor pfd = null;
            FileInputStream fin = null;

            try {
                pfd = FileUtils.getParcelFileDescriptorFromUri(uri);
                fd = pfd.getFileDescriptor();
            } catch (FileNotFoundException e) {
                // fall back to opening the file directly
                String path = uri.getPath();
                File f = new File(path);
                if (f.exists()) {
                    try {
                        fin = new FileInputStream(f);
                        fd = fin.getFD();
                    } catch (IOException ioe) {
                        Log.w("ImageUtils.getBitmapFromFileDescriptor",
                                "exceptions occur when closing pfd, e=" + ioe.toString());
                    }
                }
            }
            // If neither way of opening worked, fd stays null, bitmap stays null, and the check
            // below throws FileNotFoundException.
            if (fd != null) {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                bitmap = BitmapUtils.SimpleResize(fd, width, height);

                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        Log.w("ImageUtils.getBitmapFromFileDescriptor",
                                "exceptions occur when closing pfd, e=" + e.toString());
                    }
                }
            }

            // The fallback stream is closed only after decoding, because the descriptor taken from
            // it is only valid while the stream is open.
            IOUtils.closeQuietly(fin);

            if (bitmap == null) {
                throw new FileNotFoundException();
            }
            // Rotation happens before caching, so every later cache hit returns the upright
            // bitmap.
            bitmap = correctRotation(bitmap, FileUtils.getFilePahtFromUri(uri), true);
            BITMAP_CACHE.put(key, bitmap);
        }

        return bitmap;
    }

    private static String generateUriBitmapKey(Uri uri, int width, int height) {
        // Produces keys such as the Uri string, then "-imgq-", then "800x800", followed directly
        // by the modification time. Rewriting the file changes the key, so a later lookup or
        // recycle no longer reaches the old entry.
        StringBuilder builder = new StringBuilder(uri.toString());
        builder.append(URI_BITMAP_KEY_SEPATOR);
        builder.append(width).append('x').append(height);
        // key中加上文件的修改日期，以免出现在纯粹重写文件的操作下无法正常增加缓存。
        builder.append(FileUtils.getFileModifiedTime(uri));

        return builder.toString();
    }

    private static String generateAssetsBitmapKey(String path) {
        // Asset keys are the prefix, the separator, the path, 'x' and the path length.
        StringBuilder builder = new StringBuilder(ASSETS_KEY_PREFIX);
        builder.append(URI_BITMAP_KEY_SEPATOR);
        builder.append(path).append('x').append(path.length());
        return builder.toString();
    }

    private static String generateDBThumbnailKey(long origId, int kind, BitmapFactory.Options options) {
        // Thumbnail keys combine the media id, the thumbnail kind and the options object's hash
        // code; passing null options gives 0.
        StringBuilder builder = new StringBuilder(DB_THUMBNAIL_KEY_PREFIX);
        builder.append(origId).append("_");
        builder.append(kind).append("_");
        builder.append(options != null ? options.hashCode() : 0);
        return builder.toString();
    }

    public static void addImageToMedia(Context ctx, String filePath) {
        // Asks the media scanner to index this single file so gallery apps can see it.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        scanIntent.setData(uri);
        ctx.sendBroadcast(scanIntent);
    }

    public static void saveBitmap(String path, Bitmap bitmap)
            throws IOException {
        // Encodes at JPEG quality 100 and writes through FileUtils; savePNG below does the same
        // losslessly.
        byte[] datas = ImageUtils.bitmap2bytes(bitmap, CompressFormat.JPEG, 100);
        FileUtils.saveToFile(path, datas);
    }

    public static void savePNG(String path, Bitmap bitmap)
            throws IOException {
        byte[] datas = ImageUtils.bitmap2bytes(bitmap, CompressFormat.PNG, 100);
        FileUtils.saveToFile(path, datas);
    }

    public static Bitmap getDefaultBitmap() {
        // Lazily decodes the missing-image placeholder once and then returns the same instance,
        // which isDefaultBitmap relies on.
        if (DEFALTBITMAP == null) {
            DEFALTBITMAP = getBitmapFromRes(R.drawable.image_404);
        }
        return DEFALTBITMAP;
    }

    public static Bitmap getDefaultSmallBitmap() {
        if (DEFALTBITMAP_SMALL == null) {
            DEFALTBITMAP_SMALL = getBitmapFromRes(R.drawable.image_404_100x100);
        }
        return DEFALTBITMAP_SMALL;
    }

    public static Bitmap getDefaultUserHeadBitmap() {
        if (DEFALT_USER_HEAD_BITMAP == null) {
            DEFALT_USER_HEAD_BITMAP = getBitmapFromRes(R.drawable.setting_default_head_image_unlogin);
        }
        return DEFALT_USER_HEAD_BITMAP;
    }

    public static Bitmap getDefaultUserHeadSquareBitmap() {
        if (DEFALT_USER_HEAD_SQUARE_BITMAP == null) {
            DEFALT_USER_HEAD_SQUARE_BITMAP = getBitmapFromRes(R.drawable.head_default_square_icon);
        }
        return DEFALT_USER_HEAD_SQUARE_BITMAP;
    }

    /**
     * 生成圆角图片
     *
     * @param bitmap
     * @return
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float ratio) {
        // Corner radii are the width and height divided by ratio, so a 100x100 bitmap with ratio 2
        // gets radius 50 and becomes a circle. SRC_IN keeps the source pixels only inside the
        // rounded shape drawn first. The input bitmap is left as it is.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, bitmap.getWidth() / ratio, bitmap.getHeight() / ratio, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float ratio, int bdWidth, int bdColor) {
        // Here ratio is a pixel radius, not a divisor. When twice the border width exceeds either
        // side, it falls back to the overload above without a border.
        int validWidth = bitmap.getWidth() - bdWidth * 2;
        int validHeight = bitmap.getHeight() - bdWidth * 2;
        if (validWidth < 0 || validHeight < 0) {
            return getRoundedCornerBitmap(bitmap, ratio);
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Rect subRect = new Rect(bdWidth, bdWidth, bdWidth + validWidth, bdWidth + validHeight);
        final RectF rectF = new RectF(rect);
        final RectF subRectF = new RectF(subRect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 255, 255, 255);
        // The picture is clipped to the inner rounded rectangle, inset by bdWidth on each side,
        // and scaled from the full source into it.
        canvas.drawRoundRect(subRectF, ratio, ratio, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, subRect, paint);

        paint.setColor(bdColor);
        paint.setAlpha(128);
        // The half-transparent stroke around the full bounds uses DST_ATOP, so its colour shows in
        // the still-transparent band around the inner picture.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, ratio + 2, ratio + 2, paint);

        return output;
    }

    /**
     * Any exception while decoding is swallowed and gives null, which is why the default getters
     * can stay null.
     */
    public static Bitmap getBitmapFromRes(int bitmapResId) {
        Bitmap result = null;
        try {
            Resources res = getInstance().getResources();
            result = BitmapFactory.decodeResource(res, bitmapResId);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Produces "big-" followed by the resource id, a dash and the file name.
     */
    public static String genBigThumbnailRelativePath(BaseResourceMeta meta) {
        return "big-" + meta.getResourceId() + "-" + meta.getFileName();
    }

    /**
     * 将Bitmap生成模糊的灰色MASK
     *
     * @param img
     * @return
     */
    public static Bitmap convertBlurGrayImg(Bitmap img) {
        // Draws a desaturated copy at alpha 100 of 255, then blurs its pixels with ImageProcess.
        // If the pixel work throws, the gray but unblurred image is returned.
        int width = img.getWidth();
        int height = img.getHeight();

        Bitmap destImg = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(destImg);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        paint.setAlpha(100);
        c.drawBitmap(img, 0, 0, paint);

        int size = width * height;
        try {
            int[] inPixels = new int[size];
            int[] outPixels = new int[width * height];
            destImg.getPixels(inPixels, 0, width, 0, 0, width, height);
            ImageProcess.guassianBlur(inPixels, outPixels, width, height);
            destImg.setPixels(outPixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return destImg;
    }

    public static Bitmap getBitmapFromSdcard(String path) {
        // Returns null when the file is missing, cannot be decoded, or any exception occurs.
        Bitmap bitmap = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception ex) {
        }
        return bitmap;
    }

    public static boolean convertImageToJpg(String srcFilePath, String dstFilePath) {
        // Returns true only when the JPEG was fully written. On any failure after the output file
        // was opened, including a source that does not decode, the partial destination file is
        // deleted.
        int quality = 100;
        boolean result = false;

        FileOutputStream fileOutStr = null;
        try {
            Bitmap bitmap = getBitmapFromSdcard(srcFilePath);
            fileOutStr = new FileOutputStream(dstFilePath);
            BufferedOutputStream bufOutStr = new BufferedOutputStream(fileOutStr);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bufOutStr);
            bufOutStr.flush();
            bufOutStr.close();
            result = true;
        } catch (Exception ex) {
        } finally {
            if (fileOutStr != null) {
                IOUtils.closeQuietly(fileOutStr);
                if (!result) {
                    new File(dstFilePath).delete();
                }
            }
        }

        return result;
    }

    public static Size computeSizeForGroupChatMsgImage(String path, int defaultWidth, int defaultHeight) {
        // Starts from the default size and enlarges to a square for very tall or very wide images.
        // For a default of 200x200, a 300x1000 image passes the tall test and gets a height of
        // 1000 x 200 / 600 = 333, giving 333x333. Images within a 2:1 ratio keep the default.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Size size = new Size();
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        size.width = defaultWidth;
        size.height = defaultHeight;
        if (outWidth * 2 < outHeight && outWidth < (defaultWidth * outHeight) / outWidth) {
            size.height = (int) (outHeight * (defaultWidth / (outWidth * 2.0)));
            size.width = size.height;
        } else if (outHeight * 2 < outWidth && outHeight < (defaultHeight * outWidth) / outHeight) {
            size.width = (int) (outWidth * (defaultHeight / (outHeight * 2.0)));
            size.height = size.width;
        }

        return size;
    }

    public static void copyExif(String src, String dst) {
        // Does nothing unless both files exist. Each listed tag the source has is copied except
        // orientation, which is forced to normal. Only the destination file is rewritten, and read
        // or write failures are logged.
        if (!FileUtils.exist(src) || !FileUtils.exist(dst)) {
            return;
        }

        try {
            ExifInterface srcExif = new ExifInterface(src);
            ExifInterface dstExif = new ExifInterface(dst);

            for (String tag : sExifTags) {
                if (sCustomOrientationTag.containsKey(tag)) {
                    continue;
                }

                String value = srcExif.getAttribute(tag);
                if (null != value) {
                    dstExif.setAttribute(tag, value);
                }
            }

            Set<String> tagSet = sCustomOrientationTag.keySet();
            for (String tag : tagSet) {
                dstExif.setAttribute(tag, sCustomOrientationTag.get(tag));
            }

            dstExif.saveAttributes();
        } catch (IOException e) {
            L.e(ImageUtils.class, "Copy exif : ", e);
        }
    }

    public static Bitmap createQrcodeImage(String link, int QR_WIDTH, int QR_HEIGHT) throws WriterException {
        // Returns null for a null link or a non-positive size. Otherwise each module the encoder
        // sets becomes an opaque black pixel and every other pixel opaque white, filled row by row
        // at index y * width + x.
        Bitmap bitmap = null;
        if (link != null && QR_WIDTH > 0 && QR_HEIGHT > 0) {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(link, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
        }

        return bitmap;
    }

    /**
     * Holds a target width and height, plus static helpers that read only a file's bounds and
     * scale them to fit a limit.
     */
    public static class Size {
        /**
         * Limits for the helpers below: a longest side of 1600 pixels, and two caps on height
         * times width times 4.
         */
        static final long sMaxPixelsCount = 1600;
        static final long sMaxMemory = 8388608;
        static final long sMaxGallaryMemory = 3145728;

        public int width;
        public int height;

        /**
         * Keeps the file's size when height times width times 4 is within sMaxMemory; otherwise
         * both sides shrink by the square root of the excess, keeping the aspect ratio. A
         * 4000x3000 image gives a rate of about 0.418 and a size of 1672x1254.
         */
        public static Size computeSize(String url) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, opts);

            Size size = new Size();
            if (opts.outHeight * opts.outWidth * 4 <= sMaxMemory) {
                size.width = opts.outWidth;
                size.height = opts.outHeight;
            } else {
                double rate = Math.sqrt(sMaxMemory / (float) opts.outHeight / opts.outWidth / 4.f);
                size.width = (int) (opts.outWidth * rate);
                size.height = (int) (opts.outHeight * rate);
            }

            return size;
        }

        /**
         * Same rule with the lower gallery cap: a 2000x1500 image gives a rate of exactly 0.512
         * and a size of 1024x768.
         */
        public static Size computeGallaryImageSize(String url) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, opts);

            Size size = new Size();
            if (opts.outHeight * opts.outWidth * 4 <= sMaxGallaryMemory) {
                size.width = opts.outWidth;
                size.height = opts.outHeight;
            } else {
                double rate = Math.sqrt(sMaxGallaryMemory / (float) opts.outHeight / opts.outWidth / 4.f);
                size.width = (int) (opts.outWidth * rate);
                size.height = (int) (opts.outHeight * rate);
            }

            return size;
        }

        /**
         * Caps the longer side at 1600, so 3000x2000 gives 1600x1066 and 2000x2000 gives 1600x1600.
         */
        public static Size computeHighResImageSize(String url) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, opts);

            Size size = new Size();
            // Square images take this branch because of the >= test. A 1200x3000 image becomes
            // 640x1600; long arithmetic is used because sMaxPixelsCount is a long.
            if (opts.outHeight >= opts.outWidth && opts.outHeight > sMaxPixelsCount) {
                size.width = (int) (opts.outWidth * sMaxPixelsCount / opts.outHeight);
                size.height = (int) sMaxPixelsCount;
            } else if (opts.outWidth > opts.outHeight && opts.outWidth > sMaxPixelsCount) {
                size.width = (int) sMaxPixelsCount;
                size.height = (int) (opts.outHeight * sMaxPixelsCount / opts.outWidth);
            } else {
                size.width = opts.outWidth;
                size.height = opts.outHeight;
            }

            return size;
        }
    }
}
