/*
 * Collects dialog settings through chained setters and builds a YNoteDialogFragment from them.
 * Each setter writes into P and returns this, and nothing is built until create() or show() calls
 * P.createDialog(). When a setter is called twice, only the last value is kept, and
 * show(FragmentManager) both builds and displays the dialog.
 */
package com.youdao.note.ui.dialog;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.youdao.note.fragment.dialog.YNoteDialogFragment;

public class YDocDialogBuilder {

    private YDocDialogParmas P;

    /**
     * The context is stored first because every setter that takes a resource id resolves its text
     * through it.
     */
    public YDocDialogBuilder(Context context) {
        P = new YDocDialogParmas();
        P.mContext = context;
    }

    public YDocDialogBuilder setTitle(int titleId) {
        // getText keeps any styling in the string resource, which getString would drop.
        P.mTitle = P.mContext.getText(titleId);
        return this;
    }

    public YDocDialogBuilder setTitle(CharSequence title) {
        P.mTitle = title;
        return this;
    }

    public YDocDialogBuilder setMessage(int messageId) {
        P.mMessage = P.mContext.getText(messageId);
        return this;
    }

    public YDocDialogBuilder setMessage(CharSequence message) {
        P.mMessage = message;
        return this;
    }

    public YDocDialogBuilder setPositiveButton(int okTextId, DialogInterface.OnClickListener listener) {
        P.mOkText = P.mContext.getText(okTextId);
        P.mOkListener = listener;
        return this;
    }

    public YDocDialogBuilder setPositiveButton(CharSequence okText, DialogInterface.OnClickListener listener) {
        P.mOkText = okText;
        P.mOkListener = listener;
        return this;
    }

    public YDocDialogBuilder setNegativeButton(int cancelTextId, DialogInterface.OnClickListener listener) {
        P.mCancelText = P.mContext.getText(cancelTextId);
        P.mCancelListener = listener;
        return this;
    }

    public YDocDialogBuilder setNegativeButton(CharSequence cancelText, DialogInterface.OnClickListener listener) {
        P.mCancelText = cancelText;
        P.mCancelListener = listener;
        return this;
    }

    public YDocDialogBuilder setCancelable(boolean cancelable) {
        P.mCancelable = cancelable;
        return this;
    }

    /**
     * Marks the dialog as single choice, with checkedItem as the preselected position. Only the
     * setSingleChoiceItems overloads set this flag, and nothing in this class clears it.
     */
    public YDocDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem,
            DialogInterface.OnClickListener listener) {
        P.mItems = P.mContext.getResources().getTextArray(itemsId);
        P.mOnClickListener = listener;
        P.mCheckedItem = checkedItem;
        P.mIsSingleChoice = true;
        return this;
    }

    public YDocDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener listener) {
        P.mItems = items;
        P.mOnClickListener = listener;
        P.mCheckedItem = checkedItem;
        P.mIsSingleChoice = true;
        return this;
    }

    public YDocDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
            DialogInterface.OnClickListener listener) {
        P.mAdapter = adapter;
        P.mOnClickListener = listener;
        P.mCheckedItem = checkedItem;
        P.mIsSingleChoice = true;
        return this;
    }

    public YDocDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        P.mOnCancelListener = onCancelListener;
        return this;
    }

    public YDocDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        P.mOnKeyListener = onKeyListener;
        return this;
    }

    /**
     * Writes the same mItems and mOnClickListener fields as setSingleChoiceItems, so whichever
     * call comes last supplies the items and the listener.
     */
    public YDocDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        P.mItems = P.mContext.getResources().getTextArray(itemsId);
        P.mOnClickListener = listener;
        return this;
    }

    public YDocDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        P.mItems = items;
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * Sets mAdapter, a field separate from mItems, so setting both leaves both values in P.
     */
    public YDocDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        P.mAdapter = adapter;
        P.mOnClickListener = listener;
        return this;
    }

    public YDocDialogBuilder setView(View view) {
        P.mView = view;
        return this;
    }

    public YNoteDialogFragment show(FragmentManager fm) {
        YNoteDialogFragment dialog = P.createDialog();
        // The fragment is tagged with its class's simple name, so it can be found again in the
        // FragmentManager by that tag.
        dialog.show(fm, dialog.getClass().getSimpleName());
        return dialog;
    }
    
    /**
     * Leaves showing to the caller, who can still adjust the fragment first.
     */
    public YNoteDialogFragment create() {
        return P.createDialog();
    }

}
