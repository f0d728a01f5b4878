/*
 * Minimal note view: id, group id, title and a settable body, with HAS_NO_GROUP_ID as the group-id
 * constant.
 */
package com.youdao.note.data;

public interface INote {
    
    public static final int HAS_NO_GROUP_ID = -1; 
    
    public String getNoteId();
    public long getGroupId();
    public String getBody();
    public void setBody(String body);
    public String getTitle();
}
