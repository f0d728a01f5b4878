package com.youdao.note.ui.richeditor;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.youdao.note.data.TodoGroup;

public class TodoGroupClickSpan extends ClickableSpan {
    private TodoGroup mTodoGroup;
    private OnTodoGroupClickListener mOnTodoGroupClickListener;

    public void setTodoGroup(TodoGroup todoGroup) {
        mTodoGroup = todoGroup;
    }

    public TodoGroup getTodoGroup() {
        return mTodoGroup;
    }

    public TodoGroupClickSpan(TodoGroup todoGroup) {
        mTodoGroup = todoGroup;
    }

    public void setOnTodoGroupClickListener(OnTodoGroupClickListener onTodoGroupClickListener) {
        mOnTodoGroupClickListener = onTodoGroupClickListener;
    }

    @Override
    public void onClick(View widget) {
        if (mOnTodoGroupClickListener != null) {
            // Sends the span itself along with the group it holds at click time.
            mOnTodoGroupClickListener.onTodoGroupClick(this, mTodoGroup);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Because super is not called, ClickableSpan's link colour is not applied either, so the
        // text keeps its normal paint with the underline off.
        ds.setUnderlineText(false);
    }

    public interface OnTodoGroupClickListener {
        void onTodoGroupClick(TodoGroupClickSpan span, TodoGroup todoGroup);
    }
}
