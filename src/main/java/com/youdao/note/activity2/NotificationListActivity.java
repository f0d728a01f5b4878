/*
 * Shows the notifications held in the local notification cache as a list and opens one when its
 * row is tapped. onCreate marks the notification center area flag as set, reads all cached
 * NotificationData into mDatas once, and then shows either the list area or the empty area
 * depending on whether anything was found. The activity is its own IGetView, so the adapter calls
 * getView to bind each row, and getView reads row contents by position straight from mDatas.
 * Tapping a row clears the matching system notification and starts either a text viewer or a web
 * view for that entry.
 */
package com.youdao.note.activity2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.NotificationData;
import com.youdao.note.data.adapter.IGetView;
import com.youdao.note.data.adapter.ListDataAdapter;
import com.youdao.note.datasource.localcache.NotificationCache;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class NotificationListActivity extends LockableActivity implements IGetView,
        ActivityConsts.INTENT_EXTRA {
    private NotificationCache mNotificationCache;
    /**
     * Snapshot taken once in onCreate. The adapter wraps this same array through Arrays.asList, so
     * its positions match the indices getView uses here.
     */
    private NotificationData[] mDatas;
    private ListView mListView;
    private View mListArea;
    private View mEmptyArea;
    private ListDataAdapter<NotificationData> mNotificationAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mYNote.getNotificationCenterArea()) {
            mYNote.setNotificationCenterArea(true);
        }
        setContentView(R.layout.activity2_notification_list);
        setTitle(R.string.notification_center);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mNotificationCache = mYNote.getDataSource().getNotificationCache();
        mDatas = mNotificationCache.getAllData();
        mListView = (ListView) findViewById(android.R.id.list);
        UIUtilities.setNeverOverScroll(mListView);
        mListArea = findViewById(R.id.list_area);
        mEmptyArea = findViewById(R.id.empty_area);
        // A null or empty result gets an adapter over a fresh empty list, so the null array is
        // never wrapped and only the empty area is visible.
        if (mDatas != null && mDatas.length > 0) {
            mNotificationAdapter = ListDataAdapter.createAdapter(Arrays.asList(mDatas), this);
            mListArea.setVisibility(View.VISIBLE);
            mEmptyArea.setVisibility(View.GONE);
        } else {
            mNotificationAdapter = ListDataAdapter.createAdapter(new ArrayList<NotificationData>(), this);
            mListArea.setVisibility(View.GONE);
            mEmptyArea.setVisibility(View.VISIBLE);
        }
        mListView.setAdapter(mNotificationAdapter);
    }

    /**
     * Builds the styled row summary: the post date without the hour in blue, then the summary in
     * grey. The summary is HTML-escaped first, so text such as a<b shows literally instead of
     * being read as a tag by Html.fromHtml.
     */
    public Spanned getFormattedSummary (long time, String summary){
        return Html.fromHtml(
                "<font color='#1D93DD'>"+
                        StringUtils.getDateWithoutHour(time)+
                        "</font>  <font color='#666666'>"+TextUtils.htmlEncode(summary)+"</font>");

    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent){
        final ViewHolder holder;
        // Inflation and the findViewById lookups run only for a new row. Recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this).inflate(R.layout.notification_list, null);
            holder.line = (LinearLayout) convertView.findViewById(R.id.line);
            holder.title=(TextView)convertView.findViewById(R.id.note_title);
            holder.summary=(TextView)convertView.findViewById(R.id.summary);
            convertView.setTag(holder);
            YNoteFontManager.setTypeface(convertView);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }


        holder.title.setText(mDatas[position].getTitle());
        holder.summary.setText(getFormattedSummary(mDatas[position].getPostTime(),mDatas[position].getSummary()));
        final LinearLayout line = holder.line;
        // A new listener is set on every bind, so position always refers to the entry this view
        // currently shows, not one from an earlier bind.
        holder.line.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mLogRecorder.addTime("ViewMessageCenterPushTimes");
                mLogReporter.addLog(LogType.ACTION, "ViewMessageCenterPush");
                NotificationData data = mDatas[position];
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag is built from the cache's data path plus the notification id, and the id
                // is narrowed to int. The cancel therefore only matches a system notification
                // posted with that same tag and id.
                String tag = "tag"+mNotificationCache.getDataPath() + File.separatorChar + data.getId();
                notificationManager.cancel(tag, (int) data.getId());
                // Entries with content text open SingleNotificationActivity with the title, id and
                // text passed as extras. Entries without text open their content URL in
                // SharedWebViewActivity, which is skipped with a toast when there is no network.
                Intent intent = new Intent(NotificationListActivity.this,
                        (!TextUtils.isEmpty(data.getContentText()))?SingleNotificationActivity.class:SharedWebViewActivity.class);
                if(!TextUtils.isEmpty(data.getContentText())){
                    intent.putExtra("notification_title",data.getTitle());
                    intent.putExtra("notification_id",data.getId());
                    intent.putExtra("notification_text",data.getContentText());
                }else{
                    if(!mYNote.isNetworkAvailable()){
                        UIUtilities.showToast(getBaseContext(), R.string.network_error);
                        return;
                    }
                    intent.putExtra("key_url",data.getContentUrl());
                }
                startActivity(intent);
            }
        });

        // Focus, for example from key navigation, swaps the row between the pressed drawable and a
        // plain white background.
        holder.line.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    line.setBackgroundResource(R.drawable.item_pressed);
                }else{
                    line.setBackgroundColor(Color.WHITE);
                }
            }
        });
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Holds a row's child views so a recycled row can be rebound without looking them up again.
     */
    public final class ViewHolder{
        public LinearLayout line;
        public TextView title;
        public TextView summary;
    }

}
