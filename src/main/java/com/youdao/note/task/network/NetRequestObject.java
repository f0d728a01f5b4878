package com.youdao.note.task.network;

/**
 * 网络请求Task需要的参数打包类
 *
 */
public class NetRequestObject {
    /**
     * 请求传入参数数组
     */
    public Object[] requestArgs;
    /**
     * 请求URL
     */
    public String url;
}
