/*
 * Supplies the SQL and row type for importing common notes from the book table. The id query keeps
 * books joined to common_note rows whose sync_info entry has type, dirty and active all equal to
 * 1. The detail query reads book columns, common_note content and an optional gps_address address
 * for a given id list. Each detail row is wrapped in a TTCommonNoteMeta.
 */
package com.youdao.note.v4.ttnotepad;

class TTCommonBatchesImporter extends TTBaseBatchesImporter {
    
    private static final String ALL_QUARY = 
            "SELECT DISTINCT a.%s "
            + "FROM %s a INNER JOIN %s b ON a.%s = b.%s INNER JOIN %s c ON a.%s = c.%s "
            + "WHERE c.%s = 1 AND c.%s = 1 AND c.%s = 1"; 
    private static final String INFO_QUARY = 
            "SELECT DISTINCT a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, a.%s, b.%s, d.%s "
            + "FROM %s a INNER JOIN %s b ON a.%s = b.%s INNER JOIN %s c ON a.%s = c.%s LEFT JOIN %s d ON a.%s = d.%s "
            + "WHERE a.%s IN (%s)"; 

    @Override
    protected String getAllIdsQuary(String primaryKey) {
        // Expands to SELECT DISTINCT a._id FROM book a INNER JOIN common_note b ON a._id =
        // b.bookid INNER JOIN sync_info c ON a._id = c.ref_id WHERE c.type = 1 AND c.dirty = 1 AND
        // c.active = 1.
        String str = String.format(ALL_QUARY, primaryKey, "book", "common_note", 
                "_id", "bookid", 
                "sync_info", 
                "_id", "ref_id", 
                "type",
                "dirty",
                "active");
        
        return str;
    }

    @Override
    protected String getBatchesInfoQuary(String primaryKey, String speList) {
        // The 26 arguments fill 14 selected columns, 10 table and join names, then the key and id
        // list. The LEFT JOIN on gps_address leaves the address null for notes without one.
        String str = String.format(INFO_QUARY, 
                "_id", "folder_id", "subject",
                "modify_time", "description", 
                "store_path", "remind_time_long",
                "startTime", "endTime", 
                "importantFlag", "completeFlag", 
                "remind_pattern", "content", 
                "address", "book", 
                "common_note", 
                "_id", "bookid", 
                "sync_info", 
                "_id", "ref_id", 
                "gps_address", 
                "_id", "bookid",
                primaryKey, speList);
        
        return str;
    }

    @Override
    protected TTCursorFromConverable getCursorFromConvertable() {
        return new TTCommonNoteMeta();
    }
}
