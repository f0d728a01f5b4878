/*
 * Plain mutable result holder with a boolean upload flag, an error string and two named error
 * codes.
 */
package com.youdao.note.data;

public class CreateYDocLoaderResult {
    public static final String ERR_INVAID_TYPE = "err_invaid_type";
    public static final String ERR_TOO_BIG_FILE = "err_too_big_error";
    public boolean hasUploadFiles;
    public String error;
}
