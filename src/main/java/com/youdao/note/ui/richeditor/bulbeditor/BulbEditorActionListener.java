/*
 * Callbacks for asking whether an editor command is usable, running a JSON command, and hiding the
 * edit menu.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import org.json.JSONObject;

public interface BulbEditorActionListener {
    public void onQueryCmdUsable(String cmd, QueryCmdUsableCallback callback);

    public void onExecCommand(JSONObject cmd);

    public void onHideEditMenu();
}
