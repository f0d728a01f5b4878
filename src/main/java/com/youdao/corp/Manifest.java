package com.youdao.corp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission name is this app's package followed by a permission suffix.
     */
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.youdao.corp.permission.MIPUSH_RECEIVE";
    }
}
