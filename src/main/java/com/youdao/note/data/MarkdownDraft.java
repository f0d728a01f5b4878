/*
 * Keeps a crash-recovery copy of a Markdown note being edited in one Java-serialized file per
 * user. The file path comes from the app's external files directory and the current user id, so
 * each new save replaces the previous draft. Save and read share one static lock; reading returns
 * a new object from disk, and a failed read or write deletes the file so later checks see no
 * draft.
 */
package com.youdao.note.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MarkdownDraft implements Serializable {
    private static final long serialVersionUID = 2178380709792951545L;
    
    /**
     * Static, so every instance shares it; only saveToFile and readFromDraftFile take it, while
     * delete, draftExist and getLastModifyTime run unlocked.
     */
    private static Object lock = new Object();
    
    /**
     * String fields start as "" rather than null, so a default-built draft has empty values.
     */
    private String mTitle = "";
    private String mNoteId = "";
    private String mNoteBook = "";
    private String mContent = "";
    protected boolean mIsGroup = false;
    private int mDomain;

    public MarkdownDraft() {
        
    }

    /**
     * Copies title, id and notebook from meta, which must not be null; domain is always set to 1
     * here whatever the meta holds.
     */
    public MarkdownDraft(NoteMeta meta, String content) {
        this.mTitle = meta.getTitle(); 
        this.mNoteId = meta.getNoteId();
        this.mNoteBook = meta.getNoteBook();
        this.mDomain = 1;
        this.mContent = content;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setNoteId(String id) {
        this.mNoteId = id;
    }

    public String getNoteId() {
        return this.mNoteId;
    }

    public void setNoteBook(String notebook) {
        this.mNoteBook = notebook;
    }

    public String getNoteBook() {
        return this.mNoteBook;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getContent() {
        return this.mContent;
    }

    public void setDomain(int domain) {
        this.mDomain = domain;
    }

    public int getDomain() {
        return this.mDomain;
    }
    
    /**
     * Builds <external files dir>/YNoteFiles/<user id with dots as
     * underscores>/crashEditMarkdown.draft, e.g. user "a.b" gives
     * .../YNoteFiles/a_b/crashEditMarkdown.draft, and creates the folder as a side effect; the
     * user id must not be null.
     */
    public String getDraftFileName() {
        String dataRoot = YNoteApplication.getInstance().getExFileDir().getPath() + "/YNoteFiles";
        String usrId = YNoteApplication.getInstance().getUserId_2();
        dataRoot += "/" + usrId.replace(".", "_");
        File file = new File(dataRoot);
        if (!file.exists()) {
            file.mkdirs();
        }
        String path = dataRoot + "/crashEditMarkdown.draft";
        return path;
    }
    
    public boolean draftExist() {
        File file = new File(getDraftFileName());
        return file.exists();
    }
    
    /**
     * Returns the file's modification time in milliseconds, or -1 when no draft file exists.
     */
    public long getLastModifyTime() {
        File file = new File(getDraftFileName());
        if (file.exists()) {
            return file.lastModified();
        } 
        return -1;
    }
    
    public void delete() {
        File file = new File(getDraftFileName());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes the old file before writing, so a failed write leaves no draft instead of the
     * previous one; on any exception the stream is closed quietly and the partial file removed.
     */
    public void saveToFile() {
        synchronized (lock) {
            ObjectOutputStream oos = null;
            try {
                delete();
                oos = new ObjectOutputStream(new FileOutputStream(getDraftFileName()));
                oos.writeObject(this);
                oos.flush();
                oos.close();
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(oos);
                delete();
            }
        }
    }
    
    /**
     * The existence check runs inside the lock so it matches the read; any read or cast failure
     * deletes the file, so the next call returns null.
     */
    public MarkdownDraft readFromDraftFile() {
        synchronized (lock) {
            ObjectInputStream ois = null;
            try {
                if (!draftExist()) {
                    return null;
                }
                ois = new ObjectInputStream(new FileInputStream(getDraftFileName()));
                MarkdownDraft draft = (MarkdownDraft) ois.readObject();
                ois.close();
                return draft;
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(ois);
                delete();
            }
            return null;
        }
    }
    
    /**
     * Holds only a content string and is serializable on its own; MarkdownDraft does not use it.
     */
    public static class DraftMarkdownContent implements Serializable {
        private static final long serialVersionUID = -2206463121494823834L;
        public String mContent = "";
        
        public DraftMarkdownContent() {
            
        }
        
        public DraftMarkdownContent(String content) {
            this.mContent = content;
        }
        
        public void setContent(String content) {
            this.mContent = content;
        }
        
        public String getContent() {
            return this.mContent;
        }
    }
}
