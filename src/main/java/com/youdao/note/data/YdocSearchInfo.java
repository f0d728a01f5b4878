/*
 * Plain data for one search hit: entry id, parent id, name and a directory flag.
 */
package com.youdao.note.data;

public class YdocSearchInfo extends BaseData {
    private static final long serialVersionUID = 4649635580895948293L;
    public String parentId;
    public String entryId;
    public String name;
    public boolean isDir;
}
