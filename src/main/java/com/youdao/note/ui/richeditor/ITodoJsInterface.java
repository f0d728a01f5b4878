package com.youdao.note.ui.richeditor;

public interface ITodoJsInterface {
    static final String sJsObjectName = "Todo";
    /**
     * Four format slots; the second goes in unquoted, the others inside double quotes.
     */
    static final String sUpdateTodoCheckState = "updateTodoCheckState(\"%s\",%s,\"%s\",\"%s\");";
    
    void viewTodoGroup(String groupId, String clientTime);
    
    void checkTodo(String groupId, String todoId, boolean checked);
    
    void addNewTodo(String groupId);
}
