/*
 * Stores one object of type T as a JSON file in the app's internal files directory, using Gson
 * with the given InstanceCreator registered for T. The file name is fixed in the constructor. If
 * the files directory is missing or cannot be read or written, no file is set: get then returns
 * null, save returns false, remove returns true and exists returns false.
 */
package at.brirono.android.r2mail2.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class JsonPreferences<T> {

    private final File mJsonFile;
    private final Gson mGson;
    private final Class<T> mClass;

    public JsonPreferences(Context context, Class<T> clazz, InstanceCreator<T> instance) {
        this(context, clazz, instance, null);
    }

    public JsonPreferences(Context context, Class<T> clazz, InstanceCreator<T> instance, String identifier) {
        mClass = clazz;
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter (clazz, instance);
        mGson = gsonBuilder.create();

        // getFilesDir is checked once here, so the directory's state at construction decides
        // whether the object ever uses a file.
        final File dir = context.getFilesDir();
        if (dir == null || !dir.exists() || !dir.canWrite() || !dir.canRead()) {
            mJsonFile = null;
        } else {
            mJsonFile = new File(dir, getIdentifierFileName(mClass, identifier));
        }
    }

    // Builds an ASCII-only file name ending in ".json" from the identifier or the class name.
    private static String getIdentifierFileName(Class clazz, String ident) {
        // A null identifier falls back to the class's simple name, so a class named AppConfig
        // gives "AppConfig.json". An identifier such as "my prefs" gives "my_prefs.json", and each
        // non-ASCII character becomes its own underscore.
        ident = (ident == null) ? clazz.getSimpleName() : ident;
        ident = ident.replaceAll("\\s+", "_").replaceAll("[^\\x00-\\x7F]", "_").trim();
        if (!ident.endsWith(".json"))
            ident += ".json";
        return ident;
    }

    public T get() {
        if (mJsonFile == null || !mJsonFile.canRead())
            return null;

        try {
            // Only a missing file is caught; Gson's parse errors on malformed content reach the
            // caller.
            return mGson.fromJson(new FileReader(mJsonFile), mClass);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public boolean save(T obj) {
        // canWrite is false for a file that does not exist yet, so only an existing file is checked.
        if (mJsonFile == null || (mJsonFile.exists() && !mJsonFile.canWrite()))
            return false;

        // Opening with append set to false truncates the file, so each save replaces the whole
        // content.
        try (FileWriter writer = new FileWriter(mJsonFile, false)) {
            mGson.toJson(obj, writer);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public boolean remove() {
        // A file that does not exist counts as removed.
        if (mJsonFile == null || !mJsonFile.exists())
            return true;

        if (!mJsonFile.canWrite())
            return false;

        return mJsonFile.delete();
    }

    public boolean exists() {
        return mJsonFile != null && mJsonFile.exists();
    }
}
