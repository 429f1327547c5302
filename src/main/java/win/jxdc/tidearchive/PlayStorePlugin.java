/*
 * Lets the page open an APK download link or the app's store listing, or read how the app was
 * installed. openWebsite hands only links matching one fixed pattern to the system viewer, open
 * targets the store app directly, and getInstaller reports the install source with
 * MainActivity.LAUNCH_ID and the build's version code.
 */
package win.jxdc.tidearchive;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PlayStore")
public class PlayStorePlugin extends Plugin {
    @PluginMethod
    public void openWebsite(PluginCall call) {
        String url = call.getString("url", "");
        // Requires https, a fixed host and path, a numeric folder without a leading zero and a
        // file name of letters, digits, dots, underscores or hyphens ending in .apk; a folder of
        // 12 passes, 012 fails, and a missing url defaults to empty and fails.
        if (!url.matches("^https://updates\\.example/downloads/tide-archive/[1-9][0-9]*/[a-zA-Z0-9._-]+\\.apk$")) {
            call.reject("The update link is not trusted.");
            return;
        }
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            call.resolve();
        } catch (ActivityNotFoundException | SecurityException ignored) {
            call.reject("The update page could not be opened.");
        }
    }

    @PluginMethod
    public void getInstaller(PluginCall call) {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            // API 30 and later use getInstallSourceInfo; older releases use
            // getInstallerPackageName.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? packageManager.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName()
                : packageManager.getInstallerPackageName(getContext().getPackageName());
            // Comparing from the constant maps a null installer to unknown without throwing.
            String source = "com.android.vending".equals(installer) ? "play" : "unknown";
            call.resolve(new JSObject()
                .put("source", source)
                .put("launchId", MainActivity.LAUNCH_ID)
                .put("versionCode", BuildConfig.VERSION_CODE));
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            call.reject("The install source could not be read.");
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        // Pinning the package means a device without the store app throws
        // ActivityNotFoundException and the call is rejected instead of another app opening the
        // link.
        Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + getContext().getPackageName())
        ).setPackage("com.android.vending");
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException | SecurityException ignored) {
            call.reject("Google Play is unavailable. Please retry.");
        }
    }
}
