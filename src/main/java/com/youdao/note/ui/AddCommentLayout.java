/*
 * Provides a comment input bar that switches between a collapsed "add" view and an edit field with
 * a send button. Typing "@" tags that character with a PreAtSpan marker and asks the listener to
 * choose a user. setAtTarget then inserts a mention, tagged with an AtSpan that holds the user id
 * and the exact text inserted. After every edit, the TextWatcher checks each AtSpan again, so
 * damaged mentions are removed. On send, the listener gets the reply target, the full text and the
 * mention ids joined by getAtTarget. Hiding the input clears the reply target.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.BaseGroupComment;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.UIUtilities;

public class AddCommentLayout extends LinearLayout implements View.OnClickListener {

    public interface AddCommentListener {

        public boolean shouldAddComment();
        public void onSend(BaseGroupComment comment, String content, String atTarget);
        public void onAtKeyInput();
    }

    private static final String AT_KEY = "@";
    private static final String AT_ALL = "all";

    private AddCommentListener mListener;

    private View maddView;
    private View mSendView;
    private WithBackEventEditText mContentView;

    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();

    private BaseGroupComment mReplyComment;

    public AddCommentLayout(Context context) {
        this(context, null);
    }

    public AddCommentLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AddCommentLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        inflate(context, R.layout.add_comment_layout, this);
        setOrientation(VERTICAL);

        initView();
    }

    public void setAddCommentListener(AddCommentListener listener) {
        mListener = listener;
    }

    /**
     * Sets the hint to the reply string plus the commenter's shown name and ":". mReplyComment is
     * set after showInputViewsAndIME, which clears only the text, so the target holds until the
     * input is hidden. A null comment does nothing.
     */
    public void replyComment(BaseGroupComment comment) {
        if (comment != null) {
            String replayText = getContext().getString(R.string.add_comment);
            if (comment != null) {
                replayText = getContext().getString(R.string.reply) + comment.getCommenter().getShownName() + ":";
            }
            mContentView.setHint(replayText);
            showInputViewsAndIME();
            mReplyComment = comment;
        }
    }

    public boolean isInputView() {
        return mContentView.getVisibility() == VISIBLE;
    }

    /**
     * Clearing the text fires the TextWatcher, which disables send until something other than
     * whitespace is typed.
     */
    public void showInputViewsAndIME() {
        mContentView.setVisibility(VISIBLE);
        mSendView.setVisibility(VISIBLE);
        mContentView.setText("");
        maddView.setVisibility(GONE);
        mContentView.requestFocus();

        UIUtilities.showSoftKeyboard(getContext(), mContentView);
    }

    public void hideInputIME() {
        UIUtilities.hideInputMethod(getContext(), mContentView);
    }

    private void hideInputViews() {
        mContentView.setHint("");
        mContentView.setVisibility(GONE);
        mContentView.clearFocus();
        mSendView.setVisibility(GONE);
        maddView.setVisibility(VISIBLE);
        mReplyComment = null;
    }

    /**
     * Hides the input views 200 ms later, through a Handler on the calling thread's looper. The
     * IME back listener uses this path.
     */
    public void delayHideInputViews() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideInputViews();
            }
        }, 200);
    }

    /**
     * Returns true only when it used the back press to collapse an open input.
     */
    public boolean onBackPressed() {
        boolean isAddCommentView = false;
        if (isInputView()) {
            isAddCommentView = true;
            hideInputViews();
        }
        return isAddCommentView;
    }

    /**
     * Deletes every pending "@" marker together with its character, then inserts the chosen
     * mention in its place. The id "userid_all" becomes a made-up user with the id AT_ALL and a
     * localized name. If the data source finds no user, the "@" is still removed but nothing is
     * inserted. This does nothing while the input is hidden.
     */
    public void setAtTarget(String userId) {
        if (mContentView.getVisibility() == VISIBLE) {
            Editable editable = mContentView.getEditableText();
            PreAtSpan[] spans = editable.getSpans(0, editable.length(), PreAtSpan.class);
            if (spans != null && spans.length > 0) {
                for (PreAtSpan span : spans) {
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);
                    editable.removeSpan(span);
                    editable.replace(start, end, "");
                }
            }
            GroupUserMeta user = null;
            if (!userId.equals("userid_all")) {
                user = mDataSource.getGroupUserMetaById(userId);
            } else {
                user = new GroupUserMeta();
                user.setUserID(AT_ALL);
                user.setName(getResources().getString(R.string.select_user_item_all));
            }
            if (user != null) {
                onAtSpanRequested(user);
            }
        }
    }

    /**
     * Unlike the id overload, this leaves any pending "@" markers and their text in place.
     */
    public void setAtTarget(GroupUserMeta user) {
        if (isInputView()) {
            onAtSpanRequested(user);
        }
    }
    
    /**
     * If any mention targets AT_ALL, the result is just AT_ALL. Otherwise the ids are joined with
     * commas and the trailing comma is cut. For example, mentions of u1 and u2 build "u1,u2," and
     * return "u1,u2". With no mentions, the result is null.
     */
    private String getAtTarget() {
        String target = null;
        Editable editable = mContentView.getEditableText();
        AtSpan[] spans = editable.getSpans(0, editable.length(), AtSpan.class);
        StringBuilder sb = new StringBuilder();
        if (spans != null && spans.length > 0) {
            for (AtSpan span : spans) {
                String id = span.getAtTarget();
                if (AT_ALL.equals(id)) {
                    target = AT_ALL;
                    break;
                } else {
                    sb.append(id + ",");
                }
            }
        }
        if (target == null && sb.length() > 0) {
            target = sb.toString().substring(0, sb.length() - 1);
        }
        return target;
    }

    private void onAtSpanRequested(GroupUserMeta user) {
        Editable editable = mContentView.getEditableText();
        if (editable != null) {
            AtSpan[] spans = editable.getSpans(0, editable.length(), AtSpan.class);
            if (spans != null && spans.length > 0) {
                for (AtSpan span : spans) {
                    if (span.getAtTarget().equals(user.getUserID())) {
                        return;
                    }
                }
            }
            int pos = mContentView.getSelectionEnd();
            String aliasName = "";
            if (!user.getUserID().equals(AT_ALL)) {
                aliasName = mDataSource.getGroupUserAliasName(user.getUserID());
            }
            String text = AT_KEY + (TextUtils.isEmpty(aliasName) ? user.getName() : aliasName) + " ";
            SpannableString spannableText = new SpannableString(text);
            // The span stores the inserted text as its keywords, so checkAtSpanWhenEdit can tell
            // later whether the mention was edited.
            spannableText.setSpan(new AtSpan(user.getUserID(), text), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (pos >= 0 && pos < editable.length()) {
                editable.insert(pos, spannableText);
            } else {
                pos = editable.length();
                editable.append(spannableText);
            }
        }
    }

    private void initView() {
        maddView = findViewById(R.id.add);
        maddView.setOnClickListener(this);
        mSendView = findViewById(R.id.send);
        mSendView.setOnClickListener(this);
        mContentView = (WithBackEventEditText) findViewById(R.id.content);
        mContentView.addTextChangedListener(new TextWatcher() {

            // Only an edit that adds exactly one character, and that character is "@", is marked.
            // Pasting "@" together with other text does not trigger the user picker.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1
                        && s.subSequence(start, start + count).toString().equals(AT_KEY)) {
                    mContentView.getEditableText().setSpan(new PreAtSpan(), start, start + count,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mListener != null) {
                        mListener.onAtKeyInput();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mSendView.setEnabled(s.toString().trim().length() > 0);
                checkAtSpanWhenEdit(s);
            }
        });
        mContentView.setOnImeBackListener(new WithBackEventEditText.ImeBackListener() {

            @Override
            public void onImeBack(WithBackEventEditText editText, String text) {
                delayHideInputViews();
            }
        });
    }

    private void checkAtSpanWhenEdit(Editable editable) {
        AtSpan[] spans = editable.getSpans(0, editable.length(), AtSpan.class);
        for (int i = 0; i < spans.length; i++) {
            int start = editable.getSpanStart(spans[i]);
            int end = editable.getSpanEnd(spans[i]);
            if (editable.length() <= 0 || start <=-1 || start >= end || end > editable.length()) {
                editable.removeSpan(spans[i]);
            } else {
                String checkedStr = editable.toString().substring(start, end);
                String preStr = spans[i].keyWords();
                if (!preStr.equals(checkedStr)) {
                    if (preStr.startsWith(checkedStr)) {
                        editable.replace(start, end, "");
                    }
                    editable.removeSpan(spans[i]);
                }
            }
        }
    }

    /**
     * Add opens the input when there is no listener or the listener allows it. Send always hides
     * the keyboard and the input views afterwards, even when there is no listener to receive the
     * text.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                if (mListener == null || mListener.shouldAddComment()) {
                    showInputViewsAndIME();
                }
                break;
            case R.id.send:
                if (mListener != null) {
                    mListener.onSend(mReplyComment, mContentView.getEditableText().toString(), getAtTarget());
                }
                hideInputIME();
                hideInputViews();
                break;
        }
    }

    /**
     * A plain object used only as a span marker. Its keywords are the exact text that was inserted
     * for the mention.
     */
    private class AtSpan {

        private String mKeyWords;
        private String mTargetUserId;

        public AtSpan(String targetUserId, String text) {
            mTargetUserId = targetUserId;
            mKeyWords = text;
        }

        public String keyWords() {
            return mKeyWords;
        }

        public String getAtTarget() {
            return mTargetUserId;
        }
    }
    
    /**
     * An empty marker for a typed "@" that is waiting for a user to be chosen.
     */
    private class PreAtSpan {

    }
}
