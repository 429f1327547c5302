/*
 * Calls the NativeRuntimeStorage object on the WebView directly, as the page would through
 * TideNativeStorage, and checks the file it keeps in the no-backup folder. getItem answers with a
 * JSON string holding ok and value, while setItem and removeItem answer true or false.
 */
package win.jxdc.tidearchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class RuntimeStoragePluginTest extends AppHost {
    private NativeRuntimeStorage storage() {
        return (NativeRuntimeStorage) shadowOf(webView()).getJavascriptInterface("TideNativeStorage");
    }

    private File file() {
        return new File(app.get().getNoBackupFilesDir(), "tide-runtime-v1.json");
    }

    @Test
    public void keepsValuesAcrossARestart() {
        assertTrue(storage().setItem("tide.progress", "{\"level\":3}"));
        assertTrue(storage().setItem("a-little-still.seen", "yes"));
        assertTrue(storage().removeItem("a-little-still.seen"));
        restart();
        // The file keeps the values across a restart; the stored value comes back as a JSON string
        // inside the answer.
        assertEquals("{\"ok\":true,\"value\":\"{\\\"level\\\":3}\"}", storage().getItem("tide.progress"));
        // A removed key reads as ok with a null value, not as a failure.
        assertEquals("{\"ok\":true,\"value\":null}", storage().getItem("a-little-still.seen"));
        assertTrue(file().isFile());
    }

    @Test
    public void refusesBadKeysAndValues() {
        // Refused in order: a key outside the tide. prefix, a key with a space, a key of 257
        // characters, a null value, and a null key.
        assertEquals("{\"ok\":false}", storage().getItem("other.progress"));
        assertFalse(storage().setItem("tide.a b", "x"));
        assertFalse(storage().setItem("tide." + "k".repeat(252), "x"));
        assertFalse(storage().setItem("tide.progress", null));
        assertFalse(storage().removeItem(null));
        // No refused call created the file.
        assertFalse(file().exists());
    }

    @Test
    public void refusesEveryCallOnAnUnreadableFile() throws Exception {
        // Three bad files: malformed JSON, a non-string value, and a key without the tide. prefix.
        // Any one of them makes every call fail.
        for (String content : new String[] {"{not json", "{\"tide.a\":1}", "{\"other\":\"x\"}"}) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            Files.write(file().toPath(), bytes);
            restart();
            assertEquals("{\"ok\":false}", storage().getItem("tide.a"));
            assertFalse(storage().setItem("tide.a", "x"));
            assertFalse(storage().removeItem("tide.a"));
            // A refused call never rewrites the bad file.
            assertArrayEquals(bytes, Files.readAllBytes(file().toPath()));
        }
    }

    @Test
    public void leavesTheWebViewOnDestroy() {
        app.pause().stop().destroy();
        // Destroying the activity removes the interface from the WebView.
        assertNull(shadowOf(webView()).getJavascriptInterface("TideNativeStorage"));
    }
}
