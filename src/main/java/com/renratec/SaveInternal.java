package com.renratec;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores objects with Java serialization in the app's internal files, one file per key.
 */
public class SaveInternal {
    public static void writeObject(Context context, String key, Object object) throws IOException {
        // MODE_PRIVATE replaces any file already stored under the key, so each write is a full
        // overwrite.
        try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            oos.writeObject(object);
        }
    }

    // Throws FileNotFoundException for a key that was never written.
    public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        // The result has whatever type was written under the key; the caller casts it.
        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(key))) {
            return ois.readObject();
        }
    }

    public static void RemoveObject(Context context, String key) throws IOException {
        // deleteFile returns false for a key with no file, so removing an absent key throws too.
        if (!context.deleteFile(key)) throw new IOException("Could not delete " + key);
    }
}
