/*
 * Shows a floating row of edit actions over the editor as a PopupWindow. The constructor inflates
 * a fixed layout that holds every possible action and gives one shared click listener to each
 * child. It then hides every child whose id is not named by the given EditMenuItem array and sizes
 * the window to what is left. Clicking a grouping action swaps the row to that group's children
 * and resizes the popup while it is showing. Clicking any other action sends a selectEditMenuItem
 * message with its name to the editor. computeLeft and computeTop are static helpers that place
 * the window above a selection rectangle.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.youdao.corp.R;
import com.youdao.note.ui.richeditor.Message;
import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;
import com.youdao.note.utils.ScreenUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditMenu extends PopupWindow {

    /**
     * Height of the row and width of each visible item, in dip; onlyShowItems converts both to
     * pixels before sizing the window.
     */
    public static final int ITEM_HEIGHT = 36;

    public static final int ITEM_WIDTH = 64;

    /**
     * Top-level items this menu was built for; the click listener looks up grouping items here to
     * find their children.
     */
    private EditMenuItem[] mItems;
    private YNoteXWalkViewBulbEditor mBulbEditor;

    /**
     * Inflated edit_menu layout with one child view per possible action; it becomes the popup's
     * content view.
     */
    private LinearLayout mLinearLayout;

    private LayoutInflater mLayoutInflater;

    public EditMenu(YNoteXWalkViewBulbEditor bulbEditor, EditMenuItem[] items) {
        super(bulbEditor.getContext());

        this.mBulbEditor = bulbEditor;
        this.mItems = items;

        // Must run before setContentView, because this is where mLinearLayout is inflated.
        this.initItems();

        this.setContentView(mLinearLayout);
        this.setBackgroundDrawable(null);
        this.setOutsideTouchable(true);
        // Not focusable, so the popup does not take focus away from the editor.
        this.setFocusable(false);
    }

    private void initItems() {
        Context context = this.mBulbEditor.getContext();
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mLinearLayout =
                (LinearLayout) this.mLayoutInflater.inflate(R.layout.edit_menu, null);

        this.setItemOnClickListener();

        // Only items named at the top level are shown at first; ids named only by child items stay
        // GONE until their group is clicked. useUpdate is false because the popup is not showing
        // yet.
        String[] names = EditMenuItem.getNames(this.mItems);
        Set<Integer> itemIdSet = EditMenu.getItemIdsByNames(names);
        this.onlyShowItems(itemIdSet, false);
    }

    /**
     * Searches the inflated layout, so it also returns item views that are currently GONE.
     */
    public View findItemById(int id) {
        return this.mLinearLayout.findViewById(id);
    }

    /**
     * A single listener instance serves every direct child and tells the items apart by view id.
     */
    private void setItemOnClickListener() {
        EditMenuItemOnClickListener listener = new EditMenuItemOnClickListener();
        int count = this.mLinearLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            View itemView = this.mLinearLayout.getChildAt(i);
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Shows exactly the children whose ids are in the set and sizes the window to fit. The width
     * comes from the set's size: three ids give dip2px(3 * 64) = dip2px(192) wide and dip2px(36)
     * tall. useUpdate selects PopupWindow.update, which resizes a popup already on screen, instead
     * of setWidth/setHeight, which take effect the next time it is shown.
     */
    private void onlyShowItems(Set<Integer> ids, boolean useUpdate) {
        int count = this.mLinearLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            View itemView = this.mLinearLayout.getChildAt(i);
            int id = itemView.getId();
            if (ids.contains(id)) {
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

        int size = ids.size();
        Context context = this.mBulbEditor.getContext();
        int fullWidth = ScreenUtils.dip2px(context, EditMenu.ITEM_WIDTH * size);
        int fullHeight = ScreenUtils.dip2px(context, EditMenu.ITEM_HEIGHT);
        if (useUpdate) {
            EditMenu.this.update(fullWidth, fullHeight);
        } else {
            EditMenu.this.setWidth(fullWidth);
            EditMenu.this.setHeight(fullHeight);
        }
    }

    /**
     * Centres the menu horizontally on the range rectangle, then clamps it: first so its right
     * edge stays on screen, then so its left edge is at least 10. Example: screen 1080, menu 400,
     * rect left 900 and width 200 give 900 + 100 - 200 = 800; since 800 + 400 > 1080, left becomes
     * 680. Rect left 0 and width 100 give -150, which is raised to 10. The left clamp runs last,
     * so a menu wider than the screen starts at 10 and runs off the right edge.
     */
    public static float computeLeft(
        float screenWidth, float menuWidth, float rangeRectLeft, float rangeRectWidth) {
        // A rectangle wider than the screen is centred as if it were exactly screen wide.
        rangeRectWidth = rangeRectWidth > screenWidth ? screenWidth : rangeRectWidth;
        float left = rangeRectLeft + rangeRectWidth / 2 - menuWidth / 2;
        if (left + menuWidth > screenWidth) {
            left = screenWidth - menuWidth;
        }
        if (left < 10) {
            left = 10;
        }
        return left;
    }

    /**
     * Places the menu's bottom 20 above the rectangle's top: rect top 500 and menu height 108 give
     * 372. Nothing clamps the result, so a rectangle near the top of the screen yields a negative
     * value.
     */
    public static float computeTop(float menuHeight, float rangeRectTop) {
        final float offset = 20;
        float top = rangeRectTop - menuHeight - offset;
        return top;
    }

    /**
     * Maps item name strings to layout view ids. Unknown names are skipped and repeats collapse in
     * the set, so its size counts distinct known actions, which onlyShowItems uses for the width.
     * The array must not be null.
     */
    public static Set<Integer> getItemIdsByNames(String[] itemNames) {
        List<String> list = Arrays.asList(itemNames);
        Set<Integer> set = new HashSet<Integer>();

        if (list.contains(EditMenuItem.SELECT)) {
            set.add(R.id.edit_menu_item_select);
        }
        if (list.contains(EditMenuItem.SELECT_ALL)) {
            set.add(R.id.edit_menu_item_select_all);
        }
        if (list.contains(EditMenuItem.COPY)) {
            set.add(R.id.edit_menu_item_copy);
        }
        if (list.contains(EditMenuItem.CUT)) {
            set.add(R.id.edit_menu_item_cut);
        }
        if (list.contains(EditMenuItem.PASTE)) {
            set.add(R.id.edit_menu_item_paste);
        }

        if (list.contains(EditMenuItem.BIU)) {
            set.add(R.id.edit_menu_item_biu);
        }
        if (list.contains(EditMenuItem.BOLD)) {
            set.add(R.id.edit_menu_item_bold);
        }
        if (list.contains(EditMenuItem.ITALIC)) {
            set.add(R.id.edit_menu_item_italic);
        }
        if (list.contains(EditMenuItem.UNDERLINE)) {
            set.add(R.id.edit_menu_item_underline);
        }
        if (list.contains(EditMenuItem.STRIKETHROUGH)) {
            set.add(R.id.edit_menu_item_strikethrough);
        }

        if (list.contains(EditMenuItem.LINK)) {
            set.add(R.id.edit_menu_item_link);
        }
        if (list.contains(EditMenuItem.OPEN_LINK)) {
            set.add(R.id.edit_menu_item_open_link);
        }
        if (list.contains(EditMenuItem.REMOVE_LINK)) {
            set.add(R.id.edit_menu_item_remove_link);
        }

        if (list.contains(EditMenuItem.VIEW_EXTRA)) {
            set.add(R.id.edit_menu_item_view_extra);
        }
        if (list.contains(EditMenuItem.REMOVE)) {
            set.add(R.id.edit_menu_item_remove);
        }

        return set;
    }

    /**
     * Dispatches on the clicked view's id. The BIU and LINK group ids send nothing; they swap the
     * row to the group's children and keep the popup open.
     */
    private class EditMenuItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String itemName = null;
            boolean shouldDimiss = true;

            Message msg = null;

            int id = v.getId();
            switch (id) {
            case R.id.edit_menu_item_biu: {
                // The group's children come from its entry in mItems; a group with no children
                // (getItemNames returns null) leaves the menu unchanged.
                EditMenuItem linkItem = EditMenuItem.getItemByName(EditMenu.this.mItems, EditMenuItem.BIU);
                String[] itemNames = linkItem.getItemNames();
                if (itemNames == null) {
                    break;
                }
                Set<Integer> idSet = getItemIdsByNames(itemNames);

                EditMenu.this.onlyShowItems(idSet, true);
            } break;

            case R.id.edit_menu_item_link: {
                EditMenuItem linkItem = EditMenuItem.getItemByName(EditMenu.this.mItems, EditMenuItem.LINK);
                String[] itemNames = linkItem.getItemNames();
                if (itemNames == null) {
                    break;
                }
                Set<Integer> idSet = getItemIdsByNames(itemNames);

                EditMenu.this.onlyShowItems(idSet, true);
            } break;

            case R.id.edit_menu_item_select: {
                itemName = EditMenuItem.SELECT;
            } break;

            case R.id.edit_menu_item_select_all: {
                itemName = EditMenuItem.SELECT_ALL;
            } break;

            case R.id.edit_menu_item_cut: {
                itemName = EditMenuItem.CUT;
            } break;

            case R.id.edit_menu_item_copy: {
                itemName = EditMenuItem.COPY;
            } break;

            case R.id.edit_menu_item_paste: {
                itemName = EditMenuItem.PASTE;
            } break;

            // The four text-style actions clear shouldDimiss, so the popup stays up after their
            // message is sent.
            case R.id.edit_menu_item_bold: {
                itemName = EditMenuItem.BOLD;
                shouldDimiss = false;
            } break;

            case R.id.edit_menu_item_italic: {
                itemName = EditMenuItem.ITALIC;
                shouldDimiss = false;
            } break;

            case R.id.edit_menu_item_underline: {
                itemName = EditMenuItem.UNDERLINE;
                shouldDimiss = false;
            } break;

            case R.id.edit_menu_item_strikethrough: {
                itemName = EditMenuItem.STRIKETHROUGH;
                shouldDimiss = false;
            } break;

            case R.id.edit_menu_item_view_extra: {
                itemName = EditMenuItem.VIEW_EXTRA;
            } break;

            case R.id.edit_menu_item_open_link: {
                itemName = EditMenuItem.OPEN_LINK;
            } break;

            case R.id.edit_menu_item_remove_link: {
                itemName = EditMenuItem.REMOVE_LINK;
            } break;

            case R.id.edit_menu_item_remove: {
                itemName = EditMenuItem.REMOVE;
            } break;

            // Unmatched ids and the group cases leave itemName null, so no message is sent and the
            // popup is not dismissed.
            default: {
            } break;

            }

            if (itemName != null) {
                msg = new Message("selectEditMenuItem", itemName);
            }

            if (msg != null) {
                // The popup is dismissed before callEditorApi hands the message to the editor.
                if (shouldDimiss) {
                    EditMenu.this.dismiss();
                }
                EditMenu.this.mBulbEditor.callEditorApi(msg);
            }
        }
    }

}
