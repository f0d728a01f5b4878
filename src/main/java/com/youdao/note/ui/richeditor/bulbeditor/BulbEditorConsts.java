/*
 * String constants for style and editor-state names, grouped in nested interfaces so callers
 * write, for example, INLINE_STYLE.BOLD. Fields declared in an interface are implicitly public
 * static final.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

public interface BulbEditorConsts {
    public static interface INLINE_STYLE {
        public static final String BOLD = "bold";
        public static final String ITALIC = "italic";
        public static final String UNDERLINE = "underline";
        public static final String STRIKE = "strike";
        public static final String COLOR = "color";
        public static final String BACK_COLOR = "back-color";
        public static final String FONT_FAMILY = "font-family";
        public static final String FONT_SIZE = "font-size";
        public static final String HEADING = "heading";
    }

    public static interface BLOCK_STYLE {
        public static final String ALIGN = "align";
    }

    /**
     * UNDO and REDO hold the same strings as the undo and redo command names in
     * BulbEditorCommandFactory.
     */
    public static interface OTHER {
        public static final String UNORDERED = "unordered";
        public static final String ORDERED = "ordered";
        public static final String UNDO = "undo";
        public static final String REDO = "redo";
    }
}
