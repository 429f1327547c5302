/*
 * Keeps a string key-value store for the web page in one JSON file, exposed to JavaScript through
 * getItem, setItem and removeItem. The constructor loads and checks the whole file once into
 * values; reads then come from memory and each change rewrites the full file through AtomicFile.
 * If loading fails for any reason other than the file never having existed, readable stays false
 * and all three methods refuse, so a damaged file is not overwritten by a store that only looks
 * empty.
 */
package win.jxdc.tidearchive;

import android.util.AtomicFile;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeRuntimeStorage {
    /**
     * Byte limit for the file read at startup and for each serialized state written, 8 MiB.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private final AtomicFile file;
    private JSONObject values = new JSONObject();
    private boolean readable = true;

    public NativeRuntimeStorage(File file) {
        this.file = new AtomicFile(file);
        try (InputStream input = this.file.openRead();
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) {
                // Checked before each append, so an oversized file fails as soon as it crosses the
                // limit instead of being buffered whole.
                if (output.size() + count > MAX_BYTES) {
                    throw new IOException("Storage limit exceeded");
                }
                output.write(chunk, 0, count);
            }
            JSONObject parsed = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            Iterator<String> names = parsed.keys();
            while (names.hasNext()) {
                String key = names.next();
                // One bad key or one non-string value rejects the whole file rather than dropping
                // that entry.
                if (!validKey(key) || !(parsed.get(key) instanceof String)) {
                    throw new JSONException("Invalid stored entry");
                }
            }
            values = parsed;
        } catch (FileNotFoundException ignored) {
            // Starting empty is only safe when neither the file nor its backup exists.
            File backup = new File(file.getPath() + ".bak");
            readable = !file.exists() && !backup.exists();
        } catch (IOException | JSONException ignored) {
            readable = false;
        }
    }

    /**
     * Example: "tide.best:3" passes, "tide best" fails on the space and "game.best" fails on the
     * prefix; a null key also fails, so every public method rejects it.
     */
    private boolean validKey(String key) {
        return key != null && key.length() <= 256
            && (key.startsWith("tide.") || key.startsWith("a-little-still."))
            && key.matches("[A-Za-z0-9_.:-]+");
    }

    @JavascriptInterface
    public synchronized String getItem(String key) {
        if (!readable || !validKey(key)) {
            return "{\"ok\":false}";
        }
        // A missing key gives ok true with a JSON null value, so callers can tell an absent key
        // from a refused read.
        try {
            return new JSONObject()
                .put("ok", true)
                .put("value", values.has(key) ? values.getString(key) : JSONObject.NULL)
                .toString();
        } catch (JSONException ignored) {
            return "{\"ok\":false}";
        }
    }

    private boolean replace(String key, String value) {
        if (!readable || !validKey(key)) {
            return false;
        }
        FileOutputStream stream = null;
        try {
            // Works on a copy made by reparsing, so values keeps the old state whenever this
            // method returns false.
            JSONObject next = new JSONObject(values.toString());
            if (value == null) {
                next.remove(key);
            } else {
                next.put(key, value);
            }
            byte[] bytes = next.toString().getBytes(StandardCharsets.UTF_8);
            // Measured in UTF-8 bytes of the whole state, since setItem only limits the value's
            // character count.
            if (bytes.length > MAX_BYTES) {
                return false;
            }
            stream = file.startWrite();
            stream.write(bytes);
            stream.getFD().sync();
            file.finishWrite(stream);
            // Cleared after finishWrite so the catch block never calls failWrite on a write that
            // was already committed.
            stream = null;
            // Only accept the new state once the written bytes read back unchanged.
            if (!Arrays.equals(bytes, file.readFully())) {
                return false;
            }
            values = next;
            return true;
        } catch (IOException | JSONException ignored) {
            if (stream != null) {
                file.failWrite(stream);
            }
            return false;
        }
    }

    @JavascriptInterface
    public synchronized boolean setItem(String key, String value) {
        // A null value is refused here because replace treats null as removal.
        return value != null && value.length() <= MAX_BYTES && replace(key, value);
    }

    @JavascriptInterface
    public synchronized boolean removeItem(String key) {
        // Removing an absent key still rewrites the file and returns true.
        return replace(key, null);
    }
}
