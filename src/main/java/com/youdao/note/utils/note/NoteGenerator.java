package com.youdao.note.utils.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.AudioResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建默认日记的抽象类
 * 
 * 
 */
public abstract class NoteGenerator {
    public static final String TODO_UNIFORM_PATH = "only__todo_path";
    
    protected static YNoteApplication sApp = YNoteApplication.getInstance();

    /**
     * Filled with the thumbnail path, the resource length, and the resource id twice, once for the
     * id and once for the click handler.
     */
    private static final String THUMBNAIL_TEMPLATE = "<img border=\"0\" src=\"%s\" filelength=\"%d\" id=\"%s\" "
            + " class=\"android-resource-img\" onclick=\"window.View.viewResource('%s')\" />";

    private Map<TodoResourceMeta, Integer> mTodoIndexMap;

    /**
     * 抽象创建日记的模板方法
     * 
     * @param todoStates
     *            与resourceNames按下标对应：Todo路径处为待办的勾选状态，其他路径处为true时按普通文件加载
     */
    protected final NoteMeta generateNote(DataSource dataSource, String title, String fileName,
            String summary, String contentTemplate, String[] resourceNames, String[] resTitles,
            Boolean[] todoStates) {
        List<BaseResourceMeta> metaList = new ArrayList<BaseResourceMeta>();
        mTodoIndexMap = new HashMap<TodoResourceMeta, Integer>();
        Note note = new Note(false);
        NoteMeta noteMeta = note.getNoteMeta();
        int todoIndex=0;
        long noteResize = 0;
        if (resourceNames != null && resourceNames.length > 0) {
            for (String resPath : resourceNames) {
                try {
                    // 含Todo待办
                    String resTitle = (resTitles == null) ? null : resTitles[todoIndex];
                    BaseResourceMeta resourceMeta = null;
                    if (!TODO_UNIFORM_PATH.equals(resPath)) {
                        String title1 = (resTitle != null) ? resTitle : resPath;
                        boolean isConverted = (todoStates == null) ? false : todoStates[todoIndex];
                        if (!isConverted && FileUtils.isImage(title1)) {
                            // 普通图片
                            resourceMeta = loadImageResource(resPath);
                        } else if (!isConverted && FileUtils.isAudio(title1)) {
                            // 音频文件
                            resourceMeta = loadAudioResource(resTitle, resPath);
                        } else {
                            // 其他文件
                            resourceMeta = loadGeneralResource(resTitle, resPath);
                        }
                    } else {
                        resourceMeta = genTodoResource(todoIndex, noteMeta);
                    }
                    // A null meta is still added to metaList, so later positions stay aligned with
                    // the template slots.
                    if (resourceMeta != null) {
                        resourceMeta.setNoteId(note.getNoteId());
                        noteResize += resourceMeta.getLength();
                    }
                    metaList.add(resourceMeta);
                    todoIndex++;
                } catch (IOException e) {
                    L.e(NoteGenerator.class, "loadResource error: " + e.getMessage());
                    mTodoIndexMap = null;
                    return null;
                }
            }
        }

        // title
        noteMeta.setTitle(YdocUtils.formatTitle(sApp, title));
        noteMeta.setNoteBook(getSaveNotebookId(fileName));
        noteMeta.setServerNoteBook(noteMeta.getNoteBook());
        noteMeta.setDirty(true);
        long time = System.currentTimeMillis();
        noteMeta.setModifyTime(time);
        noteMeta.setTransactionId(IdUtils.genTransactionId());
        noteMeta.setTransactionTime(time);
        if (summary != null) {
            noteMeta.setSummary(summary);
        }
        // save resources to db
        boolean succeed = true;
        // One tag per meta, in order; a null meta gets an empty tag, so its %s slot renders
        // nothing.
        String[] tags = new String[metaList.size()];
        int i = 0;
        for (BaseResourceMeta meta : metaList) {
            if (meta == null) {
                tags[i] = "";
            } else {
                AbstractResource<?> r = dataSource.getResource(meta);
                // A failed insert makes generateNote return null; resources inserted before it are
                // not removed here.
                if (!dataSource.insertOrUpdateResource(r)) {
                    succeed = false;
                    break;
                }

                try {
                    if (meta instanceof ImageResourceMeta) {
                        final String filepath = dataSource.getThumbnailPath(meta);
                        tags[i] = String.format(THUMBNAIL_TEMPLATE, //
                                filepath, meta.getLength(),//
                                meta.getResourceId(),//
                                meta.getResourceId());
                    } else if (meta instanceof TodoResourceMeta) {
                        TodoResource todoRes = TodoResource.createNew((TodoResourceMeta) meta);
                        TodoGroup group = new TodoGroup();
                        int index = mTodoIndexMap.get(meta);
                        todoRes.setContentUnsecaped(resTitles[index]);
                        todoRes.setChecked(todoStates == null ? false : todoStates[index]);
                        todoRes.persist(dataSource);
                        group.addTodo(todoRes);
                        tags[i] = HTMLUtils.serilizeHtml(group.toLTagNode(), false);
                    } else {
                        tags[i] = HTMLUtils.serilizeHtml(meta, null, null);
                    }
                } catch (Exception e) {
                    // A serialization failure only blanks this tag; the note is still saved.
                    tags[i] = "";
                    L.e(NoteGenerator.class,
                            "serilizeHtml failed in generateNote : " + meta.getNoteId());
                }
            }
            i++;
        }

        String body = null;
        if(!succeed) {
            mTodoIndexMap = null;
            return null;
        }

        // With no resources the template is not passed through String.format, so a literal % in it
        // is left as is.
        if (tags.length > 0) {
            body = String.format(contentTemplate, tags);
        } else {
            body = contentTemplate;
        }
        note.setBody(body.replaceAll("\n", "<br />"));
        // Resource lengths summed in the first loop plus the body bytes in the platform default
        // charset.
        noteMeta.setLength(noteResize + note.getBody().getBytes().length);

        // generate snippet
        succeed &= generateSnippet(noteMeta, metaList, dataSource);
        // save note
        if (succeed) {
            // generateSnippet always returns true, so only the note insert can still fail here.
            try {
                succeed &= dataSource.insertOrUpdateNote(note, note.getNoteBook());
            } catch (IOException e) {
                succeed = false;
                e.printStackTrace();
            }
        }
        mTodoIndexMap = null;

        return succeed ? noteMeta : null;
    }

    // 抽象方法
    protected abstract InputStream getInputResource(String resPath) throws IOException;

    /**
     * Receives the fileName argument of generateNote unchanged.
     */
    protected abstract String getSaveNotebookId(String filePath);

    /**
     * A stream that cannot be decoded, or any Throwable from ImageUtils.saveImage, gives null, and
     * the bitmap is recycled either way. An IOException from opening the stream propagates and
     * aborts generateNote.
     */
    private BaseResourceMeta loadImageResource(String resourceName) throws IOException {
        BaseResourceMeta resourceMeta = null;
        boolean addDefaultSound = true;
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = getInputResource(resourceName);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        if (bitmap != null) {
            try {
                AbstractImageResourceMeta meta = ImageUtils.saveImage(bitmap, null,
                        4,
                        1, addDefaultSound);
                meta.setDownloaded(true);
                resourceMeta = meta;
            } catch (Throwable th) {
                resourceMeta = null;
            } finally {
                bitmap.recycle();
            }
        }
        return resourceMeta;
    }

    /**
     * Copies the source stream to the data source's path for a new audio meta titled resTitle and
     * takes the length from the copied file; the result is null when the destination cannot be
     * created.
     */
    private BaseResourceMeta loadAudioResource(String resTitle, String resourceName)
            throws IOException {
        BaseResourceMeta resourceMeta = null;
        AudioResourceMeta meta = (AudioResourceMeta) ResourceUtils.genEmptyResourceMeta(
                ResourceConsts.TYPE_AUDIO, resTitle, null);
        String fileName = sApp.getDataSource().getResourcePath(meta);
        File file = transitResourceFile(fileName, resourceName);
        if (file != null) {
            meta.setLength(file.length());
            meta.setDownloaded(true);
            resourceMeta = meta;
        }
        return resourceMeta;
    }

    /**
     * Same as loadAudioResource, but with a general-file meta.
     */
    private BaseResourceMeta loadGeneralResource(String resTitle, String resourceName)
            throws IOException {
        BaseResourceMeta resourceMeta = null;
        GeneralResourceMeta meta = (GeneralResourceMeta) ResourceUtils.genEmptyResourceMeta(
                ResourceConsts.TYPE_GENERAL, resTitle, null);
        String fileName = sApp.getDataSource().getResourcePath(meta);
        File file = transitResourceFile(fileName, resourceName);
        if (file != null) {
            meta.setLength(file.length());
            meta.setDownloaded(true);
            resourceMeta = meta;
        }
        return resourceMeta;
    }

    private BaseResourceMeta genTodoResource(int index, NoteMeta meta) {
        BaseResourceMeta resourceMeta = null;
        TodoResourceMeta resMeta = TodoResourceMeta.newInstance(meta);
        resourceMeta = resMeta;
        mTodoIndexMap.put(resMeta, index);
        return resourceMeta;
    }

    /**
     * Returns null without opening the source when createNewFile fails. Otherwise it copies in
     * 1024-byte chunks and closes each stream in its own try, so a failed close on one still
     * closes the other.
     */
    private File transitResourceFile(String dest, String from) throws IOException {
        File tranFile = new File(dest);
        boolean isSuccess = FileUtils.createNewFile(tranFile);
        if (isSuccess) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getInputResource(from);
                os = new FileOutputStream(tranFile);
                byte buffer[] = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.flush();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        L.e(NoteGenerator.class, e.getMessage());
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        L.e(NoteGenerator.class, e.getMessage());
                    }
                }
            }
        } else {
            tranFile = null;
        }
        return tranFile;
    }

    /**
     * Clears the handwrite flag and snippet URL first; it returns true even when no image
     * qualifies or snippet generation fails.
     */
    private boolean generateSnippet(NoteMeta noteMeta, List<BaseResourceMeta> metaList,
            DataSource dataSource) {
        noteMeta.setIsSnippetHandwrite(false);
        noteMeta.setSnippetUrl(null);

        if (metaList.size() > 0) {
            int index = -1;
            // 只选取大于该大小的最大图片作为缩略图
            long maxSize = 6144L;
            // Only non-null image metas with image file names are compared. With sizes of 5000,
            // 8000 and 7000 bytes, 5000 does not exceed 6144, 8000 raises the limit, and 7000 then
            // loses, so the second one is chosen.
            for (int i = 0; i < metaList.size(); ++i) {
                if (metaList.get(i) == null) {
                    continue;
                }
                String fileName = metaList.get(i).getFileName();
                if (!FileUtils.isImage(fileName)
                        || !(metaList.get(i) instanceof AbstractImageResourceMeta)) {
                    continue;
                }
                long size = dataSource.getResourceLength(metaList.get(i));
                if (size > maxSize) {
                    index = i;
                    maxSize = size;
                }
            }

            if (index > -1) {
                AbstractImageResourceMeta meta = (AbstractImageResourceMeta) metaList.get(index);
                if (ImageUtils.generateSnippet(noteMeta, meta)) {
                    noteMeta.setSnippetFID(meta.getResourceId());
                }
            }
        }

        return true;
    }
}
