package com.renratec;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Path that keeps the points it was given, so a stroke can be stored with Java serialization
 * and rebuilt the same when it is read back.
 */
public class SerializablePath extends Path implements Serializable {
    // Each entry is {x, y} for moveTo or {x1, y1, x2, y2} for quadTo.
    private ArrayList<float[]> actions = new ArrayList<>();

    /**
     * Only moveTo and quadTo are recorded, so only they are rebuilt after a round trip through
     * serialization.
     */
    @Override
    public void moveTo(float x, float y) {
        actions.add(new float[]{x, y});
        super.moveTo(x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        actions.add(new float[]{x1, y1, x2, y2});
        super.quadTo(x1, y1, x2, y2);
    }

    /**
     * Path is not Serializable, so reading runs its no-arg constructor and the native path starts
     * empty. The recorded actions are replayed through super, because this class's overrides would
     * append to the list being iterated.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (float[] a : actions) {
            // The array length tells the kind: two floats are a moveTo, four a quadTo.
            if (a.length == 2) super.moveTo(a[0], a[1]);
            else super.quadTo(a[0], a[1], a[2], a[3]);
        }
    }
}
