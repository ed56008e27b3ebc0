/*
 * Stand-in for the device's Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a plain MIDP Canvas that covers the whole screen. Only what MenuCanvas needs of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
