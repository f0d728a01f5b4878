package com.youdao.note.data;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class GroupNoteDraft extends NoteDraft {
	
	/**
	 * A fixed serialVersionUID keeps draft files that were written earlier readable by Java
	 * serialization, as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 3559627310815991870L;

	/**
	 * Group the draft belongs to; it stays 0 until set by the copy constructor or setGroupId.
	 */
	private long mGroupId = 0;
	/**
	 * Version copied from the note meta; convertToNote negates it when it is positive.
	 */
	private int mVersion = 0;
	/**
	 * Copied from GroupNoteMeta.isDraft() by the copy constructor.
	 */
	private boolean mIsServerDraft = false;

	
	/**
	 * mIsGroup is the inherited flag that marks this draft as a group draft.
	 */
	public GroupNoteDraft() {
		mIsGroup = true;
	}
	
	/**
	 * Copies only title, id, notebook, group, version and the server-draft flag; the body is not
	 * taken from the meta.
	 */
	public GroupNoteDraft(GroupNoteMeta groupNoteMeta) {
		setTitle(groupNoteMeta.getTitle());
		setNoteId(groupNoteMeta.getNoteId());
		setNoteBook(groupNoteMeta.getNoteBook());
		setGroupId(groupNoteMeta.getGroupId());
		setVersion(groupNoteMeta.getVersion());
		setServerDraft(groupNoteMeta.isDraft());
		
		mIsGroup = true;
	}
	
	public void setServerDraft(boolean bool) {
		mIsServerDraft = bool;
	}
	
	public boolean isServerDraft() {
		return mIsServerDraft;
	}
	
	public void setGroupId(long groupId) {
		this.mGroupId = groupId;
	}
	
	public long getGroupId() {
		return this.mGroupId;
	}


	public void setVersion(int version) {
		this.mVersion = version;
	}
	

	public int getVersion() {
		return this.mVersion;
	}
	

	@Override
	public String getDraftFileName() {
		// Builds <external files dir>/YNoteFiles/<user id with dots replaced by
		// underscores>/crashedGroupNote.draft and creates the directory if needed, e.g. user "a.b"
		// gives .../YNoteFiles/a_b/crashedGroupNote.draft.
		String dataRoot = YNoteApplication.getInstance().getExFileDir().getPath() + "/YNoteFiles";
		String usrId = YNoteApplication.getInstance().getUserId_2();
		dataRoot += "/" + usrId.replace(".", "_");
		
		File logdir = new File(dataRoot);
		if(!logdir.exists())
			logdir.mkdirs();
		
		return dataRoot + "/crashedGroupNote.draft";
	}
	
	
	/**
	 * Returns true only if a draft was read, every listed resource exists and was stored, and the
	 * group note was inserted. A missing draft or any exception discards the draft and returns
	 * false, while a resource failure returns false and leaves the draft file in place.
	 */
	public static synchronized boolean convertToNote() {
		NoteDataUnderEdit noteDataUnderEdit = new NoteDataUnderEdit();
		YNoteApplication yNoteApp = YNoteApplication.getInstance();
		DataSource dataSource = yNoteApp.getDataSource();
		boolean succeed = true;
		
		try {
			// The four lists of noteDataUnderEdit are passed in to be filled from the draft file;
			// a null result means there is no usable draft.
			GroupNoteDraft ndDraft = DraftManager.readGroupNoteFromDraftFile(
					noteDataUnderEdit.mResourceMetaList,
					noteDataUnderEdit.mRemovedResMetaList,
					noteDataUnderEdit.mNewTodoGroups,
					noteDataUnderEdit.mEditedTodogroups);
			

			if (ndDraft != null) {
				// Reuses the stored meta for this id and version when it exists, so fields such as
				// the creator survive; otherwise it starts from a new GroupNoteMeta.
				GroupNoteMeta noteMeta = dataSource.getGroupNoteMetaById(ndDraft.getNoteId(), ndDraft.getVersion());
				if (noteMeta == null) {
					noteMeta = new GroupNoteMeta(false);
				}
				
				noteMeta.setNoteId(ndDraft.getNoteId());
				noteMeta.setNoteBook(ndDraft.getNoteBook());
				
				noteDataUnderEdit.oriNoteBookId = noteMeta.getNoteBook();
				noteDataUnderEdit.mNoteBookId = noteMeta.getNoteBook();
				
				noteMeta.setTitle(ndDraft.getTitle());
				noteMeta.setGroup(ndDraft.getGroupId());
				noteMeta.setVersion(ndDraft.getVersion());
				noteMeta.setDirty(true);
				// A positive version is stored negated, e.g. 5 becomes -5; zero or an already
				// negative value is left as is.
				if (noteMeta.getVersion() > 0)
					noteMeta.setVersion(-noteMeta.getVersion());
				noteMeta.setModifyTime(System.currentTimeMillis());
				
				GroupUserMeta userMeta = dataSource.getGroupUserMetaById(yNoteApp.getUserId_2());
				// The creator is filled in only when the meta has none, but the modifier is always
				// set to the current user.
				if (noteMeta.getCreator() == null) {
				    noteMeta.setCreator(userMeta);
				}
				noteMeta.setModifier(userMeta);
				
				String noteBody = ndDraft.getBody();
				int editMode = ndDraft.getEditorMode();
				
				if (!TextUtils.isEmpty(noteBody)) {
					if (editMode == YNoteRichEditor.MODE_RICH_HTML_WEB_EDITOR) {
						Map<String, BaseResourceMeta> brMap = new HashMap<String, BaseResourceMeta>();
						for (BaseResourceMeta brm : noteDataUnderEdit.mResourceMetaList)
							brMap.put(brm.getResourceId(), brm);
						Map<String, TodoGroup> tgMap = new HashMap<String, TodoGroup>();
						for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups)
							tgMap.put(tg.getId(), tg);
						for (TodoGroup tg : noteDataUnderEdit.mEditedTodogroups)
							tgMap.put(tg.getId(), tg);
						YNoteRichEditor.EditorDataSource eds = new YNoteRichEditor.EditorDataSource(brMap, tgMap);
						// The converter reports attachments no longer present, and the callback
						// moves each one from the resource list to the removed list so the loop
						// below does not store it.
						noteBody = HTMLUtils.convertDraftHtmlToBody(noteBody, eds, noteMeta.getNoteId(), new ConvertCallBack() {
							@Override
							public void onAttachmentRemoved(BaseResourceMeta brm) {
								noteDataUnderEdit.mResourceMetaList.remove(brm);
								noteDataUnderEdit.mRemovedResMetaList.add(brm);
							}
						});
						noteBody = HTMLUtils.convertEditorHtmlToLocal(noteBody, eds);
					} else if (editMode == YNoteRichEditor.MODE_NATIVE_EDITOR) {
						if(!TextUtils.isEmpty(noteBody)){
							noteBody = noteBody.replaceAll("\n","<br />");
						}
					}
					// The summary goes through server HTML, then plain text, then extractSummary
					// with a limit of 100; it is left unset when the body is empty.
					String summary = HTMLUtils.convertToServerHtml(noteBody, noteMeta.getNoteId(), String.valueOf(noteMeta.getGroupId()));
					summary = HTMLUtils.getTextFromHtml(summary);
					summary = HTMLUtils.extractSummary(summary, 100);
					noteMeta.setSummary(summary);
				}
				
				GroupNote note = new GroupNote(false);
				note.setNoteMeta(noteMeta);
				note.setBody(noteBody);
				
				// Only plain web editor mode gets tags appended here; other modes return the note
				// with its body unchanged.
				note = appendResources(noteDataUnderEdit, note, editMode, dataSource);
				
				succeed = true;
				// A resource missing from storage marks failure but the loop keeps checking the
				// rest, while a failed database write stops at once; in both cases the note itself
				// is not written.
				for (BaseResourceMeta meta : noteDataUnderEdit.mResourceMetaList) {
					if (!dataSource.existResource(meta)) {
						succeed = false;
						continue;
					}
					AbstractResource<?> resource = dataSource.getResource(meta);
					if (!dataSource.insertOrUpdateResource(resource)) {
						succeed = false;
						break;
					}
				}
				if (succeed) {
					if (TextUtils.isEmpty(note.getBody())) {
						// An empty body is stored as "&nbsp;". Length is the byte count of the
						// final body in the default charset.
						note.setBody("&nbsp;");
					} else {
						note.setBody(HTMLUtils.addLinkToHtml(note.getBody()));
					}
					noteMeta.setLength(note.getBody().getBytes().length);
					
					try {
						// &= turns a false return from the insert into failure, just like an
						// IOException does.
						succeed &= dataSource.insertOrUpdateGroupNote(note);
					} catch(IOException e) {
						succeed = false;
						e.printStackTrace();
					}
					
					// The draft file is removed only after the note is stored; any failure leaves
					// it in place.
					if(succeed) {
						ndDraft.delete();
					}
				}
			} else {
				// No draft could be read, so the draft is cleared and the result is false.
				DraftManager.clearGroupNoteDraft();
				succeed = false;
			}
		} catch(Exception e) {
			// Any exception in reading or converting discards the draft and reports failure.
			DraftManager.clearGroupNoteDraft();
			succeed = false;
		}
		return succeed;
	}
	
	
	private static GroupNote appendResources(NoteDataUnderEdit noteDataUnderEdit, final GroupNote note, int editMode, DataSource dataSource){
		if (noteDataUnderEdit.mResourceMetaList.size() > 0 || noteDataUnderEdit.mNewTodoGroups.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(note.getBody());
			
			if (editMode == YNoteRichEditor.MODE_PLAIN_WEB_EDITOR) {
				for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups) {
					try {
						sb.append(HTMLUtils.serilizeHtml(tg.toLTagNode(), true));
					} catch (IOException e) {}
				}
			}
			
			for (BaseResourceMeta meta : noteDataUnderEdit.mResourceMetaList) {
				if (editMode == YNoteRichEditor.MODE_PLAIN_WEB_EDITOR) {
					if (meta instanceof AbstractImageResourceMeta) {
						sb.append(String.format(
								"<img border=\"0\" src=\"%s\" filelength=\"%d\" id=\"%s\"  class=\"android-resource-img\" onclick=\"window.View.viewResource('%s')\" /></br><span>&nbsp;</br></span>",
								dataSource.getThumbnailPath(meta),
								meta.getLength(),
								meta.getResourceId(),
								meta.getResourceId()
								));
					}else {
						try {
							sb.append(HTMLUtils.serilizeHtml(meta, null, null));
						} catch (IOException e) {}
					}
				}
			}
			note.setBody(sb.toString());
		}
		return note;
	}
	
	/**
	 * True only when a draft file exists, deserializes as a GroupNoteDraft and its group id is
	 * found in the local data source; any exception gives false.
	 */
	public boolean groupWithDraftExist() {
		if (!this.draftExist())
			return false;
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		YNoteApplication yNoteApp = YNoteApplication.getInstance();
        DataSource dataSource = yNoteApp.getDataSource();
		try {
			fis = new FileInputStream(getDraftFileName());
			ois = new ObjectInputStream(fis);
			GroupNoteDraft ndDraft = (GroupNoteDraft) ois.readObject();
			
			Group group = dataSource.getGroupById(ndDraft.getGroupId());
			if (group == null)
				return false;
			else
				return true;
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the ObjectInputStream also closes the file stream beneath it, so fis is
            // closed on its own only when ois was never created.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                IOUtils.closeQuietly(fis);
            }
        }
		return false;
	}
	
	/**
	 * Returns "" when there is no draft or it can't be read; otherwise it runs extractSummary with
	 * a limit of 10 on the raw, unconverted draft body.
	 */
	public String getDraftSummary() {
		String summary = "";
		if (!this.draftExist())
			return summary;
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(getDraftFileName());
			ois = new ObjectInputStream(fis);
			NoteDraft ndDraft = (NoteDraft) ois.readObject();
			if(ndDraft != null)
				summary = HTMLUtils.extractSummary(ndDraft.getBody(), 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                IOUtils.closeQuietly(fis);
            }
        }
		return summary;
	}
	
	
	/**
	 * Turns the group draft into a new personal Note in the mobile default folder, using the same
	 * body conversion as convertToNote. Each resource is marked non-group and re-pointed at the
	 * new note's id. It returns false on any failure, and the draft file is cleared only when none
	 * can be read.
	 */
	public boolean saveDraftNoteToDefaultNoteBook() {
		NoteDataUnderEdit noteDataUnderEdit = new NoteDataUnderEdit();
		YNoteApplication yNoteApp = YNoteApplication.getInstance();
		DataSource dataSource = yNoteApp.getDataSource();
		boolean succeed = true;
		
		try {
			String summary = "";
			GroupNoteDraft ndDraft = DraftManager.readGroupNoteFromDraftFile(
					noteDataUnderEdit.mResourceMetaList,
					noteDataUnderEdit.mRemovedResMetaList,
					noteDataUnderEdit.mNewTodoGroups,
					noteDataUnderEdit.mEditedTodogroups);
			

			if (ndDraft != null) {
			    
				String noteBody = ndDraft.getBody();
				int editMode = ndDraft.getEditorMode();
				
				if (!TextUtils.isEmpty(noteBody)) {
					if (editMode == YNoteRichEditor.MODE_RICH_HTML_WEB_EDITOR) {
						Map<String, BaseResourceMeta> brMap = new HashMap<String, BaseResourceMeta>();
						for (BaseResourceMeta brm : noteDataUnderEdit.mResourceMetaList)
							brMap.put(brm.getResourceId(), brm);
						Map<String, TodoGroup> tgMap = new HashMap<String, TodoGroup>();
						for (TodoGroup tg : noteDataUnderEdit.mNewTodoGroups)
							tgMap.put(tg.getId(), tg);
						for (TodoGroup tg : noteDataUnderEdit.mEditedTodogroups)
							tgMap.put(tg.getId(), tg);
						YNoteRichEditor.EditorDataSource eds = new YNoteRichEditor.EditorDataSource(brMap, tgMap);
						noteBody = HTMLUtils.convertDraftHtmlToBody(noteBody, eds, ndDraft.getNoteId(), new ConvertCallBack() {
							@Override
							public void onAttachmentRemoved(BaseResourceMeta brm) {
								noteDataUnderEdit.mResourceMetaList.remove(brm);
								noteDataUnderEdit.mRemovedResMetaList.add(brm);
							}
						});
						noteBody = HTMLUtils.convertEditorHtmlToLocal(noteBody, eds);
					} else if (editMode == YNoteRichEditor.MODE_NATIVE_EDITOR) {
						if(!TextUtils.isEmpty(noteBody)){
							noteBody = noteBody.replaceAll("\n","<br />");
						}
					}
					summary = HTMLUtils.convertToServerHtml(noteBody, ndDraft.getNoteId(), String.valueOf(ndDraft.getGroupId()));
					summary = HTMLUtils.getTextFromHtml(summary);
					summary = HTMLUtils.extractSummary(summary, 100);
				}
				
				if (!TextUtils.isEmpty(noteBody)) {
					noteBody.replaceAll("\n", "<br />");
				}
				
				// The resources below are attached to this new note's id, and the note itself is
				// filled in only after all of them are stored.
				Note note = new Note(false);
				
				// Resources and the note are written in one transaction, which endTransaction in
				// the finally block always closes.
				dataSource.beginTransaction();
				try {
					for (BaseResourceMeta meta : noteDataUnderEdit.mResourceMetaList) {
						if (!dataSource.existResource(meta)) {
							succeed = false;
							continue;
						}
						AbstractResource<?> resource = dataSource.getResource(meta);
						resource.getMeta().setGroup(false);
						resource.getMeta().setNoteId(note.getNoteId());
						if (!dataSource.insertOrUpdateResource(resource)) {
							succeed = false;
							break;
						}
					}
					
					// The body is set only after every resource is stored; an empty body becomes
					// "&nbsp;", and the length is the byte count of the final body.
					if (succeed) {
						if (TextUtils.isEmpty(noteBody)) {
							noteBody = "&nbsp;";
						} else {
							noteBody = HTMLUtils.addLinkToHtml(noteBody);
						}
						note.setBody(noteBody);
						note.setTitle(ndDraft.getTitle());
						NoteMeta noteMeta = note.getNoteMeta();
						noteMeta.setSummary(summary);
						String defaultFolderFromMobile = yNoteApp.getMobileDefaultFolderId();
						noteMeta.setNoteBook(defaultFolderFromMobile);
						noteMeta.setServerNoteBook(defaultFolderFromMobile);
						noteMeta.setDirty(true);
						noteMeta.setCreateTime(System.currentTimeMillis());
						noteMeta.setModifyTime(System.currentTimeMillis());
						noteMeta.setLength(note.getBody().getBytes().length);
						

						try {
							succeed &= dataSource.insertOrUpdateNote(note, null);
						} catch(IOException e) {
							succeed = false;
							e.printStackTrace();
						}
						
						// The transaction is marked successful only when every resource and the
						// note were stored.
						if(succeed) {
							dataSource.setTransactionSuccessful();
						}
					}
				} finally {
					dataSource.endTransaction();
				}
			} else {
				DraftManager.clearGroupNoteDraft();
				succeed = false;
			}
		} catch(Exception e) {
			// Unlike convertToNote, an exception here leaves the draft file untouched.
			succeed = false;
		}
		return succeed;
	}
	
}
