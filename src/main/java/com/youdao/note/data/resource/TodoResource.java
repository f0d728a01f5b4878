package com.youdao.note.data.resource;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.broadcast.TodoReceiver;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.IConnectDatabase;
import com.youdao.note.datasource.database.DBUtils;
import com.youdao.note.datasource.localcache.AbstractLocalCache;
import com.youdao.note.task.network.GetTodosTask;
import com.youdao.note.utils.AlarmUtils;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.editor.HTMLUtils;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoResource extends AbstractResource<TodoResourceMeta> implements
        GetTodosTask.ITodoField, IConnectDatabase {

    final static public String sArrow = "file:///android_asset/arrow.png";

    /**
     * Built with the private no-argument constructor, so the defaults of the meta constructor
     * (unbounded end time, current timestamps, empty content) are not applied here; fields hold
     * Java zero values, except the group id, which is "".
     */
    public static final TodoResource sEmptyInstence = new TodoResource();

    private static final long serialVersionUID = -7740279439611551470L;

    /**
     * Never null: the field initializer and setGroupId both map a missing id to "".
     */
    private String mGroupId = "";
    private int mPos;

    private boolean mChecked;
    /**
     * The stored flag alone does not schedule anything; isRemind also requires the item to be
     * unchecked.
     */
    private boolean mRemind;

    /**
     * Held in milliseconds locally and in the database, but in seconds in the JSON form.
     */
    private long mCreatetime;
    private long mModifyTime;
    private int mAlarmType;
    private String mContent;

    /**
     * Start, end and interval are millisecond values fed to AlarmUtils and to the alarm clamp in
     * getNextAlarmTime.
     */
    private long mStartTime;
    private long mEndTime;
    private long mInterval;
    private int mNotifiers;
    private String mSubject;


    /**
     * Throws JSONException when any of checked, remind, content, type or start is absent, because
     * padFromJson reads those keys without a has() check.
     */
    public static TodoResource fromJson(TodoResourceMeta meta, JSONObject json) throws JSONException {
        TodoResource ret = new TodoResource(meta);
        ret.padFromJson(json);
        return ret;
    }

    /**
     * Never returns null: if the query finds no row, the object keeps the constructor defaults.
     */
    public static TodoResource fromDb(TodoResourceMeta meta, DataSource datasource) {
        TodoResource ret = new TodoResource(meta);
        datasource.doQuery(ret);
        return ret;
    }

    public static TodoResource createNew(TodoResourceMeta meta) {
        return new TodoResource(meta);
    }

    private TodoResource(TodoResourceMeta meta) {
        super(meta);
        mPos = 0;
        mChecked = false;
        mRemind = false;
        mContent = "";
        mAlarmType = 0;
        mStartTime = 0;
        // Long.MAX_VALUE means no end, so the custom-repeat clamp in getNextAlarmTime never
        // triggers.
        mEndTime = Long.MAX_VALUE;
        mInterval = 0;
        mNotifiers = NotifiersTypeMask.NONE;
        mSubject = "";
        mCreatetime = System.currentTimeMillis();
        mModifyTime = System.currentTimeMillis();
    }

    /**
     * Optional keys that are absent keep the constructor defaults, except the two timestamps,
     * which fall back to the current time.
     */
    private void padFromJson(JSONObject todo) throws JSONException {
        if(todo.has("pos"))
            mPos = todo.getInt("pos");
        mChecked = todo.getBoolean("checked");
        mRemind = todo.getBoolean("remind");
        mContent = todo.getString("content");
        mAlarmType = todo.getInt("type");
        mStartTime = todo.getLong("start");
        if(todo.has("end"))
            mEndTime = todo.getLong("end");
        if(todo.has("interval"))
            mInterval = todo.getLong("interval");
        if(todo.has("notifiers"))
            mNotifiers = todo.getInt("notifiers");
        if(todo.has("subject"))
            mSubject = todo.getString("subject");
        if(todo.has("createtime"))
            mCreatetime = todo.getLong("createtime")*1000;
        else
            mCreatetime = System.currentTimeMillis();

        if(todo.has("modifytime"))
            mModifyTime = todo.getLong("modifytime")*1000;
        else
            mModifyTime = System.currentTimeMillis();
    }



    public static final String sHtmlClass = "ynote_todo_item";
    public static final String sCheckedImage = "file:///android_asset/check_mark.png";
    public static final String sUnCheckedImage = "file:///android_asset/uncheck_mark.png";
    public static final String sTitle = "ynote_todo_title";
    public static final String sTitleChecked = "ynote_todo_title_checked";

    private final static String TEMPLATE_SUBTITLE = "<div class=\"ynote_todo_subtitle\">%s</div>";
    /**
     * Placeholders in order: checkbox image URL, optional "checked" attribute, title CSS class,
     * title text, then the subtitle div.
     */
    private final static String TEMPLATE_TODO_CON =
            "<div class=\"div_table_center\"><img class=\"ynote_checkbox\" src=\"%s\" %s onclick=\"toggleCheckTodo(this)\" /></div>"
            + "<div class=\"ynote_todo_titles\"><div class=\"div_table_center\"><div class=\"%s\">%s</div>%s</div>"
            + "<div class=\"div_table_center\"><img class=\"ynote_go\" src=\"file:///android_asset/arrow.png\"></div></div>";

    public void persist(DataSource dataSource) {
        meta.setDownloaded(true);
        dataSource.insertOrUpdateResourceMeta(meta);
        dataSource.doAdd(this);
        cancelALarm();
        setAlarm();
    }

    public void remove(DataSource dataSource) {
        // Runs first, because the PendingIntent is rebuilt from the meta's resource id and the
        // current start time; the alarm matched is the one that was built with that same start
        // time.
        cancelALarm();
        dataSource.deleteResourceMeta(getMeta());
        dataSource.doRemove(this);
    }

    @Deprecated @Override
    protected AbstractLocalCache getLocalCache() {
        throw new RuntimeException("persist todo in database, deprecate this");
    }

    public void setAlarm(){
        // Clears any earlier alarm first, so calling this repeatedly leaves at most one alarm per
        // resource id and start time.
        cancelALarm();
        if (isRemind()) {
            long time = getNextAlarmTime();
            if (time > System.currentTimeMillis() && time != -1l)
                AlarmUtils.setWakeUpAlarm(time, getPendingIntent());
        }
    }

    public void cancelALarm(){
        AlarmUtils.cancelAlarm(getPendingIntent());

    }

    /**
     * The request code comes from the resource id and the start time cast to int. Set and cancel
     * only refer to the same alarm when both see the same id and start time.
     */
    private PendingIntent getPendingIntent(){
        Context context = YNoteApplication.getInstance();
        Intent intent = new Intent(context, TodoReceiver.class);
        intent.putExtra("resourceid", getMeta()
                .getResourceId());
        intent.putExtra("noteid", getMeta().getNoteId());
        PendingIntent pIntent = PendingIntent.getBroadcast(context,
                AlarmUtils.computeRequestIdFromResourceId(getMeta().getResourceId(), (int) getStartTime()),
                intent, 0);
        return pIntent;
    }

    private TodoResource(){}

    /**
     * Returns -1 when isRemind is false; otherwise it asks AlarmUtils for the next occurrence and
     * then adjusts it by alarm type.
     */
    public long getNextAlarmTime() {
        long time = -1l;
        if (isRemind()) {
            time = AlarmUtils.getNextTime(mStartTime, mInterval, mAlarmType);
            // type 5: repeat until end time; type 0: once only
            if (mAlarmType == AlarmUtils.AlarmType.CUSTOM && time > mEndTime) {
                if (mInterval == 0l)
                    time = mStartTime;
                else {
                    long count = (mEndTime - mStartTime) / mInterval;
                    time = mStartTime + mInterval * count;
                }
            } else if (mAlarmType == AlarmUtils.AlarmType.ONCE)
                time = mStartTime;
        }
        return time;
    }

    public String getNextAlarmTimeStr() {
        // Also formats the -1 sentinel; toLTagNode only calls this when isRemind holds, so the
        // sentinel does not reach the view.
        return StringUtils.getPrettyTime4(getNextAlarmTime());
    }

    /**
     * Shared by the setters, so any edit is picked up as a pending change and gets a fresh modify
     * time.
     */
    private void dirtyMeta(){
        getMeta().setDirty(true);
        mModifyTime = System.currentTimeMillis();
    }

    public void setPos(int pos) {
        mPos = pos;
        dirtyMeta();
    }

    public int getPos() {
        return mPos;
    }

    public void setRermind(boolean remind) {
        this.mRemind = remind;
        dirtyMeta();
    }

    public boolean isRemind() {
        return mRemind && !mChecked;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
        dirtyMeta();
    }

    public long getCreatetime() {
        return mCreatetime;
    }
    public long getModifyTime() {
        return mModifyTime;
    }

    public void setAlarmType(int mAlarmType) {
        this.mAlarmType = mAlarmType;
        dirtyMeta();
    }

    public int getAlarmType() {
        return mAlarmType;
    }

    public void setStartTime(long StartTime) {
        this.mStartTime = StartTime;
        dirtyMeta();
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long mEndTime) {
        this.mEndTime = mEndTime;
        dirtyMeta();
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long mInterval) {
        this.mInterval = mInterval;
        dirtyMeta();
    }

    public int getNotifiers() {
        return mNotifiers;
    }

    public void setNotifiers(int mNotifiers) {
        this.mNotifiers = mNotifiers;
        dirtyMeta();
    }

    public String getContent() {
        return mContent;
    }

    public String getContentUnescaped() {
        // Reverses the HTML escaping only; newlines removed on input are not restored.
        return HTMLUtils.unescapeHtml(mContent);
    }

    /**
     * Newlines become spaces before escaping, e.g. "a\nb<c" is stored as "a b&lt;c" if escapeHtml
     * escapes '<'. Null or empty input is stored as given.
     */
    public void setContentUnsecaped(String content) {
        this.mContent = content;
        if (!TextUtils.isEmpty(mContent)) {
            mContent = mContent.replaceAll("\n", " ");
            mContent = HTMLUtils.escapeHtml(mContent);
        }
        dirtyMeta();
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Does not call dirtyMeta, so a group change alone is not flagged as a pending edit.
     */
    public void setGroupId(String id) {
        if(id!=null)
            mGroupId = id;
        else
            mGroupId = "";
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String mSubject) {
        this.mSubject = mSubject;
        dirtyMeta();
    }

    /**
     * Numeric times are written as strings, and timestamps are cut to seconds, e.g. 1700000123456
     * ms becomes "1700000123". Returns "" if building the JSON fails.
     */
    public String toJsonString(){
        String ret = "";
        try{
            JSONObject mJson = new JSONObject();
            mJson.put("pos", mPos);
            mJson.put("checked",  mChecked);
            mJson.put("remind",  mRemind);
            mJson.put("content",  mContent);
            mJson.put("type",  mAlarmType);
            mJson.put("start",  String.valueOf(mStartTime));
            mJson.put("end",  String.valueOf(mEndTime));
            mJson.put("interval",  String.valueOf(mInterval));
            mJson.put("notifiers",  mNotifiers);
            mJson.put("subject",  mSubject);
            mJson.put("createtime",  String.valueOf(mCreatetime/1000));
            mJson.put("modifytime",  String.valueOf(mModifyTime/1000));
            ret = mJson.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public TagNode toLTagNode() {
        String subtitlediv;
        // The subtitle shows the next alarm time only while the item is reminding; otherwise the
        // div is left empty.
        if(isRemind())
            subtitlediv = String.format(TEMPLATE_SUBTITLE, getNextAlarmTimeStr());
        else
            subtitlediv = String.format(TEMPLATE_SUBTITLE, "");
        String str = String.format(TEMPLATE_TODO_CON,
                isChecked() ? sCheckedImage : sUnCheckedImage,
                isChecked() ? "checked" : "",
                isChecked() ? TodoResource.sTitleChecked : TodoResource.sTitle,
                getContent(),
                subtitlediv
                );
        // The formatted markup goes in as one content node, with getContent() inserted without
        // further escaping; the escaping done in setContentUnsecaped keeps user text from becoming
        // tags.
        ContentNode content = new ContentNode(str);
        TagNode ret = new TagNode("div");
        ret.setAttribute("class", TodoResource.sHtmlClass);
        ret.setAttribute("id", getResourceId());
        ret.setAttribute("onClick", "viewTodoGroup(this)");
        ret.addChild(content);
        return ret;
    }

    public interface NotifiersTypeMask{
        /**
         * Default for mNotifiers; no other mask bits are declared here.
         */
        public int NONE = 0;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TodoResource)) {
            return false;
        }

        TodoResource r = (TodoResource) o;
        return TextUtils.equals(getResourceId(), r.getResourceId());
    }

    @Override
    public int hashCode() {
        // Falls back to identity hashing when the id is null or empty; otherwise it hashes the id,
        // in line with equals.
        return TextUtils.isEmpty(getResourceId()) ?
                super.hashCode() : getResourceId().hashCode();
    }

    // IConnectDatabase
    @Override
    public void addOrUpdate(SQLiteDatabase writableDatabase) {
        DBUtils.replaceValues(writableDatabase, getTableName(),
                getContentValues());
    }

    @Override
    public int remove(SQLiteDatabase writableDatabase) {
        // Returns the number of rows deleted, 0 when no row has this id, or -1 if the delete
        // throws.
        int result = -1;
        try {
            result = writableDatabase.delete(getTableName(), "id = ?", new String[]{getResourceId()});
        } catch (Exception e) {
            L.e(this, "remove id from table " + getTableName() + " failed", e);
        }
        return result;
    }

    @Override
    public boolean query(SQLiteDatabase writableDatabase) {
        boolean result = false;
        // Looks up the row by resource id; the group id is restored from the "gid" column here,
        // although padFromJson never sets it.
        Cursor cursor = writableDatabase.query(getTableName(), null,
                "id = ?", new String[] { getResourceId() }, null, null,
                null, null);
        if (cursor != null) {
            try {
                // Only the first row is read; with no row the method returns false and leaves the
                // fields unchanged.
                if (cursor.moveToFirst()) {
                    CursorHelper cursorHelper = new CursorHelper(cursor);
                    mChecked = cursorHelper.getBoolean("checked");
                    mContent = cursorHelper.getString("content");
                    mCreatetime = cursorHelper.getLong("createtime");
                    mEndTime = cursorHelper.getLong("end");
                    mInterval = cursorHelper.getLong("interval");
                    mNotifiers = cursorHelper.getInt("notifiers");
                    mAlarmType = cursorHelper.getInt("type");
                    mRemind = cursorHelper.getBoolean("remind");
                    mModifyTime = cursorHelper.getLong("modifytime");
                    mStartTime = cursorHelper.getLong("start");
                    mSubject = cursorHelper.getString("subject");
                    mPos = cursorHelper.getInt("pos");
                    mGroupId = cursorHelper.getString("gid");
                    result = true;
                }
            } catch (Exception e) {
                // A failure part-way through leaves the fields that were already read overwritten,
                // and the result stays false.
                L.e(this,"Initialize transit settings failed",e);
            }finally {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void createTable(SQLiteDatabase writableDatabase) {
        writableDatabase.execSQL(getSchema());
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", getResourceId());
        contentValues.put("gid", mGroupId);
        contentValues.put("content", mContent);
        contentValues.put("subject", mSubject);
        contentValues.put("checked", mChecked);
        contentValues.put("remind", mRemind);
        contentValues.put("type", mAlarmType);
        contentValues.put("start", mStartTime);
        contentValues.put("end", mEndTime);
        contentValues.put("interval", mInterval);
        contentValues.put("notifiers", mNotifiers);
        contentValues.put("createtime", mCreatetime);
        contentValues.put("modifytime", mModifyTime);
        contentValues.put("pos", mPos);
        return contentValues;
    }

    @Override
    public String getSchema() {
        StringBuffer schema = new StringBuffer("create table if not exists ");
        schema.append(getTableName()).append("(id varchar(128) not null primary key, ")
                .append("gid varchar(128) not null default '', ")
                .append("subject text not null default '', ")
                .append("content text not null default '', ")
                .append("checked boolean not null, ")
                .append("remind boolean not null, ")
                .append("type integer not null, ")
                .append("notifiers integer not null, ")
                .append("pos integer not null, ")
                .append("start bigint not null, ")
                .append("end bigint not null, ")
                .append("interval bigint not null, ")
                .append("createtime bigint not null, ")
                .append("modifytime bigint not null ")
                .append(" );");
        return schema.toString();
    }

    @Override
    public String getTableName() {
        return "todo";
    }

    /**
     * Logs each to-do meta with its loaded id and content, reading every item from the table one
     * query at a time.
     */
    public static void trace(DataSource ds){
        for(BaseResourceMeta meta : ds.getResourceMetasByType(ResourceConsts.TYPE_TODO)){
            TodoResource t = TodoResource.fromDb((TodoResourceMeta)meta, ds);
            if(t==null)
                L.e(TodoResource.class,"todo lost : " + meta.getResourceId());
            else
                L.i(TodoResource.class, "dump todos : " + t.getResourceId()+":"+t.getContent());
        }
    }
}
