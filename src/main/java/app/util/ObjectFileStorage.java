/*
 * Saves and loads one serialized object per named file in the app's private storage. Reads pass
 * every failure to the caller; writes throw only when the file cannot be opened and log later
 * stream errors.
 */
package app.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.logs.StringrLogger;

/**
 * Java serialization into the app's private files.
 */
public final class ObjectFileStorage {

    private ObjectFileStorage() {
    }

    /**
     * Throws when the file is missing, empty or holds no readable object.
     */
    public static Object readObject(Context context, String name) throws Exception {
        // The stream header is read on construction, so an empty file fails before readObject;
        // try-with-resources closes the file too.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        }
    }

    public static void writeObject(Context context, String name, Object object) throws FileNotFoundException {
        // Opened outside the try so FileNotFoundException reaches the caller; MODE_PRIVATE
        // replaces any earlier content.
        FileOutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
        try (ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(object);
        } catch (IOException e) {
            // Errors while writing or closing are only logged; the caller sees success.
            StringrLogger.errorWithCause("Cannot write " + name, e);
        }
    }

    public static void createEmptyFile(Context context, String name) throws FileNotFoundException {
        try {
            context.openFileOutput(name, Context.MODE_PRIVATE).close();
        } catch (FileNotFoundException e) {
            // Rethrown first because FileNotFoundException is an IOException and would otherwise
            // only be logged below.
            throw e;
        } catch (IOException e) {
            StringrLogger.errorWithCause("Cannot empty " + name, e);
        }
    }
}
