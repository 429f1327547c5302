/*
 * Runs rewarded ads for the web layer, one ad slot at a time, and records each slot's progress as
 * a JSON receipt in private preferences so the web side can recover it later. The calls are meant
 * to go in this order: refreshConsent, then optionally requestConsent, then initialize, prepare,
 * show and acknowledge. Each step checks flags that the earlier steps set. Plugin methods and ad
 * SDK callbacks do their work through runOnUiThread and ignore slots that are stale. Each change
 * of phase is saved before or as it is sent out as a "rewarded" event.
 */
package win.jxdc.tidearchive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.json.JSONException;

@CapacitorPlugin(name = "NativeAds")
public class NativeAdsPlugin extends Plugin {
    // A prepared ad is no longer shown after 55 minutes.
    private static final long AD_EXPIRATION_MILLIS = 3_300_000L;
    /**
     * This is the single preferences entry. It holds the latest receipt, and while it exists
     * prepare refuses to start until acknowledge removes it.
     */
    private static final String RECEIPT_KEY = "receipt";

    /**
     * Holds one prepare/show cycle. phase moves from loading to ready to presenting to closed.
     * When the slot closes, outcome becomes not-started, earned or unknown. loading holds the
     * prepare call until the load result settles it.
     */
    private static class Slot {
        String handle;
        String requestId;
        int generation;
        String phase = "loading";
        String outcome = "unknown";
        boolean earned;
        boolean showed;
        RewardedAd ad;
        /**
         * Holds the elapsedRealtime milliseconds at load time. The clock is monotonic, so changing
         * the wall clock cannot stretch or shorten the expiry check in show.
         */
        long preparedAt;
        String verification;
        PluginCall loading;

        /**
         * This shape is what save writes to preferences. emit extends the same shape with type and
         * durable for listeners.
         */
        JSObject receipt() {
            return new JSObject()
                .put("version", 1)
                .put("handle", handle)
                .put("requestId", requestId)
                .put("generation", generation)
                .put("phase", phase)
                .put("outcome", outcome)
                .put("earned", earned);
        }
    }

    /**
     * Holds the refreshConsent calls waiting on one shared consent update. refreshConsent caps the
     * list at four.
     */
    private final List<PluginCall> consentWaiters = new ArrayList<>();
    /**
     * A shared future for the one SDK initialization. It is set back to null on failure or
     * destroy, so a later initialize starts a new attempt.
     */
    private CompletableFuture<Void> initialization;
    private Slot current;
    /**
     * Counts ad loads whose callback has not yet run. A cancelled load still counts until the SDK
     * answers, and prepare refuses once two are outstanding.
     */
    private int loads;
    private boolean destroyed;
    /**
     * Set when the first refresh starts, not when it finishes. Callers therefore also check
     * consentUpdating.
     */
    private boolean consentUpdated;
    private boolean consentUpdating;

    private ConsentInformation consent() {
        return UserMessagingPlatform.getConsentInformation(getContext());
    }

    /**
     * All three gates must hold: a consent refresh has begun, UMP allows ad requests, and the ad
     * SDK has finished initializing.
     */
    protected boolean canLoadAds() {
        return consentUpdated && consent().canRequestAds() && MobileAds.isInitialized();
    }

    protected void loadAd(
        final String adUnit,
        final AdLoadCallback<RewardedAd> callback
    ) {
        RewardedAd.load(new AdRequest.Builder(adUnit).build(), callback);
    }

    protected SharedPreferences preferences() {
        return getContext().getSharedPreferences("tide-native-ad", Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded. Callers pass this
     * result on as durable or reject with it.
     */
    protected boolean persist(final String receipt) {
        return preferences().edit().putString(RECEIPT_KEY, receipt).commit();
    }

    /**
     * After destroy, or when the action throws a RuntimeException, the call is rejected so that it
     * is still settled.
     */
    private void ui(final PluginCall call, final Runnable action) {
        getActivity().runOnUiThread(() -> {
            if (destroyed) {
                call.reject("Advertising has closed.");
                return;
            }
            try {
                action.run();
            } catch (RuntimeException error) {
                call.reject("The advertisement operation failed.");
            }
        });
    }

    /**
     * Returns null when no receipt is stored. Corrupt JSON throws an IllegalStateException, which
     * ui turns into a rejection of the calling method.
     */
    private JSObject stored() {
        final String encoded = preferences().getString(RECEIPT_KEY, null);
        if (encoded == null) return null;
        try {
            return new JSObject(encoded);
        } catch (JSONException error) {
            throw new IllegalStateException("Invalid native reward receipt", error);
        }
    }

    private boolean save(final Slot slot) {
        return persist(slot.receipt().toString());
    }

    /**
     * durable tells listeners whether this same state also reached storage.
     */
    private void emit(final Slot slot, final String type, final boolean durable) {
        notifyListeners(
            "rewarded",
            slot.receipt().put("type", type).put("durable", durable)
        );
    }

    private void destroyAd(final Slot slot) {
        if (slot.ad != null) {
            slot.ad.destroy();
            slot.ad = null;
        }
    }

    /**
     * Saves the closed receipt before destroying the ad and clearing current. current is cleared
     * only if it still points at this slot.
     */
    private void finish(final Slot slot, final String outcome) {
        slot.phase = "closed";
        slot.outcome = outcome;
        final boolean durable = save(slot);
        destroyAd(slot);
        if (current == slot) current = null;
        emit(slot, "closed", durable);
    }

    /**
     * A reply-only shape with its own field names. It is returned to cancel callers as a JSON
     * string and is never written to preferences.
     */
    private JSObject cancelledReceipt(final Slot slot) {
        return new JSObject()
            .put("version", 1)
            .put("rewardRequestId", slot.requestId)
            .put("presentationGeneration", slot.generation)
            .put("notStarted", true)
            .put("handle", slot.handle);
    }

    @PluginMethod
    public void getPending(final PluginCall call) {
        // receipt is the stored JSON or null. active is true while a slot is loading, ready or
        // presenting, because current is cleared whenever a slot closes.
        ui(call, () -> call.resolve(new JSObject()
            .put("receipt", stored())
            .put("active", current != null)));
    }

    @PluginMethod
    public void prepare(final PluginCall call) {
        ui(call, () -> {
            final String handle = call.getString("handle", "");
            final String requestId = call.getString("requestId", "");
            final String adUnit = call.getString("adUnit", "");
            final String verificationData = call.getString("verificationData", "");
            final Integer generation = call.getInt("generation");
            // Example: requestId "reward_abc" needs verificationData of "reward_abc." followed by
            // exactly 43 URL-safe characters. Pattern.quote keeps requestId literal. adUnit must
            // be "ca-app-pub-", then 16 digits, "/" and 10 digits. generation must be present and
            // at least 1.
            if (
                !handle.matches("[A-Za-z0-9_-]{1,128}") ||
                !requestId.matches("reward_[A-Za-z0-9_-]{1,120}") ||
                generation == null ||
                generation < 1 ||
                !adUnit.matches("ca-app-pub-\\d{16}/\\d{10}") ||
                !verificationData.matches(
                    Pattern.quote(requestId) + "\\.[A-Za-z0-9_-]{43}"
                )
            ) {
                call.reject("Invalid advertisement binding.");
                return;
            }
            if (!canLoadAds()) {
                call.reject("Consent or advertising is unavailable.");
                return;
            }
            // A live slot, an unacknowledged receipt or two outstanding loads each block a new
            // prepare, so at most one receipt is ever in use.
            if (current != null || stored() != null || loads >= 2) {
                call.reject("Finish recovering the previous advertisement.");
                return;
            }

            final Slot slot = new Slot();
            slot.handle = handle;
            slot.requestId = requestId;
            slot.generation = generation;
            slot.verification = verificationData;
            slot.loading = call;
            // The loading receipt is committed before any network work starts, so getPending can
            // see it after a restart.
            if (!save(slot)) {
                call.reject("The reward receipt could not be stored.");
                return;
            }
            current = slot;
            loads++;

            loadAd(adUnit, new AdLoadCallback<RewardedAd>() {
                @Override
                public void onAdLoaded(final RewardedAd ad) {
                    getActivity().runOnUiThread(() -> {
                        loads--;
                        // loads is decremented before this check so the counter stays balanced.
                        // The ad is then discarded if the plugin was destroyed, the slot was
                        // cancelled or replaced, or the slot has already left loading.
                        if (destroyed || current != slot || !slot.phase.equals("loading")) {
                            ad.destroy();
                            return;
                        }
                        slot.ad = ad;
                        slot.phase = "ready";
                        slot.preparedAt = SystemClock.elapsedRealtime();
                        // Passes this request's id and verification data to the SDK's server-side
                        // verification before the ad can be shown.
                        ad.setServerSideVerificationOptions(
                            new ServerSideVerificationOptions(
                                slot.requestId,
                                slot.verification
                            )
                        );
                        // If the ready receipt cannot be stored, the ad is dropped and the stored
                        // receipt stays in its loading phase.
                        if (!save(slot)) {
                            destroyAd(slot);
                            current = null;
                            call.reject("The prepared reward could not be stored.");
                            return;
                        }
                        // loading is cleared so that cancel or destroy will not reject a call that
                        // is already resolved.
                        slot.loading = null;
                        call.resolve(new JSObject().put("handle", slot.handle));
                    });
                }

                @Override
                public void onAdFailedToLoad(final LoadAdError error) {
                    getActivity().runOnUiThread(() -> {
                        loads--;
                        // When current no longer matches, cancel or destroy has already settled
                        // the call.
                        if (current != slot || destroyed) return;
                        slot.phase = "closed";
                        slot.outcome = "not-started";
                        save(slot);
                        current = null;
                        slot.loading = null;
                        call.reject("No advertisement is available right now.");
                    });
                }
            });
        });
    }

    /**
     * Works only before presentation, on a slot that is loading or ready. It also rejects a
     * prepare call that is still waiting on its load.
     */
    @PluginMethod
    public void cancel(final PluginCall call) {
        ui(call, () -> {
            final Slot slot = current;
            if (slot == null ||
                !slot.handle.equals(call.getString("handle")) ||
                slot.phase.equals("presenting")
            ) {
                call.reject("The advertisement cannot be cancelled as not started.");
                return;
            }
            slot.phase = "closed";
            slot.outcome = "not-started";
            destroyAd(slot);
            current = null;
            if (slot.loading != null) {
                slot.loading.reject("Advertisement preparation was cancelled.");
                slot.loading = null;
            }
            // The slot is already cleared at this point, so on failure the earlier stored receipt
            // remains.
            if (!save(slot)) {
                call.reject("The cancellation receipt could not be stored.");
                return;
            }
            call.resolve(new JSObject().put("receipt", cancelledReceipt(slot).toString()));
        });
    }

    /**
     * With nothing stored it resolves, so repeating an acknowledge succeeds. Removal needs no
     * active slot and a handle that matches the receipt.
     */
    @PluginMethod
    public void acknowledge(final PluginCall call) {
        ui(call, () -> {
            final JSObject receipt = stored();
            if (receipt == null) {
                call.resolve();
                return;
            }
            if (
                current != null ||
                !call.getString("handle", "").equals(receipt.getString("handle", ""))
            ) {
                call.reject("The reward receipt is still active or belongs to another handle.");
                return;
            }
            if (!preferences().edit().remove(RECEIPT_KEY).commit()) {
                call.reject("The reward receipt could not be acknowledged.");
                return;
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void show(final PluginCall call) {
        // It resolves with a status instead of rejecting. not-started means no ad was seen, and
        // accepted means the show began.
        ui(call, () -> {
            final Slot slot = current;
            if (slot == null ||
                !slot.handle.equals(call.getString("handle")) ||
                !slot.phase.equals("ready") ||
                slot.ad == null
            ) {
                call.resolve(new JSObject().put("status", "not-started"));
                return;
            }
            // Example: an ad prepared at 1,000,000 ms and shown at 4,300,000 ms is 3,300,000 ms
            // old, which reaches the limit, so the slot closes as not-started. Withdrawn consent
            // or an uninitialized SDK closes it the same way.
            if (
                !canLoadAds() ||
                SystemClock.elapsedRealtime() - slot.preparedAt >= AD_EXPIRATION_MILLIS
            ) {
                slot.phase = "closed";
                slot.outcome = "not-started";
                destroyAd(slot);
                save(slot);
                current = null;
                call.resolve(new JSObject().put("status", "not-started"));
                return;
            }

            // The presenting phase is stored before the ad appears. If that save fails, the phase
            // goes back to ready and the slot can still be shown.
            slot.phase = "presenting";
            if (!save(slot)) {
                slot.phase = "ready";
                call.resolve(new JSObject().put("status", "not-started"));
                return;
            }

            try {
                // Each callback moves to the UI thread and ignores a slot that is no longer
                // current.
                slot.ad.setAdEventCallback(new RewardedAdEventCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        getActivity().runOnUiThread(() -> {
                            if (current != slot || destroyed) return;
                            slot.showed = true;
                            emit(slot, "presented", save(slot));
                        });
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        getActivity().runOnUiThread(() -> {
                            if (current != slot || destroyed) return;
                            // Dismissal without a reward callback gives unknown rather than
                            // not-started, because the ad was on screen.
                            finish(slot, slot.earned ? "earned" : "unknown");
                        });
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(final FullScreenContentError error) {
                        getActivity().runOnUiThread(() -> {
                            if (current != slot || destroyed) return;
                            // A failure before onAdShowed means nothing was seen, so not-started.
                            // A failure after it gives unknown.
                            finish(slot, slot.showed ? "unknown" : "not-started");
                        });
                    }
                });

                // The reward is persisted before the event. If storage fails, listeners get
                // storage-error instead of earned.
                slot.ad.show(getActivity(), reward -> getActivity().runOnUiThread(() -> {
                    if (current != slot || destroyed) return;
                    slot.earned = true;
                    final boolean durable = save(slot);
                    emit(slot, durable ? "earned" : "storage-error", durable);
                }));

                call.resolve(new JSObject().put("status", "accepted"));
            } catch (RuntimeException error) {
                if (!slot.showed) {
                    finish(slot, "not-started");
                } else {
                    slot.outcome = "unknown";
                    emit(slot, "storage-error", save(slot));
                }
                call.resolve(new JSObject().put("status", slot.showed ? "accepted" : "not-started"));
            }
        });
    }

    /**
     * canRequestAds stays false until a refresh has begun, even if UMP holds cached consent.
     * status is UMP's consent status value.
     */
    private JSObject consentState() {
        return new JSObject()
            .put("canRequestAds", consentUpdated && consent().canRequestAds())
            .put("privacyOptionsRequired", consent()
                .getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            .put("status", consent().getConsentStatus());
    }

    @PluginMethod
    public void getConsent(final PluginCall call) {
        ui(call, () -> call.resolve(consentState()));
    }

    /**
     * Success and error both land here. After destroy the waiter list is already empty, since
     * handleOnDestroy rejects and clears it.
     */
    private void completeConsentRefresh() {
        consentUpdating = false;
        final JSObject state = consentState();
        for (final PluginCall waiter : consentWaiters) waiter.resolve(state);
        consentWaiters.clear();
        if (!destroyed) notifyListeners("consent-changed", state);
    }

    @PluginMethod
    public void refreshConsent(final PluginCall call) {
        ui(call, () -> {
            // Once any refresh has finished, even with an error, later calls get the cached state
            // and UMP is not asked again.
            if (consentUpdated && !consentUpdating) {
                call.resolve(consentState());
                return;
            }
            // Up to four callers share one update in flight. Example: a fifth call made while four
            // are waiting is rejected.
            if (consentWaiters.size() >= 4) {
                call.reject("Consent is already being checked.");
                return;
            }
            consentWaiters.add(call);
            if (consentUpdating) return;

            consentUpdating = true;
            consentUpdated = true;
            consent().requestConsentInfoUpdate(
                getActivity(),
                new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build(),
                this::completeConsentRefresh,
                error -> completeConsentRefresh()
            );
        });
    }

    @PluginMethod
    public void requestConsent(final PluginCall call) {
        ui(call, () -> {
            // Requires a finished refresh. The form's error is not inspected, so the call resolves
            // with the current state either way.
            if (!consentUpdated || consentUpdating) {
                call.reject("Check consent first.");
                return;
            }
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                getActivity(),
                error -> {
                    if (destroyed) {
                        call.reject("The app has closed.");
                        return;
                    }
                    final JSObject state = consentState();
                    notifyListeners("consent-changed", state);
                    call.resolve(state);
                }
            );
        });
    }

    @PluginMethod
    public void privacyOptions(final PluginCall call) {
        // Unlike requestConsent, a form error rejects the call here.
        ui(call, () -> UserMessagingPlatform.showPrivacyOptionsForm(
            getActivity(),
            error -> {
                if (error != null) {
                    call.reject("Privacy options could not open. Please retry.");
                    return;
                }
                final JSObject state = consentState();
                notifyListeners("consent-changed", state);
                call.resolve(state);
            }
        ));
    }

    @PluginMethod
    public void initialize(final PluginCall call) {
        ui(call, () -> {
            if (!consentUpdated || !consent().canRequestAds()) {
                call.reject("Consent does not allow ad requests.");
                return;
            }
            // Initialization runs once on a background thread named tide-ads-init. Concurrent
            // calls share the same future, and each call attaches its own completion handler.
            if (initialization == null) {
                final CompletableFuture<Void> future = new CompletableFuture<>();
                initialization = future;
                new Thread(() -> {
                    try {
                        MobileAds.initialize(
                            getContext(),
                            new InitializationConfig.Builder(BuildConfig.ADMOB_APP_ID)
                                .disableMediationAdapterInitialization()
                                .disableSdkCrashReporting()
                                .build()
                        );
                        future.complete(null);
                    } catch (RuntimeException error) {
                        future.completeExceptionally(error);
                    }
                }, "tide-ads-init").start();
            }
            // whenComplete may run on the worker thread, or at once if the future is already done,
            // so the result is moved to the UI thread.
            initialization.whenComplete((value, error) -> getActivity().runOnUiThread(() -> {
                if (error != null || destroyed) {
                    initialization = null;
                    call.reject("Advertising could not initialize.");
                    return;
                }
                call.resolve(new JSObject().put(
                    "sdkVersion",
                    MobileAds.getVersion().toString()
                ));
            }));
        });
    }

    /**
     * The destroyed flag makes queued UI blocks and callbacks give up. Pending prepare and consent
     * calls are rejected here.
     */
    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        if (current != null) {
            if (current.loading != null) {
                current.loading.reject("The app has closed.");
            }
            // The stored receipt is not rewritten, so after a restart getPending reports the last
            // saved phase.
            destroyAd(current);
            current = null;
        }
        for (final PluginCall waiter : consentWaiters) {
            waiter.reject("The app has closed.");
        }
        consentWaiters.clear();
        // Failing the future first rejects the waiting initialize calls. A later completion from
        // the worker thread has no effect.
        if (initialization != null && !initialization.isDone()) {
            initialization.completeExceptionally(new IllegalStateException("App closed"));
        }
    }
}
