/*
 * Maps each message name from the editor page to the BaseJsHandler subclass that handles it. Each
 * constant's name string is spelled the same as the constant itself, so getName() and name() give
 * the same value.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

public enum BulbEditorJsHandlerInterface {
    ready("ready", ReadyHandler.class),
    editorStateChange("editorStateChange", EditorStateChangeHandler.class),
    contentChange("contentChange", ContentChangeHandler.class),
    setClipboardData("setClipboardData", SetClipboardDataHandler.class),
    getClipboardData("getClipboardData", GetClipboardDataHandler.class),
    removeResource("removeResource", RemoveResourceHandler.class),
    insertResource("insertResource", InsertResourceHandler.class),
    requestAttachmentImage("requestAttachmentImage", RequestAttachmentImageHandler.class),
    editorTouchStart("editorTouchStart", EditorTouchStartHandler.class),
    clickImage("clickImage", ClickImageHandler.class),
    clickAttachment("clickAttachment", ClickAttachmentHandler.class),
    clickTable("clickTable", ClickTableHandler.class),
    onCellSelected("onCellSelected", CellSelectedHandler.class),
    onLeaveTable("onLeaveTable", LeaveTableHandler.class),
    showEditMenu("showEditMenu", ShowEditMenuHandler.class),
    hideEditMenu("hideEditMenu", HideEditMenuHandler.class),
    showKeyboard("showKeyboard", ShowKeyboardHandler.class),
    openUrl("openUrl", OpenUrlHandler.class),
    touchToSelect("touchToSelect", TouchToSelectHandler.class);

    private String mName = null;
    /**
     * Holds the handler class, not an instance.
     */
    private Class<? extends BaseJsHandler> mHandlerClass = null;

    BulbEditorJsHandlerInterface(String name, Class<? extends BaseJsHandler> clazz) {
        mName = name;
        mHandlerClass = clazz;
    }

    public String getName() {
        return mName;
    }

    public Class<? extends BaseJsHandler> getHandler() {
        return mHandlerClass;
    }

    /**
     * The name must match exactly, case included, or the result is null. For example,
     * contentChange.getHandler("contentChange") returns ContentChangeHandler.class, while
     * contentChange.getHandler("ready") returns null. Finding the handler for an arbitrary name
     * therefore means asking each constant in turn.
     */
    public Class<? extends BaseJsHandler> getHandler(String name) {
        return mName.equals(name) ? mHandlerClass : null;
    }
}
