/*
 * Declares the contract shared by group chat message kinds: numeric type codes, identity by server
 * ID or local ID, time, ownership, dirty tracking, persistence through a DataSource and the
 * session each message belongs to.
 */
package com.youdao.note.data.group;

import com.youdao.note.datasource.DataSource;

/**
 * Type codes are not contiguous: 11, 13, 14 and 19 have no constant here, so code switching on
 * getType cannot assume a dense range.
 */
public interface IChatMsg {

    // 文本消息
    int TYPE_TEXT = 0;

    // 成员变动消息
    int TYPE_MEMBER = 1;

    // 图片消息
    int TYPE_IMAGE = 2;

    // 语音 消息
    int TYPE_VOICE = 3;

    // 文件消息
    int TYPE_FILE = 4;

    // 群笔记消息
    int TYPE_GROUPNOTE = 5;

    // 用户笔记
    int TYPE_USERNOTE = 6;

    // 聊天群组
    int TYPE_GROUP = 7;

    // 笔记评论
    int TYPE_COMMENT = 8;

    // 聊天群成员设置
    int TYPE_MEMBERSETTINGS = 9;

    // 最后阅读时间
    int TYPE_LAST_READ_TIME = 10;
    
    // 表格消息
    int TYPE_GROUP_TABLE = 12;
    
    // 批量笔记上传
    int TYPE_BATCH_UPLOAD = 15;

    int TYPE_HACK = 16;
    
    //任务消息
    int TYPE_TASK = 17;
    
    //任务评论消息
    int TYPE_TASK_COMMENT = 18;
    
    // 批量删除
    int TYPE_BATCH_REMOVE = 20;
    
    // 批量导入
    int TYPE_BATCH_IMPORT = 21;
    
    // 批量复制
    int TYPE_BATCH_COPY = 22;

    long getCurrentSize();

    void setCurrentSize(long currentSize);

    GroupUserMeta getUser();

    // Long型的Msg的ID
    long getMsgID();

    // String类型的本地Msg的ID
    String getLocalMsgID();

    String getMsg();

    long getMsgTime();

    boolean isFirstMsg();

    boolean isMyMsg();

    boolean isDirty();

    void setDrity(boolean ifDirty);

    /**
     * Receives the DataSource to write to rather than looking one up itself.
     */
    void persist(DataSource dataSource);

    int getType();

    void setType(int type);

    boolean isShowTime();

    void setShowTime(boolean isShowTime);

    /**
     * 消息对应的会话的session key
     */
    String getSessionKey();

    String getImageMsgPath();

}
