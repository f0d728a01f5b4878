package com.youdao.note.ui.todo;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.TodoResource;

public class TodoItemView extends FrameLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnLongClickListener {

    private TextView mTitle;

    private TextView mSubTitle;

    private CheckBox mChecked;

    private View mDivider;

    private View mGo;

    private TodoResource mTodoResource;

    private TodoItemEventListener mTodoItemEventListener;

    public TodoItemView(Context context) {
        this(context, null, 0);
    }

    public TodoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating attaches the layout under this FrameLayout, so it must come before every
        // findViewById below.
        inflate(getContext(), R.layout.todo_item, this);
        // The whole row is the click and long-click target; the checkbox reports separately
        // through the listener set further down.
        setOnClickListener(this);
        setOnLongClickListener(this);
        mTitle = (TextView) findViewById(android.R.id.title);
        mSubTitle = (TextView) findViewById(android.R.id.message);
        mChecked = (CheckBox) findViewById(android.R.id.checkbox);
        mDivider = findViewById(R.id.item_divider);
        // The view itself handles checkbox toggles, so a user tap ends in onCheckedChanged and
        // then in the event listener.
        mChecked.setOnCheckedChangeListener(this);
        mGo = findViewById(R.id.go);
    }

    /**
     * The padding is applied to both sides of the divider, and "go" only toggles the visibility of
     * the trailing view.
     */
    public void setTodo(TodoResource todoResource, boolean editable, boolean needDivider, int padding, boolean go) {
        mTodoResource = todoResource;
        setTitle(mTodoResource.getContentUnescaped());
        // Calling the handler directly applies the title and subtitle styling even when setChecked
        // below leaves the state unchanged and so fires no callback; a listener already set is
        // also notified here.
        onCheckedChanged(mChecked, mTodoResource.isChecked());
        if (mTodoResource.isRemind() && !mTodoResource.isChecked()) {
            setSubTitle(mTodoResource.getNextAlarmTimeStr());
        } else {
            mSubTitle.setVisibility(GONE);
        }
        // Only the checkbox is disabled when not editable; row clicks and long clicks still reach
        // the listener.
        mChecked.setEnabled(editable);
        if (go) {
            mGo.setVisibility(VISIBLE);
        } else {
            mGo.setVisibility(GONE);
        }
        // If this changes the checkbox state, onCheckedChanged runs a second time for the same
        // resource.
        mChecked.setChecked(mTodoResource.isChecked());
        setDividerVisibility(needDivider, padding);
    }

    /**
     * Hiding the subtitle keeps a reused row from showing a stale alarm time; the title and
     * checkbox stay as they were until the next setTodo.
     */
    public void reset() {
        mTodoResource = null;
        mTodoItemEventListener = null;
        mSubTitle.setVisibility(GONE);
    }

    public void setTodoItemEventListener(TodoItemEventListener listener) {
        mTodoItemEventListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mTodoItemEventListener != null && mTodoResource != null) {
            // The group argument is always null from this view.
            mTodoItemEventListener.onTodoItemClicked(null, mTodoResource, this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mTodoItemEventListener != null && mTodoResource != null) {
            mTodoItemEventListener.onTodoItemLongClicked(null, mTodoResource, this);
            // Returning true consumes the long press so no ordinary click follows; with nothing to
            // notify, false leaves the event to default handling.
            return true;
        }
        return false;
    }

    public static interface TodoItemEventListener {
        void onTodoItemClicked(TodoGroup group, TodoResource todoResource, TodoItemView itemView);
        void onTodoItemCheckStateChanged(TodoGroup group, TodoResource todoResource, boolean checked, TodoItemView itemView);
        void onTodoItemLongClicked(TodoGroup group, TodoResource todoResource, TodoItemView itemView);
    }

    /**
     * The listener is notified before the title is restyled, so it sees the old title styling.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mTodoItemEventListener != null && mTodoResource != null) {
            mTodoItemEventListener.onTodoItemCheckStateChanged(null, mTodoResource, isChecked, this);
        }
        if (isChecked) {
            // The spans are laid over a copy of the current title from index 0 to its full length,
            // with EXCLUSIVE_EXCLUSIVE so they cover exactly that text.
            SpannableString ss = new SpannableString(mTitle.getText());
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTitle(ss);
            if (mSubTitle != null) {
                mSubTitle.setVisibility(GONE);
            }
        } else {
            // Converting to String drops every span, which removes both the grey color and the
            // strike-through.
            setTitle(mTitle.getText().toString());
            if (mTodoResource.isRemind()) {
                setSubTitle(mTodoResource.getNextAlarmTimeStr());
            }
        }
    }

    /**
     * Falls back to a fresh lookup if the field has not been set yet.
     */
    private void setTitle(CharSequence title) {
        if (mTitle == null) {
            mTitle = (TextView) findViewById(android.R.id.title);
        }
        mTitle.setText(title);
    }

    private void setSubTitle(CharSequence title) {
        if (mSubTitle == null) {
            mSubTitle = (TextView) findViewById(android.R.id.message);
        }
        mSubTitle.setVisibility(VISIBLE);
        mSubTitle.setText(title);
    }

    /**
     * VISIBLE or GONE; GONE removes the divider from layout rather than just hiding it.
     */
    private void setDividerVisibility(boolean isVisiable, int padding) {
        int i = isVisiable ? VISIBLE : GONE;
        mDivider.setPadding(padding, 0, padding, 0);
        mDivider.setVisibility(i);
    }

}
