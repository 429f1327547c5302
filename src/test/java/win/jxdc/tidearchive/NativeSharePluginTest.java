/*
 * Tests the NativeShare plugin. open takes a base64 PNG, a title and a text, writes the picture
 * into the cache folder tide-shares, and starts a chooser around an ACTION_SEND of a content URI
 * from the app's file provider. waitForClose resolves once the activity pauses and then resumes
 * after a share, and is rejected if the activity is destroyed first.
 */
package win.jxdc.tidearchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap.compress write real PNG bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeSharePluginTest extends AppHost {
    /** FileProvider keeps its roots for the process; each test here has its own cache folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads the private static field by reflection. The cast assumes it holds a Map.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static String png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 4×3 bitmap at quality 100. NO_WRAP keeps line breaks out of the base64.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private JSONObject share(String png, String text) throws Exception {
        return call("NativeShare", "open", new JSONObject().put("png", png).put("title", "Tide").put("text", text));
    }

    private File shares() {
        return new File(app.get().getCacheDir(), "tide-shares");
    }

    @Test
    public void sharesAPictureAndTextThroughTheChooser() throws Exception {
        assertEquals("started", resolved(share(png(), "My tide")).getString("status"));
        // Takes the next intent the activity started, removing it from the queue.
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Tide", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My tide", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant and the ClipData below both carry the URI, so the receiving app can open
        // it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("win.jxdc.tidearchive.fileprovider", uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        File[] pictures = shares().listFiles();
        assertEquals(1, pictures.length);
        // The picture file is the one the URI names.
        assertEquals(pictures[0].getName(), uri.getLastPathSegment());
    }

    @Test
    public void keepsAtMostSevenEarlierPictures() throws Exception {
        assertTrue(shares().mkdirs());
        for (int index = 0; index < 9; index++) {
            File old = new File(shares(), "old-" + index + ".png");
            assertTrue(old.createNewFile());
            // Times run from 1,000,000 ms for old-0 up to 9,000,000 ms for old-8, so old-0 and
            // old-1 are the oldest.
            assertTrue(old.setLastModified(1_000_000L * (index + 1)));
        }
        resolved(share(png(), "My tide"));
        String[] names = shares().list();
        Arrays.sort(names);
        // Nine old files plus one new one give 10. The two oldest are removed, leaving 7 old files
        // plus the new one, which makes 8.
        assertEquals(8, names.length);
        assertEquals("old-2.png", names[1]);
        // "challenge-" sorts before "old-", so the new file is first and old-2 is the oldest kept.
        assertTrue(names[0].startsWith("challenge-"));
    }

    @Test
    public void rejectsBadInput() throws Exception {
        String invalid = "The sharing picture or text is invalid.";
        // Refused in order: a null text, a blank text, a text of 4097 characters, an empty
        // picture, and a title of 201 characters.
        assertEquals(invalid, rejection(share(png(), null)));
        assertEquals(invalid, rejection(share(png(), " ")));
        assertEquals(invalid, rejection(share(png(), "x".repeat(4097))));
        assertEquals(invalid, rejection(share("", "My tide")));
        assertEquals(invalid, rejection(call("NativeShare", "open",
            new JSONObject().put("png", png()).put("title", "t".repeat(201)).put("text", "My tide"))));
        String notPng = Base64.encodeToString("GIF89a not a png".getBytes(), Base64.NO_WRAP);
        // Bytes that are not a PNG get a separate message, with no file left behind and no
        // activity started.
        assertEquals("The sharing picture could not be prepared. Please retry.", rejection(share(notPng, "My tide")));
        assertFalse(shares().exists() && shares().list().length > 0);
        assertEquals(null, shadowOf(app.get()).getNextStartedActivity());

        resolved(share(png(), "My tide"));
        // The first chooser counts as open until a waitForClose completes, so a second open is
        // refused.
        assertEquals("The sharing panel is already open.", rejection(share(png(), "Again")));
    }

    @Test
    public void waitsUntilTheAppResumesAfterTheChooser() throws Exception {
        // With no share open, waitForClose resolves at once.
        resolved(call("NativeShare", "waitForClose", new JSONObject()));
        resolved(share(png(), "My tide"));
        String waiter = send("NativeShare", "waitForClose", new JSONObject());
        // A resume with no pause before it does not complete the waiter.
        app.resume();
        assertEquals("The sharing panel is already being awaited.",
            rejection(call("NativeShare", "waitForClose", new JSONObject())));
        app.pause();
        app.resume();
        // The waiter resolves only after a pause followed by a resume.
        resolved(answer(waiter));
    }

    @Test
    public void rejectsTheWaiterWhenTheActivityCloses() throws Exception {
        resolved(share(png(), "My tide"));
        String waiter = send("NativeShare", "waitForClose", new JSONObject());
        rejection(call("NativeShare", "waitForClose", new JSONObject()));
        app.pause().stop().destroy();
        // Destroying the activity rejects the waiter.
        assertEquals("The sharing activity closed.", rejection(answer(waiter)));
    }
}
