/*
 * Defines the page-notebook phase: SQL that picks the notebook ids to import, SQL that loads those
 * notebooks with their pages, and the meta class that turns each row into a note.
 */
package com.youdao.note.v4.ttnotepad;

class TTPageBatchesImporter extends TTBaseBatchesImporter
{
    /**
     * Keeps only book ids that have pages and a sync_info row with type, dirty and active all
     * equal to 1; DISTINCT removes repeats caused by several pages per book.
     */
    private static final String ALL_QUARY =
        "SELECT DISTINCT a.%s " +
        "FROM %s a INNER JOIN %s b ON a.%s = b.%s INNER JOIN %s c ON a.%s = c.%s "+
        "WHERE c.%s = 1 AND c.%s = 1 AND c.%s = 1 ORDER BY a.%s";
    
    private static final String INFO_QUARY =
       "SELECT a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, b.%s, b.%s, c.%s " +
       "FROM %s a INNER JOIN %s b ON a.%s = b.%s LEFT JOIN %s c ON a.%s = c.%s " +
       "WHERE a.%s IN (%s) ORDER BY a.%s, b.%s ASC";
    
    @Override
    protected String getAllIdsQuary(String bookIdColName)
    {
        // bookIdColName fills both the selected column and the ORDER BY column.
        return String.format(ALL_QUARY,
                bookIdColName,
                "book", "page", "_id", "notebook_id", "sync_info", "_id", "ref_id",
                "type", "dirty", "active", bookIdColName);
    }

    @Override
    protected String getBatchesInfoQuary(String primaryKey, String speList)
    {
        // One row per page, ordered by book id then page number, so a note's pages arrive together
        // and in page order; the LEFT JOIN keeps books with no gps_address row, giving a null
        // address; speList is inserted as-is into IN (...).
        return String.format(INFO_QUARY, 
           "_id", "folder_id", "subject", "modify_time", 
           "description", "type", "store_path", "remind_time_long", 
           "remind_pattern", "background_music", "xml_path", "number", 
           "address", "book", "page", "_id", "notebook_id",
           "gps_address", "_id", "bookid", primaryKey, speList,
           "_id", "number");
    }

    @Override
    protected TTCursorFromConverable getCursorFromConvertable()
    {
        return new TTPagesNoteMeta();
    }

}
