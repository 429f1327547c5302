/*
 * Checks that a started activity registers the four plugins by name and puts a
 * NativeRuntimeStorage on the WebView as TideNativeStorage.
 */
package win.jxdc.tidearchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends AppHost {
    @Test
    public void startsTheBridgeWithTheFourPlugins() {
        for (String plugin : new String[] {"PlayStore", "NativeAds", "RuntimeStorage", "NativeShare"}) {
            assertNotNull(plugin, app.get().getBridge().getPlugin(plugin));
        }
        // The exact class is compared, so a subclass installed there would fail.
        assertEquals(NativeRuntimeStorage.class,
            shadowOf(webView()).getJavascriptInterface("TideNativeStorage").getClass());
    }
}
