/*
 * Supplies the SQL that selects and loads GIF notes in batches. The base importer asks it for a
 * query of all matching ids, for a query of full rows for a given id list, and for a TTGIFNoteMeta
 * to read each row into.
 */
package com.youdao.note.v4.ttnotepad;

class TTGIFBatchesImporter extends TTBaseBatchesImporter {
    
    /**
     * With idCol "_id" this gives: SELECT DISTINCT a._id FROM book a INNER JOIN sync_info b ON
     * a._id = b.ref_id WHERE b.type = 1 AND b.dirty = 1 AND b.active = 1 AND a.type = 8.
     */
    private static final String ALL_QUARY = new StringBuilder()
            .append("SELECT DISTINCT a.%s ")
            .append("FROM %s a INNER JOIN %s b ON a.%s = b.%s ")
            .append("WHERE b.%s = 1 AND b.%s = 1 AND b.%s = 1 AND a.%s = %d")
            .toString();
    
    /**
     * The LEFT JOIN keeps books that have no gps_address row, with a null address. speList is
     * inserted verbatim inside IN (...). The format arguments must stay in placeholder order.
     */
    private static final String INFO_QUARY = new StringBuilder()
            .append("SELECT a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, b.%s ")
            .append("FROM %s a LEFT JOIN %s b ON a.%s = b.%s ")
            .append("WHERE a.%s IN (%s)")
            .toString();

    @Override
    protected TTCursorFromConverable getCursorFromConvertable() {
        return new TTGIFNoteMeta();
    }

    @Override
    protected String getAllIdsQuary(String idCol) {
        return String.format(ALL_QUARY,
                idCol,
                TT_BOOK_TABLE.TABLE_NAME, TT_SYNC_INFO_TABLE.TABLE_NAME,
                TT_BOOK_TABLE._ID, TT_SYNC_INFO_TABLE.REF_ID,
                TT_SYNC_INFO_TABLE.TYPE, TT_SYNC_INFO_TABLE.DIRTY, TT_SYNC_INFO_TABLE.ACTIVE,
                TT_BOOK_TABLE.TYPE, TTNoteType.GIF
                );
    }

    @Override
    protected String getBatchesInfoQuary(String idCol, String speList) {
        return String.format(INFO_QUARY,
                TT_BOOK_TABLE._ID, TT_BOOK_TABLE.FOLDER_ID, TT_BOOK_TABLE.SUBJECT, TT_BOOK_TABLE.MODIFY_TIME,
                TT_BOOK_TABLE.DESCRIPTION, TT_BOOK_TABLE.STORE_PATH, TT_BOOK_TABLE.REMIND_TIME_LONG,
                TT_BOOK_TABLE.REMIND_PATTERN, TT_BOOK_TABLE.COVER_PATH, TT_GPS_ADDRESS_TABLE.ADDRESS,
                TT_BOOK_TABLE.TABLE_NAME, TT_GPS_ADDRESS_TABLE.TABLE_NAME,
                TT_BOOK_TABLE._ID, TT_GPS_ADDRESS_TABLE.BOOKID,
                idCol, 
                speList);
    }
    
}
