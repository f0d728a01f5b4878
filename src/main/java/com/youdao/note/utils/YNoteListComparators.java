/*
 * Sort orders for entry lists and groups, plus one list-size constant. Each entry comparator ranks
 * directories before files by mapping them to 0 and 1, then orders within each kind by
 * Chinese-locale name or by newest modification or creation time. The group comparator puts the
 * newest update time first and breaks ties by creation time.
 */
package com.youdao.note.utils;

import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.Group;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class YNoteListComparators {

    private YNoteListComparators() {
    }

    public static final class GENERAL_CONSTS {
        private GENERAL_CONSTS(){}
        public static final int FULL_SCREEN_ITEM_COUNT = 15;
    }

    public static class TitleEntryComparator implements Comparator<YDocEntryMeta> {
        /**
         * A Collator for the Chinese locale orders names by that locale's collation rules rather
         * than by raw char codes.
         */
        private final Collator mTitleCmp = Collator.getInstance(Locale.CHINA);

        @Override
        public int compare(YDocEntryMeta lhs, YDocEntryMeta rhs) {
            int lhsDir = lhs.isDirectory() ? 0 : 1;
            int rhsDir = rhs.isDirectory() ? 0 : 1;
            // A directory against a file gives 0 - 1 = -1, so the directory sorts first.
            return (lhsDir != rhsDir) ? (lhsDir - rhsDir) : mTitleCmp.compare(lhs.getName(), rhs.getName());
        }
    }

    public static class CommonEntryComparator implements Comparator<YDocEntryMeta> {
        @Override
        public int compare(YDocEntryMeta lhs, YDocEntryMeta rhs) {
            int lhsDir = lhs.isDirectory() ? 0 : 1;
            int rhsDir = rhs.isDirectory() ? 0 : 1;
            // Comparing rhs to lhs reverses the order, putting the most recently modified entry
            // first.
            return lhsDir != rhsDir ? lhsDir - rhsDir : Long.valueOf(rhs.getModifyTime()).compareTo(lhs.getModifyTime());

        }
    }

    public static class CreateTimeEntryComparator implements Comparator<YDocEntryMeta> {
        @Override
        public int compare(YDocEntryMeta lhs, YDocEntryMeta rhs) {
            int lhsDir = lhs.isDirectory() ? 0 : 1;
            int rhsDir = rhs.isDirectory() ? 0 : 1;
            // Same reversed comparison as above, on creation time, so the newest created entry
            // comes first.
            return lhsDir != rhsDir ? lhsDir - rhsDir : Long.valueOf(rhs.getCreateTime()).compareTo(lhs.getCreateTime());

        }
    }

    public static class UpdateTimeDecComparator implements Comparator<Group> {
        @Override
        public int compare(Group lhs, Group rhs) {
            int result = compareLong(lhs.getUpdateTime(), rhs.getUpdateTime());
            if (result == 0) {
                result = compareLong(lhs.getCreateTime(), rhs.getCreateTime());
            }
            return result;
        }

        public int compareLong(long left, long right) {
            // Returns 1 when left is smaller, so larger (newer) times sort first; equal times give
            // 0 and fall through to creation time.
            return left < right ? 1 : (left > right ? -1 : 0);
        }
    }
}
