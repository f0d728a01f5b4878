/*
 * A fragment that works inside its host activity's UI: the context and view lookups go through
 * getActivity, and onUpdate ignores every result unless a subclass overrides it.
 */
package com.youdao.note.activity2.delegate;

import android.content.Context;
import android.view.View;

import com.youdao.note.data.BaseData;
import com.youdao.note.fragment.YNoteFragment;

public class BaseDelegate extends YNoteFragment {

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onUpdate(int resultType, BaseData data, boolean succeed) {
    }

    @Override
    public View findViewById(int id) {
        return getActivity().findViewById(id);
    }
}
