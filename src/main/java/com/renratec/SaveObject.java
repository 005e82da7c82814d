/*
 * A plain serializable record of one drawing, with public fields and no behaviour, so Java
 * serialization stores it as a whole. Paths and Foregrounds are lists of stroke lists, while
 * Background is a single stroke list.
 */
package com.renratec;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stored state of a drawing: its frames, layers, brushes and settings.
 */
public class SaveObject implements Serializable {
    public ArrayList<ArrayList<CustomPath>> Paths;
    public ArrayList<ArrayList<CustomPath>> Foregrounds;
    public ArrayList<CustomPath> Background;
    public ArrayList<Brush> Brushes;
    public boolean KeepForegrounds;
    public boolean RemoveEmptyFrames;
    public boolean AutomaticShare;
    public boolean ShowPreviousFrame;
    public boolean ColorPreviousFrame;
    public int BackgroundColor;
    public boolean RevertGif;
    public ArrayList<String> Saves;
}
