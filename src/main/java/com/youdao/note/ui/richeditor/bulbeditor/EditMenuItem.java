/*
 * Models the edit menu's actions as a tree of named items, usually built from the editor's JSON by
 * parseFromJSON. Each item has a name drawn from the constants below and, optionally, an array of
 * child items. EditMenu maps these names to view ids and shows a group's children when that group
 * is clicked.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMenuItem {
    public static final String SELECT = "select";
    public static final String SELECT_ALL = "select_all";
    public static final String CUT = "cut";
    public static final String COPY = "copy";
    public static final String PASTE = "paste";

    public static final String BIU = "biu";

    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String UNDERLINE = "underline";
    public static final String STRIKETHROUGH = "strikethrough";

    public static final String LINK = "link";
    public static final String OPEN_LINK = "open_link";
    public static final String REMOVE_LINK = "remove_link";

    public static final String VIEW_EXTRA = "view_extra";
    public static final String REMOVE = "remove";

    private String mName;
    /**
     * Child items; stays null when none were added, and then getItemNames returns null.
     */
    private EditMenuItem[] mItems;

    public EditMenuItem(String name) {
        this.mName = name;
    }

    public void addItems(EditMenuItem[] items) {
        this.mItems = items;
    }

    public String getName() {
        return this.mName;
    }

    public String[] getItemNames() {
        return getNames(this.mItems);
    }

    /**
     * Linear search that returns the first item whose name equals the given one, or null when the
     * array is null or nothing matches.
     */
    public static EditMenuItem getItemByName(EditMenuItem[] items, String name) {
        EditMenuItem item = null;
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                String itemName = items[i].getName();
                if (itemName.equals(name)) {
                    return items[i];
                }
            }
        }
        return item;
    }

    /**
     * Reads the "items" array of the object. An entry that has its own "items" key is parsed by
     * recursing on that entry, so nesting can go to any depth. An empty child array attaches no
     * children. getJSONArray and getString throw JSONException when a key is missing.
     */
    public static EditMenuItem[] parseFromJSON(JSONObject data) throws JSONException {
        JSONArray array = data.getJSONArray("items");
        ArrayList<EditMenuItem> itemList = new ArrayList<EditMenuItem>();

        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            String name = object.getString("name");
            EditMenuItem item = new EditMenuItem(name);

            if (object.has("items")) {
                EditMenuItem[] subItems = parseFromJSON(object);
                if (subItems.length > 0) {
                    item.addItems(subItems);
                }
            }
            itemList.add(item);
        }

        //noinspection ToArrayCallWithZeroLengthArrayArgument
        EditMenuItem[] itemArray = itemList.toArray(new EditMenuItem[itemList.size()]);
        return itemArray;
    }

    /**
     * Returns the names in array order, or null for a null array.
     */
    public static String[] getNames(EditMenuItem[] items) {
        String[] names = null;
        if (items == null) {
            names = null;
        } else {
            names = new String[items.length];
            for (int i = 0; i < items.length; ++i) {
                names[i] = items[i].getName();
            }
        }
        return names;
    }
}
