package com.youdao.note.data;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;

public class NoteDraft implements Serializable {

    private static final long serialVersionUID = -4143569862275889661L;

    /**
     * Compared against the YNoteRichEditor mode constants in convertToNote and readFromDraftFile
     * to pick how the body is converted.
     */
    private int mEditorMode = 0;
    private String mTitle = "";
    private String mNoteId = "";
    private String mNoteBook = "";
    /**
     * Raw editor content; convertToNote rewrites it according to mEditorMode before it becomes the
     * note body.
     */
    private String mNoteBody = "";
    /**
     * Taken from the instance that calls readFromDraftFile, not from the file, and copied into
     * every resource meta rebuilt there.
     */
    protected boolean mIsGroup = false;
    private String mBackgroundId;

    /**
     * Static, so calls to saveToFile from any instance take turns on this single monitor.
     */
    private final static Object lock = new Object();

    public NoteDraft() {
    }

    /**
     * Copies only identity and display fields; body and editor mode keep their defaults until
     * their setters are called.
     */
    public NoteDraft(NoteMeta noteMeta) {
        mTitle = noteMeta.getTitle();
        mNoteId = noteMeta.getNoteId();
        mNoteBook = noteMeta.getNoteBook();
        mBackgroundId = noteMeta.getBackgroundId();
    }

    public void setEditorMode(int mode) {
        mEditorMode = mode;
    }

    public int getEditorMode() {
        return mEditorMode;
    }

    public void setBody(String body) {
        mNoteBody = body;
    }

    public String getBody() {
        return mNoteBody;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setNoteId(String noteId) {
        mNoteId = noteId;
    }

    public String getNoteId() {
        return mNoteId;
    }

    public void setNoteBook(String noteBook) {
        mNoteBook = noteBook;
    }

    public String getNoteBook() {
        return mNoteBook;
    }

    public void setBackGroundId(String backgroundId) {
        mBackgroundId = backgroundId;
    }

    public String getBackgroundId() {
        return mBackgroundId;
    }

    /**
     * Builds external-files-dir/YNoteFiles/<user id with dots replaced by
     * underscores>/crashEditNote.draft, so user id "a.b" gives folder "a_b". Creating the folder
     * here lets saveToFile open the file directly. Every draft of one user maps to the same file,
     * so only one draft is kept at a time.
     */
    public String getDraftFileName() {
        String dataRoot = YNoteApplication.getInstance().getExFileDir().getPath() + "/YNoteFiles";
        String usrId = YNoteApplication.getInstance().getUserId_2();
        dataRoot = dataRoot + "/" + usrId.replace(".", "_");
        File logdir = new File(dataRoot);
        if (!logdir.exists()) {
            logdir.mkdirs();
        }
        return dataRoot + "/crashEditNote.draft"; // 写死的
    }

    public boolean draftExist() {
        File mFile = new File(getDraftFileName());
        return mFile.exists();
    }

    /**
     * Returns the file's modification time in milliseconds, or -1 when no draft file exists.
     */
    public long getLastModifyTime() {
        // 获得最后一次草稿的修改日期
        File file = new File(getDraftFileName());
        if (file.exists()) {
            return file.lastModified();
        }
        return -1;
    }


    public void delete() {
        File mFile = new File(getDraftFileName());
        if (mFile.exists()) {
            mFile.delete();
        }
    }

    public void saveToFile(ArrayList<BaseResourceMeta> resMetaList, ArrayList<BaseResourceMeta> removedResMetaList,
                           ArrayList<TodoGroup> newTodoGroups, Set<TodoGroup> editedTodogroups) {
        synchronized (lock) {
            // 保存草稿到file
            FileOutputStream fos = null;
            try {
                // Removes the previous draft first so a failed write never leaves an older draft
                // behind.
                delete();
                fos = new FileOutputStream(getDraftFileName());
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(this); //note信息


                // 资源的保存需要用适配器转化，这样可以不用Resource中各种字段支持序列化
                DraftResourceAdapter tResAdapter = null;
                // Each count goes out as one byte through write(int) and is read back by a single
                // read() in readFromDraftFile.
                oos.write(resMetaList.size());
                for (BaseResourceMeta bmd : resMetaList) {
                    tResAdapter = new DraftResourceAdapter();
                    // Only type, id, file name, length and dirty flag are stored; the resource
                    // files themselves stay where they are.
                    tResAdapter.setFields(bmd.getType(), bmd.getResourceId(), bmd.getFileName(), bmd.getLength(),
                            bmd.isDirty());
                    oos.writeObject(tResAdapter);
                }

                oos.write(removedResMetaList.size());
                for (BaseResourceMeta bmd : removedResMetaList) {
                    tResAdapter = new DraftResourceAdapter();
                    tResAdapter.setFields(bmd.getType(), bmd.getResourceId(), bmd.getFileName(), bmd.getLength(),
                            bmd.isDirty());
                    oos.writeObject(tResAdapter);
                }

                DraftTodoGroupAdapter todoGroupAdapter = new DraftTodoGroupAdapter();
                oos.write(newTodoGroups.size());
                for (TodoGroup todoGroup : newTodoGroups) {
                    todoGroupAdapter = new DraftTodoGroupAdapter();
                    todoGroupAdapter.setFields(todoGroup.isChanged(), todoGroup.getId());
                    oos.writeObject(todoGroupAdapter);

                    List<TodoResource> todos = todoGroup.getTodos();
                    oos.write(todos.size()); // 保存已经存在的Todo
                    for (TodoResource todoRes : todos) {
                        oos.writeObject(todoRes);
                    }

                    List<TodoResource> removedTodos = todoGroup.getRemovedTodos();
                    oos.write(removedTodos.size()); // 保存已经删除的Todo
                    for (TodoResource todoRes : removedTodos) {
                        oos.writeObject(todoRes);
                    }
                }

                // Edited groups use the same per-group record layout as new groups, so the reader
                // can share one pattern for both.
                oos.write(editedTodogroups.size());
                for (TodoGroup todoGroup : editedTodogroups) {
                    todoGroupAdapter = new DraftTodoGroupAdapter();
                    todoGroupAdapter.setFields(todoGroup.isChanged(), todoGroup.getId());
                    oos.writeObject(todoGroupAdapter);

                    List<TodoResource> todos = todoGroup.getTodos();
                    oos.write(todos.size()); // 保存已经存在的Todo
                    for (TodoResource todoRes : todos) {
                        oos.writeObject(todoRes);
                    }

                    List<TodoResource> removedTodos = todoGroup.getRemovedTodos();
                    oos.write(removedTodos.size()); // 保存已经删除的Todo
                    for (TodoResource todoRes : removedTodos) {
                        oos.writeObject(todoRes);
                    }
                }

                oos.flush();
                // Closing the object stream also closes the FileOutputStream under it.
                oos.close();
            } catch (Exception e) {
                // On any failure the partly written file is closed and removed, so a later read
                // finds either a whole draft or none.
                IOUtils.closeQuietly(fos);
                delete();
            }
        }
    }

    /**
     * Fills the four caller-supplied collections and returns the stored NoteDraft. It returns null
     * when no file exists or when any read fails; in the failure case the file is also deleted.
     */
    public synchronized NoteDraft readFromDraftFile(ArrayList<BaseResourceMeta> resMetaList,
                                                    ArrayList<BaseResourceMeta> removedResMetaList, ArrayList<TodoGroup> newTodoGroups, Set<TodoGroup> editedTodogroups) {
        // 从Draft文件中读取数据
        NoteDraft draft = null;
        FileInputStream fis = null;
        try {
            if (!draftExist()) {
                return null;
            } else {
                fis = new FileInputStream(getDraftFileName());
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The NoteDraft object comes first in the file, and its note id is needed below to
                // rebuild the resource metas.
                draft = (NoteDraft) ois.readObject();

                int resSize = ois.read();
                for (int i = 0; i < resSize; i++) {
                    DraftResourceAdapter resourceAdapter = (DraftResourceAdapter) ois.readObject();
                    // Each meta gets the note id of the draft just read and the mIsGroup flag of
                    // this instance.
                    resMetaList.add(resourceAdapter.getResourceMeta(draft.getNoteId(), mIsGroup));
                }
                resSize = ois.read();
                for (int i = 0; i < resSize; i++) {
                    DraftResourceAdapter resourceAdapter = (DraftResourceAdapter) ois.readObject();
                    removedResMetaList.add(resourceAdapter.getResourceMeta(draft.getNoteId(), mIsGroup));
                }

                int groupSize = ois.read();
                for (int i = 0; i < groupSize; i++) {
                    DraftTodoGroupAdapter todoGroupAdapter = (DraftTodoGroupAdapter) ois.readObject();
                    TodoGroup todoGroup = todoGroupAdapter.getTodoGroup();
                    newTodoGroups.add(todoGroup);

                    List<TodoResource> todos = new ArrayList<TodoResource>();
                    int len = ois.read();
                    for (int j = 0; j < len; j++) {
                        TodoResource todoRes = (TodoResource) ois.readObject();
                        todos.add(todoRes);
                    }
                    todoGroup.setTodoList(todos);

                    List<TodoResource> removedTodos = new ArrayList<TodoResource>();
                    len = ois.read();
                    for (int j = 0; j < len; j++) {
                        TodoResource todoRes = (TodoResource) ois.readObject();
                        removedTodos.add(todoRes);
                    }
                    todoGroup.setRemovedTodoList(removedTodos);
                }

                groupSize = ois.read();
                for (int i = 0; i < groupSize; i++) {
                    DraftTodoGroupAdapter todoGroupAdapter = (DraftTodoGroupAdapter) ois.readObject();
                    TodoGroup todoGroup = todoGroupAdapter.getTodoGroup();
                    editedTodogroups.add(todoGroup);

                    List<TodoResource> todos = new ArrayList<TodoResource>();
                    int len = ois.read();
                    for (int j = 0; j < len; j++) {
                        TodoResource todoRes = (TodoResource) ois.readObject();
                        todos.add(todoRes);
                    }
                    todoGroup.setTodoList(todos);

                    List<TodoResource> removedTodos = new ArrayList<TodoResource>();
                    len = ois.read();
                    for (int j = 0; j < len; j++) {
                        TodoResource todoRes = (TodoResource) ois.readObject();
                        removedTodos.add(todoRes);
                    }
                    todoGroup.setRemovedTodoList(removedTodos);
                }

                // When the stored mode is MODE_INIT, one more byte is read from the stream and
                // used as the editor mode.
                if (draft.getEditorMode() == YNoteRichEditor.MODE_INIT) {
                    draft.setEditorMode(ois.read());
                }

                ois.close();
            }
        } catch (Exception e) {
            // A corrupt or partly written file is removed and null is returned, the same result as
            // when no draft exists.
            IOUtils.closeQuietly(fis);
            delete();
            draft = null;
        }

        return draft;
    }

    /**
     * Stands in for a resource meta in the draft file, so the meta classes need no serializable
     * fields of their own.
     */
    public static class DraftResourceAdapter implements Serializable {
        private static final long serialVersionUID = -4376562230561740495L;
        public int mType;
        public String mResId;
        public String mFileName;
        public Long mLength;
        public boolean mIsDirty;

        public DraftResourceAdapter(int type, String id, String name, Long len, boolean isdirty) {
            setFields(type, id, name, len, isdirty);
        }

        public DraftResourceAdapter() {
        }

        public void setFields(int type, String id, String name, Long len, boolean isdirty) {
            mType = type;
            mResId = id;
            mFileName = name;
            mLength = len;
            mIsDirty = isdirty;
        }

        /**
         * ResourceUtils.newResourceMeta picks the concrete meta class from mType. The note id and
         * group flag come from the caller, because the adapter does not store them.
         */
        public BaseResourceMeta getResourceMeta(String noteId, boolean isGroup) {
            BaseResourceMeta meta = ResourceUtils.newResourceMeta(mType);
            meta.setResourceId(mResId);
            meta.setFileName(mFileName);
            meta.setLength(mLength);
            meta.setNoteId(noteId);
            meta.setDirty(mIsDirty);
            meta.setDownloaded(true); // draft的资源下载状态一定为true
            meta.setGroup(isGroup);
            return meta;
        }
    }

    public static class DraftTodoGroupAdapter implements Serializable {

        private static final long serialVersionUID = 6769154621913085426L;
        public boolean mIsChanged;
        public String mId;

        public void setFields(boolean ischanged, String id) {
            mIsChanged = ischanged;
            mId = id;
        }

        public TodoGroup getTodoGroup() {
            TodoGroup tg = new TodoGroup();
            tg.setChanged(mIsChanged);
            tg.setId(mId);
            return tg;
        }
    }


    /**
     * The four placeholders are the thumbnail path, the file length, the resource id used as the
     * element id, and the resource id again for the click handler.
     */
    protected static final String THUMBNAIL_TEMPLATE =
            "<img border=\"0\" src=\"%s\" filelength=\"%d\" id=\"%s\"  class=\"android-resource-img\" onclick=\"window.View.viewResource('%s')\" /></br><span>&nbsp;</br></span>";
    /**
     * Lets body conversion report attachments that no longer appear in the draft HTML, so the
     * caller can move them to the removed list.
     */
    public interface ConvertCallBack {
        void onAttachmentRemoved(BaseResourceMeta meta);
    }

    public static synchronized boolean convertToNote() {
        NoteDataUnderEdit noteDataUnderEdit = new NoteDataUnderEdit();
        YNoteApplication yNoteApp = YNoteApplication.getInstance();
        DataSource dataSource = yNoteApp.getDataSource();
        try {
            // DraftManager fills the lists of noteDataUnderEdit, and every later step works from
            // those lists.
            NoteDraft ndDraft = DraftManager.readNoteFromDraftFile(noteDataUnderEdit.mResourceMetaList,
                    noteDataUnderEdit.mRemovedResMetaList, noteDataUnderEdit.mNewTodoGroups, noteDataUnderEdit.mEditedTodogroups);
            if (ndDraft != null) {
                NoteMeta noteMeta = dataSource.getNoteMetaById(ndDraft.getNoteId());
                // A draft of a note not yet in the database gets a fresh meta; the draft's id is
                // then set on it.
                if (noteMeta == null) {
                    noteMeta = new NoteMeta(false);
                }

                noteMeta.setNoteId(ndDraft.getNoteId());
                noteMeta.setNoteBook(ndDraft.getNoteBook());
                String currentNoteBook = noteMeta.getNoteBook();
                // Original and current notebook are the same value here, so insertOrUpdateNote
                // below is given the draft's notebook as the original one.
                noteDataUnderEdit.oriNoteBookId = currentNoteBook;
                noteDataUnderEdit.mNoteBookId = currentNoteBook;
                noteMeta.setTitle(ndDraft.getTitle());
                noteMeta.setBackgroundId(ndDraft.getBackgroundId());

                // A version of zero or below makes the draft's notebook also the server notebook.
                if (noteMeta.getVersion() <= 0) {
                    noteMeta.setServerNoteBook(noteDataUnderEdit.mNoteBookId);
                }
                // Marked dirty with the current time so the restored note is treated as locally
                // modified.
                noteMeta.setDirty(true);
                noteMeta.setModifyTime(System.currentTimeMillis());

                for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups) {
                    tg.setNoteMeta(noteMeta);
                }
                for (TodoGroup tg : noteDataUnderEdit.mEditedTodogroups) {
                    tg.setNoteMeta(noteMeta);
                }

                String noteBody = ndDraft.getBody();
                int editorType = ndDraft.getEditorMode();
                if (!TextUtils.isEmpty(noteBody)) {
                    if (editorType == YNoteRichEditor.MODE_RICH_HTML_WEB_EDITOR) {
                        Map<String, BaseResourceMeta> brMap = new HashMap<String, BaseResourceMeta>();
                        for (BaseResourceMeta brm : noteDataUnderEdit.mResourceMetaList) {
                            brMap.put(brm.getResourceId(), brm);
                        }
                        Map<String, TodoGroup> tgMap = new HashMap<String, TodoGroup>();
                        for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups) {
                            tgMap.put(tg.getId(), tg);
                        }
                        for (TodoGroup tg : noteDataUnderEdit.mEditedTodogroups) {
                            tgMap.put(tg.getId(), tg);
                        }
                        YNoteRichEditor.EditorDataSource eds = new YNoteRichEditor.EditorDataSource(brMap, tgMap);
                        // The draft HTML is first turned into body HTML, then into local HTML,
                        // with the same EditorDataSource for both steps. Attachments the converter
                        // drops are moved by the callback from the resource list to the removed
                        // list, so removeResources deletes them.
                        noteBody = HTMLUtils.convertEditorHtmlToLocal(HTMLUtils.convertDraftHtmlToBody(noteBody, eds, noteMeta.getNoteId(), new ConvertCallBack() {
                            @Override
                            public void onAttachmentRemoved(BaseResourceMeta meta) {
                                noteDataUnderEdit.mResourceMetaList.remove(meta);
                                noteDataUnderEdit.mRemovedResMetaList.add(meta);
                            }
                        }), eds);
                    } else if (editorType == YNoteRichEditor.MODE_NATIVE_EDITOR) {
                        if (!TextUtils.isEmpty(noteBody)) {
                            // Native editor text is plain text, so line breaks become HTML breaks;
                            // for example "a\nb" becomes "a<br />b".
                            noteBody = noteBody.replaceAll("\n", "<br />");
                        }
                    }

                    // The summary is made from the text of the server-form HTML, with 100 passed
                    // to extractSummary as the limit.
                    String summary = HTMLUtils.extractSummary(HTMLUtils.getTextFromHtml(HTMLUtils.convertToServerHtml(noteBody, noteMeta.getNoteId())), 100);
                    noteMeta.setSummary(summary);
                }

                Note note = new Note(false);
                note.setNoteMeta(noteMeta);
                note.setBody(noteBody);

                // appendResources到noteBody里
                note = appendResources(noteDataUnderEdit, note, editorType, dataSource);

                // add & update resources
                boolean succeed = true;
                // A resource missing from storage marks failure but the loop goes on checking the
                // rest. A failed insert or update stops the loop at once.
                for (BaseResourceMeta meta : noteDataUnderEdit.mResourceMetaList) {
                    if (!dataSource.existResource(meta)) {
                        succeed = false;
                        continue;
                    } else {
                        AbstractResource<?> resource = dataSource.getResource(meta);
                        if (!dataSource.insertOrUpdateResource(resource)) {
                            succeed = false;
                            break;
                        }
                    }
                }
                // Any resource failure skips every later step and the draft file stays on disk.
                if (succeed) {
                    // remove resources
                    removeResources(noteDataUnderEdit, dataSource);
                    // generate snippet
                    succeed &= generateSnippet(noteMeta, dataSource);
                    if (succeed) {
                        // persistent todo
                        persistTodo(note, noteDataUnderEdit, dataSource);
                        // An empty body is stored as "&nbsp;". The length is then taken in bytes
                        // of the platform default charset.
                        if (TextUtils.isEmpty(note.getBody())) {
                            note.setBody("&nbsp;");
                        } else {
                            // Non-empty bodies pass through addLinkToHtml before storage, while
                            // the "&nbsp;" placeholder is stored as it is.
                            note.setBody(HTMLUtils.addLinkToHtml(note.getBody()));
                        }
                        noteMeta.setLength(note.getBody().getBytes().length);
                        try {
                            // The original notebook id is passed along with the note, so the data
                            // source receives the notebook the draft was read with.
                            succeed &= dataSource.insertOrUpdateNote(note, noteDataUnderEdit.oriNoteBookId);
                        } catch (IOException e) {
                            succeed = false;
                            e.printStackTrace();
                        }
                        if (succeed) {
                            // The draft file is removed only after the note itself is stored.
                            ndDraft.delete();
                        }
                    }
                }
                return succeed;
            } else {
                // No readable draft: the draft is cleared and nothing is stored.
                DraftManager.clearNoteDraft();
                return false;
            }
        } catch (Exception e) {
            // Any exception during conversion clears the draft, so the same draft is not tried
            // again.
            DraftManager.clearNoteDraft();
            return false;
        }
    }


    private static Note appendResources(NoteDataUnderEdit noteDataUnderEdit, Note note, int editMode, DataSource dataSource){
        if (noteDataUnderEdit.mResourceMetaList.size() > 0 || noteDataUnderEdit.mNewTodoGroups.size() > 0) {
            StringBuilder sb = new StringBuilder();

            sb.append(note.getBody());

            if (editMode == YNoteRichEditor.MODE_PLAIN_WEB_EDITOR) {
                for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups) {
                    try {
                        sb.append(HTMLUtils.serilizeHtml(tg.toLTagNode(), true));
                    } catch (IOException e) {
                    }
                }
            }
            // Images get an img tag from THUMBNAIL_TEMPLATE with the stored thumbnail path, while
            // other resources are serialized by HTMLUtils and flag the note as having an
            // attachment.
            for (BaseResourceMeta meta : noteDataUnderEdit.mResourceMetaList) {
                if (editMode == YNoteRichEditor.MODE_PLAIN_WEB_EDITOR) {
                    if (meta instanceof AbstractImageResourceMeta) {
                        sb.append(String.format(THUMBNAIL_TEMPLATE, dataSource.getThumbnailPath(meta),
                                meta.getLength(), meta.getResourceId(), meta.getResourceId()));
                    } else {
                        try {
                            sb.append(HTMLUtils.serilizeHtml(meta, null, null));
                            note.getNoteMeta().setHasAttachment();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    // Outside plain web mode any non-image resource still sets the attachment
                    // flag; images never do.
                    if (!(meta instanceof AbstractImageResourceMeta)) {
                        note.getNoteMeta().setHasAttachment();
                    }
                }
            }

            note.setBody(sb.toString());
        }
        return note;
    }


    /**
     * Deletes every resource in the removed list, including those the rich HTML conversion moved
     * there.
     */
    private static void removeResources(NoteDataUnderEdit noteDataUnderEdit, DataSource dataSource) {
        for (BaseResourceMeta meta : noteDataUnderEdit.mRemovedResMetaList) {
            dataSource.deleteResource(meta);
        }
    }

    /**
     * Clears any earlier snippet, then picks the largest image resource of the note that is larger
     * than MIN_SIZE. For example, images of 5000, 7000 and 9000 bytes give the 9000-byte one. If
     * every image is 6144 bytes or less, the note keeps no snippet. The returned flag starts true
     * and nothing here sets it to false.
     */
    private static boolean generateSnippet(NoteMeta noteMeta, DataSource dataSource) {
        boolean succeed = true;
        // 6 * 1024 = 6144 bytes; an image must be strictly larger than this to become the snippet.
        final long MIN_SIZE = 6 * 1024;
        List<BaseResourceMeta> resourceList = dataSource.getResourceMetasByNoteId(noteMeta.getNoteId());
        // The reset comes first, so a note with no qualifying image ends up with no snippet URL.
        noteMeta.setIsSnippetHandwrite(false);
        noteMeta.setSnippetUrl(null);
        if (resourceList.size() > 0) {
            int snippetCandidtaeIdx = -1;
            long maxSize = MIN_SIZE;
            for (int i = 0; i < resourceList.size(); ++i) {
                // Images are recognized by file name; the length is then read from storage rather
                // than from the meta.
                if (FileUtils.isImage(resourceList.get(i).getFileName())) {
                    long size = dataSource.getResourceLength(resourceList.get(i));
                    // The strict comparison keeps the first image found when two have the same
                    // largest size.
                    if (size > maxSize) {
                        snippetCandidtaeIdx = i;
                        maxSize = size;
                    }
                }
            }

            if (snippetCandidtaeIdx > -1) {
                AbstractImageResourceMeta imageMeta = (AbstractImageResourceMeta) resourceList.get(snippetCandidtaeIdx);
                // The snippet resource id is recorded only when ImageUtils reports that the
                // snippet was generated.
                if (ImageUtils.generateSnippet(noteMeta, imageMeta)) {
                    noteMeta.setSnippetFID(imageMeta.getResourceId());
                }
            }
        }
        return succeed;
    }

    /**
     * A static field because the anonymous visitor in persistTodo cannot change a local variable;
     * it is reset before each traversal.
     */
    private static int todoPos = 0;

    private static void persistTodo(Note note, NoteDataUnderEdit noteDataUnderEdit, DataSource dataSource) {
        // update Todo Position
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);
        TagNode tn = cleaner.clean(note.getBody());
        // get todo
        Map<String, TodoResource> todomap = new HashMap<String, TodoResource>();
        for (TodoGroup tg : noteDataUnderEdit.mEditedTodogroups) {
            if (tg.getTodos() != null) {
                for (TodoResource todo : tg.getTodos()) {
                    todomap.put(todo.getResourceId(), todo);
                }
            }
        }
        for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups) {
            if (tg.getTodos() != null) {
                for (TodoResource todo : tg.getTodos()) {
                    todomap.put(todo.getResourceId(), todo);
                }
            }
        }
        // visitor
        final List<TodoResource> untouched = new ArrayList<TodoResource>();
        todoPos = 0;
        TagNodeVisitor visitor = new TagNodeVisitor() {
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tag = (TagNode) htmlNode;
                    if ("div".equalsIgnoreCase(tag.getName()) && "ynote_todo_item".equalsIgnoreCase(tag.getAttributeByName("class"))) {
                        String id = tag.getAttributeByName("id");
                        TodoResource todo = getTodo(id);
                        if (todo != null) {
                            todo.setPos(todoPos++);
                        }
                    }
                }
                // Returning true keeps the traversal going through the whole tree.
                return true;
            }

            private TodoResource getTodo(String id) {
                TodoResource todo = null;
                if (TextUtils.isEmpty(id)) {
                    L.e(this, "todo item lost id : " + id);
                } else {
                    todo = todomap.get(id);
                    if (todo == null) {
                        BaseResourceMeta meta = dataSource.getResourceMeta(id, note.getNoteId());
                        if (meta != null && meta.getType() == ResourceConsts.TYPE_TODO) {
                            todo = TodoResource.fromDb((TodoResourceMeta) meta, dataSource);
                            untouched.add(todo);
                        } else {
                            L.e(this, "broken meta : " + id + " meta :" + meta);
                        }
                    }
                }
                return todo;
            }
        };
        tn.traverse(visitor);
        for (TodoResource todo : untouched) {
            todo.persist(dataSource);
        }
        for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups) {
            tg.persist(dataSource);
        }
        for (TodoGroup tg : noteDataUnderEdit.mEditedTodogroups) {
            tg.persist(dataSource);
        }
        todomap.clear();
        untouched.clear();
    }
}
