/*
 * Object pool that keeps idle objects only through soft references, so the garbage collector may
 * reclaim them. Subclasses supply createObject. The constructor pre-creates the minimum count.
 * borrowObject pops a surviving object, or creates one while below the maximum. returnObject
 * pushes instances of the configured class back. mCurObjNum counts created objects and drops by
 * one for each reclaimed reference found while popping.
 */
package com.youdao.note.task;

import java.lang.ref.SoftReference;
import java.util.Stack;

/*
 * 以软引用保存对象的对象池，使用完毕后建议立即调用returnObject()接口
 */
public abstract class YNoteSoftPreferencePool {
    private Stack<SoftReference<Object>> mStack = null;
    private Class mClazz = null;
    private int mMinObjNum = 0;
    private int mMaxObjNum = 0;
    /**
     * Borrowed objects that are never returned still count here, so the maximum limits borrowed
     * and idle objects together.
     */
    private int mCurObjNum = 0;
    private Object lock = new Object();
    private static int MAX_OBJECT_NUMBER = 10000;

    /**
     * Calls createObject from inside this constructor, so fields declared in the subclass are not
     * yet initialised when it runs.
     */
    public YNoteSoftPreferencePool(final int minn, final int maxn, Class claz) {
        mMinObjNum = minn;
        mMaxObjNum = maxn;
        mClazz = claz;
        mStack = new Stack<SoftReference<Object>>();
        mStack.clear();
        int i = 0;
        while (i < mMinObjNum) {
            mStack.push(new SoftReference<Object>(innerCreateObject()));
            ++i;
        }
    }

    public YNoteSoftPreferencePool(Class claz) {
        this(30, MAX_OBJECT_NUMBER, claz);
    }

    public YNoteSoftPreferencePool(int minn, Class claz) {
        this(minn, MAX_OBJECT_NUMBER, claz);
    }

    protected abstract Object createObject();

    /**
     * Exceptions from createObject are swallowed; the method then returns null without counting an
     * object.
     */
    private Object innerCreateObject() {
        Object object = null;
        try {
            object = createObject();
            ++mCurObjNum;
        } catch (Exception e) {
        }
        return object;
    }

    private Object tryBorrowObjectFromStack() {
        Object object = null;
        while (!mStack.isEmpty()) {
            SoftReference<Object> objRef = mStack.pop();
            object = objRef.get();
            if (object != null) {
                break;
            }
            --mCurObjNum;
        }
        return object;
    }

    /**
     * If the stack is empty and the limit is reached or creation fails, the method waits up to 100
     * ms on the lock, which lets other threads return objects, and then tries the stack once more.
     * returnObject does not notify, so the wait runs its full length unless interrupted, and null
     * can still be returned.
     */
    public Object borrowObject() {
        synchronized (lock) {
            Object object = tryBorrowObjectFromStack();
            if (object == null) {
                if (mCurObjNum < mMaxObjNum) {
                    object = innerCreateObject();
                }
                if (object == null) {
                    try {
                        lock.wait(100);
                        object = tryBorrowObjectFromStack();
                    } catch (Exception e) {
                        object = null;
                    }
                }
            }
            return object;
        }
    }

    /**
     * Null and objects of another class are dropped silently, and returning an object does not
     * change mCurObjNum.
     */
    public void returnObject(Object obj) {
        synchronized (lock) {
            if (mClazz.isInstance(obj)) {
                mStack.push(new SoftReference<Object>(obj));
            }
        }
    }
}
