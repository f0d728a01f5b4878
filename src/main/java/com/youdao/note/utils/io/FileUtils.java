/*
 * Static helpers for local files and content URIs: suffix-based type checks and icon lookup, size,
 * time and name queries, copying, deleting, reading and writing, zipping and unzipping, plus a few
 * cache-path and notebook-folder helpers. Suffix checks go through getSuffix, whose lower-cased
 * text after the last dot is looked up in sets and maps that the static initializer fills once at
 * class load. The many icon variants first resolve a base drawable through getIconResouceId and
 * then switch it to a themed one. URI helpers branch on whether the URI string starts with
 * content: they query the application's ContentResolver, and otherwise treat the URI as a file
 * path. Unencrypted saveToFile writes a .tmp file and renames it, and deleteFile renames before
 * removing.
 */
package com.youdao.note.utils.io;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.DataFactory;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.YNoteFileHelper;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 文件操作工具类
 */
public class FileUtils implements Consts {
	/**
	 * Appended by getPath when isEncrypted is true. Encrypted reads and writes then hand the file
	 * helper both the plain name and the name ending in .ecp.
	 */
	private final static String POSTFIX_ENCRYPTED = ".ecp";

	/**
	 * isVCard and isMultipleVCard compare against this prefix. The single-contact URIs built by
	 * splitMultipleVCardUri use VCARD_URI_PREFIX, not this one.
	 */
	private static final String VCARD_MULTIPLE_URI_PREFIX = "content://com.android.contacts/contacts/as_multi_vcard";

	/**
	 * Does not prefix the multiple form (as_vcard versus as_multi_vcard), so isVCard must test
	 * both prefixes.
	 */
	private static final String VCARD_URI_PREFIX = "content://com.android.contacts/contacts/as_vcard";

	private static final int ZIP_BUFFER_SIZE = 1024;

	/**
	 * Name of the empty marker file that mkdir creates in every directory it is given.
	 */
	public final static String sNoMedia = ".nomedia";

	/**
	 * Values are asset file names, which getResourceIconPath prefixes with the android_asset URL.
	 * Suffixes missing here fall back to DEFAULT_FILE_ICON.
	 */
	private static Map<String, String> iconMap = null;// 后缀名和图标的对应关系MAP
	/**
	 * Values are drawable resource ids. getIconResouceId returns file_unknow for a missing suffix,
	 * and every themed icon lookup below starts from this map.
	 */
	private static Map<String, Integer> drawableMap = null;// 后缀名和矢量图标的对应关系MAP

	private static Set<String> pageSuffix;// html文件的后缀名

	private static Set<String> videoSuffix;// 视频文件的后缀名

	private static Set<String> imageSuffix;// 图像文件的后缀名

	private static Set<String> flashSuffix;// Flash文件的后缀名

	private static Set<String> compressSuffix;// 压缩文件的后缀名

	private static Set<String> officeSuffix;// office文件的后缀名

	private static Set<String> audioSuffix;// 音频文件的后缀名

	/**
	 * Tested against the lower-cased suffix, so SETUP.EXE matches exe.
	 */
	private static Set<String> forbiddenAttachmentSuffix = null;// 禁止上传的附件列表

	/**
	 * Serializes the re-check and insert in getFolder, so two callers of getFolder do not both
	 * insert a notebook for the same title and parent.
	 */
	private static final Object LOCK_CREATE_FOLDER = new Object();// 创建文件夹的锁

    /**
     * Holds only mp3, amr, 3gpp and flac, a subset of audioSuffix. So aac or wav count as audio
     * for isAudio but not as playable for isPlayable.
     */
    private final static Set<String> sPlayAble = new HashSet<String>(); // 可以播放的文件

	/**
	 * Returned by getResourceIconName for an empty name or a suffix that iconMap does not hold.
	 */
	private static final String DEFAULT_FILE_ICON = "file_unknow.png";//默认图标

	// 图标资源
	static {
		// Order matters for drawableMap, since a later put replaces an earlier one. html and htm
		// are first put with file_html and later overwritten with file_code, so only mht keeps
		// file_html. The addIcons calls run last so that they see the filled suffix sets.
		drawableMap = new HashMap<String, Integer>();
		forbiddenAttachmentSuffix = new HashSet<String>();
		forbiddenAttachmentSuffix.add("exe");
		forbiddenAttachmentSuffix.add("cmd");
		forbiddenAttachmentSuffix.add("com");
		forbiddenAttachmentSuffix.add("sys");
		forbiddenAttachmentSuffix.add("bat");
		imageSuffix = new HashSet<String>();
		imageSuffix.add("jpg");
		imageSuffix.add("jpeg");
		imageSuffix.add("bmp");
		imageSuffix.add("gif");
		imageSuffix.add("psd");
		imageSuffix.add("ia");
		imageSuffix.add("png");
		drawableMap.put("jpg", R.drawable.file_image);
		drawableMap.put("jpeg", R.drawable.file_image);
		drawableMap.put("bmp", R.drawable.file_image);
		drawableMap.put("gif", R.drawable.file_image);
		drawableMap.put("psd", R.drawable.file_image);
		drawableMap.put("ia", R.drawable.file_image);
		drawableMap.put("png", R.drawable.file_image);

        // Playable suffixes are kept apart from audioSuffix.
        sPlayAble.add("mp3");
        sPlayAble.add("amr");
        sPlayAble.add("3gpp");
        sPlayAble.add("flac");

		drawableMap.put("mp3", R.drawable.file_audio);
		drawableMap.put("aac", R.drawable.file_audio);
		drawableMap.put("ogg", R.drawable.file_audio);
		drawableMap.put("wav", R.drawable.file_audio);
		drawableMap.put("amr", R.drawable.file_audio);
		drawableMap.put("3gpp", R.drawable.file_audio);
		drawableMap.put("flac", R.drawable.file_audio);
		drawableMap.put("m4a", R.drawable.file_audio);
		drawableMap.put("ape", R.drawable.file_audio);
		drawableMap.put("wma", R.drawable.file_audio);
		// The suffix audio maps to the shorthand drawable and is not in audioSuffix, so
		// isAudio("x.audio") is false while isShorthandFile("x.audio") is true.
		drawableMap.put("audio", R.drawable.file_shorthand);
		audioSuffix = new HashSet<String>();
		audioSuffix.add("mp3");
		audioSuffix.add("aac");
		audioSuffix.add("ogg");
		audioSuffix.add("wav");
		audioSuffix.add("flac");
		audioSuffix.add("m4a");
		audioSuffix.add("ape");
        audioSuffix.add("amr");
        audioSuffix.add("wma");
		audioSuffix.add("3gpp");
		videoSuffix = new HashSet<String>();
		videoSuffix.add("rm");
		videoSuffix.add("rmvb");
		videoSuffix.add("avi");
		videoSuffix.add("mkv");
		videoSuffix.add("mpg");
		videoSuffix.add("mpeg");
		videoSuffix.add("wmv");
		videoSuffix.add("ts");
		videoSuffix.add("m4v");
		videoSuffix.add("mp4");
		videoSuffix.add("3gp");
		drawableMap.put("rm", R.drawable.file_video);
		drawableMap.put("rmvb", R.drawable.file_video);
		drawableMap.put("avi", R.drawable.file_video);
		drawableMap.put("mkv", R.drawable.file_video);
		drawableMap.put("mpg", R.drawable.file_video);
		drawableMap.put("mpeg", R.drawable.file_video);
		drawableMap.put("wmv", R.drawable.file_video);
		drawableMap.put("ts", R.drawable.file_video);
		drawableMap.put("m4v", R.drawable.file_video);
		drawableMap.put("mp4", R.drawable.file_video);
		drawableMap.put("3gp", R.drawable.file_video);
		// The capacities match the two or three suffixes each of these sets receives.
		flashSuffix = new HashSet<String>(2);
		flashSuffix.add("swf");
		flashSuffix.add("flv");
		drawableMap.put("swf", R.drawable.file_flash);
		drawableMap.put("flv", R.drawable.file_flash);
		compressSuffix = new HashSet<String>(3);
		compressSuffix.add("zip");
		compressSuffix.add("rar");
		compressSuffix.add("7zp");
		drawableMap.put("zip", R.drawable.file_rar);
		drawableMap.put("rar", R.drawable.file_rar);
		drawableMap.put("7zp", R.drawable.file_rar);

		pageSuffix = new HashSet<String>();
		pageSuffix.add("html");
		pageSuffix.add("htm");
		pageSuffix.add("mht");
		drawableMap.put("html", R.drawable.file_html);
		drawableMap.put("htm", R.drawable.file_html);
		drawableMap.put("mht", R.drawable.file_html);

		// Starts with office, pdf and txt names only. Image suffixes are never added, so
		// getResourceIconName returns the default icon for jpg or png.
		iconMap = new HashMap<String, String>(8);
		iconMap.put("pdf", "file_pdf.png");
		iconMap.put("doc", "file_word.png");
		iconMap.put("docx", "file_word.png");
		iconMap.put("ppt", "file_ppt.png");
		iconMap.put("pptx", "file_ppt.png");
		iconMap.put("txt", "file_txt.png");
		iconMap.put("xls", "file_excel.png");
		iconMap.put("xlsx", "file_excel.png");
		officeSuffix = new HashSet<String>();
		officeSuffix.add("doc");
		officeSuffix.add("docx");
		officeSuffix.add("ppt");
		officeSuffix.add("pptx");
		officeSuffix.add("xls");
		officeSuffix.add("xlsx");
		drawableMap.put("pdf", R.drawable.file_pdf);
		drawableMap.put("doc", R.drawable.file_word);
		drawableMap.put("docx", R.drawable.file_word);
		drawableMap.put("ppt", R.drawable.file_ppt);
		drawableMap.put("pptx", R.drawable.file_ppt);
		drawableMap.put("txt", R.drawable.file_txt);
		drawableMap.put("xls", R.drawable.file_excel);
		drawableMap.put("xlsx", R.drawable.file_excel);
		// These suffixes (note, md, table, scan) get drawables but no asset icon.
		drawableMap.put("note", R.drawable.file_notes);
		drawableMap.put("md", R.drawable.file_markdown);
		drawableMap.put("table", R.drawable.file_table);
		// These code suffixes match the list in isCodeHighlightingFile. The html and htm entries
		// below replace their earlier file_html value.
		drawableMap.put("sh", R.drawable.file_code);
		drawableMap.put("c", R.drawable.file_code);
		drawableMap.put("cpp", R.drawable.file_code);
		drawableMap.put("h", R.drawable.file_code);
		drawableMap.put("cc", R.drawable.file_code);
		drawableMap.put("hpp", R.drawable.file_code);
		drawableMap.put("css", R.drawable.file_code);
		drawableMap.put("less", R.drawable.file_code);
		drawableMap.put("scss", R.drawable.file_code);
		drawableMap.put("coffee", R.drawable.file_code);
		drawableMap.put("html", R.drawable.file_code);
		drawableMap.put("xml", R.drawable.file_code);
		drawableMap.put("htm", R.drawable.file_code);
		drawableMap.put("json", R.drawable.file_code);
		drawableMap.put("java", R.drawable.file_code);
		drawableMap.put("js", R.drawable.file_code);
		drawableMap.put("php", R.drawable.file_code);
		drawableMap.put("pl", R.drawable.file_code);
		drawableMap.put("py", R.drawable.file_code);
		drawableMap.put("rb", R.drawable.file_code);
		drawableMap.put("sql", R.drawable.file_code);
		drawableMap.put("db", R.drawable.file_code);
		drawableMap.put("go", R.drawable.file_code);
		drawableMap.put("ini", R.drawable.file_code);
		drawableMap.put("conf", R.drawable.file_code);
		drawableMap.put("scan", R.drawable.file_scan);
		// Copies each set into iconMap. After these calls mp4 maps to file_video.png and mht to
		// file_html.png.
		addIcons(audioSuffix, "file_audio.png");
		addIcons(videoSuffix, "file_video.png");
		addIcons(flashSuffix, "file_flash.png");
		addIcons(compressSuffix, "file_rar.png");
		addIcons(pageSuffix, "file_html.png");
	}

	/**
	 * 添加文件后缀对应的图片
	 * 
	 * @param suffixSet
	 * @param icon
	 */
	private static void addIcons(Set<String> suffixSet, String icon) {
		// Overwrites any existing entry, so if suffix sets overlapped, the later addIcons call
		// would win.
		for (String suffix : suffixSet) {
			iconMap.put(suffix, icon);
		}
	}

	public static String getArrowIconPath() {
		return "file:///android_asset/arrow.png";
	}

	/**
	 * 获取不支持的图片内容
	 * 
	 * @return 不支持的图片内容路径
	 */
	public static String getUnsupportHitImagePath() {
		return "file:///android_asset/unsupport.png";
	}

	/**
	 * 获取文件名对应的图片
	 * 
	 * @param url
	 *            文件路径
	 * @return 文件图标
	 */
	public static String getResourceIconPath(String url) {
		return "file:///android_asset/" + getResourceIconName(url);
	}

	/**
	 * 获取文件图标资源的标识符
	 * 
	 * @param url
	 *            文件路径
	 * @return 文件图标
	 */
	public static int getIconResouceId(String url) {
		// Example: "dir/clip.MP4" gives suffix mp4 and so file_video. "README" has no dot, and the
		// empty suffix is not a key, so it falls back to file_unknow.
		final String suffix = getSuffix(url);
		Integer ret = drawableMap.get(suffix);
		return (ret != null) ? ret : R.drawable.file_unknow;
	}

	/**
	 * 判断当前文件是否为快速笔记
	 * 
	 * @param url
	 *            快速笔记链接
	 * @return 快速笔记类型
	 */
	public static boolean isNote(String url) {
		boolean isNote = false;
		String suffix = getSuffix(url);
		// Compares the lower-cased suffix exactly, so "a.NOTE" is a note and "a.notes" is not.
		if (suffix.equals("note")) {
			isNote = true;
		}
		return isNote;
	}

	/**
	 * 判断当前文件是否为html
	 * 
	 * @param url
	 *            html地址
	 * @return html类型
	 */
	public static boolean isPageFile(String url) {
		// Matches html, htm and mht. Because the suffix is lower-cased, PAGE.HTM matches too.
		return pageSuffix.contains(getSuffix(url));
	}

	public static boolean isPageFile(Uri uri) {
		// For content URIs the name is the provider's display name, so the type follows that name
		// rather than the URI path.
		return isPageFile(getFileNameFromUri(uri));
	}

	public static int getFilePreviewResouceId(String url) {
		// Maps the base drawable to its preview counterpart. Base ids with no case here, such as
		// file_table or file_scan, are returned unchanged.
		int resId = getIconResouceId(url);
		switch (resId) {
		case R.drawable.file_audio:
			resId = R.drawable.file_preview_audio;
			break;
		case R.drawable.file_code:
			resId = R.drawable.file_preview_code;
			break;
		case R.drawable.file_excel:
			resId = R.drawable.file_preview_xls;
			break;
		case R.drawable.file_flash:
			resId = R.drawable.file_preview_flash;
			break;
		case R.drawable.file_html:
			// Only mht reaches file_html, since html and htm resolve to file_code.
			resId = R.drawable.file_preview_flash;
			break;
		case R.drawable.file_image:
			resId = R.drawable.file_preview_pic;
			break;
		case R.drawable.file_markdown:
			resId = R.drawable.file_preview_markdown;
			break;
		case R.drawable.file_notes:
			resId = R.drawable.file_preview_notes;
			break;
		case R.drawable.file_pdf:
			resId = R.drawable.file_preview_pdf;
			break;
		case R.drawable.file_ppt:
			resId = R.drawable.file_preview_ppt;
			break;
		case R.drawable.file_rar:
			resId = R.drawable.file_preview_rar;
			break;
		case R.drawable.file_shorthand:
			resId = R.drawable.file_preview_shorthand;
			break;
		case R.drawable.file_txt:
			resId = R.drawable.file_preview_txt;
			break;
		case R.drawable.file_unknow:
			resId = R.drawable.file_preview_other;
			break;
		case R.drawable.file_video:
			resId = R.drawable.file_preview_video;
			break;
		case R.drawable.file_word:
			resId = R.drawable.file_preview_doc;
			break;
		}
		return resId;
	}

	/**
	 * 获取文件搜索图标
	 * 
	 * @param url
	 * @return
	 */
	public static int getIconResouceIdForSearch(String url) {
		// There are no cases for file_code, file_markdown, file_shorthand, file_table or
		// file_scan, so those base drawables are returned unchanged.
		int resId = getIconResouceId(url);
		switch (resId) {
		case R.drawable.file_audio:
			resId = R.drawable.file_search_audio;
			break;
		case R.drawable.file_excel:
			resId = R.drawable.file_search_excel;
			break;
		case R.drawable.file_flash:
			resId = R.drawable.file_search_flash;
			break;
		case R.drawable.file_html:
			resId = R.drawable.file_search_html;
			break;
		case R.drawable.file_image:
			resId = R.drawable.file_search_image;
			break;
		case R.drawable.file_notes:
			resId = R.drawable.file_search_notes;
			break;
		case R.drawable.file_pdf:
			resId = R.drawable.file_search_pdf;
			break;
		case R.drawable.file_ppt:
			resId = R.drawable.file_search_ppt;
			break;
		case R.drawable.file_rar:
			resId = R.drawable.file_search_rar;
			break;
		case R.drawable.file_txt:
			resId = R.drawable.file_search_txt;
			break;
		case R.drawable.file_unknow:
			resId = R.drawable.file_search_unknow;
			break;
		case R.drawable.file_video:
			resId = R.drawable.file_search_video;
			break;
		case R.drawable.file_word:
			resId = R.drawable.file_search_word;
			break;
		default:
			break;
		}
		return resId;
	}

	/**
	 * 获取群聊文件图标
	 * 
	 * @param url
	 * @return
	 */
	public static int getIconResouceIdForGroupChat(String url) {
		// Covers every base drawable except file_shorthand, file_table and file_scan, which pass
		// through unchanged.
		int resId = getIconResouceId(url);
		switch (resId) {
		case R.drawable.file_audio:
			resId = R.drawable.file_chat_audio;
			break;
		case R.drawable.file_code:
			resId = R.drawable.file_chat_code;
			break;
		case R.drawable.file_excel:
			resId = R.drawable.file_chat_excel;
			break;
		case R.drawable.file_flash:
			resId = R.drawable.file_chat_flash;
			break;
		case R.drawable.file_html:
			resId = R.drawable.file_chat_html;
			break;
		case R.drawable.file_image:
			resId = R.drawable.file_chat_image;
			break;
		case R.drawable.file_markdown:
			resId = R.drawable.file_chat_markdown;
			break;
		case R.drawable.file_notes:
			resId = R.drawable.file_chat_notes;
			break;
		case R.drawable.file_pdf:
			resId = R.drawable.file_chat_pdf;
			break;
		case R.drawable.file_ppt:
			resId = R.drawable.file_chat_ppt;
			break;
		case R.drawable.file_rar:
			resId = R.drawable.file_chat_rar;
			break;
		case R.drawable.file_txt:
			resId = R.drawable.file_chat_txt;
			break;
		case R.drawable.file_unknow:
			resId = R.drawable.file_chat_unknow;
			break;
		case R.drawable.file_video:
			resId = R.drawable.file_chat_video;
			break;
		case R.drawable.file_word:
			resId = R.drawable.file_chat_word;
			break;
		default:
			break;
		}
		return resId;
	}

    /**
     * 获得新的群日志文件夹相关的图标
     *
     * @param url
     * @return
     */
    public static int getIconResouceIdForGroupFile(String url) {
        // Handles the same cases as the group chat lookup; file_shorthand, file_table and
        // file_scan fall to default and keep their base drawable.
        int resId = getIconResouceId(url);
        switch (resId) {
            case R.drawable.file_audio:
                resId = R.drawable.group_file_audio;
                break;
            case R.drawable.file_code:
                resId = R.drawable.group_file_code;
                break;
            case R.drawable.file_excel:
                resId = R.drawable.group_file_excel;
                break;
            case R.drawable.file_flash:
                resId = R.drawable.group_file_flash;
                break;
            case R.drawable.file_html:
                resId = R.drawable.group_file_html;
                break;
            case R.drawable.file_image:
                resId = R.drawable.group_file_image;
                break;
            case R.drawable.file_markdown:
                resId = R.drawable.group_file_markdown;
                break;
            case R.drawable.file_notes:
                resId = R.drawable.group_file_notes;
                break;
            case R.drawable.file_pdf:
                resId = R.drawable.group_file_pdf;
                break;
            case R.drawable.file_ppt:
                resId = R.drawable.group_file_ppt;
                break;
            case R.drawable.file_rar:
                resId = R.drawable.group_file_rar;
                break;
            case R.drawable.file_txt:
                resId = R.drawable.group_file_txt;
                break;
            case R.drawable.file_unknow:
                resId = R.drawable.group_file_unknow;
                break;
            case R.drawable.file_video:
                resId = R.drawable.group_file_video;
                break;
            case R.drawable.file_word:
                resId = R.drawable.group_file_word;
                break;
            default:
                break;
        }
        return resId;
    }

	/**
	 * 获取云盘文件小图标
	 * 
	 * @param url
	 * @return
	 */
	public static int getYdocTypeResouceId(String url) {
		// Covers table and shorthand as well. Of the base drawables in drawableMap, only file_scan
		// is returned unchanged here.
		int resId = getIconResouceId(url);
		switch (resId) {
		case R.drawable.file_audio:
			resId = R.drawable.ydoc_audio_s;
			break;
		case R.drawable.file_code:
			resId = R.drawable.ydoc_code_s;
			break;
		case R.drawable.file_excel:
			resId = R.drawable.ydoc_excel_s;
			break;
		case R.drawable.file_flash:
			resId = R.drawable.ydoc_flash_s;
			break;
		case R.drawable.file_html:
			resId = R.drawable.ydoc_html_s;
			break;
		case R.drawable.file_image:
			resId = R.drawable.ydoc_image_s;
			break;
		case R.drawable.file_markdown:
			resId = R.drawable.ydoc_markdown_s;
			break;
		case R.drawable.file_notes:
			resId = R.drawable.ydoc_note_s;
			break;
		case R.drawable.file_pdf:
			resId = R.drawable.ydoc_pdf_s;
			break;
		case R.drawable.file_ppt:
			resId = R.drawable.ydoc_ppt_s;
			break;
		case R.drawable.file_rar:
			resId = R.drawable.ydoc_rar_s;
			break;
		case R.drawable.file_shorthand:
			resId = R.drawable.ydoc_shorthand_s;
			break;
		case R.drawable.file_table:
			resId = R.drawable.ydoc_table_s;
			break;
		case R.drawable.file_txt:
			resId = R.drawable.ydoc_text_s;
			break;
		case R.drawable.file_unknow:
			resId = R.drawable.ydoc_other_s;
			break;
		case R.drawable.file_video:
			resId = R.drawable.ydoc_video_s;
			break;
		case R.drawable.file_word:
			resId = R.drawable.ydoc_word_s;
			break;
		}
		return resId;
	}

	/**
	 * 文件批量删除图标
	 * 
	 * @param url
	 * @return
	 */
	public static int getGroupBatchRemoveFileTypeResouceId(String url) {
		// There is no case for file_shorthand or file_scan, so those return their base drawable.
		int resId = getIconResouceId(url);
		switch (resId) {
		case R.drawable.file_audio:
			resId = R.drawable.group_audio_rm;
			break;
		case R.drawable.file_code:
			resId = R.drawable.group_code_rm;
			break;
		case R.drawable.file_excel:
			resId = R.drawable.group_excel_rm;
			break;
		case R.drawable.file_flash:
			resId = R.drawable.group_flash_rm;
			break;
		case R.drawable.file_html:
			resId = R.drawable.group_html_rm;
			break;
		case R.drawable.file_image:
			resId = R.drawable.group_image_rm;
			break;
		case R.drawable.file_markdown:
			resId = R.drawable.group_markdown_rm;
			break;
		case R.drawable.file_notes:
			resId = R.drawable.group_note_rm;
			break;
		case R.drawable.file_pdf:
			resId = R.drawable.group_pdf_rm;
			break;
		case R.drawable.file_ppt:
			resId = R.drawable.group_ppt_rm;
			break;
		case R.drawable.file_rar:
			resId = R.drawable.group_rar_rm;
			break;
		case R.drawable.file_table:
			resId = R.drawable.group_table_rm;
			break;
		case R.drawable.file_txt:
			resId = R.drawable.group_text_rm;
			break;
		case R.drawable.file_unknow:
			resId = R.drawable.group_unknow_rm;
			break;
		case R.drawable.file_video:
			resId = R.drawable.group_video_rm;
			break;
		case R.drawable.file_word:
			resId = R.drawable.group_word_rm;
			break;
		}
		return resId;
	}

	/**
	 * 获取云盘文件大图标
	 * 
	 * @param url
	 * @return
	 */
	public static int getYdocBigTypeResouceId(String url) {
		// There is no case for file_markdown, file_shorthand, file_table or file_scan, so those
		// keep their base drawable.
		int resId = getIconResouceId(url);
		switch (resId) {
		case R.drawable.file_audio:
			resId = R.drawable.ydoc_audio_l;
			break;
		case R.drawable.file_code:
			resId = R.drawable.ydoc_code_l;
			break;
		case R.drawable.file_excel:
			resId = R.drawable.ydoc_excel_l;
			break;
		case R.drawable.file_flash:
			resId = R.drawable.ydoc_flash_l;
			break;
		case R.drawable.file_html:
			resId = R.drawable.ydoc_html_l;
			break;
		case R.drawable.file_image:
			resId = R.drawable.ydoc_image_l;
			break;
		case R.drawable.file_notes:
			resId = R.drawable.ydoc_note_l;
			break;
		case R.drawable.file_pdf:
			resId = R.drawable.ydoc_pdf_l;
			break;
		case R.drawable.file_ppt:
			resId = R.drawable.ydoc_ppt_l;
			break;
		case R.drawable.file_rar:
			resId = R.drawable.ydoc_rar_l;
			break;
		case R.drawable.file_txt:
			resId = R.drawable.ydoc_text_l;
			break;
		case R.drawable.file_unknow:
			resId = R.drawable.ydoc_other_l;
			break;
		case R.drawable.file_video:
			resId = R.drawable.ydoc_video_l;
			break;
		case R.drawable.file_word:
			resId = R.drawable.ydoc_word_l;
			break;
		}
		return resId;
	}

	/**
	 * 获取文件类型
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 文件类型
	 */
	public static String getSuffix(String fileName) {
		// Every suffix-based check and icon lookup in this class depends on this result. A null
		// fileName throws NullPointerException.
		String suffix = "";
		int dotIdx = fileName.lastIndexOf(".");
		// Requiring the dot after index 0 treats a leading-dot name as having no suffix. For
		// example, ".nomedia" gives "", "a.tar.gz" gives "gz", and "x." gives "".
		if (dotIdx > 0) {
			suffix = fileName.substring(dotIdx + 1).toLowerCase();
		}
		return suffix;
	}

	/**
	 * 获取文件路径对应的图片
	 * 
	 * @param fileName
	 * @return 文件图片
	 */
	public static String getResourceIconName(String fileName) {
		
		// A null or empty name keeps the default without calling getSuffix.
		String resourceName = DEFAULT_FILE_ICON;
		if(!TextUtils.isEmpty(fileName)){
			String suffix = getSuffix(fileName);
			if (iconMap.containsKey(suffix)) {
				resourceName = iconMap.get(suffix);
			}
		}
		
		return resourceName;
	}

	/**
	 * 获取文件大小
	 * 
	 * @param uri
	 *            ：fileUri
	 * @return 文件大小
	 */
	public static long getFileSize(Uri uri) {
		long length = 0;
		// The scheme test is a plain prefix check on the whole URI string. Anything else is taken
		// as a file URI or a bare path.
		if (uri.toString().startsWith("content")) {
			ContentResolver resolver = YNoteApplication.getInstance()
					.getContentResolver();
			// Reads the size column of the first row and leaves 0 when the cursor is empty.
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
			// expose the column.
			String[] proj = { MediaStore.Images.Media.SIZE };
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
				if (cursor.moveToFirst()) {
					length = cursor.getLong(column_index);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			// A URI without a path, such as a bare string parsed as a URI, falls back to the whole
			// string as a path. A missing file yields 0.
			String path = uri.getPath();
			if (TextUtils.isEmpty(path)) {
				path = uri.toString();
			}
			length = getFileSize(path);
		}
		return length;
	}

	/**
	 * 获取文件大小
	 * 
	 * @param path
	 *            ：file path
	 * @return 文件大小
	 */
	public static long getFileSize(String path) {
		long length = 0;
		// An empty path or a missing file gives 0 rather than an error.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				length = file.length();
			}
		}
		return length;
	}

	/**
	 * 获取文件夹大小
	 * 
	 * @param file
	 * @return
	 */
	public static long getFolderSize(File file) {
		// Sums the lengths of regular files and recurses into subdirectories; directory entries
		// themselves add nothing. Example: a folder holding a 100-byte file and a subfolder with a
		// 50-byte file gives 150. A null argument or an unlistable folder counts as 0.
		long size = 0;
		if (file != null) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					size += f.isDirectory() ? getFolderSize(f) : f.length();
				}
			}
		}
		return size;
	}

	/**
	 * 计算文件大小
	 * 
	 * @param file
	 * @return
	 */
	public static long countFileSize(String file) {
		long size = 0;
		try {
			// Any exception is printed and reported as size 0.
			size = countFileSize(new File(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 计算文件（夹）大小
	 * 
	 * @param file
	 * @return
	 */
	public static long countFileSize(File file) {
		// A missing path gives 0 and a plain file gives its length. A directory sums its children
		// recursively, and an exception at any level is printed and turns that level's result into
		// 0.
		try {
			if (!file.exists()) {
				return 0;
			}

			if (!file.isDirectory()) {
				return file.length();
			} else {
				long length = 0;
				File flist[] = file.listFiles();
				for (File f : flist) {
					length += countFileSize(f);
				}
				return length;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 获取文件修改时间
	 * 
	 * @param uri
	 *            ：fileUri
	 * @return 文件修改时间
	 */
	public static long getFileModifiedTime(Uri uri) {
		long time = 0;
		// For content URIs the value is the provider's date_modified column from the first row, or
		// 0 when there is no row. For other URIs it is File.lastModified in milliseconds, which is
		// 0 for a missing file.
		if (uri.toString().startsWith("content")) {
			ContentResolver resolver = YNoteApplication.getInstance()
					.getContentResolver();
			String[] proj = { MediaStore.Images.Media.DATE_MODIFIED };
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
				if (cursor.moveToFirst()) {
					time = cursor.getLong(column_index);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			File file = new File(uri.getPath());
			time = file.lastModified();
		}
		return time;
	}

	/**
	 * 获取文件修改时间
	 * 
	 * @param strFile
	 *            ：文件路径
	 * @return 文件修改时间
	 */
	public static long getFileModifiedTime(String strFile) {
		long time = 0;
		// File.lastModified returns 0 when the file does not exist, so 0 also means missing.
		File file = new File(strFile);
		time = file.lastModified();
		return time;
	}

	/**
	 * 获取文件名字从URI
	 *
	 * @param uri
	 * @return
	 */
	public static String getFileNameFromUri(Uri uri) {

		String fileName = "";
		// Content URIs use the provider's display name. When the query returns no rows, the name
		// falls back to the last segment of the decoded URI string, the same rule used for file
		// URIs.
		if (uri.toString().startsWith("content")) {
			ContentResolver resolver = YNoteApplication.getInstance()
					.getContentResolver();
			String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };

			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, proj, null, null, null);

				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
				if (cursor.moveToFirst()) {
					fileName = cursor.getString(column_index);
				}else{
					// Try to get real file name with url
					fileName = getFileNameFromUrl(uri.toString());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			fileName = getFileNameFromUrl(uri.toString());
		}

		return fileName;
	}

	/**
	 * Try to get real file name
	 * @param url
	 * @return
	 */
	public static String getFileNameFromUrl(String url){

		String fileName = "";

		if(TextUtils.isEmpty(url)){
			return fileName;
		}

		String decodedUrl = URLDecoder.decode(url);
		int slashPos = decodedUrl.lastIndexOf("/");
		if(slashPos >= 0){
			fileName = decodedUrl.substring(slashPos + 1);
		}

		return fileName;
	}

	/**
	 * 获取文件路径通过Uri
	 * 
	 * @param uri
	 * @return
	 */
	public static String getFilePahtFromUri(Uri uri) {
		String path = "";
		if (uri.toString().startsWith("content")) {
			ContentResolver resolver = YNoteApplication.getInstance()
					.getContentResolver();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					path = cursor.getString(column_index);
				}else{
					path = getFilePathFromUrl(uri.toString());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			path = getFilePathFromUrl(uri.toString());
		}

		return path;
	}

	private static String getFilePathFromUrl(String url){
		String path = null;
		if(!TextUtils.isEmpty(url) && url.startsWith("file://")){
			path = URLDecoder.decode(url).replaceAll("^file://",  "");
		}
		return path;
	}

    /**
     * 判断是否可播放
     *
     * @return
     */
    public static boolean isPlayable(String url) {
        // Uses sPlayAble, not audioSuffix.
        return sPlayAble.contains(getSuffix(url));
    }

    public static boolean isPlayable(Uri uri) {
        return isPlayable(getFileNameFromUri(uri));
    }

	/**
	 * 判断是否为图片
	 * 
	 * @return
	 */
	public static boolean isImage(String url) {
		// Unlike the other suffix checks, this one guards against null and returns false.
		return url == null ? false : imageSuffix.contains(getSuffix(url));
	}

	/**
	 * 是否为禁止上传的后缀
	 * 
	 * @return
	 */
	public static boolean isForbiddenAttachment(String path) {
		// An empty or null path is never forbidden. Otherwise the lower-cased suffix is tested, so
		// "run.BAT" is forbidden.
		return TextUtils.isEmpty(path) ? false : forbiddenAttachmentSuffix
				.contains(getSuffix(path));
	}

	/**
	 * 是否为VCard格式的文件
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isVCard(Uri uri) {
		// Accepts both the single and the multiple contact-card prefixes. Null gives false.
		return uri != null && (uri.toString().startsWith(VCARD_URI_PREFIX) || uri.toString().startsWith(VCARD_MULTIPLE_URI_PREFIX));
	}
	
	/**
	 * 是否为多个VCard格式的文件(即长串)
	 * @param uri
	 * @return
	 */
	public static boolean isMultipleVCard(Uri uri){
		return uri != null && uri.toString().startsWith(VCARD_MULTIPLE_URI_PREFIX);
	}
	
	/**
	 * 分割长串的文件路径到单个路径列表
	 * @param uri
	 * @return
	 */
	public static List<Uri> splitMultipleVCardUri(final Uri uri){
		List<Uri> list = new ArrayList<Uri>();
		String keysStr = uri.getPathSegments().get(2);
		if(!TextUtils.isEmpty(keysStr)){
			// Example: "k1:k2" gives two URIs ending in /as_vcard/k1 and /as_vcard/k2. "a::b" also
			// yields an empty middle key and so a URI ending in a slash.
			String[] keys = keysStr.split(":");
			if(keys != null && keys.length > 0){
				for(String key : keys){
					list.add(Uri.parse(VCARD_URI_PREFIX + "/" + key));
				}
			}
		}
		return list;
	}

	/**
	 * 判断图片是否能直接读取
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isImage(Uri uri) {
		// Each Uri overload resolves the name through getFileNameFromUri, so a content URI costs
		// one provider query per check.
		return isImage(getFileNameFromUri(uri));
	}

	/**
	 * 判断是否为音频
	 * 
	 * @return
	 */
	public static boolean isAudio(String url) {
		return audioSuffix.contains(getSuffix(url));
	}

	/**
	 * 判断是否为音频,判断文件是否为音频
	 * 
	 * @return
	 */
	public static boolean isAudio(Uri uri) {
		return isAudio(getFileNameFromUri(uri));
	}

	/**
	 * 判断是否为压缩格式
	 * 
	 * @return
	 */
	public static boolean isCompressFile(String url) {
		return compressSuffix.contains(getSuffix(url));
	}

	/**
	 * 判断文件是否为压缩文件
	 * 
	 * @return
	 */
	public static boolean isCompressFile(Uri uri) {
		return isCompressFile(getFileNameFromUri(uri));
	}

	/**
	 * 判断是否为视频
	 * 
	 * @return
	 */
	public static boolean isVideoFile(String url) {
		return videoSuffix.contains(getSuffix(url));
	}

	/**
	 * 判断是否为视频
	 * 
	 * @param uri
	 *            ：视频连接
	 * @return 是否是视频文件
	 */
	public static boolean isVideoFile(Uri uri) {
		return isVideoFile(getFileNameFromUri(uri));
	}

	/**
	 * 判断是否为SWF文件
	 * 
	 * @return
	 */
	public static boolean isFlashFile(String url) {
		return flashSuffix.contains(getSuffix(url));
	}

	/**
	 * 判断是否为SWF文件
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isFlashFile(Uri uri) {
		return isFlashFile(getFileNameFromUri(uri));
	}

	/**
	 * 判断是否为Office文件，即doc、xls、ppt等文件
	 * 
	 * @return
	 */
	public static boolean isOfficeFile(String url) {
		return officeSuffix.contains(getSuffix(url));
	}

	/**
	 * 判断是否为office
	 * 
	 * @return
	 */
	public static boolean isOfficeFile(Uri uri) {
		return isOfficeFile(getFileNameFromUri(uri));
	}

	
	/**
	 * Deletes the file and then, if its parent directory is left with no entries, deletes the
	 * parent as well, but only that one level. Returns false only when the file itself could not
	 * be removed.
	 */
	public static boolean deleteFile(String localPath) {
		File file = new File(localPath);
		File parentFile = file.getParentFile();
		if(deleteFile(file)) {
			// 如果父目录为空，则删除父目录
			String[] files = parentFile.list();
			// A null listing means the parent could not be listed, and the result stays true.
			return files != null && files.length == 0 ? deleteFile(parentFile) : true;
		}
		
		return false;
	}
	
	/**
	 * 删除给定文件
	 * 
	 * @param file
	 */
	public static boolean deleteFile(File file) {
		// Renames to the path plus the current millisecond timestamp, then deletes the renamed
		// file. The result comes from that delete, so a failed rename gives false because the new
		// name does not exist. A missing file counts as deleted and returns true.
		if (file.exists()) {
			File ft = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(ft);
			return ft.delete();
		}
		return true;
	}

	/**
	 * 删除文件夹中的所有文件及文件夹本身
	 * 
	 * @param filePath
	 */
	public static void deleteDirFiles(String filePath) {
		// Clears only direct children, each renamed with a timestamp suffix and then deleted.
		// File.delete removes only empty directories, so a child directory that still has contents
		// stays behind under its new name, and so does the top directory. Nothing is reported
		// back.
		File file = new File(filePath);
		if (file.exists()) {
			File files[] = file.listFiles(); // 声明目录下所有的文件files[];
			if (files != null) {
				for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
					File needDeleteFile = files[i];
					if (needDeleteFile.exists()) {
						needDeleteFile = new File(files[i].getAbsolutePath()
								+ System.currentTimeMillis());
						files[i].renameTo(needDeleteFile);
						needDeleteFile.delete();
					}
				}
			}
			File needDeleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(needDeleteFile);
			needDeleteFile.delete();
		}
	}

	/**
	 * 删除文件夹，包括下面所有的文件
	 *
	 * @param filePath 文件路径
	 */
	public static boolean deleteDirectory(String filePath) {
		return deleteDirectory(new File(filePath));
	}

	/**
	 * Deletes depth first so that each directory is empty before its own delete. Failures inside
	 * are ignored, and the result is only that of the top-level deleteFile, which is true for a
	 * path that never existed.
	 */
	public static boolean deleteDirectory(File file) {
		if (file.exists()) {
			File files[] = file.listFiles(); // 声明目录下所有的文件files[];
			if (files != null) {
				for (File f : files) {
					deleteDirectory(f);
				}
			}
		}
		return deleteFile(file);
	}

	/**
	 * 拷贝目录
	 * 
	 * @param fromPath
	 *            源目录
	 * @param toPath
	 *            目标目录
	 * @param overWrite
	 *            是否覆盖所有文件
	 * @return true:拷贝成功；false:拷贝失败
	 */
	public static synchronized boolean copyDirectory(String fromPath,
			String toPath, boolean overWrite) throws IOException {
		// Both paths are turned into File objects and passed to the File overload, which is
		// synchronized on the class as well.
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		return copyDirectory(fromFile, toFile, overWrite);
	}

	/**
	 * 拷贝目录
	 *
	 * @param fromFile
	 *            源目录
	 * @param toFile
	 *            目标目录
	 * @param overWrite
	 *            是否覆盖原文件
	 * @return true:拷贝成功；false:拷贝失败
	 */
	public static synchronized boolean copyDirectory(File fromFile,
			File toFile, boolean overWrite) {
		// A null argument or a missing source fails at once. A directory source is mirrored
		// recursively into toFile, and a file source is copied straight to toFile.
		if (fromFile == null || toFile == null || !fromFile.exists()) {
			return false;
		}

		boolean ok = true;
		if (fromFile.isDirectory()) {
			File[] files = fromFile.listFiles();

			// An unlistable source directory returns true without creating the target.
			if (files == null) {
				return true;
			} else if (!toFile.exists()) {
				if (!toFile.mkdirs()) {
					return false;
				}
			} else if (!toFile.isDirectory()) {
				// A plain file sitting at the target path is deleted and replaced by a directory.
				if (!toFile.delete() || !toFile.mkdirs()) {
					return false;
				}
			} 

			for (File f : files) {
				File toFileTmp = new File(toFile, f.getName());
				if (f.isFile()) {
					// Existing target files are kept unless overWrite is set. A per-file failure
					// is logged and clears ok, and the loop continues with the remaining files.
					if (!toFileTmp.exists() || overWrite) {
						try {
							copyFile(Uri.fromFile(f), toFileTmp.getAbsolutePath());
						} catch (Exception e) {
							ok = false;
							L.e("FileUtils", "Copy file failed : " + f.getAbsolutePath() + " to " + toFileTmp.getAbsolutePath(), e);
						}
					}
				} else if (f.isDirectory()) {
					File toFileTmpSub = new File(toFileTmp.getAbsolutePath());
					// The recursive call comes first in the expression, so subdirectories are
					// still copied after an earlier failure, while ok stays false.
					ok = copyDirectory(f, toFileTmpSub, overWrite) && ok;
				}
			}
		}else{
			try{
				// A single source file goes straight to toFile under the same overwrite rule.
				if (!toFile.exists() || overWrite) {
					copyFile(Uri.fromFile(fromFile), toFile.getAbsolutePath());
				}
			}catch(Exception e){
				ok = false;
				L.e("FileUtils", "Copy file failed : " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath(), e);
			}
		}
		
		// Failed file copies are logged, and make the result false.
		return ok;
	}

	/**
	 * 读取文件内容为字符串
	 *
	 * @param file
	 *            : 要读取的文件
	 * @return 文件内容字符串
	 * @throws java.io.IOException
	 */
	public static String readFromFileAsStr(String file) throws IOException {
		return readFromFileAsStr(false, file);
	}

	/**
	 * 读取文件内容为字符串
	 * 
	 * @param isEncrypted
	 *            : 文件是否需要解密
	 * @param file
	 *            ： 要读取的文件
	 * @return 文件内容字符串
	 * @throws java.io.IOException
	 */
	public static String readFromFileAsStr(boolean isEncrypted, String file)
			throws IOException {
		// Bytes are decoded as UTF-8. A missing unencrypted file gives null rather than an
		// exception.
		byte[] bytes = readFromFileAsBytes(isEncrypted, file);
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	/**
	 * Example: "notes/a.json" with isEncrypted gives "notes/a.json.ecp". Otherwise the path is
	 * returned as given.
	 */
	public static String getPath(boolean isEncrypted, String path) {
		if (isEncrypted) {
			path = path + POSTFIX_ENCRYPTED;
		}
		return path;
	}

	/**
	 * 读取文件为byte
	 * 
	 * @param isEncrypted
	 *            : 文件是否需要解密
	 * @param file
	 *            : 要读取的文件
	 * @return byte
	 * @throws IOException
	 */
	public static byte[] readFromFileAsBytes(boolean isEncrypted, String file)
			throws IOException {
		byte[] bdata = null;
		File f = new File(file);
		// Encrypted reads skip the existence check on the plain path and pass both the plain and
		// the .ecp path to the file helper.
		if (isEncrypted || f.exists()) {
			FileInputStream fis = null;
			try {
				if (isEncrypted) {
					YNoteFileHelper ynoteFileHelper = new YNoteFileHelper(YNoteApplication.getInstance());
					bdata = ynoteFileHelper.readFromFile(1, file, getPath(isEncrypted, file));
				} else {
					fis = new FileInputStream(f);
					bdata = IOUtils.toByteArray(fis);
				}
			} finally {
				if (fis != null) {
					IOUtils.closeQuietly(fis);
				}
			}
		}
		return bdata;
	}

	/**
	 * 从assets中复制到本地缓存
	 * 
	 * @param srcPath
	 *            ：源目录
	 * @param dstPath
	 *            ：目标目录
	 * @throws IOException
	 */
	public static void copyFileFromAssetsToSdcard(String srcPath, String dstPath)
			throws IOException {
		AssetManager am = YNoteApplication.getInstance().getAssets();
		// Overwrites dstPath if it exists. The nested finally closes the asset stream even when
		// closing the output throws.
		InputStream inStream = am.open(srcPath);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(dstPath);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, count);
			}
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
			} finally {
				inStream.close();
			}
		}
	}

	/**
	 * 拷贝文件
	 * 
	 * @param from
	 *            ：源目录
	 * @param to
	 *            ：目标目录
	 * @throws java.io.IOException
	 */
	public static void copyFile(String from, String to) throws IOException {
		// A plain path is wrapped in a file URI so that it goes through the same descriptor-based
		// copy.
		File fileFrom = new File(from);
		copyFile(Uri.fromFile(fileFrom), to);
	}

	/**
	 * 拷贝文件
	 * 
	 * @param fromUri
	 *            源文件
	 * @param to
	 *            ：目标文件路径
	 * @throws java.io.IOException
	 */
	public static void copyFile(Uri fromUri, String to) throws IOException {
		//文件相同不需要处理
		if (to.equals(fromUri.getPath())) {
			L.d(FileUtils.class, "try to copy same file.");
			return;
		}

		// A missing source or a target equal to the source path returns silently, with nothing
		// copied and no exception.
		if (!exist(fromUri)) {
			L.d(FileUtils.class, "copy file not exist.");
			return;
		}

		FileDescriptor fromFd = null;
		ParcelFileDescriptor pfd = null;
		FileInputStream in = null;
		FileInputStream fallbackIn = null;
		FileOutputStream out = null;
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			try {
				// The resolver opens both content and file URIs. If it throws
				// FileNotFoundException, the path is opened directly. If neither gives a
				// descriptor, fromFd stays null and the FileInputStream constructor that follows
				// throws NullPointerException.
				pfd = getParcelFileDescriptorFromUri(fromUri);
				fromFd = pfd.getFileDescriptor();
			} catch (FileNotFoundException e) {
				String path = fromUri.getPath();

				File newFile = new File(path);
				if (newFile.exists()) {
					try {
						fallbackIn = new FileInputStream(newFile);
						fromFd = fallbackIn.getFD();
					} catch (IOException ioe) {
						Log.w("ImageUtils.getBitmapFromFileDescriptor",
								"exceptions occur when closing pfd, e="
										+ ioe.toString());
					}
				}
			}

			in = new FileInputStream(fromFd);
			File toFile = new File(to);
			// createNewFile also creates missing parent directories.
			if (!toFile.exists()) {
				createNewFile(toFile);
			}
			// Opening the output stream truncates an existing target, so a shorter source leaves
			// no old trailing bytes.
			out = new FileOutputStream(toFile);
			inputChannel = in.getChannel();
			outputChannel = out.getChannel();

			// Each pass clears the buffer, reads up to 1024 bytes, flips it and writes. A
			// 2500-byte source takes passes of 1024, 1024 and 452 bytes before read returns -1.
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			do {
				buffer.clear();
				if (inputChannel.read(buffer) == -1) {
					break;
				}

				buffer.flip();
				outputChannel.write(buffer);
			} while (true);
		} finally {
			// Each close swallows its own IOException, so one failing close does not skip the
			// others. The fallback stream and the parcel descriptor, which own the source
			// descriptor, are closed last.
			if (inputChannel != null) {
				try {
					inputChannel.close();
				} catch (IOException e) {
				}
			}

			if (outputChannel != null) {
				try {
					outputChannel.close();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}

			IOUtils.closeQuietly(fallbackIn);
			IOUtils.closeQuietly(pfd);
		}
	}

	/**
	 * 写入本地文件
	 * 
	 * @param filename
	 *            ：要写入的文件
	 * @param content
	 *            文件内容
	 * @throws IOException
	 */
	public static void saveToFile(String filename, String content)
			throws IOException {
		// Plain-text convenience that writes without encryption.
		saveToFile(false, filename, content);
	}

	/**
	 * 写入本地文件
	 *
	 * @param isEncrypted
	 *            ：文件是否需要加密
	 * @param filename
	 *            ：要写入的文件
	 * @param content
	 *            文件内容
	 * @throws IOException
	 */
	public static void saveToFile(boolean isEncrypted, String filename,
			String content) throws IOException {
		// Uses the platform default charset for the string-to-bytes conversion.
		byte[] bytes = content.getBytes();
		saveToFile(isEncrypted, filename, bytes);
	}
	
	public static void saveToFile(String filename, byte[] bytes)
			throws IOException {
		saveToFile(false, filename, bytes);
	}
	
	/**
	 * 写入本地文件
	 * 
	 * @param isEncrypted
	 *            ：文件是否需要加密
	 * @param filename
	 *            ：要写入的文件
	 * @param bytes
	 *            ： 要写入的内容
	 * @throws IOException
	 */
	public static void saveToFile(boolean isEncrypted, String filename,
			byte[] bytes) throws IOException {
		// Null bytes are a no-op: nothing is created and nothing is thrown.
		if (bytes != null) {
			File file = new File(filename);
			File tempFile = new File(filename + ".tmp");
			FileOutputStream fos = null;
			try {
				if (isEncrypted) {
					YNoteFileHelper ynoteFileHelper = new YNoteFileHelper(
							YNoteApplication.getInstance());
					// Encrypted writes go entirely through the file helper, which receives the
					// plain name and the .ecp name. No temporary file is used.
					ynoteFileHelper.saveToFile(filename, getPath(isEncrypted,
							filename), bytes);
				} else {
					// Writing to name.tmp first means an exception during the write leaves the
					// existing target untouched. If name.tmp is already present, createNewFile
					// returns false, but the output stream still truncates it.
					createNewFile(tempFile);
					// 先写入临时文件，再重命名为目标文件
					fos = new FileOutputStream(tempFile);
					IOUtils.write(bytes, fos);
					tempFile.renameTo(file);
				}
			} finally {
				if (fos != null) {
					IOUtils.closeQuietly(fos);
				}
			}
		}
	}

	public static boolean createNewFile(File file) throws IOException {
		// Ensures the parent exists as a directory before creating the file. A plain file
		// occupying the parent path is deleted first. Returns false when the file already exists,
		// as File.createNewFile does.
		File dir = file.getParentFile();

		// 如果目录不存在，则创建目录
		if (dir != null && !dir.isDirectory()) {
			dir.delete();
			dir.mkdirs();
		}

		return file.createNewFile();
	}

	public static void saveToFileIfParentExist(String filename, byte[] bytes)
			throws IOException {
		// Only a path with no parent component is rejected here. File.createNewFile then throws
		// IOException when the parent directory is absent, so the parent must already exist.
		if (bytes != null) {
			File file = new File(filename);
			File dir = file.getParentFile();
			if (dir == null) {
				// 没有父目录
				return;
			}
			// The existing file is removed and recreated empty before the temp-file write replaces
			// it through the rename.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			saveToFile(false, filename, bytes);
		}
	}

	/**
	 * 返回是否存在文件
	 * 
	 * @param filename
	 * @return 返回文件是否存在
	 */
	public static boolean exist(String filename) {
		// Path-only check; it does not tell files from directories.
		File file = new File(filename);
		return file.exists();
	}

	public static boolean exist(Uri uri) {
		boolean hasFile = false;
		if (uri != null) {
			// A content URI counts as existing if the resolver can open it for reading. The
			// descriptor is closed right away, and FileNotFoundException means absent. Other URIs
			// are tested by path, and null is never found.
			if (uri.toString().startsWith("content")) {
				ContentResolver resolver = YNoteApplication.getInstance()
						.getContentResolver();
				try {
					ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
					hasFile = true;
					IOUtils.closeQuietly(pfd);
				} catch (FileNotFoundException e) {
				}
			} else {
				hasFile = exist(uri.getPath());
			}
		}
		return hasFile;
	}

	/**
	 * The content Uri of the MediaStore row for the file at path, for another app to open. An
	 * existing row is reused, never deleted (a delete by path can delete the file itself); else one
	 * is inserted with the given name and mime type. Null when the insert fails.
	 */
	public static Uri getMediaStoreUri(ContentResolver cr, String path, String name, String mimeType) {
		// Example: a matching row with id 42 gives the external files collection URI with /42
		// appended. The first row found wins when several share the path.
		Uri baseUri = MediaStore.Files.getContentUri("external");
		Cursor cursor = cr.query(baseUri, new String[] {MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return ContentUris.withAppendedId(baseUri, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		return cr.insert(baseUri, values);
	}

	/**
	 * 获取文件后缀名
	 * 
	 * @param filename
	 * @return
	 */
	public static String getFileExtension(String filename) {
		// Differs from getSuffix: a leading dot counts, so ".nomedia" gives "nomedia". A trailing
		// dot, null or empty input gives "".
		if (filename != null && filename.length() > 0) {
			int dotIdx = filename.lastIndexOf('.');
			if ((dotIdx > -1) && (dotIdx < (filename.length() - 1))) {
				return filename.substring(dotIdx + 1).toLowerCase();
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * The mode string, such as "r" or "rw", is passed unchanged to
	 * ContentResolver.openFileDescriptor.
	 */
	public static FileDescriptor openFileDescriptor(Uri uri, String mode)
			throws FileNotFoundException {
		ContentResolver contentResolver = YNoteApplication.getInstance()
				.getContentResolver();
		ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri,
				mode);
		return pfd.getFileDescriptor();
	}

	/**
	 * The path is wrapped in a file URI and opened through the resolver.
	 */
	public static FileDescriptor openFileDescriptor(String filename, String mode)
			throws FileNotFoundException {
		return openFileDescriptor(Uri.fromFile(new File(filename)), mode);
	}

	/**
	 * The caller owns the returned descriptor and must close it, as copyFile and exist do.
	 */
	public static ParcelFileDescriptor getParcelFileDescriptorFromUri(Uri uri)
			throws FileNotFoundException {
		ContentResolver contentResolver = YNoteApplication.getInstance()
				.getContentResolver();
		ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
		return pfd;
	}

	/**
	 * 创建文件夹，并在路径下创建.nomedia
	 * 
	 * @param path
	 *            : 目录 ，需要多级可递归创建 ，例如 /mnt/sdcard/.YoudaoNote/cache
	 * @param shouldCreateNoMedia
	 *            : 未使用，始终创建.nomedia
	 * @return 文件路径已存在或者创建成功则返回true
	 * @throws IOException
	 */
	public static boolean mkdir(String path, boolean shouldCreateNoMedia)
			throws IOException {

		// An empty or null path returns false before touching the disk.
		if (TextUtils.isEmpty(path)) {
			return false;
		}

		boolean result = true;
		File file = new File(path);
		if (!file.exists()) { // 创建目录
			result = file.mkdirs();
		} else if (!file.isDirectory()) {
			// A plain file at the path is deleted and replaced by the directory.
			file.delete();
			result = file.mkdirs();
		}

		// The marker is created whatever shouldCreateNoMedia says. An existing marker makes
		// createNewFile return false, which is ignored, and the result reports only whether the
		// directory exists or was made.
		File no_media = new File(file, sNoMedia);
		createNewFile(no_media);

		return result;
	}

	/**
	 * 返回SDCARD可用空间
	 * 
	 * @return
	 */
	@SuppressWarnings({ "deprecation" })
	public static long getSDCardAvailableSpace() {
		// Example: block size 4096 with 1000 available blocks gives (1000 - 4) * 4096 = 4079616
		// bytes. Both factors are long, so the product does not overflow int.
		String path = Environment.getExternalStorageDirectory().getPath();

		File file = new File(path);
		StatFs statFs = new StatFs(file.getPath());
		long blocSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks() - 4; // 排除一些保留的块数
		return blocSize * availableBlocks;
	}

	/**
	 * 强制搜索文件
	 * 
	 * @param ctx
	 * @param filePath
	 */
	public static void forceScanFile(Context ctx, String filePath) {
		// Sends the media scanner broadcast for a single file URI built from the path.
		Intent scanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		ctx.sendBroadcast(scanIntent);
	}

	/**
	 * 判断文件夹是否为空
	 * 
	 * @param filePath
	 *            : 文件夹路径
	 * @return
	 */
	public static boolean isDirEmpty(String filePath) {
		// The path must name an existing, listable directory, since File.list returns null
		// otherwise and reading its length then throws NullPointerException.
		File dir = new File(filePath);
		String[] children = dir.list();//长度为0，则为空文件夹
		return children.length == 0;
	}

	/**
	 * 获取平台缓存地址
	 * 
	 * @return 缓存地址
	 */
	public static String getCacheStorage() {
		// The trailing slash lets callers append subfolder names directly. The directory is
		// created on each call if it is missing.
		String strPath = "/mnt/sdcard/.YoudaoNote/";
		File file = new File(strPath);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		return strPath;
	}

	/**
	 * 获取平台资源缓存地址
	 * 
	 * @return 资源缓存地址
	 */
	public static String getResourceCacheStorage() {
		// Example result: the cache root followed by Resource/. This subfolder is not created
		// here.
		return getCacheStorage() + "Resource/";
	}

	/**
	 * 获取编辑器粘贴板路径
	 * 
	 * @return
	 */
	public static String getEditorClipBoardPathDir() {
		// Returns the cache root plus Clipboard/ without creating that subfolder.
		return getCacheStorage() + "Clipboard/";
	}

	/**
	 * 通过id获取本地图片路径
	 * 
	 * @param id
	 * @return
	 */
	public static String getEditorClipBoardImagePathById(String id) {
		// Example: id "abc" gives the clipboard directory followed by abc.
		return getEditorClipBoardPathDir() + id;
	}

	/**
	 * 移动指定文件
	 * 
	 * @param from
	 *            : 要移动的文件
	 * @param to
	 *            ：目标文件路径
	 */
	public static boolean moveFile(String from, String to) {
		// Copies and then deletes the source. The flag reports only that copyFile threw no
		// IOException; it ignores copyFile's silent early returns and whether deleteFile
		// succeeded.
		boolean flag = false;
		try {
			copyFile(from, to);
			deleteFile(from);
			flag = true;
		} catch (IOException e) {
		}
		return flag;
	}

	/**
	 * 是否为markdown笔记
	 * 
	 * @param fileType
	 * @return
	 */
	public static boolean isMarkDownFile(String fileType) {
		// Compares the suffix with md, ignoring case.
		String suffix = getSuffix(fileType);
		return suffix.equalsIgnoreCase("md");
	}

	/**
	 * 是否为PDF文件
	 * 
	 * @param fileType
	 * @return
	 */
	public static boolean isPDFFile(String fileType) {
		String suffix = getSuffix(fileType);
		return suffix.equalsIgnoreCase("pdf");
	}

	/**
	 * 是否为代码高亮文件
	 * 
	 * @param fileType
	 * @return
	 */
	public static boolean isCodeHighlightingFile(String fileType) {
		// Mirrors the file_code suffixes in drawableMap, so a file gets code highlighting exactly
		// when it shows the code icon.
		String[] codeHighlightingFiles = { "sh", "c", "cpp", "h", "cc", "hpp",
				"css", "less", "scss", "coffee", "html", "xml", "htm", "json",
				"java", "js", "php", "pl", "py", "rb", "sql", "db", "go",
				"ini", "conf" };
		String type = getSuffix(fileType);
		for (String codeHighlightingFile : codeHighlightingFiles) {
			if (type.equalsIgnoreCase(codeHighlightingFile)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isShorthandFile(String fileType) {
		String suffix = getSuffix(fileType);
		return suffix.equalsIgnoreCase("audio");
	}

	public static boolean isScanFile(String fileType) {
		String suffix = getSuffix(fileType);
		return suffix.equalsIgnoreCase("scan");
	}

	public static boolean isWordFile(String fileType) {
		// Accepts doc or docx. Each getSuffix call recomputes the same suffix.
		return (getSuffix(fileType).equalsIgnoreCase("doc") || getSuffix(
				fileType).equalsIgnoreCase("docx"));
	}

	/**
	 * 压缩文件
	 * 
	 * @param zipOutPutStream
	 * @param filePath
	 * @param fileContent
	 * @return
	 */
	public static boolean compressFile(ZipOutputStream zipOutPutStream,
			String filePath, byte[] fileContent) {
		try {
			// 写入的文件
			ZipEntry zEntry = new ZipEntry(filePath);
			// Writes one entry named filePath holding the whole array. The caller owns the stream
			// and must finish or close it. An IOException is printed and reported as false.
			zipOutPutStream.putNextEntry(zEntry);
			zipOutPutStream.write(fileContent);
			zipOutPutStream.closeEntry();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 压缩文件
	 * 
	 * @param zipOutPutStream
	 * @param filePath
	 * @param uri
	 */
	public static void compressFile(ZipOutputStream zipOutPutStream,
			String filePath, Uri uri) {

		FileInputStream fileInputStream = null;
		try {
			// The URI's path is read as a local file. Content URIs are not resolved here.
			File file = new File(uri.getPath());
			fileInputStream = new FileInputStream(file);
			// 创建复制的缓冲区,因为文件的大小未知，所以只能逐个复制(仅在使用本地文件时需要，其它情况，可以直接创建fileSize长度的byte,一次操作)
			byte[] b = new byte[1024];
			// 写入的文件
			ZipEntry zEntry = new ZipEntry(filePath);
			zipOutPutStream.putNextEntry(zEntry);
			// 复制文件源
			for (int i = 0; i < file.length() / 1024; i++) {
				fileInputStream.read(b);
				zipOutPutStream.write(b);
			}
			// The remainder after whole 1024-byte chunks. A 2500-byte file gives 2 full chunks and
			// then a 452-byte array; a 2048-byte file gives a zero-length final array.
			byte[] b2 = new byte[(int) (file.length() - (1024 * (file.length() / 1024)))];
			fileInputStream.read(b2);
			zipOutPutStream.write(b2);
			zipOutPutStream.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}
	}

	/**
	 * 解压文件
	 * 
	 * @param zipPath
	 *            要解压的目标文件
	 * @param descDir
	 *            指定解压目录
	 * @return 解压结果：成功，失败
	 */
	public static boolean unzip(String zipPath, String descDir) {
		// Extracts every entry under descDir, creating parent folders as needed. The result is
		// true only if the whole archive is read without an IOException; entries skipped by the
		// path check do not make it false.
		boolean flag = false;
		InputStream in = null;
		ZipInputStream zis = null;
		File file = null;
		FileOutputStream fos = null;
		int c = -1;
		try {
			in = new FileInputStream(zipPath);
			zis = new ZipInputStream(new BufferedInputStream(in));
			byte[] buf = new byte[1024];
			// Canonical form resolves .. and symbolic links, so the prefix comparison below works
			// on real locations.
			String destCanonicalPath = new File(descDir).getCanonicalPath();
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				// An entry is kept only if its canonical target starts with descDir plus a
				// separator. "../x" resolves to the parent and is skipped, and the separator keeps
				// a sibling such as out2 from matching out.
				String realFilename = ze.getName();
				// 跳过解压到目标目录之外的条目
				if (!new File(descDir + File.separator + realFilename).getCanonicalPath()
						.startsWith(destCanonicalPath + File.separator)) {
					continue;
				}
				// Directory entries are only created. For file entries the parent is created
				// first, because archives need not list their folders before the files.
				if (ze.isDirectory()) {
					file = new File(descDir + File.separator + realFilename);
					file.mkdirs();
				} else {
					new File(descDir + File.separator + realFilename).getParentFile().mkdirs();
					fos = new FileOutputStream(descDir + File.separator
							+ realFilename);
					while ((c = zis.read(buf)) != -1) {
						fos.write(buf, 0, c);
					}
					// fos is closed after each entry. The finally block closes only the last
					// stream if an exception interrupts it.
					fos.close();
					zis.closeEntry();
				}
			}
			zis.close();
			// The flag is set only after all entries and the close succeed.
			flag = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(zis);
			IOUtils.closeQuietly(in);
		}
		return flag;
	}

    /**
     * 解压文件
     *
     * @param zipInputStream 要解压的目标文件
     * @param descDir 指定解压目录
     * @return 解压结果：成功，失败
     */
    public static boolean unzip(final InputStream zipInputStream, String descDir) {
        // Same extraction and path rule as the path-based overload. On success, closing zis also
        // closes the caller's stream; on failure only the current output file is closed, and the
        // caller's stream is left open.
        boolean flag = false;
        ZipInputStream zis = null;
        File file = null;
        FileOutputStream fos = null;
        int c = -1;

        try {
            zis = new ZipInputStream(new BufferedInputStream(zipInputStream));
            byte[] buf = new byte[1024];
            String destCanonicalPath = new File(descDir).getCanonicalPath();
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                String realFileName = ze.getName();
                // 跳过解压到目标目录之外的条目
                if (!new File(descDir + File.separator + realFileName).getCanonicalPath()
                        .startsWith(destCanonicalPath + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    file = new File(descDir + File.separator + realFileName);
                    file.mkdirs();
                } else {
                    new File(descDir + File.separator + realFileName).getParentFile().mkdirs();
                    fos = new FileOutputStream(descDir + File.separator + realFileName);
                    while ((c = zis.read(buf)) != -1) {
                        fos.write(buf, 0, c);
                    }
                    fos.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
        }
        return flag;
    }

	/**
	 * 批量删除路径下的文件
	 *
	 * @param resultList 要删除文件的完整路径集合
	 */
	public static void deleteFiles(List<String> resultList) {
		// Deletes each existing path and ignores the results. Directories are removed only if
		// empty, and nested contents are not touched.
		File[] file = new File[resultList.size()];
		int FILE_NUMBER = resultList.size();
		for (int i = 0; i < FILE_NUMBER; i++) {
			file[i] = new File(resultList.get(i));
			if (file[i].exists()) {
				file[i].delete();
			}
		}
	}
	
	/**
	 * 读取当前文件作为音频返回
	 *
	 * @param file 音频文件
	 * @return
	 */
	public static byte[] readAudioFile(File file) {
		// The buffer is sized from available() and filled by a single read. On IOException the
		// method prints the error and returns null.
		byte[] data = null;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		} finally {
			IOUtils.closeQuietly(in);
		}
		return data;
	}

	/**
	 * Get folder by folderName and parentId
	 * @param folderName
	 * @param parentId
	 * @return
	 */
	private static NoteBook getFolder(String folderName, String parentId) {

		// Looks up the notebook by title under parentId, and only on a miss takes the lock. Under
		// the lock it re-checks the entry table: it inserts a new notebook when no entry exists or
		// the entry is marked deleted, re-reads the notebook when the entry is a directory, and
		// returns null when an entry of that title is not a directory.
		DataSource dataSource = YNoteApplication.getInstance().getDataSource();
		NoteBook folder = dataSource.getNoteBookByTitle(parentId, folderName);

		if (folder == null) {
			synchronized (LOCK_CREATE_FOLDER) {
				// Here should double check
				YDocEntryMeta folderEntry = dataSource.getYDocEntryByTitle(parentId, folderName);
				// A deleted entry is treated like an absent one, so a new notebook of the same
				// title is inserted rather than restored.
				if (folderEntry == null || folderEntry.isDeleted()) {
					folder = DataFactory.newNotebookMeta(
							parentId, folderName);
					dataSource.insertOrUpdateNoteBookMeta(folder);
				} else {
					if (folderEntry.isDirectory()) {
						folder = dataSource.getNoteBookByTitle(parentId, folderName);
					}
				}
			}
		}

		return folder;
	}

	/**
	 * Get folder id for the folderName and parentId
	 * @param folderName
	 * @param parentId
	 * @return
	 */
	private static String getFolderId(String folderName, String parentId) {
		// Null when getFolder found or created nothing, for example when a non-folder entry holds
		// the title.
		String folderId = null;
		NoteBook folder = getFolder(folderName, parentId);
		if (folder != null) {
			folderId = folder.getNoteBookId();
		}
		return folderId;
	}

	/**
	 * Get folder id with key
	 * @param folderKey
	 * @return
	 */
	public static String getFolderIdByFolderKey(String folderKey) {

		// Only two literal keys are recognized. Each resolves a folder whose title comes from a
		// string resource, under the external folder id, and is created if absent. Any other key
		// returns null, and a null key throws NullPointerException.
		YNoteApplication ynote = YNoteApplication.getInstance();
		String folderId = null;
		String defaultParentId = ynote.getExternalFolderId();
		if (folderKey.equals("MailMaster")) {
			folderId = getFolderId(ynote.getString(R.string.mail_master_folder), defaultParentId);
		} else if (folderKey.equals("urlKeep")) {
			folderId = getFolderId(ynote.getString(R.string.add_link_to_note), defaultParentId);
		}

		return folderId;

	}

	/**
	 * 获取字符串的中文字数计算方式的字符串长度
	 * 
	 * @param str
	 *            ：要计算的字符串
	 * @return 字符串长度
	 */
	public static int getWordCount(String str) {
		// Code points 0 to 255 count 1 and all others count 2. Example: "ab中" gives 1 + 1 + 2 = 4.
		// The loop steps by char, so a character outside the basic plane is counted at both of its
		// surrogate indices, 2 each, giving 4.
		int length = 0;
		int strLen = str.length();
		int ascii = 0;
		for (int i = 0; i < strLen; i++) {
			ascii = Character.codePointAt(str, i);
			if (ascii >= 0 && ascii <= 255)
				length++;
			else
				length += 2;
		}
		return length;
	}
}
