/*
 * Base for settings screens: it builds a vertical LinearLayout with top and bottom padding and a
 * background, then fills it with the subclass's getPreferenceItems. Each item is followed by a
 * divider while hasDivider returns true.
 */
package com.youdao.note.fragment.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.ui.preference.YNotePreference;

import java.util.List;

public abstract class PreferenceFragment extends YNoteFragment {
    private LinearLayout mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int marginTop = YNoteApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.setting_view_top_padding);
        mContainer = new LinearLayout(getActivity());
        mContainer.setLayoutParams(lp);
        mContainer.setPadding(0, marginTop, 0, marginTop);
        mContainer.setBackgroundResource(R.color.setting_bg);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        // Runs after mContainer exists, because updateItems writes into it. Subclasses build their
        // items here, during onCreateView.
        updateItems(getPreferenceItems());
        return mContainer;
    }

    /**
     * Subclasses override this to return false to leave out the dividers.
     */
    protected boolean hasDivider() {
        return true;
    }

    protected void updateItems(List<YNotePreference> items) {
        // Clearing first means a later call replaces the list instead of appending to it.
        mContainer.removeAllViews();
        int size = (int) getActivity().getResources().getDimension(R.dimen.grey_divider);
        // One params object, with the grey_divider height, is shared by all dividers; the last
        // item also gets a divider.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
        for (YNotePreference p : items) {
            mContainer.addView(p);
            if (hasDivider()) {
                View divider = new View(getActivity());
                divider.setLayoutParams(lp);
                divider.setBackgroundColor(getResources().getColor(R.color.divider_grey));
                mContainer.addView(divider);
            }

        }
    }

    protected abstract List<YNotePreference> getPreferenceItems();
}
