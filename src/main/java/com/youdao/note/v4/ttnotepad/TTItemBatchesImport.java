/*
 * Supplies the SQL for batch importing list-type notepad entries, which are stored as rows of book
 * joined with their item rows. The id query picks books that have items and whose sync_info row
 * has type, dirty and active all equal to 1. The info query returns one row per item for the
 * chosen books, ordered by book id and then by item build time, so rows of one book arrive
 * together in item order. Each row is read into a TTItemsNoteMeta.
 */
package com.youdao.note.v4.ttnotepad;

class TTItemBatchesImport extends TTBaseBatchesImporter {

    /**
     * The first and last placeholders both take the caller's property column. The remaining
     * arguments in getAllIdsQuary must follow placeholder order exactly.
     */
    private static final String ALL_QUARY = new StringBuilder()
            .append("SELECT DISTINCT a.%s ").append("FROM %s a INNER JOIN %s b ON a.%s = b.%s ")
            .append("INNER JOIN %s c ON a.%s = c.%s ")
            .append("WHERE c.%s = 1 AND c.%s = 1 AND c.%s = 1 ")
            .append("ORDER BY a.%s").toString();

    /**
     * The gps_address join is a left join, so books without an address still appear, with a null
     * address.
     */
    private static final String INFO_QUARY = new StringBuilder()
            .append("SELECT a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, b.%s, b.%s, b.%s, c.%s ")
            .append("FROM %s a INNER JOIN %s b ON a.%s = b.%s ")
            .append("LEFT JOIN %s c ON a.%s = c.%s ")
            .append("WHERE a.%s IN (%s) ORDER BY a.%s, b.%s ASC").toString();

    @Override
    protected TTCursorFromConverable getCursorFromConvertable() {
        return new TTItemsNoteMeta();
    }

    @Override
    protected String getAllIdsQuary(String testPropertyName) {
        return String.format(ALL_QUARY, testPropertyName,
                "book", "item",
                "_id", "notebook_id",
                "sync_info", "_id",
                "ref_id", "type", "dirty"
                , "active", testPropertyName);
    }

    @Override
    protected String getBatchesInfoQuary(String testPropertyName, String testPropertySpeList) {
        // The argument order must match the placeholders: eight book columns, three item columns,
        // the address column, then the table and join names, the filter list and the two sort
        // columns.
        return String.format(INFO_QUARY, "_id", "folder_id"
                , "subject", "modify_time", "description"
                , "store_path", "remind_time_long", "remind_pattern"
                , "content", "iscomplete", "build_time"
                , "address", "book", "item"
                , "_id", "notebook_id"
                , "gps_address", "_id"
                , "bookid", testPropertyName, testPropertySpeList
                , "_id", "build_time");
    }
}
