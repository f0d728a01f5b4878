/*
 * Searches local data on a background thread for groups and members that match a keyword. Each
 * non-empty list is wrapped in a GlobalSearchData, with type 1 for groups and 2 for members.
 * Groups come before members, and a keyword with no matches gives an empty list, not null.
 */
package com.youdao.corp.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import com.youdao.corp.data.GlobalSearchChildData;
import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.data.GlobalSearchMemberEntry;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索组 搜索组成员 的本地数据loader
 */
public class GlobalSearchLoader extends AsyncTaskLoader<List<GlobalSearchData>> {

    private String mSearchKeyword;
    private DataSource mDataSource;

    public GlobalSearchLoader(Context context, Bundle args) {
        super(context);
        this.mDataSource = YNoteApplication.getInstance().getDataSource();
        // A bundle without the keyword searches with the empty string.
        this.mSearchKeyword = args.getString("search_keyword", "");
    }

    @Override
    public List<GlobalSearchData> loadInBackground() {
        return getOfflineSearchResult(mSearchKeyword);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so the query runs again every time the loader is started.
        forceLoad();
    }

    private List<GlobalSearchData> getOfflineSearchResult(String searchKeyword){
        List<GlobalSearchData> searchDataList = new ArrayList<>();

        // 搜索组
        List<GlobalSearchChildData> searchGroupDataList = mDataSource.getSearchGroupData(searchKeyword);
        // Null and empty lists are both skipped, so no returned entry has an empty child list.
        if(searchGroupDataList != null && searchGroupDataList.size() != 0){
            GlobalSearchData searchGroupData = new GlobalSearchData();
            searchGroupData.setSearchDataChildList(searchGroupDataList);
            searchGroupData.setSearchType(1);
            searchDataList.add(searchGroupData);
        }

        // 搜索成员
        List<GlobalSearchMemberEntry> searchMemberDataList = mDataSource.getSearchMembers(searchKeyword);
        if(searchMemberDataList != null && searchMemberDataList.size() != 0){
            GlobalSearchData searchMemberData = new GlobalSearchData();
            searchMemberData.setSearchDataChildList(searchMemberDataList);
            searchMemberData.setSearchType(2);
            searchDataList.add(searchMemberData);
        }

        return searchDataList;
    }
}
