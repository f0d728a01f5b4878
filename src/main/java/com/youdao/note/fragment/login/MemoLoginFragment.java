/*
 * Shows the saved login accounts, in the order getAllLoginAccountByTime returns them, and lets the
 * user sign in again with one in portrait mode. Tapping an account-password row opens
 * EntryLoginFragment with the saved user name filled in. Tapping an open-auth row starts that
 * provider's flow through the inherited doOpenAuthLogin. "Add new account" opens an empty entry
 * form that Back can leave. "Clear history" rewrites every listed account with inMemo false in one
 * database transaction on a background thread, then replaces this screen without a back-stack
 * entry.
 */
package com.youdao.note.fragment.login;

import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YNoteFragment;

import java.util.List;

public class MemoLoginFragment extends WithOpenAuthLoginFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView mListView;
    private View mClearView;
    private View mAddNewView;
    /**
     * Loaded once in onActivityCreated and never reloaded; the adapter and the clear-history task
     * both read it, so it must be set before either runs.
     */
    private List<AccountData> mMemoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_memo_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mListView = (ListView) findViewById(R.id.history_list);
        mClearView = findViewById(R.id.clear_history);
        mAddNewView = findViewById(R.id.add_new_account);
        mClearView.setOnClickListener(this);
        mAddNewView.setOnClickListener(this);
        // Loaded before the adapter is attached because getCount dereferences this list as soon as
        // the ListView asks for rows.
        mMemoList = mDataSource.getAllLoginAccountByTime();
        mListView.setAdapter(new MemoLoginAdapter());
        mListView.setOnItemClickListener(this);
    }

    /**
     * Replaces this fragment in login_container with a new EntryLoginFragment 200 ms later, posted
     * on a main-thread Handler. A non-null dilivery is passed as "dilivery_account". addToStack
     * both sets "show_back" and adds the transaction to the back stack, so Back returns to this
     * list.
     */
    private void redirectToEntryLogin(final String dilivery, final boolean addToStack) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                YNoteFragment fragment = new EntryLoginFragment();
                Bundle bundle = new Bundle();
                if (dilivery != null) {
                    bundle.putString("dilivery_account", dilivery);
                }
                if (addToStack) {
                    bundle.putBoolean("show_back", addToStack);
                }
                fragment.setArguments(bundle);
                // The delayed run can happen after the fragment is detached; getActivity() is then
                // null and the switch is skipped rather than crashing.
                if (getActivity() == null) {
                    return;
                }
                FragmentTransaction tran = getActivity().getFragmentManager().beginTransaction();
                tran.replace(R.id.login_container, fragment);
                if (addToStack) {
                    tran.addToBackStack(null);
                }
                tran.commit();
            }
        }, 200);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccountData data = (AccountData) parent.getAdapter().getItem(position);
        // loginMode is kept as a decimal string, so Integer.valueOf throws NumberFormatException
        // on a non-numeric value. A mode matching no case does nothing, so the tap is ignored.
        int mode = Integer.valueOf(data.loginMode);
        // login mode -> open-auth request code
        switch (mode) {
            case LoginResult.MODE_URS:
                // Account-password rows go to the entry form with the saved user name, and the
                // stack entry lets Back return to this list.
                redirectToEntryLogin(data.userName, true);
                break;
            case LoginResult.MODE_SINA:
                // Each open-auth mode gets its own request code, and every code used here is in
                // the parent's sOpenAuthReqMode, so its onActivityResult picks up the result.
                doOpenAuthLogin(LoginResult.MODE_SINA, ActivityConsts.REQUEST_CODE.SINA_AUTH);
                break;
            case LoginResult.MODE_QQ_CQQ:
                doOpenAuthLogin(LoginResult.MODE_QQ_CQQ, ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH);
                break;
            case LoginResult.MODE_QQ_WEIBO:
                doOpenAuthLogin(LoginResult.MODE_QQ_WEIBO, ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH);
                break;
            case LoginResult.MODE_HUAWEI:
                doOpenAuthLogin(LoginResult.MODE_HUAWEI, ActivityConsts.REQUEST_CODE.HUAWEI_AUTH);
                break;
            case LoginResult.MODE_WX:
                doOpenAuthLogin(LoginResult.MODE_WX, ActivityConsts.REQUEST_CODE.WX_AUTH);
                break;
            case LoginResult.MODE_ENTERPRISE_EMAIL:
                doOpenAuthLogin(LoginResult.MODE_ENTERPRISE_EMAIL, ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH);
                break;
            case LoginResult.MODE_DINGDING:
                doOpenAuthLogin(LoginResult.MODE_DINGDING, ActivityConsts.REQUEST_CODE.DINGDING_AUTH);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_new_account:
                redirectToEntryLogin(null, true);
                break;

            case R.id.clear_history:
                // The writes run off the main thread and are not awaited, so the entry screen can
                // appear before they finish.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // setCommonDBTransactionSuccessful is reached only if every
                        // insertOrUpdateAccount call succeeds; an exception skips it, and
                        // commonDBEndTransaction still runs in finally.
                        mDataSource.commonDBBeginTransaction();
                        try {
                            for (AccountData data : mMemoList) {
                                // The rows are rewritten with inMemo false, not deleted.
                                data.inMemo = false;
                                mDataSource.insertOrUpdateAccount(data);
                            }
                            mDataSource.setCommonDBTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mDataSource.commonDBEndTransaction();
                        }
                        return null;
                    }

                }.execute();
                // There is no back-stack entry, so Back does not return to this list.
                redirectToEntryLogin(null, false);
                break;
            default:
                break;
        }
    }

    /**
     * Reads straight from mMemoList; item ids are just positions.
     */
    private class MemoLoginAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMemoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMemoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; setLogoAndName overwrites both the logo and
            // the name, so nothing from an earlier row stays.
            if (convertView == null) {
                convertView = getLayoutInflaterFromActivity().inflate(R.layout.memo_login_item, parent, false);
            }
            setLogoAndName((AccountData) getItem(position), convertView);
            return convertView;
        }

        /**
         * Looks for a cached avatar in the account's own database. It opens a DataSource on that
         * user's DB name, looks up GroupUserMeta by userId, and decodes the file at the
         * user-info-cache path. This work runs on the UI thread for every bound row.
         */
        private void setLogoAndName(AccountData data, View convertView) {
            ImageView logo = (ImageView) convertView.findViewById(R.id.account_logo);
            TextView name = (TextView) convertView.findViewById(R.id.account_name);
            Bitmap bitmap = null;
            String dbName = mYNote.getYNoteDBName(data.userId);
            DataSource dataSource = new DataSource(mYNote, dbName);
            GroupUserMeta meta = dataSource.getGroupUserMetaById(data.userId);
            if (meta != null) {
                String path = dataSource.getUserInfoCache().getAbsolutePath(meta.genRelativePath());
                try {
                    bitmap = BitmapFactory.decodeFile(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closed before the bitmap is used; the decoded bitmap does not need the source to
            // stay open.
            dataSource.close();
            if (bitmap != null) {
                logo.setImageBitmap(bitmap);
            } else {
                // Without an avatar, an icon is chosen by login mode. For example, MODE_DINGDING
                // gives login_dingding, while MODE_URS, MODE_WX, MODE_ENTERPRISE_EMAIL and unknown
                // modes fall to the default icon.
                int logoId;
                switch (Integer.valueOf(data.loginMode)) {
                    case LoginResult.MODE_SINA:
                        logoId = R.drawable.login_sina_weibo;
                        break;
                    case LoginResult.MODE_QQ_CQQ:
                        logoId = R.drawable.login_qq_client;
                        break;
                    case LoginResult.MODE_QQ_WEIBO:
                        logoId = R.drawable.login_qq_weibo;
                        break;
                    case LoginResult.MODE_HUAWEI:
                        logoId = R.drawable.login_huawei;
                        break;
                    case LoginResult.MODE_DINGDING:
                        logoId = R.drawable.login_dingding;
                        break;
                    default:
                        logoId = R.drawable.button_login2_netease;
                        break;
                }
                logo.setImageResource(logoId);
            }
            name.setText(data.userName);
        }
    }
}
