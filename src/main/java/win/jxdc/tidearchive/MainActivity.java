/*
 * Starts the Capacitor web app with four native plugins registered, and holds a random identifier
 * that is created once per process load of this class.
 */
package win.jxdc.tidearchive;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.util.UUID;

public class MainActivity extends BridgeActivity {
    static final String LAUNCH_ID = UUID.randomUUID().toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the Capacitor bridge is created
        // there and picks up the registered plugins at that point.
        registerPlugin(PlayStorePlugin.class);
        registerPlugin(NativeAdsPlugin.class);
        registerPlugin(RuntimeStoragePlugin.class);
        registerPlugin(NativeSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
