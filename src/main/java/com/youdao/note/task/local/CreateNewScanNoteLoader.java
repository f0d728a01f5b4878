/*
 * A loader that records a list of scanned images into a scan note. It either appends to the
 * existing note's JSON "imageList" or creates a new scan note with a generated title. For every
 * image it stores both the original and the rendered resource metas, adds a JSON entry naming
 * them, and then rewrites the note file as JSON with version and imageList before saving the note
 * row. It returns true only when every database write reports success.
 */
package com.youdao.note.task.local;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.loader.OneTimeAsyncTaskLoader;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.scan.ScanQuad;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewScanNoteLoader extends OneTimeAsyncTaskLoader<Boolean> {
	private YNoteApplication mYNote = YNoteApplication.getInstance();
	private DataSource mDataSource = mYNote.getDataSource();
	private List<ScanImageResData> mImageDatas;
	private YNoteActivity mActivity;
	private String mOwnerId;
	private String mNoteBookId;
	private String mNoteId;
	
	public CreateNewScanNoteLoader(YNoteActivity context, String ownerId,
			String noteBookId, String noteId, List<ScanImageResData> imageDatas) {
		super(context);
		mActivity = context;
		mOwnerId = ownerId;
		mNoteBookId = noteBookId;
		mNoteId = noteId;
		mImageDatas = imageDatas;
	}

	@Override
	protected void onStartLoading() {
		YDocDialogUtils.showLoadingDialog(mActivity);
		super.onStartLoading();
	}

	@Override
	public void deliverResult(Boolean data) {
		YDocDialogUtils.dismissLoadingDialog(mActivity);
		super.deliverResult(data);
	}

	@Override
	public Boolean loadInBackground() {
		try {
			JSONObject scan;
			JSONArray array;
			NoteMeta meta;
			Note note;
			// An existing note is used only when an id is given and its meta is found. Otherwise a
			// new note is built, even for an unknown non-null id.
			if (mNoteId != null && mDataSource.getNoteMetaById(mNoteId) != null) {
				meta = mDataSource.getNoteMetaById(mNoteId);
				note = mDataSource.getNote(meta);
				// An existing file without "imageList" throws JSONException, and the load returns
				// false.
				scan = new JSONObject(FileUtils.readFromFileAsStr(note.getAbslutePath()));
				array = scan.getJSONArray("imageList");
			}else {
				note = new Note(false);
				meta = note.getNoteMeta();
				meta.setDomain(NoteMeta.DOMAIN_FILE_DIR);
				meta.setTransactionId(IdUtils.genTransactionId());
				// The title is the localized prefix plus the current time plus ".scan".
				String title = mActivity.getString(R.string.ydoc_text_scan_note_prefix)
						+ StringUtils.getCurrentTimeForEmptyNoteName() + ".scan";
				meta.setTitle(title);
				meta.setNoteBook(mNoteBookId);
				meta.setEntryType(NoteMeta.EntryType.NOTE_SCAN);
				scan = new JSONObject();
				array = new JSONArray();
			}

			boolean ok = true;
			// Starts from the note's current length, so appending adds both image lengths to the
			// existing total.
			long length = meta.getLength();
			
			if (mImageDatas != null && mImageDatas.size() > 0) {
				for (ScanImageResData image : mImageDatas) {
					ScanImageResourceMeta origImgResMeta = image
							.getOriginImageResourceMeta();
					origImgResMeta.setDownloaded(true);
					origImgResMeta.setNoteId(note.getNoteId());

					ScanImageResourceMeta renImgResMeta = image
							.getRenderImageResourceMeta();
					renImgResMeta.setDownloaded(true);
					renImgResMeta.setNoteId(note.getNoteId());
					length += origImgResMeta.getLength()
							+ renImgResMeta.getLength();
					try {
						// Each image pair gets its own transaction. With `&=` both sides still
						// evaluate, but once ok is false no later transaction is marked
						// successful, so later pairs are not committed. Within a pair, a failed
						// original insert skips the rendered one.
						mDataSource.beginTransaction();
						ok &= mDataSource
								.insertOrUpdateResourceMeta(origImgResMeta)
								&& mDataSource
										.insertOrUpdateResourceMeta(renImgResMeta);
						if (ok) {
							mDataSource.setTransactionSuccessful();
						}
					} finally {
						mDataSource.endTransaction();
					}

					// The JSON entry is added even when the pair's database write failed.
					JSONObject json = new JSONObject();
					json.put("OriginImageName",
							origImgResMeta.getResourceId());
					json.put("RenderImageName", renImgResMeta.getResourceId());
					json.put("enhanceType", image.getEnhanceType());
					// userQuad
					ScanQuad userQuad = image.getScanQuad();
					if (userQuad != null) {
						json.put("userQuad",
								image.getScanQuad().toString());
					}

					array.put(json);
				}
			}
			// The version is always written as "2.0", replacing any value read from an existing
			// note.
			scan.put("version", "2.0");
			scan.put("imageList", array);

			meta.setDirty(true);
			meta.setLength(length);
			// The transaction time and modify time share one timestamp.
			long modifyTime = System.currentTimeMillis();
			meta.setTransactionTime(modifyTime);
			meta.setModifyTime(modifyTime);

			String path = note.getAbslutePath();
			// The file is written before the note row, so if insertOrUpdateNote fails the new file
			// remains while false is returned.
			FileUtils.saveToFile(path, scan.toString());
			ok &= mDataSource.insertOrUpdateNote(note);
			return ok;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

}
