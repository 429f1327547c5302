/*
 * Drives the NativeAds plugin through the bridge against the ads SDK classes under stubs, covering
 * consent, initialize, and the prepare, show, cancel and acknowledge steps of a rewarded ad bound
 * to a handle. Each ad attempt leaves a JSON receipt in the "tide-native-ad" preferences, and the
 * tests read its phase and outcome there. Because the ad loads on a later main-looper task, some
 * tests use send() and runUiStep() to see the "loading" phase before answer() lets the load
 * finish. SeamActivity swaps in SeamAds, whose flags make loads or receipt writes fail.
 */
package win.jxdc.tidearchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NativeAdsPluginTest extends AppHost {
    /**
     * A shorter id such as ca-app-pub-123/456 is refused as an invalid binding.
     */
    private static final String UNIT = "ca-app-pub-1234567890123456/1234567890";

    /** MainActivity with the ads plugin swapped for one whose load and receipt write the test steers. */
    public static class SeamActivity extends MainActivity {
        @Override
        public void registerPlugin(Class<? extends Plugin> plugin) {
            // Every other plugin class passes through unchanged; only NativeAdsPlugin is replaced.
            super.registerPlugin(plugin == NativeAdsPlugin.class ? SeamAds.class : plugin);
        }
    }

    /**
     * Repeats the plugin name, so the bridge finds this subclass under NativeAds.
     */
    @CapacitorPlugin(name = "NativeAds")
    public static class SeamAds extends NativeAdsPlugin {
        boolean failLoads;
        boolean failWrites;

        @Override
        protected void loadAd(String adUnit, AdLoadCallback<RewardedAd> callback) {
            // super is never called, so with failLoads false the load never answers; the
            // cancelled-load test depends on that. With failLoads true the failure arrives at
            // once, on the calling thread.
            if (failLoads) callback.onAdFailedToLoad(new LoadAdError());
        }

        @Override
        protected boolean persist(String receipt) {
            // With failWrites set, the receipt is reported as not stored and nothing is written.
            return !failWrites && super.persist(receipt);
        }
    }

    private JSONObject ads(String method, JSONObject options) throws Exception {
        return call("NativeAds", method, options);
    }

    private JSONObject ads(String method) throws Exception {
        return ads(method, new JSONObject());
    }

    private static JSONObject handle(String handle) throws Exception {
        return new JSONObject().put("handle", handle);
    }

    private static JSONObject binding(String handle) throws Exception {
        // The verificationData must start with the requestId and a dot and be followed by 43
        // characters. The refusal test shows that reward_b1 as prefix, or 42 characters, is
        // refused.
        return handle(handle).put("requestId", "reward_a1").put("generation", 1).put("adUnit", UNIT)
            .put("verificationData", "reward_a1." + "A".repeat(43));
    }

    private String listen(String event) throws Exception {
        // Returns the listener's callback id; each answer() on it yields the next event.
        return send("NativeAds", "addListener", new JSONObject().put("eventName", event));
    }

    private JSONObject receipt() throws Exception {
        String stored = app.get().getSharedPreferences("tide-native-ad", Context.MODE_PRIVATE)
            .getString("receipt", null);
        // Read straight from preferences; null means no receipt is stored.
        return stored == null ? null : new JSONObject(stored);
    }

    private void allowAds() throws Exception {
        // The order is required: requestConsent needs a prior check, and initialize needs consent
        // that allows ad requests.
        resolved(ads("refreshConsent"));
        resolved(ads("requestConsent"));
        resolved(ads("initialize"));
    }

    private static void runUiStep() {
        // Runs exactly one main-looper task: the work the plugin method handed to the UI thread.
        // The stub's posted load callback stays queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void checksConsentWithUpToFourWaiters() throws Exception {
        String changes = listen("consent-changed");
        JSONObject before = resolved(ads("getConsent"));
        assertFalse(before.getBoolean("canRequestAds"));
        assertFalse(before.getBoolean("privacyOptionsRequired"));
        List<String> waiters = new ArrayList<>();
        // All five are sent before any UI task runs, so they overlap one check. The fifth is over
        // the limit of four waiters.
        for (int index = 0; index < 5; index++) waiters.add(send("NativeAds", "refreshConsent", new JSONObject()));
        assertEquals("Consent is already being checked.", rejection(answer(waiters.get(4))));
        for (String waiter : waiters.subList(0, 4)) {
            JSONObject state = resolved(answer(waiter));
            assertFalse(state.getBoolean("canRequestAds"));
            assertEquals(2, state.getInt("status"));
        }
        // The listener gets one consent-changed event for the whole check.
        assertEquals(2, resolved(answer(changes)).getInt("status"));
        assertEquals(2, resolved(ads("refreshConsent")).getInt("status"));
    }

    @Test
    public void showsTheConsentAndPrivacyForms() throws Exception {
        // Both are refused before any refreshConsent.
        assertEquals("Check consent first.", rejection(ads("requestConsent")));
        assertEquals("Privacy options could not open. Please retry.", rejection(ads("privacyOptions")));
        resolved(ads("refreshConsent"));
        JSONObject granted = resolved(ads("requestConsent"));
        assertTrue(granted.getBoolean("canRequestAds"));
        assertTrue(granted.getBoolean("privacyOptionsRequired"));
        assertTrue(resolved(ads("privacyOptions")).getBoolean("canRequestAds"));
    }

    @Test
    public void initializesOnlyWithConsent() throws Exception {
        resolved(ads("refreshConsent"));
        assertEquals("Consent does not allow ad requests.", rejection(ads("initialize")));
        resolved(ads("requestConsent"));
        String first = send("NativeAds", "initialize", new JSONObject());
        // The second initialize comes before the first is answered; both resolve with the SDK
        // version.
        String second = send("NativeAds", "initialize", new JSONObject());
        assertTrue(resolved(answer(first)).has("sdkVersion"));
        assertTrue(resolved(answer(second)).has("sdkVersion"));
    }

    @Test
    public void watchesARewardedAd() throws Exception {
        allowAds();
        String events = listen("rewarded");
        String prepare = send("NativeAds", "prepare", binding("h1"));
        runUiStep();
        // The receipt is written as "loading" before the ad's load callback has run.
        assertEquals("loading", receipt().getString("phase"));
        assertEquals("h1", resolved(answer(prepare)).getString("handle"));
        // answer() idled the looper, which delivered the stub's load, so the receipt is now
        // "ready".
        assertEquals("ready", receipt().getString("phase"));
        assertEquals("accepted", resolved(ads("show", handle("h1"))).getString("status"));
        // Events arrive in order: a presenting phase, then earned, then a closed event marked
        // durable once the receipt was stored.
        assertEquals("presenting", resolved(answer(events)).getString("phase"));
        assertEquals("earned", resolved(answer(events)).getString("type"));
        JSONObject closed = resolved(answer(events));
        assertEquals("closed", closed.getString("type"));
        assertTrue(closed.getBoolean("durable"));
        assertEquals("closed", receipt().getString("phase"));
        assertEquals("earned", receipt().getString("outcome"));

        resolved(ads("acknowledge", handle("h1")));
        resolved(ads("prepare", binding("h2")));
        // A finishing activity makes the stub's show throw, which the plugin reports as
        // not-started and records in the receipt.
        app.get().finish();
        assertEquals("not-started", resolved(ads("show", handle("h2"))).getString("status"));
        assertEquals("not-started", receipt().getString("outcome"));
    }

    @Test
    public void refusesBadBindingsSecondAttemptsAndExpiredAds() throws Exception {
        String invalid = "Invalid advertisement binding.";
        // Each line breaks one field: a space in the handle, a requestId without the reward_ form,
        // generation 0, a short ad unit, a mismatched prefix, or a 42-character tail.
        assertEquals(invalid, rejection(ads("prepare", binding("bad handle"))));
        assertEquals(invalid, rejection(ads("prepare", binding("h1").put("requestId", "a1"))));
        assertEquals(invalid, rejection(ads("prepare", binding("h1").put("generation", 0))));
        assertEquals(invalid, rejection(ads("prepare", binding("h1").put("adUnit", "ca-app-pub-123/456"))));
        assertEquals(invalid, rejection(ads("prepare", binding("h1").put("verificationData", "reward_b1." + "A".repeat(43)))));
        assertEquals(invalid, rejection(ads("prepare", binding("h1").put("verificationData", "reward_a1." + "A".repeat(42)))));
        // A well-formed binding is still refused until consent and initialization are done.
        assertEquals("Consent or advertising is unavailable.", rejection(ads("prepare", binding("h1"))));

        allowAds();
        resolved(ads("prepare", binding("h1")));
        // The unacknowledged receipt of h1 blocks any new prepare.
        assertEquals("Finish recovering the previous advertisement.", rejection(ads("prepare", binding("h2"))));
        assertEquals("not-started", resolved(ads("show", handle("h2"))).getString("status"));
        // After 55 minutes, the show of the loaded ad reports not-started. Its receipt still
        // blocks h2 until it is acknowledged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(55));
        assertEquals("not-started", resolved(ads("show", handle("h1"))).getString("status"));
        assertEquals("not-started", receipt().getString("outcome"));
        assertEquals("Finish recovering the previous advertisement.", rejection(ads("prepare", binding("h2"))));
    }

    @Test
    public void cancelsAnAdBeforeItPresents() throws Exception {
        allowAds();
        resolved(ads("prepare", binding("h1")));
        // The cancel answer carries the stored receipt as a JSON string, not as an object.
        JSONObject cancelled = new JSONObject(resolved(ads("cancel", handle("h1"))).getString("receipt"));
        assertTrue(cancelled.getBoolean("notStarted"));
        assertEquals("reward_a1", cancelled.getString("rewardRequestId"));
        assertEquals("closed", receipt().getString("phase"));
        assertEquals("not-started", receipt().getString("outcome"));

        resolved(ads("acknowledge", handle("h1")));
        resolved(ads("prepare", binding("h2")));
        String show = send("NativeAds", "show", handle("h2"));
        // Both calls are sent before either is answered; show wins, and cancel is refused because
        // presenting has begun.
        String cancel = send("NativeAds", "cancel", handle("h2"));
        assertEquals("accepted", resolved(answer(show)).getString("status"));
        assertEquals("The advertisement cannot be cancelled as not started.", rejection(answer(cancel)));
    }

    @Test
    public void recoversTheReceiptAfterARestart() throws Exception {
        allowAds();
        resolved(ads("prepare", binding("h1")));
        // A restart keeps the receipt in preferences, but the loaded ad is gone, so getPending
        // reports it as inactive.
        restart();
        JSONObject pending = resolved(ads("getPending"));
        assertFalse(pending.getBoolean("active"));
        assertEquals("h1", pending.getJSONObject("receipt").getString("handle"));
        assertEquals("The reward receipt is still active or belongs to another handle.",
            rejection(ads("acknowledge", handle("h2"))));
        resolved(ads("acknowledge", handle("h1")));
        assertFalse(resolved(ads("getPending")).has("receipt"));
        // Acknowledging again, with nothing pending, still resolves.
        resolved(ads("acknowledge", handle("h1")));
    }

    @Test
    public void rejectsPendingCallsWhenTheAppCloses() throws Exception {
        allowAds();
        String prepare = send("NativeAds", "prepare", binding("h1"));
        runUiStep();
        // Destroying the activity rejects the prepare still waiting for its load.
        app.destroy();
        assertEquals("The app has closed.", rejection(answer(prepare)));
        restart();
        // The receipt stays in the loading phase, which the previous activity wrote.
        assertEquals("loading", receipt().getString("phase"));
        String refresh = send("NativeAds", "refreshConsent", new JSONObject());
        runUiStep();
        app.destroy();
        assertEquals("The app has closed.", rejection(answer(refresh)));
    }

    @Test
    public void rejectsACancelledLoadAFailedLoadAndAnUnstoredAttempt() throws Exception {
        // The activity from @Before is destroyed first, so the swapped plugin runs in the only
        // live bridge.
        app.destroy();
        start(SeamActivity.class);
        // getInstance gives the plugin object whose flags the test sets.
        SeamAds seams = (SeamAds) app.get().getBridge().getPlugin("NativeAds").getInstance();
        allowAds();
        String prepare = send("NativeAds", "prepare", binding("h1"));
        resolved(ads("cancel", handle("h1")));
        // The load never answers, so the cancel is what rejects the prepare.
        assertEquals("Advertisement preparation was cancelled.", rejection(answer(prepare)));
        resolved(ads("acknowledge", handle("h1")));

        seams.failLoads = true;
        assertEquals("No advertisement is available right now.", rejection(ads("prepare", binding("h1"))));
        // A failed load is still recorded, with outcome not-started, and must be acknowledged.
        assertEquals("not-started", receipt().getString("outcome"));
        resolved(ads("acknowledge", handle("h1")));

        seams.failWrites = true;
        assertEquals("The reward receipt could not be stored.", rejection(ads("prepare", binding("h2"))));
        // The write fails after the previous receipt was acknowledged, so no receipt exists at
        // all.
        assertNull(receipt());
    }
}
