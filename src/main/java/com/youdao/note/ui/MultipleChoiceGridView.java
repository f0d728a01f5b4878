/*
 * Makes a GridView toggle a checked state for each position on item clicks while a contextual
 * action mode is active. The constructor installs click and long-click wrappers on the superclass,
 * and the public setters only swap the caller's listener inside them, so the selection logic runs
 * before the caller's listener. The action mode is started through an injected executor, using a
 * callback wrapper that records the mode and disables long clicks; when the mode is destroyed,
 * that wrapper clears every check. An adapter wrapper reapplies each position's checked state
 * whenever a cell view is produced, so recycled cells show the right state.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

public class MultipleChoiceGridView extends GridView {

    /**
     * Starts the action mode for the grid; while this is null, neither click path can enter
     * selection mode.
     */
    private IActionModeExecutor mActionModeExecutor;
    /**
     * Holds the mode passed to the latest onCreateActionMode and is null outside selection mode;
     * it is handed to the listener on each toggle.
     */
    private ActionMode mChoiceActionMode;
    /**
     * Maps adapter position to checked state; unchecking stores false instead of removing the
     * entry, so the array size is not the checked count.
     */
    SparseBooleanArray mCheckStates = new SparseBooleanArray();
    /**
     * Tracked separately from mCheckStates because false entries stay in the array.
     */
    int mCheckedCount;
    boolean mStartActionModeBySingleClick = true;
    /**
     * True from the start of the mode until it is destroyed or refused in onCreateActionMode;
     * while it is false, clicks toggle nothing.
     */
    private boolean mIsChoiceActionMode = false;
    /**
     * The wrappers are created once and stay installed on the superclass; the setters only change
     * what they delegate to.
     */
    OnItemClickListenerWrapper mOnItemClickListenerWrapper = new OnItemClickListenerWrapper();
    OnItemLongClickListenerWrapper mOnItemLongClickListenerWrapper;
    MultiChoiceModeWrapper mMultiChoiceModeWrapper;
    MultipleChoiceAdapterWrapper mMultipleChoiceAdapterWrapper;
    private static final boolean sDebug = false;

    /**
     * A mode callback that is also told about each toggle, with the state the item has after the
     * toggle.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public interface IActionModeExecutor {
        public ActionMode startActionMode(ActionMode.Callback callback);
    }

    /**
     * Adapter-side hook that draws a cell as checked or unchecked.
     */
    public interface ICheckItemView {
        public void checkItemView(View itemView, boolean check);
    }

    /**
     * Adapters must be of this type because the grid calls checkItemView on them;
     * setAdapter(ListAdapter) throws.
     */
    public static abstract class MultipleChoiceAdapter extends BaseAdapter implements ICheckItemView {
    }

    public MultipleChoiceGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Installed here so clicks toggle items even if the caller never sets a listener.
        super.setOnItemClickListener(mOnItemClickListenerWrapper);

        mOnItemLongClickListenerWrapper = new OnItemLongClickListenerWrapper();
        super.setOnItemLongClickListener(mOnItemLongClickListenerWrapper);

        mMultiChoiceModeWrapper = new MultiChoiceModeWrapper();

        mMultipleChoiceAdapterWrapper = new MultipleChoiceAdapterWrapper();
    }

    public MultipleChoiceGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleChoiceGridView(Context context) {
        this(context, null);
    }

    /**
     * Returns the live array rather than a copy, so changes made by the caller alter the grid's
     * state; positions may map to false.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return this.mCheckStates;
    }

    public int getCheckedItemCount() {
        return this.mCheckStates == null ? 0 : this.mCheckedCount;
    }

    public boolean isItemChecked(int position) {
        if (this.mCheckStates != null) {
            return this.mCheckStates.get(position, false);
        }
        return false;
    }

    /**
     * Notifying the adapter of a change makes visible items redraw unchecked through getView.
     */
    public void clearChoices() {
        if (this.mCheckStates != null) {
            this.mCheckStates.clear();
        }
        this.mCheckedCount = 0;
        this.mMultipleChoiceAdapterWrapper.notifyDataSetChanged();
    }

    public void setStartActionModeBySingleClick(boolean onSingleClick) {
        this.mStartActionModeBySingleClick = onSingleClick;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        this.mMultiChoiceModeWrapper.setWrapped(listener);
    }

    public void setActionModeExecutor(IActionModeExecutor executor) {
        this.mActionModeExecutor = executor;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListenerWrapper.setWrapped(listener);

        super.setOnItemClickListener(this.mOnItemClickListenerWrapper);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListenerWrapper.setWrapped(listener);

        super.setOnItemLongClickListener(this.mOnItemLongClickListenerWrapper);
    }

    public void setAdapter(ListAdapter adapter) {
        // Rejecting plain adapters keeps every cell going through the wrapper's getView, which
        // applies the checked state.
        throw new RuntimeException("Don't call setAdapter(ListAdapter adapter) for an MultipleChoiceGridView. You probably want setAdapter(MultipleChoiceAdapter adapter) instead");
    }

    public void setAdapter(MultipleChoiceAdapter adapter) {
        this.mMultipleChoiceAdapterWrapper.setWrapped(adapter);
        // The superclass sees only the wrapper; the caller's adapter is reached through it.
        super.setAdapter(this.mMultipleChoiceAdapterWrapper);
    }

    class OnItemClickListenerWrapper implements OnItemClickListener {

        private OnItemClickListener mWrapped;

        public void setWrapped(OnItemClickListener wrapped) {
            this.mWrapped = wrapped;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A plain click starts selection only when enabled, with both helpers present and no
            // mode running. The flag is set before starting, so this same click also toggles its
            // item; onCreateActionMode clears the flag again if the listener refuses.
            if (MultipleChoiceGridView.this.mStartActionModeBySingleClick && (MultipleChoiceGridView.this.mMultiChoiceModeWrapper != null) && (MultipleChoiceGridView.this.mActionModeExecutor != null) && (!MultipleChoiceGridView.this.mIsChoiceActionMode)) {
                MultipleChoiceGridView.this.mIsChoiceActionMode = true;
                MultipleChoiceGridView.this.mActionModeExecutor.startActionMode(MultipleChoiceGridView.this.mMultiChoiceModeWrapper);
            }

            // Flips the stored state and redraws the clicked cell. Example: position 3 unchecked
            // with a count of 2 becomes true, is drawn checked, and the count becomes 3.
            if (MultipleChoiceGridView.this.mIsChoiceActionMode) {
                if (MultipleChoiceGridView.this.isItemChecked(position)) {
                    MultipleChoiceGridView.this.mCheckStates.put(position, false);
                    MultipleChoiceGridView.this.mMultipleChoiceAdapterWrapper.checkItemView(view, false);
                    MultipleChoiceGridView.this.mCheckedCount -= 1;

                    // Clamps the count at zero so it never goes negative.
                    MultipleChoiceGridView.this.mCheckedCount = MultipleChoiceGridView.this.mCheckedCount >= 0 ? MultipleChoiceGridView.this.mCheckedCount : 0;
                } else {
                    MultipleChoiceGridView.this.mCheckStates.put(position, true);
                    MultipleChoiceGridView.this.mMultipleChoiceAdapterWrapper.checkItemView(view, true);
                    MultipleChoiceGridView.this.mCheckedCount += 1;
                }
            }

            if ((MultipleChoiceGridView.this.mMultiChoiceModeWrapper != null) && (MultipleChoiceGridView.this.mIsChoiceActionMode)) {
                // The wrapper finishes the mode when the count reaches zero, so unchecking the
                // last item ends selection mode.
                MultipleChoiceGridView.this.mMultiChoiceModeWrapper.onItemCheckedStateChanged(MultipleChoiceGridView.this.mChoiceActionMode, position, id, MultipleChoiceGridView.this.isItemChecked(position));
            }

            // The caller's listener runs last and sees the updated checked state.
            if (this.mWrapped != null)
                this.mWrapped.onItemClick(parent, view, position, id);
        }
    }

    class OnItemLongClickListenerWrapper implements OnItemLongClickListener {

        private OnItemLongClickListener mWrapped;

        public void setWrapped(OnItemLongClickListener wrapped) {
            this.mWrapped = wrapped;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long click starts the mode even when single-click start is disabled, but it checks
            // no item and leaves the flag to onCreateActionMode. Once the mode is created, long
            // clicks are turned off.
            if ((MultipleChoiceGridView.this.mMultiChoiceModeWrapper != null) && (MultipleChoiceGridView.this.mActionModeExecutor != null) && (!MultipleChoiceGridView.this.mIsChoiceActionMode)) {
                MultipleChoiceGridView.this.mActionModeExecutor.startActionMode(MultipleChoiceGridView.this.mMultiChoiceModeWrapper);
            }
            if (this.mWrapped != null)
                return this.mWrapped.onItemLongClick(parent, view, position, id);
            // With no caller listener, the long click is reported as not consumed.
            return false;
        }
    }

    private class MultipleChoiceAdapterWrapper extends MultipleChoiceGridView.MultipleChoiceAdapter {

        private MultipleChoiceGridView.MultipleChoiceAdapter mWrapped;

        public void setWrapped(MultipleChoiceGridView.MultipleChoiceAdapter wrapped) {
            this.mWrapped = wrapped;
        }

        public int getCount() {
            // Reports no items when no adapter is wrapped, so the grid shows nothing.
            return this.mWrapped == null ? 0 : this.mWrapped.getCount();
        }

        public Object getItem(int position) {
            return this.mWrapped == null ? null : this.mWrapped.getItem(position);
        }

        public long getItemId(int position) {
            // Falls back to the position as the id.
            return this.mWrapped == null ? position : this.mWrapped.getItemId(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (this.mWrapped == null) {
                view = null;
            } else {
                view = this.mWrapped.getView(position, convertView, parent);
                // The state is reapplied after every getView because a recycled convertView may
                // still show another position's state. Example: a view from checked position 0
                // reused for unchecked position 9 is drawn unchecked.
                this.mWrapped.checkItemView(view, MultipleChoiceGridView.this.isItemChecked(position));
            }

            return view;
        }

        public void checkItemView(View itemView, boolean check) {
            if (this.mWrapped != null)
                this.mWrapped.checkItemView(itemView, check);
        }
    }

    class MultiChoiceModeWrapper implements MultipleChoiceGridView.MultiChoiceModeListener {

        private MultipleChoiceGridView.MultiChoiceModeListener mWrapped;

        public void setWrapped(MultipleChoiceGridView.MultiChoiceModeListener wrapped) {
            this.mWrapped = wrapped;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Recorded before delegating; both values are rolled back if the listener declines, so
            // a refused mode leaves the grid outside selection mode.
            MultipleChoiceGridView.this.mChoiceActionMode = mode;
            MultipleChoiceGridView.this.mIsChoiceActionMode = true;
            boolean bRet;
            if ((this.mWrapped != null) && (this.mWrapped.onCreateActionMode(mode, menu))) {
                // Long clicks stay off while the mode lasts and are re-enabled in
                // onDestroyActionMode.
                MultipleChoiceGridView.this.setLongClickable(false);

                bRet = true;
            } else {
                MultipleChoiceGridView.this.mChoiceActionMode = null;
                MultipleChoiceGridView.this.mIsChoiceActionMode = false;
                bRet = false;
            }

            return bRet;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With no listener, reports that the menu was not updated.
            return this.mWrapped == null ? false : this.mWrapped.onPrepareActionMode(mode, menu);
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return this.mWrapped == null ? false : this.mWrapped.onActionItemClicked(mode, item);
        }

        public void onDestroyActionMode(ActionMode mode) {
            if (this.mWrapped != null) {
                this.mWrapped.onDestroyActionMode(mode);
            }

            // Reset only after the listener's own onDestroyActionMode, so the listener can still
            // read the checked positions there.
            MultipleChoiceGridView.this.mChoiceActionMode = null;
            MultipleChoiceGridView.this.mIsChoiceActionMode = false;
            MultipleChoiceGridView.this.clearChoices();
            MultipleChoiceGridView.this.requestLayout();

            MultipleChoiceGridView.this.setLongClickable(true);
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (this.mWrapped != null) {
                this.mWrapped.onItemCheckedStateChanged(mode, position, id, checked);
            }

            // Finishing the mode leads to onDestroyActionMode, which clears all choices.
            if (MultipleChoiceGridView.this.getCheckedItemCount() == 0) {
                mode.finish();
            }
        }
    }
}
