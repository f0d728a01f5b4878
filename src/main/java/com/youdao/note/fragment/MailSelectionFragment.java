/*
 * Lets the user pick mail recipients from the device contacts and hands them back to the calling
 * activity. Every email row in the contacts provider is loaded once, sorted by the contact sort
 * key, and cached. genItems turns a list of those rows into list items, putting a letter header
 * before each change of index when not searching, and records the header positions used by the
 * alphabet scrollbar and the section callbacks. Search text is sent to the contacts filter URI,
 * and only the cached rows of the matching contact ids are shown, without headers. Completing the
 * action returns the selected rows as one comma-joined "address<name>" string, as long as no more
 * than three are selected.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.ui.AlphabetScrollbar;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailSelectionFragment extends YNoteListFragment<MailSelectionFragment.EmailerListItem> {

    /**
     * Matches sort keys whose first character is an ASCII letter; any other key is grouped under
     * "#".
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("^[a-zA-Z]+.*$");
    private static final String INDEX_SHARP = "#";
    private static final String PATTERN = "${email}<${name}>";
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog and removeDialog for the
     * too-many-receivers dialog.
     */
    private static final int DIALOG_RECEIVERS_LIMIT = 687;

    /**
     * Set by genItems: 2 for the sectioned list (emailer and header rows), 1 for search results,
     * which have no headers.
     */
    private int typeCount;
    /**
     * Filled on the first getAllEmailers call and never reloaded while this fragment instance
     * lives.
     */
    private ArrayList<Emailer> allEmailers;
    /**
     * Pairs of (section number, list position of that section's header), in list order; rebuilt by
     * every genItems call.
     */
    private List<Pair<Integer, Integer>> sections;
    private Map<String, Integer> alphabetPosMap;
    private Toast toast;
    /**
     * True while a search result is shown, which makes getSections return no sections.
     */
    private boolean isSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActionBar().setTitle(R.string.mail_add_receivers);

        // The inflated layout's root must be a TextView, because onAlphabetSelected casts
        // toast.getView() to one to set the letter.
        toast = new Toast(getYNoteActivity());
        toast.setView(LayoutInflater.from(getYNoteActivity()).inflate(R.layout.mail_selection_tost, null));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        initListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail_selection, container, false);
        return view;
    }

    @Override
    protected boolean hasActionMode() {
        return true;
    }

    @Override
    protected void onListViewEmpty(boolean isEmpty) {
        if (isEmpty) {
            findViewById(R.id.contact_list).setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.contact_list).setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the full, sectioned list from the cache on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        initUI(getAllEmailers(), false);
    }

    /**
     * The query keeps only Data rows of the email MIME type and sorts them by the primary sort key
     * with localized collation. genItems opens a new section whenever the index changes, so its
     * grouping depends on this order.
     */
    private List<Emailer> getAllEmailers() {
        if (allEmailers != null) {
            return allEmailers;
        }
        allEmailers = new ArrayList<Emailer>();
        Cursor cursor = getYNoteActivity().managedQuery(Data.CONTENT_URI,
                new String[] {
                        Data._ID, // 0
                        Email.DATA, // 1
                        Email.DISPLAY_NAME, // 2
                        Email.TYPE, // 3
                        Email.LABEL, // 4
                        Data.CONTACT_ID, // 5
                        Contacts.SORT_KEY_PRIMARY
                },
                Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'", null,
                Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");

        allEmailers.clear();
        Emailer emailer;
        while (cursor.moveToNext()) {
            emailer = new Emailer();
            emailer.itemId = cursor.getLong(0);
            emailer.address = cursor.getString(1);
            emailer.name = cursor.getString(2);
            int type = cursor.getInt(3);
            String customLabel = cursor.getString(4);
            // Turns the numeric email type into a display label, using customLabel when the type
            // is a custom one.
            CharSequence label = Email.getTypeLabel(getResources(), type, customLabel);
            emailer.type = label.toString();
            emailer.contactId = cursor.getLong(5);
            emailer.index = getIndex(cursor.getString(6));
            allEmailers.add(emailer);
        }
        return allEmailers;
    }

    @Override
    protected View getListItemView(LayoutInflater inflater, int position, View view, ViewGroup parent) {
        if (getViewType(position) == EmailerListItem.TYPE_EMAILER) {
            if (view == null) {
                view = inflater.inflate(R.layout.mail_selection_list_item, parent, false);
            }
            Emailer emailer = getItem(position).emailer;
            TextView tv_name = (TextView) view.findViewById(R.id.emailer_name);
            tv_name.setText(emailer.name);

            TextView tv_address = (TextView) view.findViewById(R.id.emailer_address);
            tv_address.setText(emailer.type + ": " + emailer.address);
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.mail_selection_list_section, parent, false);
            }
            TextView tv = (TextView) view.findViewById(R.id.mail_selection_list_section);
            tv.setText(getItem(position).index);
        }
        return view;
    }

    @Override
    protected void onItemClickWithoutActionMode(long itemId, View itemView) {
        // performClick toggles the box through its own click handling instead of setting the state
        // directly.
        CheckBox cb = getCheckBox(itemView);
        cb.performClick();
        hideSoftKeyboard();
    }

    private void initListener() {
        final AutoCompleteTextView searchBar = (AutoCompleteTextView)findViewById(R.id.keyword);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered again on every text change.
                doSearch(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
              // The clear button is shown only while the search bar holds text.
              if(TextUtils.isEmpty(searchBar.getText().toString())){
                  UIUtilities.makeViewGone(findViewById(R.id.clear_button));
              }else{
                  if(findViewById(R.id.clear_button).getVisibility() == View.GONE){
                      UIUtilities.makeViewVisiable(findViewById(R.id.clear_button));
                  }
              }
            }
        });
        final ImageButton clearButton = (ImageButton) findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.setText("");
                doSearch("");
            }
        });

        AlphabetScrollbar scrollbar = (AlphabetScrollbar) findViewById(R.id.alphabet_scrollbar);
        scrollbar.setOnAlphabetListener(new AlphabetScrollbar.OnAlphabetListener() {
            @Override
            public void onAlphabetSelected(String alphabet) {
                hideSoftKeyboard();
                // A null letter only hides the keyboard; nothing is shown or scrolled.
                if (alphabet == null) {
                    return;
                }
                ((TextView) toast.getView()).setText(alphabet);
                toast.show();
                scrollTo(alphabet);
            }
        });
    }

    /**
     * Examples: "alice" gives "A", " 3com" is trimmed to "3com" and gives "#", and a null or blank
     * key gives "#". A key starting with a non-ASCII letter also gives "#".
     */
    private String getIndex(String sortKey) {
        if (sortKey == null) {
            return INDEX_SHARP;
        }
        sortKey = sortKey.trim();
        if (sortKey.length() == 0) {
            return INDEX_SHARP;
        }

        Matcher matcher = INDEX_PATTERN.matcher(sortKey);
        return matcher.matches() ? String.valueOf(sortKey.charAt(0)).toUpperCase(Locale.ROOT) : INDEX_SHARP;
    }

    private void scrollTo(String str) {
        int pos = getPositionByAlphabet(str);
        // -1 means the letter has no header in the current list. A found header is placed at the
        // top edge of the list.
        if (pos != -1) {
            getListView().setSelectionFromTop(pos, 0);
        }
    }

    private void doSearch(String keyWord) {
        String key = keyWord.trim();
        // A blank key, or no email rows at all, shows the full list. Otherwise each contact id
        // from the filter cursor collects every cached row of that contact, so a contact with two
        // addresses appears twice, and the results follow cursor order rather than sort order.
        if (key.trim().length() != 0 && getAllEmailers().size() > 0) {
            Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(key));
            Cursor cursor = getYNoteActivity().managedQuery(uri,
                    new String[] {
                        Contacts._ID
                    },
                    null, null, null);

            ArrayList<Emailer> tempList = new ArrayList<Emailer>();
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                for (Emailer e : getAllEmailers()) {
                    if (e.contactId == contactId) {
                        tempList.add(e);
                    }
                }
            }
            initUI(tempList, true);
        } else {
            initUI(getAllEmailers(), false);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        if (id == DIALOG_RECEIVERS_LIMIT) {
            return new YNoteDialogBuilder(getYNoteActivity())
                    .setTitle(R.string.mail_dialog_invalid_mails_title)
                    .setMessage(R.string.mail_dialog_invalid_mails_limit)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the dialog makes the next showDialog build it again instead
                            // of reusing it.
                            getYNoteActivity().removeDialog(DIALOG_RECEIVERS_LIMIT);
                        }
                    }).create();
        }
        return super.onCreateDialog(id, bundle);
    }

    @Override
    protected Integer getActionMenuId() {
        return R.menu.mail_select_context_menu;
    }

    @Override
    protected boolean onActionMenuClick(int menuId) {
        if (menuId == R.id.menu_complete) {
            selectionDone();
            return true;
        }
        return false;
    }

    private void selectionDone() {
        StringBuilder builder = new StringBuilder();
        boolean isfirst = true;
        int count = 0;
        for (Emailer e : getAllEmailers()) {
            if (isItemSelected(e.itemId)) {
                if (!isfirst) {
                    builder.append(",");
                }
                isfirst = false;
                String ret = PATTERN.replace("${email}", e.address);
                ret = ret.replace("${name}", e.name);
                builder.append(ret);
                count++;
            }
        }
        if (count > 3) {
            showDialog(DIALOG_RECEIVERS_LIMIT);
        } else {
            Intent intent = new Intent();
            intent.putExtra("emails", builder.toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
    }

    private void initUI(List<Emailer> tempList, boolean isSearch) {
        AlphabetScrollbar scrollbar = (AlphabetScrollbar) findViewById(R.id.alphabet_scrollbar);
        // The listener is set again on every rebuild. Touching the list hides the keyboard and the
        // letter toast, and returning false lets the list still scroll and take clicks.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                toast.cancel();
                return false;
            }
        });

        List<EmailerListItem> itemList = genItems(tempList, isSearch);
        updateListView(itemList);

        // The scrollbar is hidden during search because search results have no sections to jump
        // to.
        if (isSearch) {
            UIUtilities.makeViewGone(scrollbar);
        } else {
            UIUtilities.makeViewVisiable(scrollbar);
        }
    }

    /**
     * Besides building the items, this overwrites isSearch, typeCount, sections and
     * alphabetPosMap. Example: indexes A, A, B give [header A (0), row (1), row (2), header B (3),
     * row (4)], sections [(0,0),(1,3)] and map {A:0, B:3}. The starting index "" never equals a
     * real index, so a non-empty full list always begins with a header.
     */
    private List<EmailerListItem> genItems(List<Emailer> tempList, boolean isSearch) {
        this.isSearch = isSearch;
        typeCount = isSearch ? 1 : 2;

        List<EmailerListItem> itemList = new ArrayList<EmailerListItem>();
        sections = new ArrayList<Pair<Integer, Integer>>();
        alphabetPosMap = new HashMap<String, Integer>();
        String index = "";
        int pos = 0;
        int section = 0;
        for (Emailer e : tempList) {
            if (!isSearch && !e.index.equals(index)) {
                index = e.index;
                EmailerListItem item = new EmailerListItem();
                item.index = index;
                item.type = EmailerListItem.TYPE_SECTION;
                itemList.add(item);

                Pair<Integer, Integer> p = new Pair<Integer, Integer>(section, pos);
                sections.add(p);
                alphabetPosMap.put(index, pos);
                pos++;
                section++;
            }

            EmailerListItem item = new EmailerListItem();
            item.type = EmailerListItem.TYPE_EMAILER;
            item.emailer = e;
            itemList.add(item);
            pos++;
        }
        return itemList;
    }

    private int getPositionByAlphabet(String alpha) {
        Integer type = alphabetPosMap.get(alpha);
        return type == null ? -1 : type;
    }

    @Override
    protected int getViewType(int position) {
        return getItem(position).type;
    }

    @Override
    protected int getViewTypeCount() {
        return typeCount;
    }

    /**
     * Emailer rows use the contacts Data._ID, so a selection keeps the same id across rebuilds
     * between the full list and search results. Header rows use the identity hash of an item that
     * each rebuild creates anew.
     */
    @Override
    protected long getItemId(EmailerListItem item) {
        return item.type == EmailerListItem.TYPE_EMAILER ? item.emailer.itemId : item.hashCode();
    }

    @Override
    protected void onItemSelected(long itemId, boolean selected, View itemView) {
        super.onItemSelected(itemId, selected, itemView);

        CheckBox cb = getCheckBox(itemView);
        // Checked after the base class has recorded the selection. A fourth selection shows the
        // limit dialog and unchecks the box.
        if (selected && getSelectedItemCount() > 3) {
            showDialog(DIALOG_RECEIVERS_LIMIT);
            cb.setChecked(false);
        }
    }

    @Override
    protected String[] getSections() {
        if (isSearch) {
            return new String[] {};
        }
        String[] ret = new String[sections.size()];
        int i = 0;
        for (Pair<Integer, Integer> p : sections) {
            ret[i++] = getItem(getPositionForSection(p.first)).index;
        }
        return ret;
    }

    @Override
    protected int getPositionForSection(int section) {
        for (Pair<Integer, Integer> p : sections) {
            if (p.first.equals(section)) {
                return p.second;
            }
        }
        return 0;
    }

    @Override
    protected int getSectionForPosition(int position) {
        int section = 0;
        for (Pair<Integer, Integer> p : sections) {
            if (position < p.second) {
                break;
            }
            section = p.first;
        }
        return section;
    }

    /**
     * One list row: a header when type is TYPE_SECTION, which uses index, or an emailer row, which
     * uses emailer.
     */
    public class EmailerListItem {
        public static final int TYPE_EMAILER = 0;
        public static final int TYPE_SECTION = 1;

        private int type;
        private Emailer emailer;
        private String index;

    }

    /**
     * One email row from the contacts provider. Rows of the same person share contactId, type
     * holds the display label, and index holds the section letter.
     */
    private class Emailer {
        private long itemId;
        private String address;
        private String name;
        private String type;
        private long contactId;
        private String index;
    }
}
