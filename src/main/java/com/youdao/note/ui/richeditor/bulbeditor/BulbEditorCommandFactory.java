/*
 * Builds the JSON command objects sent to the bulb editor, shaped as {"name": command, "args":
 * {...}}, where args appears only for commands that take arguments. Style commands wrap their
 * argument as {"name": key, "value": value}. For example, createApplyInlineStyleCommand("bold",
 * true) gives {"name":"applyInlineStyle","args":{"name":"bold","value":true}}. A JSONException is
 * printed rather than thrown, so callers always get an object back, possibly missing the keys that
 * failed.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class BulbEditorCommandFactory {
    /**
     * These strings are written under the "name" key and are what the receiving editor reads to
     * pick the command.
     */
    private static final String CMD_UNDO = "undo";
    private static final String CMD_REDO = "redo";
    private static final String CMD_INSERT_IMAGE = "insertImage";
    private static final String CMD_INSERT_HORIZONTALRULE = "insertHorizontalRule";
    private static final String CMD_APPLY_INLINE_STYLE = "applyInlineStyle";
    private static final String CMD_APPLY_BLOCK_STYLE = "applyBlockStyle";
    private static final String CMD_INSERT_HANDING = "insertHeading";
    private static final String CMD_INSERT_LINK = "insertLink";
    private static final String CMD_INSERT_UNORDEREDLIST = "insertUnorderedList";
    private static final String CMD_INSERT_ORDEREDLIST = "insertOrderedList";
    private static final String CMD_INDENT = "indent";
    private static final String CMD_OUTDENT = "outdent";
    private static final String CMD_INSERT_CATALOGUE = "insertCatalogue";

    /**
     * The boolean, int and String overloads all land in createArgs, so value is stored as a JSON
     * boolean, number or string to match the caller's type.
     */
    public static JSONObject createApplyInlineStyleCommand(String key, boolean value) {
        return createApplyInlineStyleCommand(createArgs(key, value));
    }

    public static JSONObject createApplyInlineStyleCommand(String key, int value) {
        return createApplyInlineStyleCommand(createArgs(key, value));
    }

    public static JSONObject createApplyInlineStyleCommand(String key, String value) {
        return createApplyInlineStyleCommand(createArgs(key, value));
    }

    private static JSONObject createApplyInlineStyleCommand(JSONObject args) {
        JSONObject result = createCommand(CMD_APPLY_INLINE_STYLE);
        try {
            result.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same shape as the inline-style commands, but with the command name applyBlockStyle.
     */
    public static JSONObject createApplyBlockStyleCommand(String key, boolean value) {
        return createApplyBlockStyleCommand(createArgs(key, value));
    }

    public static JSONObject createApplyBlockStyleCommand(String key, int value) {
        return createApplyBlockStyleCommand(createArgs(key, value));
    }

    public static JSONObject createApplyBlockStyleCommand(String key, String value) {
        return createApplyBlockStyleCommand(createArgs(key, value));
    }

    private static JSONObject createApplyBlockStyleCommand(JSONObject args) {
        JSONObject result = createCommand(CMD_APPLY_BLOCK_STYLE);
        try {
            result.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * JSONObject.put with a null value removes the key instead of storing it, so a null value
     * yields args holding only "name". A null key makes put throw, and the exception is printed.
     */
    private static JSONObject createArgs(String key, Object value) {
        JSONObject args = new JSONObject();
        try {
            args.put("name", key);
            args.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    /**
     * Each key is added in order and "args" is attached last. A failure part-way therefore leaves
     * the result holding only the command name, with no partial args.
     */
    public static JSONObject createInsertImageCommand(String src, String id, int w, int h) {
        JSONObject result = createCommand(CMD_INSERT_IMAGE);
        JSONObject args = new JSONObject();
        try {
            args.put("src", src);
            args.put("id", id);
            args.put("thumbWidth", w);
            args.put("thumbHeight", h);
            result.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject createInsertHorizontalRuleCommand() {
        return createCommand(CMD_INSERT_HORIZONTALRULE);
    }

    public static JSONObject createInsertOrderedListCommand() {
        return createCommand(CMD_INSERT_ORDEREDLIST);
    }

    public static JSONObject createInsertUnorderedListCommand() {
        return createCommand(CMD_INSERT_UNORDEREDLIST);
    }

    public static JSONObject createIndentComamnd() {
        return createCommand(CMD_INDENT);
    }

    public static JSONObject createOutdentComamnd() {
        return createCommand(CMD_OUTDENT);
    }

    public static JSONObject createUndoCommand() {
        return createCommand(CMD_UNDO);
    }

    public static JSONObject createRedoCommand() {
        return createCommand(CMD_REDO);
    }

    /**
     * Because the return sits inside finally, the object is returned in every case, and any
     * exception from put is swallowed.
     */
    private static JSONObject createCommand(String name) {
        JSONObject result = new JSONObject();
        try {
            result.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    /**
     * The level is stored as a JSON string, not a number, because it is taken as a String.
     */
    public static JSONObject createInsertHeadingCommand(String level) {
        JSONObject result = createCommand(CMD_INSERT_HANDING);
        JSONObject args = new JSONObject();
        try {
            args.put("level", level);
            result.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    /**
     * The link URL is stored under the "src" key, the same key used for an image source.
     */
    public static JSONObject createInsertLinkCommand(String url) {
        JSONObject result = createCommand(CMD_INSERT_LINK);
        JSONObject args = new JSONObject();
        try {
            args.put("src", url);
            result.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    public static JSONObject createInsertCatalogueCommand() {
        return createCommand(CMD_INSERT_CATALOGUE);
    }

    /**
     * Availability queries use the bare command name rather than a JSON object, which matches the
     * String cmd parameter of BulbEditorActionListener.onQueryCmdUsable.
     */
    public static String createQueryInsertCatalogueUsableCommand() {
        return CMD_INSERT_CATALOGUE;
    }
}
