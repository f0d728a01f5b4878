/*
 * Sketch surface that also carries an int paint color.
 */
package com.youdao.note.ui.skitch.doodle;

import com.youdao.note.ui.skitch.ISkitch;

public interface IDoodle extends ISkitch {
    int getPaintColor();

    void setPaintColor(int paintColor);
}
