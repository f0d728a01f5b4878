package com.youdao.note.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.TodoGroupActivity;
import com.youdao.note.activity2.ViewResourceImageActivity;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.Note;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.List;

public class EditNoteFragment extends BaseEditNoteFragment implements TextView.OnEditorActionListener, YNoteRichEditor.RichEditCallback {
    /**
     * Plain-text field for editing one segment picked in the rich editor; its text is escaped
     * before it goes back.
     */
    private EditText mEditTextView = null;
    /**
     * Container of the segment editor; other methods treat VISIBLE as "a segment edit is open".
     */
    private View mEditView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag decides the editor mode. The bulb tag enables both flags, and the web tag
        // enables only the web editor. A null tag disables the web editor and leaves the bulb flag
        // as it was. Any other tag changes neither flag.
        String tag = getTag();
        final String tagWebEditorKey = getString(R.string.config_constant_webeditor);
        final String tagBulbWebEditorKey = getString(R.string.config_constant_bulbwebeditor);

        if (tag != null) {
            if(tag.equals(tagBulbWebEditorKey)) {
                mEditorSelector.setEnableBulbWebViewEditor(true);
                mEditorSelector.setEnableWebViewEditor(true);
            }  else if(tag.equals(tagWebEditorKey)) {
                mEditorSelector.setEnableBulbWebViewEditor(false);
                mEditorSelector.setEnableWebViewEditor(true);
            }
        } else {
            mEditorSelector.setEnableWebViewEditor(false);
        }

        // Runs after the tag choice so the note's own editor type can still turn the bulb editor
        // off.
        switchEditorIfNeed();
    }

    private void switchEditorIfNeed() {
        if (mNoteMeta != null) {
            // Any editor type other than 1 disables the bulb editor, whatever the tag enabled;
            // with no note meta nothing changes.
            if (mNoteMeta.getEditorType() != 1) {
                mEditorSelector.setEnableBulbWebViewEditor(false);
            }
        }

    }

    @Override
    protected boolean handleActivityCreated(Bundle savedInstanceState) {
        // Views and note data are only ready once the base class succeeds, so nothing below runs
        // otherwise.
        if (!super.handleActivityCreated(savedInstanceState)) {
            return false;
        }

        mEditTextView = (EditText)findViewById(R.id.edit_text);
        mEditTextView.setOnEditorActionListener(this);

        mContentView.setEditCallback(this);
        // The draft data source must be set before loadNote below, so a re-edited draft loads from
        // it.
        if (mIsDraftReEdit) {
            setEditorDataSource();
        }
        mEditView = findViewById(R.id.edit_layout);

        L.d(this, "onCreate called.");
        // Current and original notebook ids start equal here.
        mNoteDataUnderEdit.mNoteBookId = mNoteDataUnderEdit.oriNoteBookId = mNoteMeta.getNoteBook();
        Note note = getNote();
        if (note == null) {
            UIUtilities.showToast(getActivity(), R.string.cannot_edit_unbuffered_note);
            finish();
        } else {
            try {
                // posY is a fraction of the full content height. With posY 0.5, a 100px title and
                // 900px content, the scroll target is (100 + 900) * 0.5 = 500.
                final float posYPercent = getIntent().getFloatExtra("posY", 0);
                mContentView.loadNote(note, mIsDraftReEdit, mDraftEditorType);
                if (!mEditorSelector.isEnableWebViewEditor()) {
                    // restore the scroll position once the views have been measured
                    mScrollView.postDelayed(new Runnable() {
                        public void run() {
                            float pos = (mTitleView.getMeasuredHeight() + mContentView.getMeasuredHeight()) * posYPercent;
                            mScrollView.scrollTo(0, (int) pos);
                        }
                    }, 500);

                } else {
                    // The web editor gets the fraction itself instead of a scroll on the native
                    // view.
                    mContentView.setNormalViewPosYPercent(posYPercent);
                }
                updateResources();
            } catch (Exception e) {
                L.e(this, "load note failed: " + e);
                // A note that fails to load also drops its draft, so the same broken draft is not
                // offered again.
                DraftManager.clearNoteDraft();
                UIUtilities.showToast(getActivity(), R.string.cannot_edit_unbuffered_note);
                finish();
                return false;
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mEditorSelector.isEnableWebViewEditor()) {
            // The prepare dialog is shown only on the first resume; onReady dismisses it when the
            // editor reports ready.
            if (isFristTimeOnResume()) {
                showDialog(PrepareEditNoteDialog.class);
            }
        }

        if (mNoteMeta != null) {
            // Registers this note as current under this fragment's toString() key; onPause clears
            // the same key.
            mYNote.setCurrentNoteId(toString(), mNoteMeta.getNoteId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNoteMeta != null) {
            mYNote.setCurrentNoteId(toString(), null);
        }
    }

    @Override
    protected void initControls() {
        super.initControls();
        View okView = findViewById(R.id.ok);
        okView.setOnClickListener(this);
        View cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                editDone();
                break;
            case R.id.cancel:
                hideEditView();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void editDone() {
        String editText = mEditTextView.getText().toString().replace("\\", "\\\\")
                .replace(" ", "\u00A0").replace("\"", "\\\"").replace("\n", "\\n");
        mContentView.finishEdit(editText);
        hideEditView();
        // Marks the note as changed, so the committed segment counts as an edit.
        mContentChanged = true;
    }

    @Override
    protected void obtainNote(boolean saveOnObtained) {
        // An open segment edit is committed only when saving, so its text is part of the content
        // requested below. The escaping matches editDone.
        if (mEditView.getVisibility() == View.VISIBLE && saveOnObtained) {
            String editText = mEditTextView.getText().toString().replace("\\", "\\\\")
                    .replace(" ", "\u00A0").replace("\"", "\\\"").replace("\n", "\\n");
            mContentView.finishEdit(editText);
            hideEditView();
        }
        String title = mTitleView.getText().toString();
        L.d(this, "modify title is " + title);
        // The title is normalised through YdocUtils before it is stored on the meta.
        mNoteMeta.setTitle(YdocUtils
                .formatTitle(getApplicationContext(), title));

        if (saveOnObtained) {
            if (mFooter != null) {
                // Any recording in the footer is stopped before the content is requested for
                // saving.
                mFooter.stopRecord();
            }
        }
        mContentView.getNoteContent(saveOnObtained, false);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action commits the segment exactly like the ok button; returning
        // true consumes it.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editDone();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.custom_text_menu, menu);
        View v = menu.findItem(R.id.menu_text).getActionView();
        TextView finishView = (TextView) v.findViewById(R.id.title);
        finishView.setText(R.string.finish);
        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "finish" item goes through onHomePressed, so an open segment edit is closed
                // first instead of leaving the editor.
                onHomePressed();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onBackPressed() {
        if (mContentView != null) {
            mContentView.hideSoftKeyboard();
        }
        // Back closes an open segment edit and is consumed; only with no segment edit open does it
        // reach the base handling.
        if (mEditView.getVisibility() == View.VISIBLE) {
            hideEditView();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onHomePressed() {
        if (mContentView != null) {
            mContentView.hideSoftKeyboard();
        }
        // Same rule as onBackPressed: an open segment edit is closed first and the press is
        // consumed.
        if (mEditView.getVisibility() == View.VISIBLE) {
            hideEditView();
            return true;
        }
        return super.onHomePressed();
    }

    private void hideEditView() {
        mEditView.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the segment field's window token.
        imm.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);
    }



    @Override
    public void onNoteContentFetched(String noteContent, String summary, boolean saveOnFecthed) {
        Note note = getNote();
        // Body and summary are written before any save, so saveNote and saveDraft both see the
        // fetched content.
        note.setBody(noteContent);
        mNoteMeta.setSummary(summary);
        if (saveOnFecthed) {
            saveNote();
            // The action counters differ for the user's own note and a shared one.
            if (mNoteMeta.isMyData()) {
                mLogRecorder.addTime("EditNoteTimes");
                mLogReporter.addLog(LogType.ACTION, "EditNote");
            } else {
                mLogRecorder.addTime("EditMyShareTimes");
                mLogReporter.addLog(LogType.ACTION, "EditMyShare");
            }
        } else {
            // With the web editor, a queued save task takes priority over a draft. It runs once
            // and is cleared, so a later fetch falls back to saving a draft.
            if (mEditorSelector.isEnableWebViewEditor() && pendingSaveTask != null) {
                L.d(this, "DG onNoteContentFetched pendingSaveTask execute");
                pendingSaveTask.execute();
                pendingSaveTask = null;
            } else {
                saveDraft();
            }

        }
    }

    @Override
    public void onContentEdit(String noteSegment) {
        // Fills the segment panel and shows it. Clearing focus leaves the keyboard down until the
        // user taps the field.
        mEditTextView.setText(noteSegment);
        if (mEditView.getVisibility() == View.GONE) {
            mEditView.setVisibility(View.VISIBLE);
        }
        mEditTextView.clearFocus();
    }

    @Override
    public void onReady() {
        if (mEditorSelector.isEnableWebViewEditor()) {
            dismissDialog(PrepareEditNoteDialog.class);
        }
    }

    @Override
    public void viewResource(String resourceId) {
        BaseResourceMeta resourceMeta = mDataSource.getResourceMeta(resourceId, mNoteMeta.getNoteId());
        // Only image resources open a viewer; any other resource type is ignored.
        if (mNoteMeta != null && resourceMeta instanceof AbstractImageResourceMeta) {
            Intent intent = new Intent(getActivity(), ViewResourceImageActivity.class);
            intent.setAction("com.youdao.note.action.VIEW_RESOURCE");
            intent.putExtra("noteid", mNoteMeta.getNoteId());
            intent.putExtra("resourceid", resourceId);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VIEW_RESOURCE);
        }
    }

    @Override
    public void AddNewTodo(String groudAndTids) {
        Li("add new todo to todogroup : ", groudAndTids);
        TodoGroup tg = extractTodoGroup(groudAndTids);
        if (tg == null) {
            L.e(this, "todo group lost its childs");
        } else {
            Intent intent = new Intent(getActivity(), TodoGroupActivity.class);
            TodoGroupActivity.sGroupNovel = false; // false表示已经存在group
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("todo_group", tg);
            mLogRecorder.addEnterTodoListAtEditorTimes();
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_TODO);
        }
    }

    @Override
    public void viewTodoGroup(String groudAndTids, String tid) {
        Li("view todogroup : ", groudAndTids, ", with child id : " + tid);
        TodoGroup tg = extractTodoGroup(groudAndTids);
        if (tg == null) {
            L.e(this, "todo group lost its childs");
        } else {
            Intent intent = new Intent(getActivity(), TodoGroupActivity.class);
            TodoGroupActivity.sGroupNovel = false; // false表示已经存在group
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("todo_group", tg);
            intent.putExtra("resourceid", tid);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_TODO);
        }
    }
    @Override
    public void checkTodo(String groudAndTids, String tid, boolean isFinished) {
        Li("checktodo : " + tid + isFinished);
        TodoGroup tg = extractTodoGroup(groudAndTids);
        if (tg == null) {
            L.e(this, "todogroup lost : " + groudAndTids);
            return;
        }
        // The check state is changed on the resolved group, which may be the instance held in the
        // edited-groups list, before updateTodoGroup applies it.
        tg.setChecked(tid, isFinished);
        updateTodoGroup(tg);
    }

    @Override
    public void recoverTodos(WebView w) {
        String noteid = mNoteMeta.getNoteId();
        List<BaseResourceMeta> metas = mDataSource.getResourceMetasByNoteIdAndType(noteid, 6);
        StringBuilder sb = new StringBuilder("javascript:");
        for (BaseResourceMeta baseResourceMeta : metas) {
            TodoResourceMeta meta = (TodoResourceMeta) baseResourceMeta;
            TodoResource tr = TodoResource.fromDb(meta, mDataSource);
            // escape the content so it stays inside the script's string literal
            String content = tr.getContent();
            if (content != null) {
                content = content.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r");
            }
            // The checked flag is written unquoted as a boolean literal, and the alarm text is
            // empty unless reminding is on. For example, id r1, checked, content say "hi" and no
            // reminder give updateTodoCheckState("r1",true,"say \"hi\"","");
            sb.append(String.format("updateTodoCheckState(\"%s\",%s,\"%s\",\"%s\");",
                                                   tr.getResourceId(),
                                                    tr.isChecked(),
                                                     content,
                                                    tr.isRemind()?tr.getNextAlarmTimeStr():""));
        }
        String recoverstr = sb.toString();
        Li("recover todos : ", recoverstr);
        w.loadUrl(recoverstr);
    }

    private TodoGroup extractTodoGroup(String groudAndTids) {
        TodoGroup tg = null;
        if (TextUtils.isEmpty(groudAndTids)) {
            return null;
        }
        // The input is "gid:tids". With "g1:t1;t2", gid is g1 and tids is "t1;t2". Parts after a
        // second colon are ignored. "g1:" splits into one part because trailing empties are
        // dropped, so it returns null.
        String[] gt = groudAndTids.split(":");
        if (gt == null || gt.length < 2) {
            return null;
        }
        String gid = gt[0];
        String tids = gt[1];
        if (TextUtils.isEmpty(gid)) {
            return null;
        }
        // 先在一次编辑周期内的临时变量里面找
        for (TodoGroup todoGroup : mNoteDataUnderEdit.mEditedTodogroups) {
            tg = todoGroup;
            if (gid.equals(tg.getId())) {
                return tg;
            }
        }
        // 然后到数据库提取tids指定的todo resource信息
        List<TodoResource> todos = extractTodos(tids);
        if (todos == null || todos.isEmpty()) {
            return null;
        }
        // The rebuilt group takes the id from the string, so later lookups by gid match it.
        tg = new TodoGroup(mNoteMeta, todos);
        tg.setId(gid);

        return tg;
    }
    /**
     * Returns null for empty tids; otherwise a list that may be empty.
     */
    private List<TodoResource> extractTodos(String tids) {
        List<TodoResource> todos = null;
        if (! TextUtils.isEmpty(tids)) {
            String[] ts = tids.split(";");
            if (ts != null) {
                todos = new ArrayList<TodoResource>();
                for (String tid : ts) {
                    // Empty ids, as in "t1;;t2", are skipped.
                    if (TextUtils.isEmpty(tid)) {
                        continue;
                    }
                    BaseResourceMeta meta = mDataSource.getResourceMeta(tid, mNoteMeta.getNoteId());
                    if (meta != null && meta.getType() == ResourceConsts.TYPE_TODO) {
                        TodoResource todo = TodoResource.fromDb((TodoResourceMeta)meta, mDataSource);
                        todos.add(todo);
                    } else {
                        L.e(this, "todo group broken");
                    }
                }
            }
        }
        return todos;
    }
}
