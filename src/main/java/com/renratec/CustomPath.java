package com.renratec;

import android.graphics.Color;

import java.io.Serializable;

/**
 * One stroke with the brush settings it was started with.
 */
public class CustomPath implements Serializable {
    public SerializablePath path;
    public int color;
    public int opacity;
    public int thickness;
    public boolean eraser;

    public CustomPath(Brush brush, SerializablePath path) {
        this.path = path;
        this.color = brush.Color;
        this.opacity = brush.Opacity;
        this.thickness = brush.Size;
        this.eraser = brush.Eraser;
    }

    // Onion skin of a previous frame's stroke: a third of its opacity, in its own colour or in
    // grey.
    public CustomPath(CustomPath previous, boolean colorPreviousFrame) {
        // The path object is shared with the earlier stroke, so both draw the same points.
        this.path = previous.path;
        this.color = colorPreviousFrame ? previous.color : Color.GRAY;
        // Integer division: opacity 200 gives 66, and anything under 3 gives 0.
        this.opacity = previous.opacity / 3;
        this.thickness = previous.thickness;
        this.eraser = previous.eraser;
    }
}
