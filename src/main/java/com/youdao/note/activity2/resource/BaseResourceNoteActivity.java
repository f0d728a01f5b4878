/*
 * Base for activities that edit a note resource, holding its meta and owner id. onCreate reads
 * both from the launching Intent, and saved instance state carries the meta across recreation.
 * cancleAndBack and finishAndBack end the activity with RESULT_CANCELED or RESULT_OK, and the OK
 * result carries the meta under "resourceMeta".
 */
package com.youdao.note.activity2.resource;

import android.content.Intent;
import android.os.Bundle;

import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.resource.BaseResourceMeta;

import java.io.Serializable;

public class BaseResourceNoteActivity<T extends BaseResourceMeta> extends
        LockableActivity {
    protected T resourceMeta = null;
    protected String mOwnerId = null;

    private static final String BUNDLE_RESOURCE_META = "resourceMeta";

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Unchecked cast to T; if the extra is absent, resourceMeta stays null.
            resourceMeta = (T) intent.getSerializableExtra(BUNDLE_RESOURCE_META);
            mOwnerId = intent.getStringExtra("ownerId");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so a saved meta replaces the one read from the Intent; mOwnerId is
        // not saved because onCreate reads it from the Intent again.
        Serializable meta = savedInstanceState.getSerializable(BUNDLE_RESOURCE_META);
        if (meta != null) {
            resourceMeta = (T) meta;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (resourceMeta != null)
            outState.putSerializable(BUNDLE_RESOURCE_META, resourceMeta);
    }

    /**
     * The result Intent carries no extras.
     */
    protected void cancleAndBack() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);        
        finish();
    }

    protected void finishAndBack() {
        Intent intent = new Intent();
        // Subclasses update resourceMeta before calling this, so the caller receives the edited
        // meta.
        intent.putExtra(BUNDLE_RESOURCE_META, resourceMeta);
        setResult(RESULT_OK, intent);
        finish();
    }
}
