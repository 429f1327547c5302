/*
 * Shares a PNG picture and text sent from JavaScript through the system chooser, and lets the page
 * wait until that chooser has closed. open validates the input, writes the picture into a pruned
 * cache folder, then on the UI thread sets sharing and starts the chooser. The chooser counts as
 * closed when the activity pauses and later resumes while sharing is set; waitForClose parks one
 * call in closing until that happens or the activity is destroyed.
 */
package win.jxdc.tidearchive;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

@CapacitorPlugin(name = "NativeShare")
public class NativeSharePlugin extends Plugin {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private PluginCall closing;
    /**
     * Volatile because open reads it on the calling thread while the UI thread writes it.
     */
    private volatile boolean sharing;
    /**
     * Set only while sharing, so a resume ends the share only after the chooser actually covered
     * the activity.
     */
    private boolean paused;

    @PluginMethod
    public void waitForClose(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!sharing) {
                call.resolve();
            } else if (closing != null) {
                call.reject("The sharing panel is already being awaited.");
            } else {
                closing = call;
            }
        });
    }

    @Override
    protected void handleOnPause() {
        if (sharing) paused = true;
    }

    @Override
    protected void handleOnResume() {
        if (sharing && paused) {
            sharing = false;
            paused = false;
            if (closing != null) {
                closing.resolve();
                closing = null;
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        sharing = false;
        paused = false;
        if (closing != null) {
            // The pending waiter is rejected so the page is not left waiting for a resume that
            // will not come.
            closing.reject("The sharing activity closed.");
            closing = null;
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        // Early check only; it is repeated on the UI thread, where sharing is actually set.
        if (sharing) {
            call.reject("The sharing panel is already open.");
            return;
        }
        String encoded = call.getString("png");
        String title = call.getString("title", "Tide Archive");
        String text = call.getString("text");
        if (encoded == null || encoded.isEmpty() || encoded.length() > 11184812
            || text == null || text.trim().isEmpty() || text.length() > 4096
            || title.length() > 200) {
            call.reject("The sharing picture or text is invalid.");
            return;
        }
        File picture = null;
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header, so type and size are checked without decoding any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bytes.length == 0 || bytes.length > MAX_BYTES
                || !"image/png".equals(options.outMimeType)
                || options.outWidth <= 0 || options.outHeight <= 0) {
                // Caught below as a RuntimeException, so an invalid picture gets the same
                // rejection as a write failure.
                throw new IllegalArgumentException("Invalid PNG");
            }
            File cache = new File(getContext().getCacheDir(), "tide-shares");
            if (!cache.isDirectory() && !cache.mkdirs()) {
                throw new IOException("Share cache unavailable");
            }
            File[] staleFiles = cache.listFiles();
            if (staleFiles == null) throw new IOException("Share cache unreadable");
            // Oldest first, so that at most seven earlier pictures are kept.
            Arrays.sort(staleFiles, Comparator.comparingLong(File::lastModified));
            // Example: with 10 cached files, indices 0 to 2 are deleted and 7 remain before the
            // new picture is added; with 7 or fewer the loop does not run.
            for (int index = 0; index <= staleFiles.length - 8; index++) {
                if (!staleFiles[index].delete()) throw new IOException("Share cache cannot be pruned");
            }
            picture = File.createTempFile("challenge-", ".png", cache);
            try (FileOutputStream stream = new FileOutputStream(picture)) {
                stream.write(bytes);
            }
            // Throws if no provider is configured for this authority, which lands in the catch
            // below and deletes the picture.
            Uri uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", picture);
            Intent share = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the URI so the read grant reaches whichever app is picked in
            // the chooser.
            share.setClipData(ClipData.newRawUri("Tide Archive challenge", uri));
            // A separate final copy for the lambda, since picture is reassigned above and is not
            // effectively final.
            File preparedPicture = picture;
            getActivity().runOnUiThread(() -> {
                // Two open calls can both pass the first check before either runs here; the later
                // one deletes its own picture and is rejected.
                if (sharing) {
                    preparedPicture.delete();
                    call.reject("The sharing panel is already open.");
                    return;
                }
                sharing = true;
                paused = false;
                try {
                    getActivity().startActivity(Intent.createChooser(share, title));
                    // Resolves as soon as the chooser starts; the page calls waitForClose to learn
                    // when it is gone.
                    call.resolve(new JSObject().put("status", "started"));
                } catch (RuntimeException ignored) {
                    sharing = false;
                    paused = false;
                    preparedPicture.delete();
                    call.reject("The sharing panel could not open. Please retry.");
                }
            });
        } catch (IOException | RuntimeException ignored) {
            if (picture != null) picture.delete();
            call.reject("The sharing picture could not be prepared. Please retry.");
        }
    }
}
