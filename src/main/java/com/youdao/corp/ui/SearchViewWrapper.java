/*
 * Binds a search box inside a given layout by finding the text field and the search button by id,
 * wiring their listeners and forwarding events to one SearchCallback. Edits and taps on the field
 * report the trimmed text through onQueryChange, and the flag tells a click from an edit. The
 * keyboard action and the button both go through startSearch, which records the submitted query.
 */
package com.youdao.corp.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.UIUtilities;

public class SearchViewWrapper {

    private View mWrappedView;

    private View mSearchView;

    private EditText mInputView;

    /**
     * May be null; every listener checks it first, so events before setSearchCallback are dropped.
     */
    private SearchCallback mCallback;

    /**
     * Set only by startSearch, to the last query passed to onStartSearch.
     */
    private String mLastQuery;

    public SearchViewWrapper(View view) {
        mWrappedView = view;
        initInputView();
        initSearchView();
    }

    private void initInputView() {
        mInputView = (EditText) mWrappedView.findViewById(R.id.search_edit_view);
        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Also fires for programmatic edits, so setQuery is followed by onQueryChange(text,
            // false).
            @Override
            public void afterTextChanged(Editable s) {
                if (mCallback != null) {
                    mCallback.onQueryChange(s.toString().trim(), false);
                }
            }

        });

        mInputView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onQueryChange(mInputView.getText().toString()
                            .trim(), true);
                }
            }
        });

        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Any editor action runs a search, whatever its actionId, and returning true
                // consumes it.
                startSearch();
                return true;
            }
        });
    }

    /**
     * query must not be null, because its length is used to place the cursor at the end of the new
     * text.
     */
    public void setQuery(String query) {
        mInputView.setText(query);
        mInputView.setSelection(query.length());
    }

    /**
     * Returns "" until the first successful startSearch.
     */
    public String getLastQuery() {
        return (mLastQuery == null) ? "" : mLastQuery;
    }

    public void setSearchHint(String text) {
        mInputView.setHint(text);
    }

    private void initSearchView() {
        mSearchView = mWrappedView.findViewById(R.id.search_button);
        mSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    /**
     * Without a callback nothing happens, not even the empty-input toast. Whitespace-only input
     * counts as empty: "  " trims to "", so the warning shows and mLastQuery keeps its old value.
     */
    public void startSearch() {
        if (mCallback != null) {
            if (!mInputView.getText().toString().trim().isEmpty()) {
                mLastQuery = mInputView.getText().toString().trim();
                mCallback.onStartSearch(mLastQuery);
            } else {
                //显示空提示
                UIUtilities.showToast(YNoteApplication.getInstance(), R.string.empty_search_keyword_warning);
            }
        }
    }

    public void setSearchCallback(SearchCallback callback) {
        mCallback = callback;
    }

    public static interface SearchCallback {
        void onStartSearch(String query);

        void onQueryChange(String query, boolean clicked);
    }

    public void requestFocusForInput() {
        mInputView.requestFocus();
        UIUtilities.showSoftKeyboard(mInputView.getContext(), mInputView);
    }

    public void clearFocusForInput() {
        mInputView.clearFocus();
        UIUtilities.hideInputMethod(mInputView.getContext(), mInputView);
    }

    /**
     * Unlike requestFocusForInput, this gives focus without showing the soft keyboard.
     */
    public void justRequestFocusForInput() {
        mInputView.requestFocus();
    }
}
