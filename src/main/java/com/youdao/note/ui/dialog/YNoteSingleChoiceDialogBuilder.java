/*
 * A fluent builder that keeps its settings in a YNoteSingleChoiceDialogParams and asks that object
 * for the dialog. The constructor sets the params type and context, and each setter writes fields
 * and returns this for chaining. create and show both build the dialog through the params and
 * apply the app typeface to its content view; show also displays it. Only a negative button can be
 * configured here.
 */
package com.youdao.note.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.youdao.note.task.YNoteFontManager;

public class YNoteSingleChoiceDialogBuilder {
    /**
     * Created once per builder; every setter writes into it, so later calls overwrite earlier
     * values.
     */
    private YNoteSingleChoiceDialogParams P;

    /**
     * Uses Type.NONE when no type is given.
     */
    public YNoteSingleChoiceDialogBuilder(Context context) {
        this(context, YNoteSingleChoiceDialogParams.Type.NONE);
    }

    /**
     * The context is stored right after the params are created, because the resource-id setters
     * resolve text through it.
     */
    public YNoteSingleChoiceDialogBuilder(Context context, YNoteSingleChoiceDialogParams.Type type) {
        P = new YNoteSingleChoiceDialogParams(type);
        P.mContext = context;
    }

    /**
     * Stored on the params for use when the dialog is built.
     */
    public YNoteSingleChoiceDialogBuilder setSelectModeEnable(boolean selectModeEnable) {
        P.mSelectModeEnable = selectModeEnable;
        return this;
    }

    /**
     * Set Cancel button with string resource
     *
     * @param textId   - string resource id
     * @param listener OnClickListener for Cancel button
     */
    public YNoteSingleChoiceDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        // The text is resolved from the resource when this is called, not when the dialog is
        // built.
        P.mCancelText = P.mContext.getText(textId);
        P.mCancelListener = listener;
        return this;
    }

    /**
     * Set Cancel button with CharSequence
     *
     * @param text
     *            CharSequence
     * @param listener
     *            OnClickListener for Cancel button
     */
    public YNoteSingleChoiceDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        P.mCancelText = text;
        P.mCancelListener = listener;
        return this;
    }

    /**
     * 设置单选列表
     *
     * @param itemsId
     *            单选列表项资源ID
     * @param checkedItem
     *            默认选中项
     * @param onClickListener
     */
    public YNoteSingleChoiceDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem,
                                                   DialogInterface.OnClickListener onClickListener) {
        // Items, listener and checked row replace any values left by an earlier setItems or
        // setSingleChoiceItems call.
        P.mItems = P.mContext.getResources().getTextArray(itemsId);
        P.mOnClickListener = onClickListener;
        P.mCheckedItem = checkedItem;
        return this;
    }

    /**
     * 设置单选列表
     *
     * @param items
     *            单选列表项
     * @param checkedItem
     *            默认选中项
     * @param onClickListener
     */
    public YNoteSingleChoiceDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                   DialogInterface.OnClickListener onClickListener) {
        // Writes mItems but not mAdapter, so an adapter set earlier stays on the params alongside
        // these items.
        P.mItems = items;
        P.mOnClickListener = onClickListener;
        P.mCheckedItem = checkedItem;
        return this;
    }

    /**
     * 设置单选列表
     *
     * @param adapter
     *            listview事配置
     * @param checkedItem
     *            默认选中项
     * @param onClickListener
     */
    public YNoteSingleChoiceDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                                                   DialogInterface.OnClickListener onClickListener) {
        // Writes mAdapter but leaves mItems, so both can be present at build time.
        P.mAdapter = adapter;
        P.mOnClickListener = onClickListener;
        P.mCheckedItem = checkedItem;
        return this;
    }

    /**
     * 设置对话框取消的监听
     *
     * @param onCancelListener
     */
    public YNoteSingleChoiceDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // Stored for the params to use when the dialog is built.
        P.mOnCancelListener = onCancelListener;
        return this;
    }

    /**
     * 设置对话框中键监听
     *
     * @param onKeyListener
     */
    public YNoteSingleChoiceDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        P.mOnKeyListener = onKeyListener;
        return this;
    }

    /**
     * 设置列表按钮
     *
     * @param itemsId
     *            列表项资源ID
     * @param listener
     *            确定的监听
     */
    public YNoteSingleChoiceDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        // Writes the same fields as setSingleChoiceItems but leaves mCheckedItem untouched, so a
        // checked row set earlier is kept.
        P.mItems = P.mContext.getResources().getTextArray(itemsId);
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * 设置列表按钮
     *
     * @param items
     *            列表项
     * @param listener
     *            确定的监听
     */
    public YNoteSingleChoiceDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        P.mItems = items;
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * 设置列表按钮
     *
     * @param adapter
     *            listview事配置
     * @param listener
     *            确定的监听
     */
    public YNoteSingleChoiceDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        // Leaves mCheckedItem and mItems as they were.
        P.mAdapter = adapter;
        P.mOnClickListener = listener;
        return this;
    }

    /**
     * Creates dialog, doesn't show.
     */
    public YNoteDialog create() {
        // Each call builds a new dialog from the current settings, so one builder can produce
        // several.
        YNoteDialog dialog = P.createDialog();
        // The typeface is applied to the dialog's content view only after the params have built
        // it.
        YNoteFontManager.setTypeface((View) dialog.findViewById(android.R.id.content));
        return dialog;
    }

    /**
     * Creates dialog, then show it.
     */
    public YNoteDialog show() {
        // Same build as create, then the dialog is shown at once.
        YNoteDialog dialog = P.createDialog();
        YNoteFontManager.setTypeface((View) dialog.findViewById(android.R.id.content));
        dialog.show();
        return dialog;
    }

}
