/*
 * A confirmation dialog that switches a notebook's offline flag in local storage. The notebook is
 * read from the arguments under KEY_EXTRA_NOTEBOOK. If it is already offline, the dialog offers to
 * stop offline mode, and otherwise to start it; in each case it also marks the first close or
 * first open in the application. The ok listener rewrites the notebook meta inside one
 * transaction, moving the notebook under the mobile default folder when the parent check fails,
 * then shows a toast and dismisses. A registered OnDialogDismissListener is called on every
 * dismissal.
 */
package com.youdao.note.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.YdocUtils;

/**
 * Offline dialog to open or stop offline mode of the selected noteBook.
 */
public class OfflineDownloadToastDialog extends YNoteDialogFragment {

	/**
	 * The key of the offline notebook extra.
	 */
	public static final String KEY_EXTRA_NOTEBOOK = "key_extra_notebook";

	private NoteBook mNotebook;
	private YNoteApplication mYNote;
	private DataSource mDataSource;
	private OnDialogDismissListener mListener;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Listener for stopping offline mode
		DialogInterface.OnClickListener closeOfflineListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pid = mNotebook.getParentID();
				// The parent fix-up, the flag change and the write form one transaction. It is
				// marked successful only if setTransactionSuccessful is reached, and
				// endTransaction in finally still runs when a step throws.
				mDataSource.beginTransaction();
				try {
					if (!YdocUtils.checkParentExistWhenUpdate(mDataSource, pid)) {
						mNotebook.setParentID(YNoteApplication.getInstance().getMobileDefaultFolderId());
					}
					mNotebook.setOffline(false);
					mDataSource.insertOrUpdateNoteBookMeta(mNotebook);
					mDataSource.setTransactionSuccessful();
				} finally {
					mDataSource.endTransaction();
				}
				UIUtilities.showToast(getActivity(), R.string.offline_stopped);
				if (dialog != null) {
					dismiss();
				}
			}
		};

		// Listener for starting offline mode
		DialogInterface.OnClickListener openOfflineListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mYNote.resetDownloadNotesFlag();
				String pid = mNotebook.getParentID();
				// Open offline notebook mode.
				mDataSource.beginTransaction();
				try {
					if (!YdocUtils.checkParentExistWhenUpdate(mDataSource, pid)) {
						mNotebook.setParentID(YNoteApplication.getInstance().getMobileDefaultFolderId());
					}
					mNotebook.setOffline(true);
					mDataSource.insertOrUpdateNoteBookMeta(mNotebook);
					mDataSource.setTransactionSuccessful();
				} finally {
					mDataSource.endTransaction();
				}
				UIUtilities.showToast(getActivity(), R.string.offline_started);
				// Only the open path records a usage count and an action log; the close path
				// records neither.
				mYNote.getLogRecorder().addTime("OpenOfflineTimes");
				LogReporter.getInstance().addLog(LogType.ACTION, "OpenOffline");
				if (dialog != null) {
					dismiss();
				}
			}
		};

		// Listener for Cancel button
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dismiss();
				}
			}
		};
		
		// These fields are set here, after the listeners are created, which works because the
		// listeners read them only when clicked.
		mNotebook = (NoteBook) getArguments().getSerializable(KEY_EXTRA_NOTEBOOK);
		mYNote = YNoteApplication.getInstance();
		mDataSource = mYNote.getDataSource();

		YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
		// When the notebook is null, no positive button is added, so only cancel is shown.
		if(mNotebook != null) {
			if(mNotebook.isOffline()) {
				mYNote.setFirstCloseOfflineNoteBook();
				builder.setTitle(R.string.offline_stopped_dialog_title);
				builder.setMessage(R.string.offline_stopped_dialog_content);
				builder.setPositiveButton(R.string.ok, closeOfflineListener);
			} else {
				mYNote.setFirstOpenOfflineNoteBook();
				builder.setTitle(R.string.offline_started_dialog_title);
				builder.setMessage(R.string.offline_started_dialog_content);
				builder.setPositiveButton(R.string.ok, openOfflineListener);
			}
		}
		
		builder.setNegativeButton(R.string.cancel, cancelListener);
		return builder.create();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is notified before the base class handles the dismissal.
		if (mListener != null) {
			mListener.onDialogDiamiss();
		}
		super.onDismiss(dialog);
	}

	/**
	 * Set the dialog listener.
	 * @param listener
	 */
	public void setOnDialogDismissListener(OnDialogDismissListener listener) {
		mListener = listener;
	}

	/**
	 * The interface of the dialog dismiss listener.
	 * When the dialog dismissed, the callback method is triggered.
	 *
	 */
	public interface OnDialogDismissListener {
		public void onDialogDiamiss();
	}

}
