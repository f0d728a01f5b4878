package com.youdao.note.ui.todo;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.TodoGroupActivity;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.task.YNoteFontManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TodoGroupView extends FrameLayout implements TodoItemView.TodoItemEventListener,
		View.OnClickListener, TextView.OnEditorActionListener,
		View.OnFocusChangeListener, View.OnTouchListener {

	/**
	 * The same three values serve as row filters in setTodoGroup and as header parts in goneTitle:
	 * 0 for all, 1 for checked or title, 2 for unchecked or subtitle.
	 */
	public static final int ALL = TodoFilter.sAll;
	public static final int TITLE = TodoFilter.sChecked;
	public static final int SUBTITLE = TodoFilter.sUnChecked;

	public static final class TodoFilter {
		public static final int sAll = 0;
		public static final int sChecked = ALL + 1;
		public static final int sUnChecked = ALL + 2;
	}

	// 显示View的容器
	private View mTodoViewGroup;
	private LinearLayout mLinearLayout;
	private View mFooter;

	// 标题
	private TextView mTitleView;
	private TextView mSubTitleView;
	private TodoGroupEventListener mTodoGroupEventListener;
	// 可编辑
    private View mHeaderView;
	private View mEditableTodoView;
	private EditText mEditableTodoText;

	// reuse view to improve Memory;
	private static final List<WeakReference<TodoItemView>> sRecycleBin = new LinkedList<WeakReference<TodoItemView>>();
	private int mDividerPadding = 0;
	private boolean mEditable = true;
	private boolean mWillGo = false;
	private TodoGroup mTodoGroup;

	// tag if TodoGroupView is in action mode;
	private boolean mActionMode = false;
	private HashSet<TodoResource> mActionTodo = new HashSet<TodoResource>();
	private ActionModeCallBack mActionModeCallBack;
	/**
	 * Set by enableActionMode. Long clicks start action mode only when it is true, and it also
	 * keeps the divider padding on the last row.
	 */
	private boolean mEableActionMode = false;

	public static interface ActionModeCallBack {
		public void startActionMode(TodoGroup todoGroup);

		public void stopActionMode(TodoGroup todoGroup);

		public void updateActionStatus(TodoGroup todoGroup, int totalSelect);
	}

	public interface TodoGroupEventListener extends TodoItemView.TodoItemEventListener {
		/**
		 * click header view
		 * 
		 * Note : header view sometimes is dynamically inflated, so you'd better
		 * find it in this method;
		 * 
		 * @param todoGroup
		 *            the clicked todo group
		 * @param headerView
		 *            the header view
		 */
		void onHeaderClicked(TodoGroup todoGroup, View headerView);

		void onFooterClicked(TodoGroup todoGroup, View footerView);

		/**
		 * if @param todoResource is not exist, means finish (in edit mode)
		 * click non-TodoItemView or press enter button;
		 */
		void onFinishEditOneItem(TodoGroup todoGroup, TodoResource todoResource);
	}

	public TodoGroupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TodoGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflates the group layout into this view, and the footer's add button reports through
		// onClick.
		inflate(getContext(), R.layout.todo_group, this);
		mTodoViewGroup = findViewById(R.id.top_view);
		mLinearLayout = (LinearLayout) findViewById(R.id.container);
		mFooter = findViewById(R.id.footer);
		mFooter.findViewById(R.id.add).setOnClickListener(this);
	}

	public TodoGroupView(Context context) {
		this(context, null);
	}

	public void setItemDividerPadding(int padding) {
		mDividerPadding = padding;
	}

	public void setTodoGroupEventListener(TodoGroupEventListener listener) {
		this.mTodoGroupEventListener = listener;
	}

	public void setActionModeCallBack(ActionModeCallBack callBack) {
		this.mActionModeCallBack = callBack;
	}

	public void setTodoGroup(TodoGroup todoGroup) {
		setTodoGroup(todoGroup, TodoFilter.sAll, true, false);
	}

	/**
	 * Rows are appended after any already present; reset() is what removes them. mEditable and
	 * mWillGo are stored before binding so each new row receives them.
	 */
	public void setTodoGroup(TodoGroup todoGroup, int todoFilter,
			boolean editable, boolean willGo) {
		this.mEditable = editable;
		this.mWillGo = willGo;
		mTodoGroup = todoGroup;
		setTitle(mTodoGroup.getTitle());
		if (mTodoGroup.getSubTitle() != null)
			setSubTitle(mTodoGroup.getSubTitle());
		if (mTodoGroup.getTodos() != null) {
			for (int index = 0; index < mTodoGroup.getTodos().size(); index++) {
				TodoResource todo = mTodoGroup.getTodos().get(index);
				switch (todoFilter) {
				case TITLE:
					if (!todo.isChecked())
						continue; // 过滤掉未选中的
					break;
				case SUBTITLE:
					if (todo.isChecked())
						continue; // 过滤掉选中的
					break;
				}
				TodoItemView convert = getConvert();
				int padding = mDividerPadding; // 分割线
				if (!mEableActionMode) {
					if (index == mTodoGroup.getTodos().size() - 1)// 最后一项
						padding = 0;
				}
				addTodo(todo, convert, true, padding);
			}
		}
	}

	public TodoGroup getTodoGroup() {
		return mTodoGroup;
	}

	/**
	 * Call this before setTodoGroup for its padding rule to take effect; it also switches the
	 * container background.
	 */
	public void enableActionMode(boolean enalbe) {
		this.mEableActionMode = enalbe;
		if (mEableActionMode)
			this.mTodoViewGroup
					.setBackgroundResource(R.drawable.shape_add_todo_button_bg);
		else {
			this.mTodoViewGroup.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Returns a new list, so later selection changes don't affect it, and its order follows the
	 * HashSet.
	 */
	public List<TodoResource> getSelectedTodo() {
		List<TodoResource> todoDetails = new ArrayList<TodoResource>(
				mActionTodo);
		return todoDetails;
	}

	private void actionTodoItemView(TodoItemView view) {
		view.setBackgroundColor(getResources().getColor(R.color.todo_item_selected));
	}

	private void unactionTodoItemView(TodoItemView view) {
		view.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	/**
	 * Returns the view to a blank state for reuse. It drops the group, listeners and selection,
	 * sends every row to the shared pool, removes the rows and hides the header, title, subtitle
	 * and footer.
	 */
	public void reset() {
		mTodoGroup = null;
		mActionMode = false;
		mActionModeCallBack = null;
		mEableActionMode = false;
		mTodoGroupEventListener = null;
		mDividerPadding = 0;
		mActionTodo.clear();
		// Rows are pooled while still children, and removeAllViews after the loop detaches them.
		for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
			recycleTodoItemView((TodoItemView) mLinearLayout.getChildAt(i));
		}
		mLinearLayout.removeAllViews();
		if (mTitleView != null)
			mTitleView.setVisibility(View.GONE);
		if (mSubTitleView != null)
			mSubTitleView.setVisibility(View.GONE);
		if (mHeaderView != null)
			mHeaderView.setVisibility(View.GONE);
		if (mFooter != null)
			mFooter.setVisibility(View.GONE);
	}

	/**
	 * Shows the footer again after reset() hid it.
	 */
	public void setFooter() {
		if (mFooter == null) {
			mFooter = findViewById(R.id.footer);
		}
		mFooter.setVisibility(View.VISIBLE);
	}

	/**
	 * With add true, the editor is inflated from its ViewStub only on first use, since a stub can
	 * be inflated once, and is then shown with the given text and its listeners attached. With add
	 * false, an existing editor is hidden.
	 */
	public void setEditable(boolean add, String text) {
		if (add) {
			if (mEditableTodoView == null) {
				ViewStub vs = (ViewStub) findViewById(R.id.editable_stub);
				mEditableTodoView = vs.inflate();
				mEditableTodoText = (EditText) mEditableTodoView
						.findViewById(R.id.editor);
			}
			mEditableTodoView.setVisibility(View.VISIBLE);
			mEditableTodoText.setText(text);
			mEditableTodoText.setOnEditorActionListener(this);
			mEditableTodoText.setOnFocusChangeListener(this);
			mEditableTodoText.setOnTouchListener(this);
			YNoteFontManager.setTypeface(mEditableTodoView);
		} else {
			if (!add && mEditableTodoView != null) {
				mEditableTodoView.setVisibility(View.GONE);
				if (mLinearLayout.getChildCount() == 0) {
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touching the editor makes it focusable and focused. Returning false lets the EditText
		// handle the touch as usual.
		if (mEditableTodoText.equals(v)) {
			focusEditor(true);
		} else {
			focusEditor(false);
		}
		return false;
	}

	/**
	 * Focusability is switched off together with clearing focus, so the editor can regain focus
	 * only through a touch. Losing focus reaches onFocusChange, which commits the text.
	 */
	public void focusEditor(boolean requestFocus) {
		if (mEditableTodoText != null) {
			if (requestFocus) {
				mEditableTodoText.setFocusableInTouchMode(true);
				mEditableTodoText.setFocusable(true);
				mEditableTodoText.requestFocusFromTouch();
			} else {
				mEditableTodoText.setFocusableInTouchMode(false);
				mEditableTodoText.setFocusable(false);
				mEditableTodoText.clearFocus();
			}
		}
	}

	public TodoResource finishEditOneItem() {
		return finishEditOneItem(true);
	}

	public TodoResource finishEditOneItem(boolean add) {
		if (mEditableTodoText == null)
			setEditable(add, null);
		else {
			Editable et = mEditableTodoText.getText();
			if (et != null && !TextUtils.isEmpty(et)) {
				// Non-empty text without a bound group throws before anything is changed.
				if (mTodoGroup == null)
					throw new RuntimeException("TodoGroupView need a TodoGroup");
				TodoResourceMeta meta = TodoResourceMeta
						.newInstance(mTodoGroup.getNoteMeta());
				TodoResource todo = TodoResource.createNew(meta);
				todo.setContentUnsecaped(et.toString());
				// The editor is cleared before the row is added, so the next entry starts empty.
				mEditableTodoText.setText(null);
				mTodoGroup.addTodo(todo);
				if (!TodoGroupActivity.sGroupNovel)
					YNoteApplication.getInstance().getLogRecorder()
							.addEditTodoListTimes();
				YNoteApplication.getInstance().getLogRecorder().addTodoTimes();
				addTodo(todo, getConvert(), true, mDividerPadding);
				setEditable(add, null);
				if (mTodoGroupEventListener != null)
					mTodoGroupEventListener.onFinishEditOneItem(mTodoGroup,
							todo);
				return todo;
			} else
				setEditable(add, null);
		}
		return null;
	}

	/**
	 * ALL hides the whole header, TITLE only the title text and SUBTITLE only the subtitle; other
	 * values do nothing.
	 */
	public void goneTitle(int title) {
		switch (title) {
		case ALL:
			if (mHeaderView != null) {
				mHeaderView.setVisibility(View.GONE);
			}
			break;
		case TITLE:
			if (mTitleView != null)
				mTitleView.setVisibility(View.GONE);
			break;
		case SUBTITLE:
			if (mSubTitleView != null) {
				mSubTitleView.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Takes pooled rows from the front, removing each reference as it is read, and returns the
	 * first whose view is still alive; cleared references are dropped on the way. It returns null
	 * when none is left, and addTodo then builds a new row.
	 */
	private TodoItemView getConvert() {
		convert: {
			synchronized (sRecycleBin) {
				Iterator<WeakReference<TodoItemView>> iter = sRecycleBin
						.iterator();
				while (iter.hasNext()) {
					WeakReference<TodoItemView> ref = iter.next();
					iter.remove();
					if (ref.get() != null) {
						return ref.get();
					}
				}
				break convert;
			}
		}
		return null;
	}

	private void recycleTodoItemView(TodoItemView view) {
		synchronized (sRecycleBin) {
			// Clears any selected background so a reused row starts unselected.
			unactionTodoItemView(view);
			sRecycleBin.add(new WeakReference<TodoItemView>(view));
		}
	}

	/**
	 * Also makes the header visible, undoing the GONE set by reset().
	 */
	private void setTitle(CharSequence title) {
		initTitleView();
		mHeaderView.setVisibility(View.VISIBLE);
		mTitleView.setVisibility(View.VISIBLE);
		mTitleView.setText(title);
	}

	private void setSubTitle(CharSequence title) {
		initTitleView();
		mHeaderView.setVisibility(View.VISIBLE);
		mSubTitleView.setVisibility(View.VISIBLE);
		mSubTitleView.setText(title);
	}

	/**
	 * A pooled row is reset before it is rebound. Every row reports its events to this view, which
	 * forwards them.
	 */
	private TodoItemView addTodo(TodoResource todo, TodoItemView convertView,
			boolean divider, int paddingRight) {
		if (convertView == null) {
			convertView = new TodoItemView(getContext());
		} else {
			convertView.reset();
		}
		convertView.setTodo(todo, mEditable, divider, paddingRight, mWillGo);
		convertView.setTodoItemEventListener(this);
		addTodoItemView(convertView);
		return convertView;
	}

	private void addTodoItemView(TodoItemView view) {
		YNoteFontManager.setTypeface(view);
		mLinearLayout.addView(view);
	}

	private void initTitleView() {
		// The header is looked up only once; a null mTitleView means the lookup has not happened
		// yet.
		if (mTitleView == null) {
			mHeaderView = findViewById(R.id.header);
			mHeaderView.setOnClickListener(this);
            mHeaderView.setVisibility(View.VISIBLE);
			mTitleView = (TextView) mHeaderView
					.findViewById(android.R.id.title);
			mSubTitleView = (TextView) mHeaderView
					.findViewById(android.R.id.message);
		}
	}

	@Override
	public void onTodoItemClicked(TodoGroup todoGroup,
			TodoResource todoResource, TodoItemView view) {
		// Outside action mode, clicks go to the listener with this view's group rather than the
		// one passed in. In action mode they toggle selection instead.
		if (!mActionMode && mTodoGroupEventListener != null)
			mTodoGroupEventListener.onTodoItemClicked(mTodoGroup, todoResource,
					view);
		if (mActionMode) {
			// do action ;
			handleActionClicked(todoResource, view);
		}
	}

	@Override
	public void onTodoItemLongClicked(TodoGroup todoGroup,
			TodoResource todoResource, TodoItemView view) {
		// A long click starts action mode only when the mode is enabled and not already on, then
		// toggles the pressed row.
		if (!mActionMode && mEableActionMode) {
			// set mActionMode
			mActionMode = true;
			// notify mActionMode is started;
			if (mActionModeCallBack != null)
				mActionModeCallBack.startActionMode(mTodoGroup);
		}
		handleActionClicked(todoResource, view);
	}

	/**
	 * Example: a long click on A selects it and starts the mode; tapping A again removes it, the
	 * set becomes empty and the mode stops.
	 */
	private void handleActionClicked(TodoResource todoResource, TodoItemView view) {
		if (mActionMode) {
			// 当前是活动模式
			if (mActionTodo.contains(todoResource)) {
				mActionTodo.remove(todoResource); // 去除选中状态
				unactionTodoItemView(view);
			} else {
				mActionTodo.add(todoResource); // set select
				actionTodoItemView(view);
			}
			if (mActionModeCallBack != null)
				mActionModeCallBack.updateActionStatus(mTodoGroup,
						mActionTodo.size());
		}
		// This check sits outside the mActionMode branch. Whenever nothing is selected, the mode
		// is cleared and stopActionMode is sent, whether or not the mode was on.
		if (mActionTodo.isEmpty()) {
			// notify finish ;
			mActionMode = false;
			if (mActionModeCallBack != null)
				// notify finish ;
				mActionModeCallBack.stopActionMode(mTodoGroup);
		}
	}

	@Override
	public void onTodoItemCheckStateChanged(TodoGroup todoGroup,
			TodoResource todoResource, boolean checked, TodoItemView view) {
		// The group's checked state is updated only when a listener is set.
		if (mTodoGroupEventListener != null) {

            mTodoGroup.setChecked(todoResource.getResourceId(), checked);

            mTodoGroupEventListener.onTodoItemCheckStateChanged(mTodoGroup,
                    todoResource, checked, view);
        }
	}

	// listen click event;
	@Override
	public void onClick(View v) {
		if (mTodoGroupEventListener == null)
			return;
		// R.id.add comes from the footer button set up in the constructor, and R.id.header from
		// initTitleView; without a listener both are ignored.
		switch (v.getId()) {
		case R.id.add:
			mTodoGroupEventListener.onFooterClicked(mTodoGroup, v);
			break;
		case R.id.header:
			mTodoGroupEventListener.onHeaderClicked(mTodoGroup, v);
			break;
		}
	}

	// listen action event;
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action commits the text and keeps the editor shown for the next item, and
		// returning true consumes the action.
		finishEditOneItem();
		return true;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == mEditableTodoText) {
			final InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus) {
				// Showing the keyboard is posted so it runs after the current focus change has
				// finished.
				post(new Runnable() {
					@Override
					public void run() {
						imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					}
				});
			} else {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Leaving the editor commits any text and hides the editor.
				finishEditOneItem(false);
			}
		}
	}
}
