/*
 * Accessors that each resource meta exposes: ids linking it to a note and an owner, its file name,
 * a type code and a relative storage path.
 */
package com.youdao.note.data.resource;

import com.youdao.note.data.IMeta;

public interface IResourceMeta extends IMeta {
    String getResourceId();

    void setResourceId(String resourceId);

    String getNoteId();

    void setNoteId(String noteId);

    String getOwnerId();

    void setOwnerId(String ownerId);

    String getFileName();

    void setFileName(String fileName);

    int getType();

    void setType(int type);

    String genRelativePath();
}
