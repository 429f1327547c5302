/*
 * Tests the PlayStore plugin. openWebsite starts an ACTION_VIEW only for links of one exact update
 * form and otherwise rejects the call without an intent. getInstaller reports the install source
 * with the launch id and version code. open starts a market intent aimed at the Play Store
 * package.
 */
package win.jxdc.tidearchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayStorePluginTest extends AppHost {
    private JSONObject openWebsite(String url) throws Exception {
        return call("PlayStore", "openWebsite", new JSONObject().put("url", url));
    }

    @Test
    public void opensATrustedUpdateLink() throws Exception {
        // The accepted form: https, host updates.example, then /downloads/tide-archive/, a number,
        // and an .apk file name.
        String url = "https://updates.example/downloads/tide-archive/12/tide-archive_2.0.1.apk";
        resolved(openWebsite(url));
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void rejectsAnyOtherLinkWithoutAnIntent() throws Exception {
        // Refused in order: plain http, a longer host, a number with a leading zero, and a query
        // string.
        for (String url : new String[] {
            "http://updates.example/downloads/tide-archive/12/tide.apk",
            "https://updates.example.evil/downloads/tide-archive/12/tide.apk",
            "https://updates.example/downloads/tide-archive/012/tide.apk",
            "https://updates.example/downloads/tide-archive/12/tide.apk?x=1",
        }) {
            assertEquals(url, "The update link is not trusted.", rejection(openWebsite(url)));
        }
        // None of the refusals started an activity.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void readsTheInstallSource() throws Exception {
        String packageName = app.get().getPackageName();
        // The installer package com.android.vending maps to "play"; any other installer, as shown
        // below, maps to "unknown".
        shadowOf(app.get().getPackageManager()).setInstallSourceInfo(packageName, null, "com.android.vending");
        JSONObject installer = resolved(call("PlayStore", "getInstaller", new JSONObject()));
        assertEquals("play", installer.getString("source"));
        assertEquals(MainActivity.LAUNCH_ID, installer.getString("launchId"));
        assertEquals(6, installer.getInt("versionCode"));

        shadowOf(app.get().getPackageManager()).setInstallSourceInfo(packageName, null, "com.example.store");
        assertEquals("unknown", resolved(call("PlayStore", "getInstaller", new JSONObject())).getString("source"));
    }

    @Test
    public void opensTheStoreListing() throws Exception {
        resolved(call("PlayStore", "open", new JSONObject()));
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=win.jxdc.tidearchive", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void rejectsTheStoreWhenNothingHandlesIt() throws Exception {
        // Robolectric now throws ActivityNotFoundException when no activity resolves an intent;
        // the plugin turns that into this rejection.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Google Play is unavailable. Please retry.",
            rejection(call("PlayStore", "open", new JSONObject())));
    }
}
