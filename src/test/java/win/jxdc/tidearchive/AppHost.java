/*
 * Base class for the app's Robolectric tests, each of which subclasses it and gets a started
 * activity in the field app before every test. send() writes a call as JSON to the bridge's
 * androidBridge interface, then waits on Capacitor's plugin thread. answer() runs the main looper
 * and scans the scripts that DeviceWebView recorded until a fromNative script with the same
 * callback id appears. The callbacks counter and the read set are shared state between send and
 * answer. resolved() and rejection() then split such an answer into its data or its error message.
 */
package win.jxdc.tidearchive;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric, with what a device has (an installed WebView, a
 * service-worker controller), and calls the plugins the way the page script does: a message to
 * the bridge's androidBridge interface, answered by window.Capacitor.fromNative on the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * answer() cuts this prefix and the final character from a recorded script to get the JSON:
     * "window.Capacitor.fromNative({...})" gives "{...}".
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";
    protected ActivityController<? extends MainActivity> app;
    /**
     * Callback ids run "1", "2", … and are never reset by restart(), so they stay unique for the
     * whole test.
     */
    private int callbacks;
    /**
     * Indices of recorded scripts already returned by answer(). A restart brings a new WebView
     * whose script list starts again at 0, so start() clears this set.
     */
    private final Set<Integer> read = new HashSet<>();

    /** Records every script that the app evaluates on its WebView. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * Kept per WebView shadow, in the order the app evaluated the scripts.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The shadow's own handling still runs, so recording changes nothing else.
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Each call gives a new controller whose settings are null and which drops any client
            // handed to it.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void start() {
        start(MainActivity.class);
    }

    /**
     * The WebView package is set before setup(), so the activity sees an installed WebView from
     * its first lifecycle step. setup() drives it through create, start and resume.
     */
    protected void start(Class<? extends MainActivity> activity) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(activity).setup();
        // Stale indices from the previous WebView would otherwise hide new answers at the same
        // positions.
        read.clear();
        assertNotNull("the bridge started", app.get().getBridge());
    }

    @After
    public void stop() {
        // Some tests destroy the activity themselves, so the lifecycle is only driven to the end
        // if the activity is still alive.
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
    }

    /** Stops the activity and starts a new one, as after the app was closed. */
    protected void restart() {
        // start() with no argument always builds MainActivity, even when the test began with
        // start(SubClass.class).
        stop();
        start();
    }

    protected WebView webView() {
        return app.get().getBridge().getWebView();
    }

    /**
     * Sends a plugin call as the page does and returns its callback id once the plugin method has
     * run on Capacitor's plugin thread; what it hands to the UI thread waits for answer().
     */
    protected String send(String plugin, String method, JSONObject options) throws Exception {
        // Pre-increment, so the first call gets id "1".
        String callbackId = String.valueOf(++callbacks);
        // The same object the page script posts its messages to.
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options)
            .toString());
        CountDownLatch ran = new CountDownLatch(1);
        // This runnable queues on the plugin thread behind the method that postMessage dispatched,
        // so the countdown means that method has returned. If 10 s pass first, the id is still
        // returned, and answer() then fails.
        app.get().getBridge().execute(ran::countDown);
        ran.await(10, TimeUnit.SECONDS);
        return callbackId;
    }

    /** Runs the app until the next answer to that call (or event of that listener) reaches the page. */
    protected JSONObject answer(String callbackId) throws JSONException {
        // The cast holds only while DeviceWebView is the WebView's shadow.
        List<String> scripts = ((DeviceWebView) Shadow.extract(webView())).scripts;
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the UI tasks that plugins posted; these may evaluate new scripts, which grows
            // the list during the loop.
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass rescans from index 0 and skips read entries, so a listener id called twice
            // returns its first event and then its second. An example is presenting, then earned.
            for (int index = 0; index < scripts.size(); index++) {
                String script = scripts.get(index);
                if (read.contains(index) || !script.startsWith(ANSWER)) continue;
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (answer.getString("callbackId").equals(callbackId)) {
                    read.add(index);
                    return answer;
                }
            }
            try {
                // Gives the plugin thread time to post more work before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError, so null is never returned.
        fail("no answer to call " + callbackId);
        return null;
    }

    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** The data of a resolved call; fails on a rejection. */
    protected JSONObject resolved(JSONObject answer) throws JSONException {
        if (!answer.getBoolean("success")) fail("rejected: " + answer);
        // A missing or non-object data field gives an empty object, so callers can use has()
        // without a null check.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    protected String rejection(JSONObject answer) throws JSONException {
        if (answer.getBoolean("success")) fail("resolved: " + answer);
        // The page sees the plugin's rejection text at error.message.
        return answer.getJSONObject("error").getString("message");
    }
}
