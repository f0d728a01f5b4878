/*
 * Describes a pop-up menu entry whose label and icon resources switch between an on pair and an
 * off pair according to an optional StateChecker, which is queried on every getter call.
 */
package com.youdao.note.data;

public class StatePopMenuItem {
    public static interface StateChecker {
        boolean getStateOn();
    }

    public int menuId;
    private int onTextRes;
    private int onIconRes;
    private int offTextRes;
    private int offIconRes;
    private StateChecker stateChecker;

    public StatePopMenuItem(int menuId, int onTextRes, int onIconRes) {
        this.menuId = menuId;
        this.onTextRes = onTextRes;
        this.onIconRes = onIconRes;
    }

    public StatePopMenuItem(int menuId, int onTextRes, int onIconRes, int offTextRes, int offIconRes, StateChecker stateChecker) {
        this.menuId = menuId;
        this.onTextRes = onTextRes;
        this.onIconRes = onIconRes;
        this.offTextRes = offTextRes;
        this.offIconRes = offIconRes;
        this.stateChecker = stateChecker;
    }

    public int getTextRes() {
        // With no checker, as with the three-argument constructor, the on resources are always
        // returned; the off values are used only when the checker reports off.
        return (stateChecker != null && !stateChecker.getStateOn()) ? offTextRes : onTextRes;
    }
    public int getIconRes() {
        return (stateChecker != null && !stateChecker.getStateOn()) ? offIconRes : onIconRes;
    }
}
