package com.youdao.note.exceptions;

/**
 * 不用提示给用户的错误
 */
public interface IYoudaoIgnoredException {
}
