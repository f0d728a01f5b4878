/*
 * Builds one resource meta from contact Uris. A multi-contact Uri is first split into single ones,
 * and each contact is found by its lookup key. The file name becomes the comma-joined display
 * names. The src becomes text with `<br />` breaks holding each contact's name, a phone heading,
 * and every number with its type label. Nothing is copied to a file, and the text is stored on the
 * meta.
 */
package com.youdao.note.task.local;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AddVCardResourceTask extends
		AbsAddResourceTask<BaseResourceMeta> {

	private int type;
	private String ownerId;

	public AddVCardResourceTask(int type, String ownerId, long size,
			Uri... uris) {
		super(uris);
		this.type = type;
		this.ownerId = ownerId;
		if (size != -1) {
			limit = size;
		}
	}

	@Override
	protected BaseResourceMeta doAddResource(Uri uri) throws Exception {
		BaseResourceMeta meta = ResourceUtils.genEmptyResourceMeta(type,
				ownerId);
		if (meta instanceof ImageResourceMeta) {
			throw new RuntimeException("You should use AddImageResourceTask");
		} else {
			ContentResolver cResolver = YNoteApplication.getInstance()
					.getContentResolver();

			Resources res = YNoteApplication.getInstance().getResources();
			List<Uri> uriList = new ArrayList<Uri>();

			// A Uri carrying several contacts is split so each contact is looked up on its own.
			if (FileUtils.isMultipleVCard(uri)) {
				uriList.addAll(FileUtils.splitMultipleVCardUri(uri));
			} else {
				uriList.add(uri);
			}

			// file name is the list of contact names, content is names with their phone numbers
			StringBuilder fileName = new StringBuilder();
			StringBuilder fileContent = new StringBuilder();

			for (Uri u : uriList) {
				// The third path segment is used as the lookup key. A Uri with fewer than three
				// segments throws IndexOutOfBoundsException and fails the task.
				String lookup = Uri.encode(u.getPathSegments().get(2));
				String name = null;
				String typeLabel = null;
				Cursor cursor = cResolver.query(
						ContactsContract.Contacts.CONTENT_URI, new String[] {
								ContactsContract.Contacts.DISPLAY_NAME,
								ContactsContract.Contacts.HAS_PHONE_NUMBER },
						"lookup=?", new String[] { lookup }, null);
				// A contact that is not found adds nothing to either the name or the content.
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
					fileName.append(name + ", ");
					boolean hasPhone = cursor.getInt(1) > 0;
					if (hasPhone) {
						Cursor contact = cResolver.query(Phone.CONTENT_URI,
								new String[] { Phone.TYPE, Phone.NUMBER,
										Phone.LABEL }, "lookup=?",
								new String[] { lookup }, null);
						// A contact flagged as having phones but with no phone rows still adds its
						// name to the file name, but nothing to the content.
						if (contact != null && contact.moveToFirst()) {
							fileContent.append(name + "<br />");
							fileContent.append(res
									.getString(R.string.vcard_phone_str)
									+ "<br />");
							do {
								typeLabel = contact.getString(2);
								// Phone.getTypeLabel turns the type code into a localized label,
								// using the custom label from column 2 when the type is custom.
								// For example, a mobile number gives "5551234 Mobile<br />".
								typeLabel = " "
										+ Phone.getTypeLabel(
												res,
												contact.getInt(0),
												typeLabel);
								fileContent.append(contact.getString(1)
										+ typeLabel + "<br />");
							} while (contact.moveToNext());
							fileContent.append("<br />");
						}
						// Both cursors are closed on every path where they were opened, including
						// when moveToFirst finds no row.
						if (contact != null) {
							contact.close();
						}
					}

				}
				if (cursor != null) {
					cursor.close();
				}

			}
			int length = fileName.length();
			// Strips the trailing ", ". For example, "Ann, Bob, " (length 10) becomes "Ann, Bob".
			// With no contact found, the length is 0 and the file name is left unset.
			if (length - 2 > 0) {
				meta.setFileName(fileName.substring(0, length - 2));
			}
			meta.setSrc(fileContent.toString());
		}

		return meta;
	}
}
