/*
 * Connects a layout's search edit field and search button to a SearchCallback. Each edit is
 * reported as a trimmed query through onQueryChange. A tap on the field reports the same query
 * flagged as an edit. The IME action and the search button both go through startSearch, which
 * rejects a blank query with a toast and otherwise records it as the last query and calls
 * onStartSearch. The callback is read each time an event fires, so it can be set after
 * construction.
 */
package com.youdao.note.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.UIUtilities;

/**
 * 搜索框的Wrapper
 * 
 */
public class YDocSearchViewWrapper {

    private View mWrappedView;

    private EditText mInputView;

    private View mSearchView;

    private String mLastQuery;

    public YDocSearchViewWrapper(View wrappedView) {
        this.mWrappedView = wrappedView;
        YNoteFontManager.setTypeface(wrappedView);
        initInputView();
        initSearchView();
    }

    private void initInputView() {
        mInputView = (EditText) mWrappedView.findViewById(R.id.search_edit_view);
        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Fires for every change, including those made by setQuery, always with isEdit false.
            @Override
            public void afterTextChanged(Editable s) {
                if (mCallback != null) {
                    mCallback.onQueryChange(s.toString().trim(), false);
                }
            }
        });

        // A tap on the field reports the current query with isEdit true.
        mInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onQueryChange(mInputView.getText().toString().trim(), true);
                }
            }
        });

        // Every editor action, whatever its id, starts a search, and returning true consumes it.
        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                startSearch();
                return true;
            }
        });
    }

    /**
     * query must not be null because its length is read. The cursor goes to the end, and the text
     * change also reaches onQueryChange.
     */
    public void setQuery(String query) {
        mInputView.setText(query);
        mInputView.setSelection(query.length());
    }

    /**
     * Returns an empty string until the first search that is not blank.
     */
    public String getLastQuery() {
        return mLastQuery == null ? "" : mLastQuery;
    }

    public void setSearchHint(String hint) {
        mInputView.setHint(hint);
    }

    private void initSearchView() {
        mSearchView = mWrappedView.findViewById(R.id.search_button);

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
                // Only the button path records these statistics. Searches started from the
                // keyboard action are not counted here.
                YNoteApplication.getInstance().getLogRecorder().addTime("SearchTimes");
                LogReporter.getInstance().addLog(LogType.ACTION, "Search");
            }
        });
    }

    /**
     * Does nothing while no callback is set, so no toast appears either.
     */
    public void startSearch() {
        if (mCallback != null) {
            // Whitespace-only input counts as empty. For example, "  " trims to "" and shows the
            // warning instead of searching.
            if (!mInputView.getText().toString().trim().isEmpty()) {
                mLastQuery = mInputView.getText().toString().trim();
                mCallback.onStartSearch(mLastQuery);
            } else {
                UIUtilities.showToast(YNoteApplication.getInstance(), R.string.empty_search_keyword_warning);
            }
        }
    }

    private SearchCallback mCallback;

    public void setSearchCallback(SearchCallback callback) {
        mCallback = callback;
    }

    /**
     * Focuses the field and also opens the soft keyboard. justRequestFocusForInput only focuses
     * it.
     */
    public void requestFocusForInput() {
        mInputView.requestFocus();
        UIUtilities.showSoftKeyboard(mInputView.getContext(), mInputView);
    }

    public void clearFocusForInput() {
        mInputView.clearFocus();
        UIUtilities.hideInputMethod(mInputView.getContext(), mInputView);
    }

    public void justRequestFocusForInput() {
        mInputView.requestFocus();
    }

    public interface SearchCallback {
        void onQueryChange(String query, boolean isEdit);

        void onStartSearch(String query);
    }
}
