/*
 * Turns shared content and explicit requests into note resources. initResourceAdder binds the host
 * activity as the IAddResource listener and gives ResourceAdder a callback that shows a progress
 * dialog and passes each finished resource to the activity. onActivityCreated feeds URIs from
 * ACTION_SEND or ACTION_SEND_MULTIPLE intents into the adder, and addResource does the same for
 * callers. Pressing back on the progress dialog sends a local broadcast, which this delegate
 * receives and turns into a cancel on the adder.
 */
package com.youdao.note.activity2.delegate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.youdao.corp.R;
import com.youdao.note.activity2.ResourceAdder;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;

import java.util.ArrayList;

public class AddResourceDelegate extends BaseDelegate implements BroadcastConfig.BroadcastCallback {
    private ResourceAdder mResourceAdder;
    private IAddResource listener;

    /**
     * Implemented by the host activity; the cast in initResourceAdder throws ClassCastException if
     * the activity does not implement it.
     */
    public interface IAddResource {
        void addResource(BaseResourceMeta resourceMeta);
    }

    public AddResourceDelegate() {
        setHasOptionsMenu(true);
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.DIALOG_CANCELED", this);
    }

    /**
     * Reports a back press through a local broadcast tagged with its own name, so onBroadcast can
     * tell it apart from other senders of the same action.
     */
    public static class ProcessingDialog extends YNoteProgressDialog {
        public final static String sProcessingDialogName = "ProcessingDialogName";

        public ProcessingDialog(Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {
            L.i(this, "Send broadcast : " + "com.youdao.note.action.DIALOG_CANCELED");
            Intent intent = new Intent("com.youdao.note.action.DIALOG_CANCELED");
            intent.putExtra(sProcessingDialogName, sProcessingDialogName);

            // sendBroadcastSync delivers to receivers before it returns, so the cancel reaches the
            // adder before super dismisses the dialog.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
            super.onBackPressed();
        }
    }

    private ResourceAdder.ResourceAddCallback mResourceAddCallback;


    public void initResourceAdder() {
        L.i(this, "Init ResourceAdder");
        // This runs again on every addResource call, so the listener, the callback and the adder
        // are fetched anew each time, and a dialog held by an earlier callback is not reused.
        listener = ((IAddResource) getYNoteActivity());
        mResourceAddCallback = new ResourceAdder.ResourceAddCallback() {
            private YNoteProgressDialog dialog;

            @Override
            public void onShowDialog() {
                // The dialog is built once per callback and only when an activity is attached;
                // with no activity, show does nothing.
                if (dialog == null && getActivity() != null) {
                    dialog = new ProcessingDialog(getActivity());
                    dialog.setMessage(getActivity().getText(R.string.loading_resource));
                }
                if (dialog != null) {
                    dialog.show();
                }
            }

            @Override
            public void onFinishOne(IResourceMeta resourceMeta) {
                listener.addResource((BaseResourceMeta) resourceMeta);
            }

            @Override
            public void onFinishAll(IResourceMeta resourceMeta) {

            }

            @Override
            public void onDismissDialog() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailed(Exception e) {

            }

            @Override
            public void onCancle() {

            }
        };
        mResourceAdder = ResourceAdder.getInstance(getYNoteActivity(), mResourceAddCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initResourceAdder();
        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // A single shared stream URI is passed with -1 as the note time and null as the
                // file name. The extras are read without a null check.
                Uri uri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                L.d(this, "uri is " + uri);
                mResourceAdder.addResourceFromUri(-1, null, uri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Parcelable> list = intent.getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
                // The Parcelable list is copied into a Uri array, which needs every element to be
                // a Uri.
                Uri[] uris = list.toArray(new Uri[0]);
                mResourceAdder.addResourceFromUri(-1, null, uris);
            }
        }
    }

    public void addResource(long noteTime, String fileName, Uri... uris) {
        initResourceAdder();
        mResourceAdder.addResourceFromUri(noteTime, fileName, uris);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBroadcast(Intent intent) {
        L.i(this, "Got broadcast : " + intent.getAction());
        if ("com.youdao.note.action.DIALOG_CANCELED".equals(intent.getAction())) {
            String dialogName = intent.getStringExtra(ProcessingDialog.sProcessingDialogName);
            if (ProcessingDialog.sProcessingDialogName.equals(dialogName)) {
                // Only cancel requests whose extra matches ProcessingDialog's name reach the
                // adder.
                mResourceAdder.onCancel(null);
            }
        }
    }
}
