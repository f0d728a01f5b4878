/*
 * Indicator contract for a ViewFlow: attachment, switch events, scroll updates.
 */
package com.youdao.note.ui.viewflow;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    public void setViewFlow(ViewFlow view);

    public void onScrolled(int h, int v, int oldh, int oldv);
}
