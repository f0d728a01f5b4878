/*
 * Chooses between the XML and HTML note pipelines and offers editor-selection and note-copy
 * helpers. A body counts as XML when it is empty or starts with an XML declaration. convertToLocal
 * and convertToServer use that test to pass content to XMLUtils or HTMLUtils together with the
 * app's DataSource. EditorSelector turns the app's bulb-editor availability into flags that
 * callers can only narrow. createCopyNote moves a note and its resources under a fresh id and then
 * removes the old note record.
 */
package com.youdao.note.utils.editor;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;

import java.io.IOException;

public abstract class EditorUtils {
    
    public static class EditorSelector {
        
        /**
         * Both flags start from isBulbEditorAvailable; the setters AND with their argument, so a
         * flag once cleared stays cleared.
         */
        private boolean mIsUseWebViewEditor;
        private boolean mIsUseBulbWebViewEditor;
        
        public EditorSelector() {

            final YNoteApplication app = YNoteApplication.getInstance();
            mIsUseWebViewEditor = app.isBulbEditorAvailable();
            mIsUseBulbWebViewEditor = mIsUseWebViewEditor;
        }

        public void setEnableBulbWebViewEditor(boolean flag) {
            this.mIsUseBulbWebViewEditor &= flag;
        }
        
        public void setEnableWebViewEditor(boolean flag) {
            this.mIsUseWebViewEditor &= flag;
        }

        public boolean isEnableBulbWebViewEditor() {
            return mIsUseBulbWebViewEditor;
        }

        public boolean isEnableWebViewEditor() {
            return mIsUseWebViewEditor || mIsUseBulbWebViewEditor;
        }
        
        /**
         * Example: with the bulb editor available, setEnableBulbWebViewEditor(false) leaves
         * mIsUseWebViewEditor true, so this returns true while isEnableBulbWebViewEditor returns
         * false.
         */
        public boolean isOnlyEnableWebViewEditor() {
            return mIsUseWebViewEditor && !mIsUseBulbWebViewEditor;
        }
    }
    
    /**
     * Collapses any editor type to 0 when the bulb editor is unavailable; otherwise the value
     * passes through unchanged.
     */
    public static int getEditorFormatType(int editorType) {
        
        YNoteApplication app = YNoteApplication.getInstance();
        if (!app.isBulbEditorAvailable()) {
            return 0;
        }
        
        return editorType;
    }
    
    /**
     * Returns 1 for an XML body (also for an empty one), 0 otherwise.
     */
    public static int getEditorFormatType(String noteBody) {
        
        int type = 1;
        if (TextUtils.isEmpty(noteBody)) {
            // Empty body keeps the XML type
        } else if (noteBody.startsWith("<?xml")) {
            type = 1;
        } else {
            type = 0;
        }
        
        return type;
    }
    
    public static boolean isXMLNote(String noteBody) {
        return EditorUtils.getEditorFormatType(noteBody) == 1;
    }
    
    /**
     * Static and synchronized on EditorUtils.class, so this method, the other convertToLocal
     * overload and the group convertToServer never run at the same time.
     */
    public static synchronized String convertToLocal(GroupNoteMeta noteMeta, String content) throws Exception {
        
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        if (EditorUtils.isXMLNote(content)) {
            return XMLUtils.convertGroupToLocal(noteMeta.getNoteId(), dataSource, content);
        }
        return HTMLUtils.convertGroupNoteToLocalHtml(noteMeta, dataSource, content);
    }
    
    /**
     * Empty content counts as XML, and XMLUtils.convertToLocal returns empty content as it is.
     */
    public static synchronized String convertToLocal(String noteId, String content) throws Exception {
        
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        if (EditorUtils.isXMLNote(content)) {
            return XMLUtils.convertToLocal(noteId, dataSource, content);
        }
        return HTMLUtils.convertToLocalHtml(noteId, dataSource, content);    
    }
    
    /**
     * Checked exceptions from the XML path are logged and rethrown as RuntimeException, so callers
     * need no throws clause; the HTML call declares no checked exception.
     */
    public static synchronized String convertToServer(GroupNoteMeta noteMeta, String content) {
        
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        if (EditorUtils.isXMLNote(content)) {
            try {
                content = XMLUtils.convertToServer(noteMeta.getNoteId(), String.valueOf(noteMeta.getGroupId()), content, dataSource);
            } catch (Exception e) {
                L.e(EditorUtils.class, "convert group note to server failed", e);
                throw new RuntimeException(e);
            }
        } else {
            content = HTMLUtils.convertToServerHtml(content, noteMeta.getNoteId(), String.valueOf(noteMeta.getGroupId()));
        }
        
        return content;
    }
    
    /**
     * Same routing as the group overload but without a group id; unlike the other converters here,
     * this overload is not synchronized.
     */
    public static String convertToServer(String noteId, String content) {
        
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        if (EditorUtils.isXMLNote(content)) {
            try {
                content = XMLUtils.convertToServer(noteId, content, dataSource);
            } catch (Exception e) {
                L.e(EditorUtils.class, "convert note to server failed", e);
                throw new RuntimeException(e);
            }
        } else {
            content = HTMLUtils.convertToServerHtml(content, noteId);
        }
        return content;
    }

    /**
     * Returns true only when the copy is saved and the old record deleted; a missing meta or note,
     * or an IOException from either step, gives false. If the insert succeeds and the delete
     * throws, the new copy remains while false is returned.
     */
    public static boolean createCopyNote(DataSource ds, String noteId) {
        
        boolean ret = false;
        NoteMeta nm = ds.getNoteMetaById(noteId);
        NoteMeta origNoteMeta = ds.getNoteMetaById(noteId); // orig noteMeta is used to delete wrong note later
        if (nm == null) {
            L.e(EditorUtils.class, "Note meta unexists : " + noteId);
        } else {
            Note note = ds.getNote(nm);
            if (note == null) {
                L.e(EditorUtils.class, "Note unexists : " + noteId);
            } else {
                // From here nm is edited in place to become the copy's meta, with its current
                // notebook also recorded as the server notebook.
                String newNoteId = IdUtils.genNoteId();
                nm.setNoteId(newNoteId);
                nm.setServerNoteBook(nm.getNoteBook());
                
                for (BaseResourceMeta meta : ds.getResourceMetasByNoteId(noteId)) {
                    if (meta.getType() == ResourceConsts.TYPE_TODO) {
                        continue;
                    }
                    // The resource is fetched before its meta receives the new id, so the lookup
                    // runs while the meta still carries the old note id.
                    AbstractResource<? extends IResourceMeta> res = ds.getResource(meta);
                    meta.setNoteId(newNoteId);
                    ds.insertOrUpdateResource(res);
                }
                
                nm.setTitle(ds.getAvableNoteTitle(nm.getTitle()));
                note.setNoteMeta(nm);
                note.setDirty(true);
                
                // Only HTML bodies go through HTMLUtils.updateNoteText; XML bodies, including
                // empty ones, are saved as they are.
                if (!isXMLNote(note.getBody())) {
                    HTMLUtils.updateNoteText(ds, note);
                }
                
                try {
                    ds.insertOrUpdateNote(note);
                    // Deletes through origNoteMeta, the separate lookup whose id was not changed,
                    // rather than through the renamed nm.
                    ds.deleteNoteWithoutResource(origNoteMeta);
                    ret = true;
                } catch (IOException e) {
                    L.e(EditorUtils.class, "save conflict note failed", e);
                }
            }
        }
        return ret;
    }
}
