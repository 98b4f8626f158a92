/*
 * Builds an in-memory object graph from JSON and keeps it fresh from a remote copy. The
 * constructor parses JSON cached in preferences, or the bundled asset of the same name when none
 * is cached. getModel returns the current model and, once the refresh period has passed, starts a
 * background download. A successful download is parsed, cached and timestamped. JSON objects must
 * name their class first. Each object is instantiated by reflection, and its remaining keys are
 * set as fields. Registered listeners are notified after every successful parse.
 */
package app.json;

import app.reflection.FieldSetException;
import app.reflection.FieldSetter;
import app.util.HttpUtil;
import app.util.Log2;
import app.util.PreferenceStore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unchecked", "WeakerAccess", "unused"})
public class JsonModelManager {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private final String TAG = "JsonModelManager";
    private String folder;
    private String fileName;
    private ModelCache cache;
    private List<ModelListener> listeners = new ArrayList<>();
    // Starts at 0, so the first getModel call always starts a remote fetch.
    private volatile long lastFetchTime;
    // 240 minutes, so a fetch happens at most every 14,400,000 ms after a success.
    private int refreshMinutes = 4 * 60;
    private volatile Object model;

    public JsonModelManager(Context context, String folder, String fileName) throws IOException {
        this.folder = folder;
        this.fileName = fileName;
        cache = new ModelCache(context);
        String json = cache.getStoredJson(folder, fileName);
        Reader reader;
        if (json == null) {
            // Throws IOException when no cached copy exists and the asset is missing, so
            // construction fails.
            InputStream stream = context.getAssets().open(fileName);
            reader = new InputStreamReader(stream);
        } else {
            reader = new StringReader(json);
        }
        parseModel(reader);
    }

    public Object getModel() {
        refreshIfStale();
        return model;
    }

    private void refreshIfStale() {
        long absoluteExpirationTime = TimeUnit.MINUTES.toMillis(refreshMinutes);
        // Only a successful fetch updates lastFetchTime, so after a failed one each later call
        // starts a new fetch.
        if (System.currentTimeMillis() - lastFetchTime < absoluteExpirationTime) {
            return;
        }
        new RemoteFetchTask().execute();
    }

    // Synchronized because both the constructor thread and the background fetch parse into the
    // same volatile model.
    private synchronized void parseModel(Reader input) throws IOException {
        JsonReader reader  = new JsonReader(input);
        try {
            model = readValue(reader);
            // Runs on the parsing thread, which for a remote refresh is the background thread.
            notifyListeners();
        } finally {
            reader.close();
        }
    }

    // Tries each kind of JSON value in turn until one matches the next token
    private Object readValue(JsonReader reader) throws IOException {
        Object value;

        try {
            // Each attempt relies on JsonReader throwing IllegalStateException when the next token
            // is of another kind. Numbers are read as strings by nextString.
            value = readArray(reader);
        } catch (IllegalStateException e) {
            try {
                value = readObject(reader);
            } catch (IllegalStateException e1) {
                try {
                    value = reader.nextString();
                } catch (IllegalStateException e2) {
                    try {
                        value = reader.nextBoolean();
                    } catch (IllegalStateException e3) {
                        try {
                            reader.nextNull();
                        } catch (IllegalStateException e4) {
                            // Neither the null nor any other kind matched, so the error is logged
                            // and the value is null.
                            Log2.e(TAG, "Could not read from reader");
                        }
                        value = null;
                    }
                }
            }
        }

        return value;
    }

    private Object readObject(JsonReader reader) throws IOException {
        Object object = null;
        FieldSetter setter = null;
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            // The value must be a fully qualified class name. The class is loaded with
            // Class.forName, and newInstance needs an accessible no-argument constructor.
            if (name.equals("object-type")) {
                String className = reader.nextString();
                try {
                    Class objectClass = Class.forName(className);
                    object = objectClass.newInstance();
                    setter = new FieldSetter(object);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Invalid object " + className);
                }
            } else {
                if (object == null) {
                    // A field key before the type key cannot be applied, so the whole parse is
                    // rejected.
                    throw new IllegalArgumentException("object-type needs to be defined as first element");
                }
                // Nested values are read recursively, so arrays become lists and typed objects
                // become new instances.
                Object value = readValue(reader);
                try {
                    setter.setField(name, value);
                } catch (FieldSetException e) {
                    throw new IOException("Cannot set field " + name + " with value " + value);
                }
            }

        }
        reader.endObject();
        // An empty JSON object gives null, because no type key was seen.
        return object;
    }

    private List<Object> readArray(JsonReader reader) throws IOException {
        reader.beginArray();
        List<Object> array = new ArrayList<>();
        while(reader.hasNext()) {
            Object value = readValue(reader);
            array.add(value);
        }
        reader.endArray();
        return array;
    }

    private void notifyListeners() {
        for (ModelListener listener: listeners) {
            try {
                listener.onModelLoaded();
            } catch (Exception e) {
                Log2.i(TAG, "An error ocurred notifying one of the listeners");
            }
        }
    }

    public interface ModelListener {
        void onModelLoaded();
    }

    private class ModelCache extends PreferenceStore {
        protected ModelCache(Context applicationContext) {
            super(applicationContext);
        }

        public String getStoredJson(String folder, String fileName) {
            // With folder "levels" and fileName "data.json", the key is
            // "levels.data.json.json.model".
            return preferences.getString(folder + "." + fileName + ".json.model", null);
        }

        public void storeJson(String folder, String fileName, String json) {
            putString(folder + "." + fileName + ".json.model", json);
        }
    }

    private class RemoteFetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String remoteFile = "https://resources.example/app-resources/master/"
                        + JsonModelManager.this.folder + "/" + JsonModelManager.this.fileName;
                // The remote path appends the folder and file name to a fixed base address.
                String modelJson = HttpUtil.download(new URL(remoteFile));
                // Parsed before storing, so a download that fails to parse is never cached and the
                // current model stays as it was.
                parseModel(new StringReader(modelJson));
                cache.storeJson(folder, fileName, modelJson);
                lastFetchTime = System.currentTimeMillis();
            } catch (Exception e) {
                // Any failure is logged and swallowed, so the existing model and timestamp are
                // kept.
                Log2.e(TAG, "Error loading " + fileName + " for " + folder);
            }
            return null;
        }
    }
}
