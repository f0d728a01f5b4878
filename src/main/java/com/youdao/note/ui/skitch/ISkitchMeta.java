/*
 * Per-sketch state that can be copied, tested for emptiness, flagged new and released.
 */
package com.youdao.note.ui.skitch;

public interface ISkitchMeta {
    void onDestroy();

    ISkitchMeta copy();

    boolean isEmpty();

    // TODO 我们是不是可以直接使用contains IDs的方法来做判断？
    boolean isNew();

    void setIsNew(boolean b);
}
