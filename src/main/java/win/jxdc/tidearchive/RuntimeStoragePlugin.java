/*
 * Exposes a NativeRuntimeStorage backed by a no-backup file to the WebView's JavaScript as
 * TideNativeStorage when the plugin loads, and removes it when the host is destroyed.
 */
package win.jxdc.tidearchive;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "RuntimeStorage")
public class RuntimeStoragePlugin extends Plugin {
    @Override
    public void load() {
        bridge.getWebView().addJavascriptInterface(
            new NativeRuntimeStorage(new File(getContext().getNoBackupFilesDir(), "tide-runtime-v1.json")),
            "TideNativeStorage"
        );
    }

    @Override
    protected void handleOnDestroy() {
        bridge.getWebView().removeJavascriptInterface("TideNativeStorage");
    }
}
