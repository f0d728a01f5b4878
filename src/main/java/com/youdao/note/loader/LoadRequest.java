/*
 * Plain holder for a page of string results and its paging flags.
 */
package com.youdao.note.loader;

import java.util.List;

public class LoadRequest{
    public List<String> datas;
    public boolean hasMore;
    public boolean isLoadMore;
}
