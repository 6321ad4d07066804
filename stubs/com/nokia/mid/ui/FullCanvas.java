// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
// full screen when it is made.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
