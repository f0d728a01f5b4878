/*
 * Builds identifiers as 32-character lowercase MD5 hex strings, one method per kind of record.
 * Each input joins a per-process salt, a kind-specific prefix, the current time in milliseconds
 * and a fresh random UUID, so two calls give different inputs even within the same millisecond.
 */
package com.youdao.note.utils;

import java.util.UUID;

public class IdUtils {
    /**
     * Includes a random UUID chosen once when the class loads, so ids from different runs use
     * different salts.
     */
    private static final String salt = "notes.example/android/" + UUID.randomUUID().toString();

    /**
     * type is part of the hashed input, so resource ids of different types come from different
     * inputs.
     */
    public static String genResourceId(String type) {
        return EncryptUtils.md5Digest(salt + "resource/" + type + "/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }

    public static String genNotebookId() {
        return EncryptUtils.md5Digest(salt + "notebook/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }

    public static String genNoteId() {
        return EncryptUtils.md5Digest(salt + "note/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }

    public static String genTransimitId() {
        return EncryptUtils.md5Digest(salt + "ydoc-transimit/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }

    public static String genTransactionId() {
        return EncryptUtils.md5Digest(salt + "ydoc-transaction/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }
    
    public static String genSyncSessionId() {
        return EncryptUtils.md5Digest(salt + "ydoc-sync-session/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }

    public static String genChatMsgLocalId() {
        return EncryptUtils.md5Digest(salt + "cowork-chat-msg/" + System.currentTimeMillis() + "/" + UUID.randomUUID());
    }
}
