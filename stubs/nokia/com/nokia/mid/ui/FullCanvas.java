/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry here serves: an abstract Canvas
 * that runs full screen, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
