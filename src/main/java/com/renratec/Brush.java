/*
 * Holds one brush's settings: a packed color with its red, green and blue parts kept alongside,
 * stroke size, opacity and an eraser flag, and implements Serializable.
 */
package com.renratec;

import java.io.Serializable;

public class Brush implements Serializable {
    public Brush(int color, int size, int red, int green, int blue, int opacity, boolean eraser) {
        this.Color = color;
        this.Size = size;
        this.Red = red;
        this.Green = green;
        this.Blue = blue;
        this.Opacity = opacity;
        this.Eraser = eraser;
    }
    public int Color;
    public int Size;
    public int Red;
    public int Green;
    public int Blue;
    public int Opacity;
    public boolean Eraser;
}
