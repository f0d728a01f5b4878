package com.youdao.note.server;

import com.youdao.note.server.NoteServer.Req;
import com.youdao.note.server.NoteServer.Res;

/**
 * Part of the note server's stand-in (see NoteServer): groups, their members, messages, files,
 * notes, tasks and notifications.
 */
class Groups {
    private final NoteServer mServer;

    Groups(NoteServer server) {
        mServer = server;
    }

    Res answer(Req r) throws Exception {
        return null;
    }
}
