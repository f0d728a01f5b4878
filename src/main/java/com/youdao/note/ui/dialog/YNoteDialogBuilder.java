package com.youdao.note.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.youdao.note.task.YNoteFontManager;

/**
 * Builds advanced alert dialog
 */
@Deprecated
public class YNoteDialogBuilder {

    /**
     * One params object per builder. Each setter overwrites, so the last call wins, and create or
     * show can build several dialogs from the same values.
     */
    private YNoteDialogParmas P = new YNoteDialogParmas();

    /**
     * The context must be set first, since the resource-id setters resolve their text through it
     * at once.
     */
    public YNoteDialogBuilder(Context context) {
        P.mContext = context;
    }

    /**
     * Set title with string resource
     *
     * @param titleId - string resource id
     */
    public YNoteDialogBuilder setTitle(int titleId) {
        // The resource is resolved now, at set time, not when the dialog is built.
        P.mTitle = P.mContext.getText(titleId);
        return this;
    }

    /**
     * Set title with CharSequence
     *
     * @param title CharSequence title
     */
    public YNoteDialogBuilder setTitle(CharSequence title) {
        P.mTitle = title;
        return this;
    }

    /**
     * Set message with string resource
     *
     * @param messageId - string resource id
     */
    public YNoteDialogBuilder setMessage(int messageId) {
        P.mMessage = P.mContext.getText(messageId);
        return this;
    }

    /**
     * Set message with CharSequence
     *
     * @param message CharSequence
     */
    public YNoteDialogBuilder setMessage(CharSequence message) {
        P.mMessage = message;
        return this;
    }

    /**
     * Set Ok button with string resource
     *
     * @param textId   - string resource id
     * @param listener OnClickListener for Ok button
     */
    public YNoteDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        P.mOkText = P.mContext.getText(textId);
        P.mOkListener = listener;
        return this;
    }

    /**
     * Set Ok button with CharSequence
     *
     * @param text     CharSequence
     * @param listener OnClickListener for Ok button
     */
    public YNoteDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        P.mOkText = text;
        P.mOkListener = listener;
        return this;
    }

    /**
     * Set Cancel button with string resource
     *
     * @param textId   - string resource id
     * @param listener OnClickListener for Cancel button
     */
    public YNoteDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        P.mCancelText = P.mContext.getText(textId);
        P.mCancelListener = listener;
        return this;
    }

    /**
     * Set Cancel button with CharSequence
     *
     * @param text     CharSequence
     * @param listener OnClickListener for Cancel button
     */
    public YNoteDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        P.mCancelText = text;
        P.mCancelListener = listener;
        return this;
    }

    /**
     * Sets whether the dialog is cancelable or not.
     */
    public YNoteDialogBuilder setCancelable(boolean cancelable) {
        P.mCancelable = cancelable;
        return this;
    }

    /**
     * 设置单选列表
     *
     * @param itemsId       单选列表项资源ID
     * @param checkedItem   默认选中项
     * @param onClickListener
     */
    public YNoteDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem,
                                                   DialogInterface.OnClickListener onClickListener) {
        P.mItems = P.mContext.getResources().getTextArray(itemsId);
        P.mOnClickListener = onClickListener;
        P.mCheckedItem = checkedItem;
        P.mIsSingleChoice = true;
        return this;
    }

    /**
     * 设置单选列表
     *
     * @param items         单选列表项
     * @param checkedItem   默认选中项
     * @param onClickListener
     */
    public YNoteDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                   DialogInterface.OnClickListener onClickListener) {
        P.mItems = items;
        P.mOnClickListener = onClickListener;
        P.mCheckedItem = checkedItem;
        P.mIsSingleChoice = true;
        return this;
    }

    /**
     * 设置单选列表
     *
     * @param adapter       listview事配置
     * @param checkedItem   默认选中项
     * @param onClickListener
     */
    public YNoteDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                                                   DialogInterface.OnClickListener onClickListener) {
        // A non-null adapter wins over any items set before, because the adapter is preferred at
        // build time.
        P.mAdapter = adapter;
        P.mOnClickListener = onClickListener;
        P.mCheckedItem = checkedItem;
        P.mIsSingleChoice = true;
        return this;
    }

    /**
     * 设置对话框取消的监听
     *
     * @param onCancelListener
     */
    public YNoteDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        P.mOnCancelListener = onCancelListener;
        return this;
    }

    /**
     * 设置对话框中键监听
     *
     * @param onKeyListener
     */
    public YNoteDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        P.mOnKeyListener = onKeyListener;
        return this;
    }

    /**
     * 设置列表按钮
     *
     * @param itemsId       列表项资源ID
     * @param listener      确定的监听
     */
    public YNoteDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        // mIsSingleChoice is not reset, so calling this after setSingleChoiceItems keeps
        // single-choice mode.
        P.mItems = P.mContext.getResources().getTextArray(itemsId);
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * 设置列表按钮
     *
     * @param items 列表项
     * @param listener 确定的监听
     */
    public YNoteDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        P.mItems = items;
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * 设置列表按钮
     *
     * @param adapter   listview事配置
     * @param listener 确定的监听
     */
    public YNoteDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        P.mAdapter = adapter;
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * Set custom view for dialog body
     *
     * @param view - view
     */
    public YNoteDialogBuilder setView(View view) {
        // At build time this view replaces every child of the layout's content area.
        P.mView = view;
        return this;
    }

    /**
     * Creates dialog, doesn't show.
     */
    public YNoteDialog create() {
        // Each call builds a new dialog. The typeface is then applied to the whole window content,
        // which includes any view from setView.
        YNoteDialog dialog = P.createDialog();
        YNoteFontManager.setTypeface((View) dialog.findViewById(android.R.id.content));
        return dialog;
    }

    /**
     * Creates dialog, then show it.
     */
    public YNoteDialog show() {
        YNoteDialog dialog = P.createDialog();
        YNoteFontManager.setTypeface((View) dialog.findViewById(android.R.id.content));
        // The typeface is applied before the dialog is shown.
        dialog.show();
        return dialog;
    }
}
