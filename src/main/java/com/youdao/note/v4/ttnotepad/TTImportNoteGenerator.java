/*
 * Writes converted notepad entries into the local note store inside one database transaction. For
 * each source it records that source's folder so resource reads inherited from NoteGenerator
 * resolve against it, generates the note, and then attaches the source's labels as tags. Notebooks
 * are found or created under an import folder beneath the external folder; that folder is looked
 * up once per run and cached until the run ends.
 */
package com.youdao.note.v4.ttnotepad;

import com.youdao.corp.R;
import com.youdao.note.data.DataFactory;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Tag;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.NoteGenerator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class TTImportNoteGenerator extends NoteGenerator {

    private String mCurNoteDir;
    /**
     * Used as the notebook title for sources that have no notebook name.
     */
    private final String mDelfNoteBook = sApp.getString(R.string.tt_default_notebook);
    /**
     * Lazily filled by getSaveNotebookId and reset at the end of each generatorFromTTNote call.
     */
    private String mSpecificImportFolder = null;

    public boolean generatorFromTTNote(TTConvertedSource[] cSrcArray) {
        DataSource dataSource = sApp.getDataSource();
        boolean succeed = true;
        dataSource.beginTransaction();
        for (TTConvertedSource source : cSrcArray) {
            // Must be set before generateNote, which reads resources through getInputResource
            // relative to this folder.
            mCurNoteDir = source.getStorePath();
            NoteMeta meta = generateNote(dataSource, source.getTitle(),
                    source.getNotebookName(), source.getDescription(),
                    source.getContent(), source.getAllResPaths()
                    , source.getAllResMsg() , source.getAllAdds());
            // The first note or tag failure stops the loop, and the transaction is then never
            // marked successful.
            succeed &= meta != null;
            if (succeed) {
                succeed &= generateTagFromTTNote(source.getAllLabels(), meta);
            }
            if (!succeed) {
                break;
            }
        }

        if (succeed) {
            dataSource.setTransactionSuccessful();
        }

        dataSource.endTransaction();
        // Clearing the cached folder id makes the next run look the import folder up again.
        mSpecificImportFolder = null;
        return succeed;
    }

    /**
     * Reuses an existing tag with the same name, otherwise creates and saves one, and then links
     * it to the note. Null labels are skipped, a null array succeeds, and the first failure
     * returns false.
     */
    private boolean generateTagFromTTNote(String[] labelArray, NoteMeta meta) {
        boolean succeed = true;
        Tag.TagAccessor tagAccessor = sApp.getDataSource().getTagAccessor();
        if (labelArray != null) {
            for (String label : labelArray) {
                if (label != null) {
                    String tagId;
                    if (tagAccessor.isExistTagName(label)) {
                        tagId = tagAccessor.getTagByName(label).getId();
                    } else {
                        Tag tag = Tag.createNewTag(label, null);
                        succeed &= tagAccessor.saveTag(tag);
                        tagId = tag.getId();
                    }
                    if (succeed) {
                        succeed &= tagAccessor.AddTagToNote(tagId, meta.getNoteId());
                    }
                }
                if (!succeed) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected InputStream getInputResource(String path) throws IOException {
        // The resource path is joined directly onto the note folder, with no separator added.
        return new FileInputStream(TTNotepadImporter.getFile(mCurNoteDir + path));
    }

    @Override
    protected String getSaveNotebookId(String noteBookName) {
        noteBookName = noteBookName != null ? noteBookName : mDelfNoteBook;

        if (mSpecificImportFolder == null) {
            mSpecificImportFolder = getSpecificImportFolder();
        }

        DataSource dataSource = sApp.getDataSource();
        // Notebooks are matched by title within the import folder only; a missing one is created,
        // logged and stored.
        NoteBook notebook = dataSource.getNoteBookByTitle(mSpecificImportFolder, noteBookName);
        if (notebook == null) {
            notebook = DataFactory.newNotebookMeta(mSpecificImportFolder, noteBookName);
            sApp.getLogRecorder().addNoteBook(notebook);
            dataSource.insertOrUpdateNoteBookMeta(notebook);
        }

        return notebook.getNoteBookId();
    }

    private String getSpecificImportFolder() {
        String importFolerId = null;
        DataSource dataSource = sApp.getDataSource();
        YDocEntryMeta targetMeta;
        NoteBook targetNoteBook;
        // With no external folder this returns null, and notebooks are then looked up and created
        // with a null parent.
        NoteBook resFolderMeta = sApp.getExternalFolder();
        if (resFolderMeta != null) {
            final String targetTitle = sApp.getString(R.string.tt_notebook_name);
            // An existing entry with the import title under the external folder is reused, so
            // repeated imports share one folder.
            targetMeta = dataSource.getYDocEntryByTitle(resFolderMeta.getNoteBookId()
                    , targetTitle);
            if (targetMeta != null) {
                importFolerId = targetMeta.getEntryId();
            } else {
                targetNoteBook = DataFactory.newNotebookMeta(resFolderMeta.getNoteBookId(),
                        targetTitle);
                dataSource.insertOrUpdateNoteBookMeta(targetNoteBook);
                importFolerId = targetNoteBook.getNoteBookId();
            }
        }

        return importFolerId;
    }
}
