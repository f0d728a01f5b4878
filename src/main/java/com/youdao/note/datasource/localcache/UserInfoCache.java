package com.youdao.note.datasource.localcache;

import android.content.Context;

public class UserInfoCache  extends BaseResourceCache {

    public UserInfoCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "UserInfo";
    }

}
