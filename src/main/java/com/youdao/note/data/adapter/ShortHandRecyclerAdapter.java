/*
 * Binds shorthand entries to rows that pair a duration label with an editable text field, and
 * keeps an undo/redo history of text edits. A TextWatcher in each view holder records and saves
 * edits only for the row named by selectPosition, which a touch on that row's text sets.
 * undoOperation and redoOperation move records between two stacks. They write the stored text into
 * the visible row, or, for an off-screen row, into the meta, then rebind, scroll and post a
 * message that restores the cursor. isActiveUndoRedo stops recording while such text is written
 * and is cleared by a posted task; the data list and ShorthandListItemActionListener are used
 * without null checks, so both must be set before binding.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.YDocShorthandActivity;
import com.youdao.note.data.ShorthandMeta;
import com.youdao.note.ui.WithoutHTMLFormatEditText;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UnitUtils;

import java.util.List;
import java.util.Stack;

/**
 * 速记列表的Adapter
 */
public class ShortHandRecyclerAdapter extends RecyclerView.Adapter<ShortHandRecyclerAdapter.ViewHolder> {

    /**
     * Pixels of minimum row height per unit of recording duration; for example, a duration of 5000
     * gives 100 px.
     */
    public static final double FIXED_ADDED_HEIGHT = 0.02;
    private static final int MESSAGE_SCROLL_TO_POSITION = 1;
    private List<ShorthandMeta> mShorthandMetas;
    private Context mContext;
    /**
     * Row whose bind also asks the listener to update cursor data; it is 0 until
     * updatePlayingItemPosition is called.
     */
    private int mPlayingItemPosition;
    private int mOriginalItemHeight;
    private static final int ORIGINAL_ITEM_HEIGHT_DP = 20;
    /**
     * Applied to each field at bind time, so a change takes effect only for rows bound afterwards.
     */
    private boolean mEditable = false;
    /**
     * True while undo or redo writes text, so that the watcher does not record the write as a new
     * edit.
     */
    private boolean isActiveUndoRedo = false;
    /**
     * Row whose edits are recorded and saved; -1 means none until a row is touched or an undo or
     * redo targets one.
     */
    private int selectPosition = -1;
    private YDocShorthandActivity.SH_MODE mMode = YDocShorthandActivity.SH_MODE.VIEW;
    private ShorthandListItemActionListener mListener;
    private RecyclerView mRecyclerView;
    /**
     * Runs after the current message, when the row just scrolled to may have a view holder. It
     * places the cursor at the offset in msg.obj in the row at selectPosition, and does nothing if
     * that row still has no holder.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SCROLL_TO_POSITION:
                    int pos = (int) msg.obj;
                    ViewHolder holder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(selectPosition);
                    if (holder != null) {
                        holder.editText.setSelection(pos);
                        holder.editText.requestFocus();
                    }
                    break;
            }
        }
    };

    /**
     * Used as stacks despite the names: undo pops the latest edit and pushes it onto redoQueue,
     * and redo moves it back.
     */
    private Stack<RedoUndoItem> undoQueue = new Stack<RedoUndoItem>();
    private Stack<RedoUndoItem> redoQueue = new Stack<RedoUndoItem>();

    public ShortHandRecyclerAdapter(RecyclerView recyclerView, Context context) {
        mRecyclerView = recyclerView;
        mContext = context;
        mOriginalItemHeight = ScreenUtils.dip2px(mContext, ORIGINAL_ITEM_HEIGHT_DP);
    }

    public void setData(List<ShorthandMeta> list) {
        mShorthandMetas = list;
    }

    @Override
    public int getItemCount() {
        return mShorthandMetas.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        ShorthandMeta meta = mShorthandMetas.get(position);
        // The watcher belongs to the reused holder. Its position is cleared during setText so the
        // events setText fires are not taken as edits, then set to the newly bound item. -1 would
        // match selectPosition when no item is edited, so a value no position takes is used.
        viewHolder.myEditTextListener.updatePosition(Integer.MIN_VALUE);
        viewHolder.textView.setText(UnitUtils.getDuration(meta.getRecordStartTime()));
        viewHolder.editText.setText(meta.getRecordTextContent());
        viewHolder.myEditTextListener.updatePosition(position);
        // Set again on each bind because the holder may have been bound under a different
        // mEditable.
        viewHolder.editText.setEnabled(mEditable);
        // On touch-up this row becomes the edit target; returning false lets the EditText still
        // handle the touch and place the cursor.
        viewHolder.editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    selectPosition = position;
                    mListener.onEditEnable(position, false);
                }
                return false;
            }
        });

        // Longer recordings get taller rows: a duration of 5000 gives 100 px, and anything below
        // the 20-dp base height is raised to that height.
        int calcTimeHeight = (int) (mShorthandMetas.get(position).getRecordDuration() * FIXED_ADDED_HEIGHT);
        int itemMinHeight = Math.max(calcTimeHeight, mOriginalItemHeight);
        viewHolder.editText.setMinHeight(itemMinHeight);

        // Only the first row shows the mask view; the else branch resets recycled rows.
        if (position == 0) {
            viewHolder.linearMaskView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.linearMaskView.setVisibility(View.GONE);
        }
        // In EDIT and VIEW modes, binding the playing row is reported to the listener.
        if ((mMode == YDocShorthandActivity.SH_MODE.EDIT || mMode == YDocShorthandActivity.SH_MODE.VIEW) &&
                mPlayingItemPosition == position) {
            updateCursorData(position);
        }
    }


    public void updatePlayingItemPosition(int position) {
        mPlayingItemPosition = position;
    }

    private void updateCursorData(int updateCursorPosition) {
        mListener.onUpdateCursorData(updateCursorPosition);
    }

    public int getOriginalItemHeight() {
        return mOriginalItemHeight;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.ydoc_shorthand_item, viewGroup, false);
        return new ViewHolder(view, new MyEditTextListener());
    }

    public void setEnableEdit(boolean isEnable) {
        mEditable = isEnable;
    }

    public void setShorthandMode(YDocShorthandActivity.SH_MODE mode) {
        mMode = mode;
    }

    public void setShorthandListItemActionListener(ShorthandListItemActionListener listener) {
        mListener = listener;
    }


    /**
     * A new edit clears redoQueue, because redoing older changes on top of it would not match the
     * text; the listener then enables undo and disables redo.
     */
    private void addUndoRedoItem(int position, String preContent, String curContent, int start, int end) {
        RedoUndoItem mItem = new RedoUndoItem();
        mItem.position = position;
        mItem.preContent = preContent;
        mItem.curContent = curContent;
        mItem.start = start;
        mItem.end = end;
        undoQueue.push(mItem);
        redoQueue.clear();
        mListener.onRedoUndoEnable(true, false);
    }


    /**
     * Restores preContent of the latest edit and puts the cursor at the edit's start; for example,
     * undoing "ab" typed at offset 3 leaves the cursor at 3.
     */
    public void undoOperation() {
        if (undoQueue.size() > 0) {
            // Set before setText so that the watcher skips recording; afterTextChanged clears it
            // through a posted task.
            isActiveUndoRedo = true;
            mListener.onRedoUndoEnable(true, true);
            RedoUndoItem item = undoQueue.peek();
            undoQueue.pop();
            int position = item.position;
            String content = item.preContent;
            int start = item.start;
            selectPosition = position;
            ViewHolder holder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(selectPosition);
            // A visible row is changed through its EditText, whose watcher also saves the text to
            // the meta. An off-screen row has no holder, so the meta is changed directly and the
            // rebind shows the new text.
            if (holder != null) {
                holder.editText.setText(content);
                holder.editText.requestFocus();
                holder.editText.setSelection(start);
            } else {
                ShorthandMeta meta = mShorthandMetas.get(position);
                meta.setRecordTextContent(content);
                mShorthandMetas.set(position, meta);
                notifyItemChanged(position);
                mRecyclerView.scrollToPosition(position);
                // The cursor cannot be placed yet, because the row gets a holder only once the
                // scroll lays it out; the message defers that step.
                mHandle.sendMessage(Message.obtain(mHandle, MESSAGE_SCROLL_TO_POSITION, start));
            }
            // Undo is disabled once its stack is empty, while redo stays enabled because this item
            // is pushed onto redoQueue.
            if (undoQueue.size() == 0) {
                mListener.onRedoUndoEnable(false, true);
            }
            redoQueue.push(item);
        }
    }

    /**
     * Mirror of undoOperation using curContent and the edit's end offset, so redoing "ab" typed at
     * 3 leaves the cursor at 5.
     */
    public void redoOperation() {
        if (redoQueue.size() > 0) {
            isActiveUndoRedo = true;
            mListener.onRedoUndoEnable(true, true);
            RedoUndoItem item = redoQueue.peek();
            redoQueue.pop();
            int position = item.position;
            String content = item.curContent;
            int end = item.end;
            selectPosition = position;
            ViewHolder holder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(selectPosition);
            if (holder != null) {
                holder.editText.setText(content);
                holder.editText.requestFocus();
                holder.editText.setSelection(end);
            } else {
                ShorthandMeta meta = mShorthandMetas.get(position);
                meta.setRecordTextContent(content);
                mShorthandMetas.set(position, meta);
                notifyItemChanged(position);
                mRecyclerView.scrollToPosition(position);
                mHandle.sendMessage(Message.obtain(mHandle, MESSAGE_SCROLL_TO_POSITION, end));
            }
            if (redoQueue.size() == 0) {
                mListener.onRedoUndoEnable(true, false);
            }
            undoQueue.push(item);

        }
    }


    /**
     * One text edit of a row: the full text before and after, and the changed range from start to
     * start plus the inserted length.
     */
    private class RedoUndoItem {
        int position;
        String preContent;
        String curContent;
        int start;
        int end;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public WithoutHTMLFormatEditText editText;
        public View linearMaskView;
        public MyEditTextListener myEditTextListener;
        public int mPosition;

        public ViewHolder(View itemView, MyEditTextListener myEditTextListener) {
            super(itemView);
            textView = (TextView) itemView.
                    findViewById(R.id.shorthand_time_text);
            editText = (WithoutHTMLFormatEditText) itemView
                    .findViewById(R.id.shorthand_edit_text_list_item);
            linearMaskView = itemView.findViewById(R.id.shorthand_item_mask_liner);
            this.myEditTextListener = myEditTextListener;
            // Attached once per holder; onBindViewHolder retargets it by updating its position
            // rather than adding more watchers.
            editText.addTextChangedListener(myEditTextListener);
        }
    }


    /**
     * Records and saves edits only when its row is selectPosition, so text set in other rows,
     * including by rebinding, leaves the history and the data alone.
     */
    private class MyEditTextListener implements TextWatcher {
        private int position;
        private String preContent;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (position == selectPosition) {
                // Captures the whole text before the change, which becomes the record's
                // preContent.
                preContent = s.toString();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (position == selectPosition) {
                if (!isActiveUndoRedo) {
                    // end is the offset just after the inserted text: typing "ab" at 3 gives start
                    // 3, count 2 and end 5.
                    int end = start + count;
                    addUndoRedoItem(position, preContent, s.toString(), start, end);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (position == selectPosition) {
                // Writes the edited text back to the meta so the data stays in step with the
                // field; an empty or null text is stored as an empty string.
                if (TextUtils.isEmpty(s)) {
                    mShorthandMetas.get(position).setRecordTextContent("");
                } else {
                    mShorthandMetas.get(position).setRecordTextContent(s.toString());
                }
            }

            // Posted so the flag stays set until all watcher callbacks of this write have run; the
            // task reads the watcher's position when it runs, not when it is posted.
            if (isActiveUndoRedo) {
                mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onEditEnable(position, true);
                        isActiveUndoRedo = false;
                    }
                });
            }
        }
    }


    /**
     * onRedoUndoEnable receives the new enabled state of the undo and redo controls. onEditEnable
     * reports a row taking focus, with true after an undo or redo write and false after a touch.
     */
    public interface ShorthandListItemActionListener {
        void onUpdateCursorData(int cursorPosition);

        void onRedoUndoEnable(boolean undoEnable, boolean redoEnable);

        void onEditEnable(int position, boolean isEditable);
    }
}
