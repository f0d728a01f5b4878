/*
 * A checked exception with no fields that carries the IYoudaoIgnoredException marker.
 */
package com.youdao.note.exceptions;

/**
 * 任务被取消的异常
 */
public class TaskCancelException extends Exception implements IYoudaoIgnoredException {

    private static final long serialVersionUID = 1L;

}
