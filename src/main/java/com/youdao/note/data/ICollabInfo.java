/*
 * Property-name keys for collaboration state, plus a check for whether collaboration is enabled.
 */
package com.youdao.note.data;

public interface ICollabInfo {
    
    String PROP_COLLAB_ENABLE = "collabEnable";
    String PROP_COLLAB_START_TIME = "collabStartTime";
    String PROP_COLLAB_VERSIOn = "collabVersion";
    
    boolean isCollabEnabled();
}
