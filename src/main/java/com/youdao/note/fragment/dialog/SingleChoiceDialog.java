package com.youdao.note.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.youdao.corp.R;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;

/**
 * Dialog of radio rows. Checking a row reports its position and closes the dialog at once, so no
 * confirm button is needed.
 */
public abstract class SingleChoiceDialog extends YNoteDialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        
        onPrepareBuilder(builder);
        
        // No click listener is passed; each row's own radio button handles the choice.
        builder.setSingleChoiceItems(new SingleChoiceAdapter(), getCheckedItem(), null);
        
        return builder.create();
    }
    
    /**
     * Prepare the dialog builder, such as dialog title, cancel button.
     * 
     * @param builder
     *            dialog builder.
     */
    protected abstract void onPrepareBuilder(YNoteDialogBuilder builder);
    
    /**
     * Total dialog item count.
     * 
     * @return total dialog item count.
     */
    protected abstract int getItemCount();
    
    /**
     * Create the dialog item view for the dialog at the specified position of the data set.
     * 
     * @param position
     *            item position which to get item view.
     * @return item view.
     */
    protected abstract View createItemView(int position);
    
    /**
     * Get the checked item, or the default checked item.
     * 
     * @return checked item position, or -1 for not checked item.
     */
    protected abstract int getCheckedItem();

    /**
     * When the dialog item checked.
     * 
     * @param position
     *            the checked item position.
     */
    protected abstract void onItemChecked(int position);
    
    private class SingleChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data object; the position doubles as the id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, because
            // createItemView supplies a fresh view to add into it.
            LinearLayout container = (LinearLayout) getInflater().inflate(R.layout.dialog_single_choice_item, parent,
                    false);
            View itemView = createItemView(position);
            container.addView(itemView);
            final RadioButton btn = ((RadioButton) container.findViewById(R.id.radio_button));
            // -1 means nothing is checked. getCheckedItem() is called for every row, so it should
            // return the same value throughout.
            if (getCheckedItem() != -1 && position == getCheckedItem()) {
                btn.setChecked(true);
            } else {
                btn.setChecked(false);
            }
            // Attached after setting the initial state, so binding a checked row does not report a
            // choice and close the dialog.
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onItemChecked(position);
                    dismiss();
                }
            });
            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The whole row forwards to the radio. Clicking an already checked radio does
                    // not change it, so that row neither reports nor closes.
                    btn.performClick();
                }
            });
            return container;
        }
    }
}
