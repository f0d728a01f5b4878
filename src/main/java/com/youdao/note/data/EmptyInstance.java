package com.youdao.note.data;

import java.io.File;

public interface EmptyInstance {
    /** a empty string instance */
    static final String EMPTY_STRING = "";
    static final String EMPTY_TITLE = "无标题笔记";
    /** a empty string array instance */
    static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Unlike EMPTY_STRINGS, this holds two elements, both empty strings.
     */
    static final String[] EMPTY_STRINGS2 = new String[]{"", ""};
    /** a empty void array instance */
    static final Void[] EMPTY_VOIDS = new Void[0];
    /** a empty note meta array instance */
    static final NoteMeta[] EMPTY_NOTEMETAS = new NoteMeta[0];
    /** a empty data instance */
    static final BaseData EMPTY_DATA = new BaseData();
    static final Object[] EMPTY_ARRAY = new Object[0];
    /**
     * Only a path named "mock" relative to the working directory. Constructing it creates nothing
     * on disk.
     */
    static final File EMPTY_FILE = new File("mock");
}
