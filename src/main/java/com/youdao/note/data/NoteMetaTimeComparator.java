/*
 * Sorts note metadata by modification time, newest first; equal times compare as 0.
 */
package com.youdao.note.data;

import java.util.Comparator;

class NoteMetaTimeComparator implements Comparator<NoteMeta> {
    @Override
    public int compare(NoteMeta noteMeta1, NoteMeta noteMeta2) {
        return noteMeta1.getModifyTime() == noteMeta2.getModifyTime() ? 0 : (noteMeta1.getModifyTime() - noteMeta2.getModifyTime() < 0 ? 1 : -1);
    }
}
