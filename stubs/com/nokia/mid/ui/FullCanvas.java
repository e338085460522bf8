/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, so the game builds and runs on any MIDP 2.0
 * implementation: a Canvas that takes the whole screen, through MIDP 2.0's setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
