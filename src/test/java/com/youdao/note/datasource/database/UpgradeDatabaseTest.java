/*
 * Writes a bare SQLite file in the version-1 groups schema, holding one row, then opens it through
 * YNoteDB. The upgraded groups columns must match those of a fresh database opened under another
 * name. The old row must still load as an unexpired group, with its new groupExpireTime column
 * holding 0.
 */
package com.youdao.note.datasource.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.note.data.group.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app is updated over a version-1 database: opening it upgrades the groups table to the same
 * columns a new install gets, and the groups already stored read back unexpired.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDatabaseTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> cols = new ArrayList<String>();
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                cols.add(c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("type"))
                        + " notnull=" + c.getInt(c.getColumnIndex("notnull"))
                        + " default=" + c.getString(c.getColumnIndex("dflt_value")));
            }
        } finally {
            c.close();
        }
        return cols;
    }

    @Test
    public void versionOneGroupsGetTheColumnsOfANewInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // The raw file is created under the name YNoteDB opens next, so YNoteDB meets an existing
        // database and not an empty one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v1user"), null);
        old.execSQL("create table groups ( _id long primary key, group_number varchar(512), title varchar(512), ownerID varchar(64), group_desc varchar(512), photo varchar(512), verification integer not null, memberCount long, create_time long, update_time long, unreadMsg long, latestSyncDraftTime long, is_dirty boolean not null default 0, is_deleted boolean not null default 0, group_type varchar(32) default 'normal', props text not null default '', orgId long default -1, isOrgExpired boolean not null default 0);");
        // verification is not null with no default, so the insert must set it; every other column
        // takes its default or null.
        old.execSQL("insert into groups (_id, title, verification) values (7, 'team', 0)");
        // Sets the database's user_version to 1, the version YNoteDB finds stored on open.
        old.setVersion(1);
        old.close();

        YNoteDB upgraded = new YNoteDB(context, "v1user");
        // A name with no file yet, so this database is created from scratch and gives the
        // reference columns.
        YNoteDB fresh = new YNoteDB(context, "newuser");
        try {
            assertEquals(columns(fresh.getReadableDatabase(), "groups"),
                    columns(upgraded.getReadableDatabase(), "groups"));
            Group group = upgraded.getGroupById(7);
            assertEquals("team", group.getGroupName());
            assertFalse(group.isGroupExpired());
            // groupExpireTime is not in the version-1 schema, so this count of 1 shows the upgrade
            // added it and filled the old row with 0.
            Cursor c = upgraded.getReadableDatabase().rawQuery("select count(*) from groups where groupExpireTime = 0", null);
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            c.close();
        } finally {
            // Both helpers are closed even when an assertion fails.
            upgraded.close();
            fresh.close();
        }
    }
}
