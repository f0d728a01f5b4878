package com.youdao.note.ui.richeditor.bulbeditor;

/**
 * This is used to identify which mSelectionPointer is showing the magnifier,
 * so the magnifier's position Y can be adjusted.
 */
public class SelectionPointer {
    
    /**
     * Compared with equals in Magnifier; any other string gets no Y offset and the rectangle
     * shape.
     */
    public static final String TYPE_LEFT = "left";
    public static final String TYPE_RIGHT = "right";
    public static final String TYPE_CURSOR = "cursor";

}
