/*
 * Runs the app's main screen: onCreate inflates the drawer-and-toolbar layout, decides whether to
 * show a four-page onboarding dialog, bumps a persisted launch counter that gates the share,
 * review and Play update prompts, moves the pro flag into alerter_prefs and wires drawer
 * navigation. Each onStart re-registers the pro receiver, asks for notification permission,
 * re-queues the reminder work and restarts the detection service if a pref says it was running. A
 * camera report goes from the FAB or a notification intent through a dialog and the last known
 * location to a Firestore query. That query either increments a camera document within 20 m inside
 * a transaction or adds a new one. State is shared through three SharedPreferences files
 * (alerter_prefs, alerter_launch_prefs and MyAppPrefs), which these methods read back from one
 * another.
 */
package com.seldabex.alerter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.seldabex.alerter.databinding.ActivityMainBinding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Main activity: onboarding, Play Core, firebase, location reporting,
 * BroadcastReceivers and dialogs. Uses ActivityMainBinding.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Both are assigned in onCreate; onCreate later declares a local alerterPrefs with the same
     * name for the pro-flag migration, so that block does not touch this field.
     */
    private SharedPreferences alerterPrefs, launchPrefs;
    /**
     * Snapshot of the stored launch counter taken in onCreate before handleLaunchCountAndPrompts
     * increments it, so the onboarding check compares against the previous launch's value.
     */
    private int launchCount;

    // Reminder work
    private static final String WORK_TAG_REMINDER = "alerter_reminder_work";
    /**
     * Initial delay of the one-time reminder; because onStart cancels and re-enqueues it on every
     * start, the reminder only runs after three days in which the activity was not started.
     */
    private static final long REMINDER_DELAY_DAYS = 3L;

    // Play Core managers
    private AppUpdateManager appUpdateManager;
    /**
     * Stays null when the factory throws; showReviewPrompt then goes straight to the store page.
     */
    private ReviewManager reviewManager;

    // Track app visibility so we don't show update dialog when app is backgrounded
    public static volatile boolean isInForeground = false;

    /**
     * Same file name as the literal used by the onboarding code and onCreate; it holds the launch
     * counter, share and review flags, and the update defer and prompted markers.
     */
    private static final String PREFS_LAUNCH = "alerter_launch_prefs";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_SHARE_PROMPTED = "share_prompted";
    private static final String PREF_REVIEW_PROMPTED = "review_prompted";

    /**
     * The share dialog appears on the first launch whose incremented count is at least 6 while
     * share_prompted is false; its "Not now" resets both, so it comes back six launches later.
     */
    private static final int SHARE_LAUNCH_THRESHOLD = 6;
    /**
     * The review flag is only ever set to true in this class, so the review flow is requested
     * once; resetting the launch counter from the share or update dialogs pushes this threshold
     * back too.
     */
    private static final int REVIEW_LAUNCH_THRESHOLD = 10;

    /**
     * Holds the Play version code the user was last prompted for, with -1 meaning none, so one
     * available version produces one dialog unless "Not now" clears it.
     */
    private static final String PREF_UPDATE_PROMPTED_VERSION = "update_prompted_for_version";
    /**
     * Launch count at which update prompts resume; -1 means no deferral is active.
     */
    private static final String PREF_UPDATE_DEFER_UNTIL = "update_defer_until";
    /**
     * Written as the defer target right after the counter is reset to 0, so update prompts stay
     * silent until the stored counter climbs back to 5.
     */
    private static final int DEFAULT_DEFER_LAUNCHES = 5;

    private ActivityMainBinding binding;
    /**
     * Built in onCreate with nav_home as the only top-level destination and reused by
     * onSupportNavigateUp.
     */
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Null until onCreate assigns it; the updateProLabels call made earlier in onCreate finds it
     * null and skips the drawer, so the drawer title only changes on later calls.
     */
    private NavigationView navigationView;
    /**
     * Used by the report dialog to read the last known location.
     */
    private FusedLocationProviderClient fused;
    /**
     * Created in onCreate and stopped with shutdownNow in onDestroy.
     */
    private ExecutorService executor;

    // Onboarding variables
    private static final String PREFS = "alerter_prefs";
    /**
     * Key in alerter_prefs for the random anonymous id attached to camera reports.
     */
    private static final String KEY_USER_ID = "anon_user_id";
    /**
     * Read once in onCreate; the dialog buttons write the onboarding_shown pref directly rather
     * than this field.
     */
    private boolean onboardShown;
    /**
     * -1 means the user has not chosen "Not now" on the onboarding dialog.
     */
    private int onboardDeferUntil;

    // Receiver for Bluetooth State
    private final BroadcastReceiver btSelectedStateReceiver = new BroadcastReceiver() {
        // Handles the local ACTION_BT_SELECTED_STATE broadcast registered in onCreate and mirrors
        // the connection flag into MyAppPrefs under selected_bt_connected, gated by the Bluetooth
        // alerts setting in the default preferences.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The address is only logged and may be null if the sender left it out.
            String addr = intent.getStringExtra("address");
            // A missing extra reads as disconnected.
            boolean connected = intent.getBooleanExtra("connected", false);
            Log.d(TAG, "Selected BT " + addr + " connected: " + connected);
            // User enabled Bluetooth as source?
            if (PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("pref_bluetooth_alerts_enabled", false)) {

                // Persist into MyAppPrefs so other code (LocationDetectionService, status UI) can read quickly
                getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                        .edit()
                        .putBoolean("selected_bt_connected", connected)
                        .apply();
            } else {
                // If bluetooth source disabled, ensure we mark as disconnected
                try {
                    // With the Bluetooth source switched off, false is written whatever the
                    // connected extra says, so the stored flag cannot stay true from an earlier
                    // broadcast.
                    getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                            .edit()
                            .putBoolean("selected_bt_connected", false)
                            .apply();
                } catch (Exception ignored) {}
            }
        }
    };

    /**
     * Walks through four pages inside one AlertDialog by rewriting its title and message in place.
     * Cancel and Done both mark onboarding as finished for good, while "Not now" only sets a defer
     * target for onCreate to check on later launches.
     */
    private void showOnboardingDialog() {
        // Titles and messages are parallel arrays indexed by the current step.
        String[] titles = new String[] {
                "Welcome to\nSpeed Camera Alerter",
                "Enable Location",
                "Keep App Running",
                "Alert the community"
        };

        String[] messages = new String[] {
                "This app alerts you when approaching speed cameras. We'll guide you through the essential setup to ensure alerts work reliably.",

                "To detect cameras, the app needs Location Permission, so please allow all permission pop-ups. Next, open the menu and tap 'Set Permissions' → 'Enable Notification Access'. On the settings screen, select 'Cam Alerter UK' and choose 'Allow' then ensure checkboxes are ticked for the best performance.",

                "For alerts to override silent mode, you can enable the option to allow alerts during Do Not Disturb. Finally, disable battery optimisation for this app to prevent the system from stopping background detection. After completing these steps, you can safely press 'Start Detection' to activate alerts.",

                "If you ever spot a camera that doesn’t alert, you can use the Home + or Map + button to report it. This helps improve accuracy for everyone, but it’s completely optional."
        };

        // sp is alerter_prefs, which holds onboarding_shown; lp is the launch prefs file, which
        // holds the counter and the defer target.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences lp = getSharedPreferences("alerter_launch_prefs", MODE_PRIVATE);

        // Taking the minimum keeps the step index inside both arrays; with four entries each, the
        // last step index is 3.
        final int totalSteps = Math.min(titles.length, messages.length);
        // A one-element array so the click lambdas can change the captured step counter.
        final int[] step = { 0 };

        // Build dialog once
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titles[0])
                .setMessage(messages[0])
                .setCancelable(true)
                .setNegativeButton("Cancel", (dlg, which) -> {
                    // Cancel marks onboarding as shown, so onCreate will not offer it again.
                    try {
                        sp.edit().putBoolean("onboarding_shown", true).apply();
                    } catch (Exception ignored) {}
                    dlg.dismiss();
                })
                .setNeutralButton("Not now", (dlg, which) -> {
                    try {
                        // The target is two launches past the counter at tap time: if the counter
                        // holds 4, defer_until becomes 6 and onCreate shows the dialog again on
                        // the first launch whose pre-increment count is at least 6.
                        int current = lp.getInt("launch_count", 0);
                        lp.edit().putInt("onboard_defer_until", current + 2).apply();
                    } catch (Exception ignored) {}
                    dlg.dismiss();
                })
                .setPositiveButton("Next", null) // will override to keep dialog open
                .create();

        // Intercept positive button so we can advance steps without auto-dismissing
        dialog.setOnShowListener(dlgInterface -> {
            // getButton only returns the button once the dialog is shown, so the listener is
            // swapped here; replacing AlertDialog's own click handler is what stops the positive
            // button from dismissing the dialog.
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                try {
                    // From step 2 a tap moves to step 3, which equals totalSteps - 1, so the label
                    // turns to "Done"; the next tap lands in the else branch and finishes.
                    if (step[0] < totalSteps - 1) {
                        step[0]++;
                        dialog.setTitle(titles[step[0]]);
                        dialog.setMessage(messages[step[0]]);
                        if (step[0] == totalSteps - 1) {
                            positive.setText("Done");
                        } else {
                            positive.setText("Next");
                        }
                    } else {
                        // last step -> persist and close
                        sp.edit().putBoolean("onboarding_shown", true).apply();
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any failure while changing pages still marks onboarding as shown and closes
                    // the dialog, so a broken page neither traps the user nor comes back on the
                    // next launch.
                    try { sp.edit().putBoolean("onboarding_shown", true).apply(); } catch (Exception ignored) {}
                    dialog.dismiss();
                }
            });
        });

        // Show on UI thread
        runOnUiThread(() -> {
            try {
                // onCreate calls this on the main thread, so runOnUiThread runs the show
                // immediately; a failure to show is only logged and leaves onboarding_shown unset.
                dialog.show();
            } catch (Exception e) {
                Log.w(TAG, "Failed to show onboarding dialog", e);
            }
        });
    }

    /**
     * Pairs with onStop: the pro receiver and the foreground flag are only active while the
     * activity is visible, and the permission, reminder, service and update steps repeat on every
     * start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Register receiver when Activity is visible
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(proReceiver, new IntentFilter("com.seldabex.alerter.ACTION_PRO_GRANTED"));

        // The update check callback reads this flag and skips the dialog while it is false; onStop
        // clears it.
        isInForeground = true;

        // ensure this runs on every app open
        ensureNotificationPermission();

        // Schedule or reschedule the 3-day reminder
        scheduleReminderWork();

        // Resume detection if it was running
        boolean detectionRunning = getSharedPreferences("alerter_prefs", MODE_PRIVATE)
                .getBoolean("detection_running", false);
        // detection_running in alerter_prefs decides whether the service is started again on each
        // visible start; a service started this way must call startForeground shortly after, as
        // the platform requires.
        if (detectionRunning) {
            Intent svc = new Intent(this, LocationDetectionService.class);
            startForegroundService(svc);
        }

        // Recheck when user returns to app (covers the case they went to Settings)
        if (appUpdateManager != null) {
            // On the first start onCreate has already started a check, so two may be in flight;
            // apply() updates the in-memory prefs at once, so the callback that runs second sees
            // the prompted marker and shows no second dialog.
            checkForPlayStoreUpdatePrompt();
        }
    }

    /**
     * Unregistering here matches the registration in onStart, so pro-granted broadcasts sent while
     * the activity is stopped are not handled by it; the toolbar labels are refreshed again in
     * onCreateOptionsMenu.
     */
    @Override
    protected void onStop() {
        // stop Activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(proReceiver);
        super.onStop();

        isInForeground = false;
    }

    // Google Pro variables
    private BillingClient billingClient;
    /**
     * When true, the next billing outcome opens ProPanelActivity or ProInformationActivity and
     * clears the flag.
     */
    private boolean pendingOpenPro = false;
    /**
     * Seeded in onCreate from alerter_prefs and overwritten by checkProStatus; the drawer's Pro
     * item decides its target from this field.
     */
    private boolean isProUser = false;
    /**
     * Set to true after a failed setup, after every purchase query outcome and unconditionally
     * near the end of onCreate.
     */
    private boolean billingReady = false;

    /**
     * Only onCreate calls this, and only when the just_granted_pro extra is present. The purchase
     * listener does nothing, so the pro status comes solely from the purchase query started once
     * setup succeeds.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    // no-op
                })
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult r) {
                // A null result counts as a failure; the code then stops without querying
                // purchases, so the stored isProUser keeps its earlier value.
                if (r == null || r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Billing setup failed or returned non-OK: " + (r != null ? r.getResponseCode() : "null"));
                    billingReady = true;

                    // If the user clicked the Pro nav item earlier while billing wasn't ready, do the safe fallback:
                    runOnUiThread(() -> {
                        if (pendingOpenPro) {
                            pendingOpenPro = false;
                            try {
                                // Always send to ProInformationActivity when billing unavailable/fail (safe default)
                                Intent proInfo = new Intent(MainActivity.this, ProInformationActivity.class);
                                startActivity(proInfo);
                            } catch (Exception e) {
                                Log.w(TAG, "fallback open ProInformationActivity failed", e);
                            }
                        }
                    });

                    // Skips checkProStatus, so the persisted pro flag is left as it was.
                    return;
                }

                // Billing ready — check purchases
                try {
                    checkProStatus();
                } catch (Exception e) {
                    Log.w(TAG, "checkProStatus() failed from onBillingSetupFinished", e);
                    billingReady = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged; startConnection is not called again here.
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Asks Play Billing for in-app purchases and counts the user as pro when any purchase lists
     * the product id pro_membership. The result is stored in alerter_prefs and the in-memory
     * field, then the UI labels and any pending Pro navigation are handled on the main thread.
     */
    private void checkProStatus() {
        try {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (br, purchases) -> {
                        try {
                            boolean pro = false;
                            // A non-OK or null result or a null list leaves pro false, and that
                            // false is still written below, so it replaces an earlier stored true.
                            if (br != null && br.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                                for (Purchase p : purchases) {
                                    // Matching is by exact product id inside each purchase's
                                    // product list; the loop stops at the first match.
                                    if (p != null && p.getProducts() != null && p.getProducts().contains("pro_membership")) {
                                        pro = true;
                                        break;
                                    }
                                }
                            }

                            // persist to alerter_prefs (single source-of-truth)
                            getSharedPreferences("alerter_prefs", MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("isProUser", pro)
                                    .apply();

                            // These fields are written in the billing callback and read inside the
                            // runOnUiThread block below.
                            isProUser = pro;
                            billingReady = true;

                            // update UI on main thread and handle pendingOpenPro safely
                            runOnUiThread(() -> {
                                // Labels are updated before any pending navigation, so the menu
                                // already shows the new status when the Pro screen opens.
                                try { updateProLabels(); } catch (Exception e) { Log.w(TAG, "updateProLabels() failed in billing callback", e); }

                                try {
                                    if (pendingOpenPro) {
                                        pendingOpenPro = false;
                                        // Open Pro panel if we determined user is pro; otherwise open info page
                                        Intent toOpen = isProUser ? new Intent(MainActivity.this, ProPanelActivity.class)
                                                : new Intent(MainActivity.this, ProInformationActivity.class);
                                        startActivity(toOpen);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "Failed to auto-open Pro activity after billing ready", e);
                                }
                            });

                        } catch (Exception e) {
                            Log.w(TAG, "checkProStatus callback failed", e);
                            billingReady = true;
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "Failed to call queryPurchasesAsync", e);
            billingReady = true;
        }
    }

    /**
     * Receiver to handle the pro-granted broadcast: updates UI labels
     * (navigation drawer + toolbar menu).
     */
    private final BroadcastReceiver proReceiver = new BroadcastReceiver() {
        // Registered in onStart for ACTION_PRO_GRANTED through LocalBroadcastManager and removed
        // in onStop.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProLabels();
        }
    };

    /**
     * Reads the persisted flag with the in-memory isProUser as the default, so the field only
     * decides when the key is missing. The same nav_pro id is looked up in both the drawer menu
     * and the toolbar menu, and each may be absent.
     */
    private void updateProLabels() {
        try {
            // re-check persisted pro flag
            boolean persisted = getSharedPreferences("alerter_prefs", MODE_PRIVATE)
                    .getBoolean("isProUser", isProUser);

            // Pro users see the panel title; everyone else sees the short label.
            String title = persisted ? "Pro Features Panel" : "Pro";

            // Update NavigationView (if available)
            if (navigationView != null) {
                Menu navMenu = navigationView.getMenu();
                if (navMenu != null) {
                    MenuItem navProItem = navMenu.findItem(R.id.nav_pro);
                    if (navProItem != null) navProItem.setTitle(title);
                }
            }

            // Update Toolbar menu (if available)
            if (binding != null && binding.appBarMain != null && binding.appBarMain.toolbar != null) {
                // The toolbar menu only has items after onCreateOptionsMenu inflates it, which is
                // why that method calls this one again.
                Menu appBarMenu = binding.appBarMain.toolbar.getMenu();
                if (appBarMenu != null) {
                    MenuItem appBarProItem = appBarMenu.findItem(R.id.nav_pro);
                    if (appBarProItem != null) appBarProItem.setTitle(title);
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "updateProLabels failed", ex);
        }
    }

    /**
     * Each Play Core manager is created on its own; a failure leaves only that one null, and the
     * update check and review prompt both test for null before using it.
     */
    private void initPlayCoreManagers() {
        // AppUpdateManager
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this);
        } catch (Exception e) {
            appUpdateManager = null;
            Log.w(TAG, "AppUpdateManager not available", e);
        }

        // ReviewManager
        try {
            reviewManager = ReviewManagerFactory.create(this);
        } catch (Exception e) {
            reviewManager = null;
            Log.w(TAG, "ReviewManager not available", e);
        }

        // Kick off an initial update check (only prompt if user is in foreground)
        checkForPlayStoreUpdatePrompt();
    }

    /**
     * Asynchronous: the success callback returns early unless an update is available, the defer
     * target has been reached and the version has not yet been prompted. Example: Play offers 42,
     * the app is 40 and the marker is -1, so the dialog shows and 42 is stored; later checks stay
     * quiet until Play offers 43 or "Not now" clears the marker.
     */
    private void checkForPlayStoreUpdatePrompt() {
        // Null when the factory threw in initPlayCoreManagers.
        if (appUpdateManager == null) return;

        try {
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                try {
                    // Only continue if update is available
                    if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return;

                    // Try to read available version code; stays -1 if it can't be read
                    long availableVersionCode = -1;
                    try {
                        // Catching NoSuchMethodError keeps the check working with Play Core builds
                        // that lack this method; the code then stays -1 and the one-time flag path
                        // is taken.
                        availableVersionCode = appUpdateInfo.availableVersionCode();
                    } catch (NoSuchMethodError | Exception ignored) {}

                    // Get the current app version code
                    long currentVersionCode = getCurrentVersionCode();

                    // Prefs to remember prompted version code
                    SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCH, MODE_PRIVATE);
                    // -1 means no version has been prompted yet.
                    long promptedVersion = prefs.getLong(PREF_UPDATE_PROMPTED_VERSION, -1);

                    // A local that shadows the field, read fresh from prefs rather than taken from
                    // onCreate's snapshot.
                    int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0);
                    int deferUntil = prefs.getInt(PREF_UPDATE_DEFER_UNTIL, -1);
                    // With a target of 5, a count of 3 returns here and a count of 5 continues;
                    // the target is not cleared once passed, so a later counter reset to 0 makes
                    // it block again.
                    if (deferUntil != -1 && launchCount < deferUntil) {
                        return; // user asked to be reminded later
                    }

                    boolean shouldPrompt;

                    // If getCurrentVersionCode returned -1, any readable available code is
                    // greater, so the dialog depends only on the marker.
                    if (availableVersionCode != -1) {
                        // Standard path: we know the version codes
                        shouldPrompt = (availableVersionCode > currentVersionCode) &&
                                (promptedVersion != availableVersionCode);
                    } else {
                        // Fallback path: updateAvailability() said true, but we couldn't read version code.
                        // Use a flag to avoid repeatedly spamming the prompt.
                        shouldPrompt = !prefs.getBoolean("update_prompt_shown_once", false);
                    }

                    // Foreground is checked before the marker is written, so a check that finishes
                    // in the background does not use up the prompt.
                    if (!shouldPrompt) return;
                    if (!isInForeground) return;

                    // remember we've prompted this version (or once in fallback mode)
                    SharedPreferences.Editor ed = prefs.edit();
                    // The marker is saved before the dialog is posted; if
                    // showUpdateAvailableDialog then skips because the activity is finishing, this
                    // version still counts as prompted.
                    if (availableVersionCode != -1) {
                        ed.putLong(PREF_UPDATE_PROMPTED_VERSION, availableVersionCode);
                    } else {
                        ed.putBoolean("update_prompt_shown_once", true);
                    }
                    ed.apply();

                    final long versionToShow = availableVersionCode;
                    runOnUiThread(() -> showUpdateAvailableDialog(versionToShow));

                } catch (Exception ex) {
                    Log.w(TAG, "Error while checking update availability", ex);
                }
            }).addOnFailureListener(e -> {
                // A failed info request is only logged; the next onStart tries again.
                Log.w(TAG, "getAppUpdateInfo failed", e);
            });

        } catch (Exception ex) {
            Log.w(TAG, "Exception starting update check", ex);
        }
    }

    /**
     * Uses getLongVersionCode on Android P and later, where the long value also carries the major
     * version bits, and the int versionCode on older releases. It returns -1 if the package is not
     * found.
     */
    private long getCurrentVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            } else {
                //noinspection deprecation
                return pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to get package info", e);
            return -1;
        }
    }

    /**
     * Called on the UI thread from the update check. Update opens the store, Cancel leaves the
     * prompted marker set, and "Not now" clears the markers and sets a launch-count deferral.
     */
    private void showUpdateAvailableDialog(long newVersionCode) {
        // avoid showing dialog if activity finishing/destroyed
        if (isFinishing() || isDestroyed()) {
            // Showing a dialog on a finishing or destroyed activity would fail because its window
            // is going away.
            Log.w(TAG, "Skipping update dialog: activity finishing/destroyed");
            return;
        }
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCH, MODE_PRIVATE);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Update available")
                    .setMessage("A newer version of the app is available on Google Play. Please update to get the latest features and fixes.")
                    .setPositiveButton("Update", (d, w) -> {
                        // AlertDialog dismisses itself after a default positive-button click, so
                        // no explicit dismiss is needed.
                        openPlayStore();
                    })
                    .setNegativeButton("Cancel", (d, w) -> {
                        // The marker written before showing stays in place, so the same version is
                        // not offered again after Cancel.
                        d.dismiss(); // just close the dialog without changing prefs
                    })
                    .setNeutralButton("Not now", (d, w) -> {
                        try {
                            // Counted from the launch counter, which restarts at 0 here.
                            int deferUntil = DEFAULT_DEFER_LAUNCHES;
                            // Resetting the counter to 0 and setting the target to 5 makes the
                            // next check skip until five launches have been counted. Clearing the
                            // marker and the fallback flag lets the same version prompt again
                            // after that. The reset counter also restarts the share and review
                            // thresholds.
                            prefs.edit()
                                    .putInt(PREF_LAUNCH_COUNT, 0) // reset launch counter
                                    .putLong(PREF_UPDATE_PROMPTED_VERSION, -1) // clear prompted marker
                                    .putBoolean("update_prompt_shown_once", false) // clear one-time fallback flag
                                    .putInt(PREF_UPDATE_DEFER_UNTIL, deferUntil)
                                    .apply();
                            Log.d(TAG, "User deferred update dialog until launch: " + deferUntil);
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to set update defer prefs", e);
                        }
                        d.dismiss();
                    })
                    .setCancelable(true)
                    .create();

            // Cancelable, so back or an outside tap closes it without running any button handler,
            // with the same effect on prefs as Cancel.
            dialog.show();

        } catch (Exception e) {
            Log.w(TAG, "Failed to show update dialog", e);
        }
    }

    /**
     * The market: URI opens the Play Store app; when nothing handles it, startActivity throws
     * ActivityNotFoundException and the https store page is opened instead.
     */
    private void openPlayStore() {
        try {
            String packageName = getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            // fallback to web link
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Runs once per onCreate. The counter is stored before the thresholds are checked, and each
     * prompted flag is saved before its dialog is posted, so closing a dialog by back or an
     * outside tap does not make it reappear.
     */
    private void handleLaunchCountAndPrompts() {
        SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCH, MODE_PRIVATE);
        // Example: a stored 5 becomes 6 here, which meets the share threshold on this launch.
        int count = prefs.getInt(PREF_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(PREF_LAUNCH_COUNT, count).apply();

        // Share prompt (if threshold and not prompted yet)
        if (count >= SHARE_LAUNCH_THRESHOLD && !prefs.getBoolean(PREF_SHARE_PROMPTED, false)) {
            // Setting the flag first means the share dialog is requested once per threshold
            // crossing, even if showing it fails.
            prefs.edit().putBoolean(PREF_SHARE_PROMPTED, true).apply();
            runOnUiThread(this::showShareDialog);
        }

        // Review flow (prompt only once)
        if (count >= REVIEW_LAUNCH_THRESHOLD && !prefs.getBoolean(PREF_REVIEW_PROMPTED, false)) {
            // The review flag is never cleared in this class, so this branch runs at most once per
            // install's prefs.
            prefs.edit().putBoolean(PREF_REVIEW_PROMPTED, true).apply();
            runOnUiThread(this::showReviewPrompt);
        }
    }

    /**
     * Share opens the system chooser. Cancel leaves share_prompted true for good, while "Not now"
     * resets the counter and the flag, so the dialog returns once the count reaches 6 again.
     */
    private void showShareDialog() {
        SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCH, MODE_PRIVATE);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enjoying the app?")
                .setMessage("Would you like to share the app with family or friends via Google Play?")
                .setPositiveButton("Share", (d, w) -> {
                    try {
                        // Inside this lambda, this is the activity, which supplies both the
                        // package name and the context for startActivity.
                        startActivity(shareAppChooser(this));
                    } catch (Exception e) {
                        Log.w(TAG, "Share intent failed", e);
                    }
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    d.dismiss();
                })
                .setNeutralButton("Not now", (d, w) -> {
                    try {
                        // Zeroing the shared launch counter also delays the review prompt and any
                        // pending update deferral.
                        prefs.edit()
                                .putInt(PREF_LAUNCH_COUNT, 0)
                                .putBoolean(PREF_SHARE_PROMPTED, false)
                                .apply();
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to reset share prompt prefs", e);
                    }
                    d.dismiss();
                })
                .setCancelable(true)
                .create();
        dialog.show();
    }

    /** The share sheet for the app's store link, also used by SupportActivity. */
    static Intent shareAppChooser(Context context) {
        // The store URL is built from the given context's package name, which is why other
        // activities can build the same share sheet.
        String playUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String sendMessage = "I use this app and thought you might like it: " + playUrl;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
        // Wrapping the send intent in a chooser makes the system show the app picker each time
        // instead of using a remembered default.
        return Intent.createChooser(shareIntent, "Share app via");
    }

    /**
     * Requests Play's in-app review flow and launches it when a ReviewInfo comes back. If the
     * manager is null, the request fails or no ReviewInfo is returned, it opens the store page
     * instead.
     */
    private void showReviewPrompt() {
        if (reviewManager == null) {
            // fallback: open store page
            Log.w(TAG, "ReviewManager is null — falling back to Play Store review page.");
            openPlayStoreForReview();
            return;
        }

        try {
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();

            // A complete listener runs for both success and failure, so the fallback at its end
            // handles failed requests as well.
            request.addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        if (reviewInfo != null) {
                            // The launched flow completes without reporting whether a review was
                            // left, so completion is only logged.
                            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                            flow.addOnCompleteListener(f -> {
                                // It's possible the user submits or not, either way proceed.
                                Log.d(TAG, "In-app review flow completed (no guarantee user left review)");
                            }).addOnFailureListener(e -> {
                                Log.w(TAG, "launchReviewFlow failed", e);
                                openPlayStoreForReview();
                            });
                            // Returning here skips the store fallback once the in-app flow has
                            // been started.
                            return;
                        }
                        Log.w(TAG, "requestReviewFlow succeeded but returned null ReviewInfo");
                    } else {
                        Log.w(TAG, "requestReviewFlow not successful: " + (task.getException() != null ? task.getException().toString() : "unknown"));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Exception handling review flow result", e);
                }
                // Reached when the request was unsuccessful, when it returned a null ReviewInfo,
                // or when handling the result threw.
                openPlayStoreForReview();
            });

            // The failure listener opens the store page on its own as well.
            request.addOnFailureListener(e -> {
                Log.w(TAG, "requestReviewFlow failed", e);
                openPlayStoreForReview();
            });
        } catch (Exception e) {
            Log.w(TAG, "Exception requesting review flow", e);
            openPlayStoreForReview();
        }
    }

    /**
     * Same store link as openPlayStore, but with FLAG_ACTIVITY_NEW_TASK, so the store opens in its
     * own task.
     */
    private void openPlayStoreForReview() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Called from every onStart: tagged work is cancelled and a new three-day request is enqueued,
     * so the timer restarts each time the activity becomes visible.
     */
    private void scheduleReminderWork() {
        WorkManager wm = WorkManager.getInstance(this);

        // cancel previous chain
        wm.cancelAllWorkByTag(WORK_TAG_REMINDER);

        // A one-time request; nothing here re-enqueues it after it runs, except the next onStart.
        OneTimeWorkRequest reminder = new OneTimeWorkRequest.Builder(ReminderWorker.class)
                .setInitialDelay(REMINDER_DELAY_DAYS, TimeUnit.DAYS)
                .addTag(WORK_TAG_REMINDER)
                .build();

        wm.enqueue(reminder);
    }
    /**
     * Cancels any tagged reminder without enqueueing a replacement.
     */
    private void cancelReminderWork() {
        WorkManager.getInstance(this).cancelAllWorkByTag(WORK_TAG_REMINDER);
    }

    /**
     * Runs when an existing instance receives a new intent; setIntent makes later getIntent()
     * calls see it, and the report check runs again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // ensure future getIntent() returns latest
        handleNotificationIntent(intent);
    }

    /**
     * Acts only on intents carrying openReport=true, and only when the report FAB exists in the
     * current layout.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) return;
        // A missing extra reads as false, so ordinary launches return here.
        if (!intent.getBooleanExtra("openReport", false)) return;

        View target = findViewById(R.id.btnReportCamera);
        // onCreate calls this after setContentView, so the FAB can be found; without it no dialog
        // is shown.
        if (target == null) return;

        // Post to UI handler to allow layout/other init to finish, then show dialog
        new Handler(Looper.getMainLooper()).postDelayed(() -> showReportDialog(target), 250);
    }

    // Runs on every onStart()
    private void ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu); on older
        // releases notifications need no request. While it is not granted, the request repeats on
        // every start, and the system may stop showing the prompt after repeated denials.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        REQ_POST_NOTIFICATIONS
                );
            }
        }
    }

    /**
     * Request code sent with the notification permission request; the result callback below only
     * forwards to super.
     */
    private static final int REQ_POST_NOTIFICATIONS = 1234;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The result is not inspected here; ensureNotificationPermission checks again on the next
        // start.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Order matters here. The content view is set before any findViewById or NavController lookup,
     * the launch-count snapshot is taken before handleLaunchCountAndPrompts increments it, and
     * isProUser is settled before updateProLabels runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View binding inflates activity_main and exposes the drawer, nav view and toolbar used
        // below.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // after setContentView(...)
        alerterPrefs = getSharedPreferences("alerter_prefs", MODE_PRIVATE);
        // Same file as PREFS_LAUNCH.
        launchPrefs = getSharedPreferences("alerter_launch_prefs", MODE_PRIVATE);

        // Read before the increment in handleLaunchCountAndPrompts, so it is the count from before
        // this launch.
        launchCount = launchPrefs.getInt("launch_count", 0);
        onboardDeferUntil = launchPrefs.getInt("onboard_defer_until", -1);
        onboardShown = alerterPrefs.getBoolean("onboarding_shown", false);

        // Only show on first run or if deferred target reached
        if (!onboardShown) {
            // With no deferral the dialog shows on every launch until a button marks it done; with
            // a target of 6, a snapshot of 5 skips and 6 shows it.
            if (onboardDeferUntil == -1 || launchCount >= onboardDeferUntil) {
                showOnboardingDialog();
            }
        }

        try {
            // Registered here and removed in onDestroy, unlike proReceiver, so Bluetooth state
            // broadcasts are still handled while the activity is stopped.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    btSelectedStateReceiver, new IntentFilter("com.seldabex.alerter.ACTION_BT_SELECTED_STATE")
            );
        } catch (Exception e) { Log.w(TAG, "Failed to register btSelectedStateReceiver", e); }

        // Handle if app was opened from a notification with openReport extra
        handleNotificationIntent(getIntent());

        // Starts the asynchronous update check; its callback reads the launch counter later, after
        // the increment below has usually been applied.
        initPlayCoreManagers();
        handleLaunchCountAndPrompts();

        // ensure prefs single-source-of-truth
        SharedPreferences alerterPrefs = getSharedPreferences("alerter_prefs", MODE_PRIVATE);
        // MyAppPrefs is the other file that may hold isProUser; its value is copied once when
        // alerter_prefs has no entry, and after that alerter_prefs is read instead.
        SharedPreferences myAppPrefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);

        // contains() separates an unset key from a stored false, so the copy happens only once.
        if (!alerterPrefs.contains("isProUser")) {
            boolean legacyPro = myAppPrefs.getBoolean("isProUser", false);
            alerterPrefs.edit().putBoolean("isProUser", legacyPro).apply();
            isProUser = legacyPro;
        } else {
            // Once the key exists, MyAppPrefs is not read for this flag again in onCreate.
            isProUser = alerterPrefs.getBoolean("isProUser", false);
        }

        // If activity was started immediately after a purchase (extra), refresh the flag from Play Billing
        if (getIntent() != null && getIntent().getBooleanExtra("just_granted_pro", false)) {
            try {
                // Only this path creates billingClient; on ordinary launches it stays null and the
                // pro status comes from prefs alone.
                setupBillingClient();
            } catch (Exception e) {
                Log.w(TAG, "Failed to handle just_granted_pro", e);
            }
        }

        // mark billing ready so code paths don't block
        billingReady = true;

        // update labels now that we've initialised isProUser
        updateProLabels();

        // The toolbar has to be the support action bar before NavigationUI can attach its title
        // and up button below.
        setSupportActionBar(binding.appBarMain.toolbar);

        // From here on updateProLabels can update the drawer menu as well.
        navigationView = binding.navView;
        DrawerLayout drawer = binding.drawerLayout;

        navigationView.getMenu().findItem(R.id.nav_pro);

        // Only Home is a top-level destination
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home)
                .setOpenableLayout(drawer)
                .build();

        // Finds the controller of the NavHostFragment in the already set content view.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);

        // When destination changes, show the floating button only for the Map
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // The FAB is looked up on each destination change, so the listener holds no view
            // reference.
            FloatingActionButton fabLocate = findViewById(R.id.btnLocateMe);

            if (fabLocate != null) {
                // Clearing the tint list draws the FAB icon in its own colours.
                fabLocate.setImageTintList(null);

                // If destination is the Map, show the locate FAB; otherwise hide it.
                if (destination.getId() == R.id.nav_map) {
                    fabLocate.setVisibility(View.VISIBLE);
                } else {
                    fabLocate.setVisibility(View.GONE);
                }
            }
        });

        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        // setupWithNavController installs its own item listener, which the
        // setNavigationItemSelectedListener call below replaces, so every drawer tap goes through
        // the custom handler.
        NavigationUI.setupWithNavController(navigationView, navController);

        // Handle Settings and nav clicks; ensure drawer closed when actions performed
        navigationView.setNavigationItemSelectedListener(item -> {
            // If user taps Settings start SettingsActivity
            if (item.getItemId() == R.id.settings) {
                // Settings, permissions, pro and support open activities; each tap still reaches
                // the shared navigation and drawer-closing code after this chain.
                try {
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start SettingsActivity", e);
                }
            }
            // Open PermissionsActivity
            else if (item.getItemId() == R.id.nav_permissions) {
                try {
                    startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start PermissionsActivity", e);
                }
            }
            // --- Handle top-level nav items explicitly so no back-stack problems occur ---
            else if (item.getItemId() == R.id.nav_home) {
                try {
                    // popBackStack with inclusive false removes everything above Home and keeps
                    // Home; if Home is not on the stack it returns false rather than throwing, and
                    // onNavDestinationSelected below still handles the item.
                    navController.popBackStack(R.id.nav_home, false);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to popBackStack to nav_home", e);
                    try {
                        navController.navigate(R.id.nav_home);
                    } catch (Exception ignored) {}
                }
            } else if (item.getItemId() == R.id.nav_pro) {
                // Decided from the in-memory field, which is backed by alerter_prefs; the toolbar
                // handler in onOptionsItemSelected reads MyAppPrefs instead.
                Intent target = isProUser ? new Intent(MainActivity.this, ProPanelActivity.class)
                        : new Intent(MainActivity.this, ProInformationActivity.class);
                startActivity(target);

                binding.drawerLayout.closeDrawer(GravityCompat.START);
            } else if (item.getItemId() == R.id.nav_support) {
                try {
                    // In this lambda, this still refers to the activity.
                    startActivity(new Intent(this, SupportActivity.class));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start SupportActivity", e);
                }
                binding.drawerLayout.closeDrawer(GravityCompat.START);
            }

            // Map is navigated after a short delay; everything else goes through NavigationUI's default handler
            if (item.getItemId() == R.id.nav_map) {
                // The drawer starts closing first and the map navigation is posted 150 ms later.
                binding.drawerLayout.closeDrawer(GravityCompat.START);
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> navController.navigate(R.id.nav_map),
                        150
                );
            } else if (!NavigationUI.onNavDestinationSelected(item, navController)) {
                // Returns false for items whose id is not a destination in the graph, and then
                // only a warning is logged; items already handled in the chain above also reach
                // this call.
                Log.w(TAG, "Menu item not handled by nav: " + item.getTitle());
            }

            // always close the drawer after any nav action
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true marks the tap as handled and the item as selected.
            return true;
        });

        // Location client
        fused = LocationServices.getFusedLocationProviderClient(this);

        // Executor for background ops
        executor = Executors.newSingleThreadExecutor();

        // Set up report FAB click to open dialog (guarantees dialog is shown when FAB tapped)
        View report = findViewById(R.id.btnReportCamera);
        // Tapping the FAB opens the same dialog that a notification with openReport opens.
        if (report != null) {
            report.setOnClickListener(v -> showReportDialog(report));
        } else {
            Log.w(TAG, "Report FAB not found in layout (R.id.btnReportCamera)");
        }
    }

    /**
     * Builds the report form and keeps it open until a submission succeeds. Submit maps the
     * spinner to a type code, checks fine location permission, reads the last known location and
     * passes everything to submitReportToFirestore. Every outcome dismisses the progress snackbar.
     */
    private void showReportDialog(View anchor) {
        // inflate dialog layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_report_camera, null);
        Spinner spinner = dialogView.findViewById(R.id.spinnerCameraType);
        EditText editNotes = dialogView.findViewById(R.id.editNotes);

        // Positions match the switch below: 0 is mobile_camera, 1 is fixed_camera and 2 is other.
        String[] types = new String[] { "Mobile camera", "Fixed camera", "Other / Hazard" };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Report camera")
                .setView(dialogView)
                .setNegativeButton("Cancel", (d, which) -> d.dismiss())
                .setPositiveButton("Submit", null) // override below to prevent auto-dismiss
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            // Same pattern as the onboarding dialog: replacing the click listener stops automatic
            // dismissal, so a failed report leaves the form open for a retry.
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setOnClickListener(view -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard before the snackbars appear.
                if (imm != null) imm.hideSoftInputFromWindow(editNotes.getWindowToken(), 0);

                // gather values
                int typePos = spinner.getSelectedItemPosition();
                String selectedType;
                // The default case covers position 0 and also INVALID_POSITION (-1) if nothing is
                // selected.
                switch (typePos) {
                    case 1: selectedType = "fixed_camera"; break;
                    case 2: selectedType = "other"; break;
                    default: selectedType = "mobile_camera"; break;
                }
                // Notes are trimmed; an empty result means no notes field is written.
                String notes = editNotes.getText() == null ? "" : editNotes.getText().toString().trim();

                // ensure location permission
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The dialog stays open, so the user can come back after granting the
                    // permission.
                    Snackbar.make(binding.getRoot(), "Location permission required — open Permissions.", Snackbar.LENGTH_LONG)
                            .setAction("Open", v -> startActivity(new Intent(MainActivity.this, PermissionsActivity.class)))
                            .show();
                    return;
                }

                // An indefinite snackbar stays until one of the success or failure paths dismisses
                // it.
                Snackbar progressing = Snackbar.make(binding.getRoot(), "Reporting camera...", Snackbar.LENGTH_INDEFINITE);
                progressing.show();

                // get last known location (safe; tolerant to null)
                fused.getLastLocation().addOnSuccessListener(location -> {
                    // getLastLocation returns only a cached fix and can give null, for example
                    // after location has been off; no fresh fix is requested here.
                    if (location == null) {
                        progressing.dismiss();
                        Snackbar.make(binding.getRoot(), "Unable to read location — enable GPS or try again", Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    long ts = System.currentTimeMillis();
                    // The same anonymous id goes with each report from this install.
                    String userId = getOrCreateUserId();

                    // Submit to Firestore with dedupe transaction
                    submitReportToFirestore(lat, lon, selectedType, notes, userId, ts, dialog, progressing);
                }).addOnFailureListener(e -> {
                    // A failed location read leaves the dialog open.
                    progressing.dismiss();
                    Log.w(TAG, "getLastLocation failed", e);
                    Snackbar.make(binding.getRoot(), "Unable to read location", Snackbar.LENGTH_LONG).show();
                });
            });
        });

        dialog.show();
    }

    /**
     * Creates an id lazily as "anon-" plus a random UUID and stores it in alerter_prefs, so it
     * stays the same until that pref is cleared.
     */
    private String getOrCreateUserId() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            id = "anon-" + UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, id).apply();
        }
        return id;
    }

    // Submit report to Firestore. Uses a transaction to increment existing nearby doc or create new doc.
    private void submitReportToFirestore(double lat, double lon, String type, String notes, String userId, long ts,
                                         AlertDialog dialog, Snackbar progressing) {
        // Looks for an existing camera within DEDUPE_METERS of the reported point. A match is
        // updated in a transaction; otherwise a new document is added. Both paths dismiss the
        // progress snackbar and, on success, the dialog.
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Dedupe params
        final double DEDUPE_METERS = 20.0;
        // One degree of latitude is about 111 km, so 20 / 111000 is about 0.00018 degrees, and the
        // window covers roughly 20 m north and south.
        final double LAT_DEG_20M = DEDUPE_METERS / 111000.0;
        // longitude scaling will be approximate; we'll filter client-side
        double minLat = lat - LAT_DEG_20M;
        // The query bounds latitude only, so it returns every camera in that thin band at any
        // longitude, and the loop below filters by real distance.
        double maxLat = lat + LAT_DEG_20M;

        // The dialog already sends a canonical code; canonicalizing again keeps the stored type to
        // the three known values.
        String canonicalType = canonicalizeType(type);
        // The dialog never passes null notes, but the guard keeps the emptiness checks below
        // simple.
        final String safeNotes = (notes == null ? "" : notes);

        // Query cameras within the latitude window (range queries only on lat)
        db.collection("cameras")
                .whereGreaterThanOrEqualTo("lat", minLat)
                .whereLessThanOrEqualTo("lat", maxLat)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    // find first doc that's within the radius client-side
                    try {
                        // The first document in query order that lies within the radius is used,
                        // which is not always the nearest one.
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            Boolean removed = doc.getBoolean("removed");
                            // Documents flagged removed are skipped here, so the reactivating
                            // write below only matters if the flag changes between the query and
                            // the transaction.
                            if (removed != null && removed) continue;
                            Double dlat = doc.getDouble("lat");
                            Double dlon = doc.getDouble("lon");
                            if (dlat == null || dlon == null) continue;
                            // Example: a camera 0.00018 degrees north at the same longitude is
                            // about 20 m away by haversine and still counts as a match, since the
                            // test is less than or equal.
                            double dist = distanceMeters(lat, lon, dlat, dlon);
                            if (dist <= DEDUPE_METERS) {
                                // Found nearby existing camera: increment atomically in transaction
                                DocumentReference docRef = doc.getReference();
                                // The transaction reads the document again so concurrent reports
                                // do not lose increments; Firestore may rerun this function on
                                // contention, so it only builds and writes the update.
                                db.runTransaction(transaction -> {
                                            DocumentSnapshot snap = transaction.get(docRef);

                                            long currentCount = 0L;
                                            // A missing or null count starts at 0, so the first
                                            // increment writes 1.
                                            if (snap != null && snap.contains("count") && snap.getLong("count") != null) {
                                                currentCount = snap.getLong("count");
                                            }

                                            // A document without a type is treated as a mobile
                                            // camera.
                                            String storedType = (snap != null && snap.getString("type") != null)
                                                    ? snap.getString("type")
                                                    : "mobile_camera";

                                            // promote type if a fixed report is received
                                            if ("fixed_camera".equalsIgnoreCase(canonicalType)) storedType = "fixed_camera";
                                            else if ("other".equalsIgnoreCase(canonicalType) && !"fixed_camera".equalsIgnoreCase(storedType)) storedType = "other"; // a fixed camera stays fixed

                                            // After the promotion above, a fixed report makes the
                                            // type fixed, an other report sets other unless the
                                            // camera is already fixed, and a mobile report keeps
                                            // the stored type.
                                            Map<String, Object> update = new HashMap<>();
                                            update.put("count", currentCount + 1L);
                                            update.put("removed", false);           // reactivate if previously removed
                                            update.put("timestamp", ts);            // update latest timestamp
                                            update.put("lastReporter", userId);
                                            update.put("type", storedType);
                                            // Empty notes leave the existing notes field
                                            // unchanged.
                                            if (safeNotes != null && !safeNotes.isEmpty()) update.put("notes", safeNotes);

                                            // refresh expiry for non-fixed reports
                                            if (!"fixed_camera".equalsIgnoreCase(storedType)) {
                                                // 8 × 60 × 60 × 1000 = 28,800,000 ms past the report
                                                // time; fixed cameras keep whatever expiresAt they
                                                // already had.
                                                update.put("expiresAt", ts + 8L * 60L * 60L * 1000L); // 8 hours
                                            }

                                            // update() fails if the document was deleted in the
                                            // meantime, which leads to the failure listener below.
                                            transaction.update(docRef, update);
                                            return null;
                                        }).addOnSuccessListener(aVoid -> {
                                            progressing.dismiss();
                                            Snackbar.make(binding.getRoot(), "Report submitted — thanks! (existing incremented)", Snackbar.LENGTH_LONG).show();
                                            if (dialog != null) dialog.dismiss();
                                        }).addOnFailureListener(e -> {
                                            progressing.dismiss();
                                            Log.w(TAG, "Failed to increment existing report", e);
                                            Snackbar.make(binding.getRoot(), "Report failed — try again later", Snackbar.LENGTH_LONG).show();
                                        });
                                // Leaving the success listener here skips the create path, and any
                                // other documents in range are not examined.
                                return; // done, we handled this doc
                            }
                        }
                    } catch (Exception ex) {
                        // An exception while scanning falls through to creating a new document.
                        Log.w(TAG, "Error while checking nearby docs", ex);
                    }

                    // If we get here: no nearby doc found -> create a new camera doc
                    Map<String, Object> doc = new HashMap<>();
                    // Longitude is stored but is not a query bound in the lookup above.
                    doc.put("lat", lat);
                    doc.put("lon", lon);
                    doc.put("type", canonicalType);
                    // Firestore stores this as an integer, which the transaction path later reads
                    // back with getLong.
                    doc.put("count", 1);
                    doc.put("removed", false);
                    doc.put("timestamp", ts);
                    doc.put("userId", userId);
                    if (safeNotes != null && !safeNotes.isEmpty()) doc.put("notes", safeNotes);

                    // Only set expiry for non-fixed cameras
                    if (!"fixed_camera".equalsIgnoreCase(canonicalType)) {
                        // Example: a report at ts = 1,000,000 gets expiresAt = 29,800,000.
                        long expiresAt = ts + 8L * 60L * 60L * 1000L; // 8 hours from report
                        doc.put("expiresAt", expiresAt);
                    } else {
                        // Only fixed cameras get confidence and hotspot, and they get no expiry.
                        doc.put("confidence", 100);
                        doc.put("hotspot", true);
                    }

                    // add() creates the document under a generated id.
                    db.collection("cameras").add(doc)
                            .addOnSuccessListener(docRef -> {
                                progressing.dismiss();
                                Snackbar.make(binding.getRoot(), "Report submitted — thanks!", Snackbar.LENGTH_LONG).show();
                                if (dialog != null) dialog.dismiss();
                            })
                            .addOnFailureListener(e -> {
                                progressing.dismiss();
                                Log.w(TAG, "Failed to create report", e);
                                Snackbar.make(binding.getRoot(), "Report failed — try again later", Snackbar.LENGTH_LONG).show();
                            });
                })
                .addOnFailureListener(e -> {
                    // When the lookup query fails, nothing is written and the dialog stays open.
                    progressing.dismiss();
                    Log.w(TAG, "Failed to query nearby cameras", e);
                    Snackbar.make(binding.getRoot(), "Report failed — try again later", Snackbar.LENGTH_LONG).show();
                });
    }

    /**
     * Trims and lowercases the input, then maps spaced, underscored and hyphenated spellings to
     * fixed_camera, mobile_camera or other. Null or unknown text becomes mobile_camera; for
     * example " Fixed Camera " becomes "fixed camera" and then fixed_camera.
     */
    private String canonicalizeType(String t) {
        if (t == null) return "mobile_camera";
        t = t.trim().toLowerCase();
        // map synonyms to canonical codes
        if (t.equals("fixed") || t.equals("fixed camera") || t.equals("fixed_camera") || t.equals("fixed-camera")) return "fixed_camera";
        if (t.equals("mobile") || t.equals("mobile camera") || t.equals("mobile_camera") || t.equals("mobile-camera")) return "mobile_camera";
        if (t.equals("other") || t.equals("other_camera") || t.equals("other-camera")) return "other";
        // if caller already sent canonical code, keep it
        if ("fixed_camera".equalsIgnoreCase(t)) return "fixed_camera";
        if ("mobile_camera".equalsIgnoreCase(t)) return "mobile_camera";
        if ("other".equalsIgnoreCase(t)) return "other";
        // default fallback
        return "mobile_camera";
    }

    /**
     * Return distance in meters between two lat/lon pairs (Haversine).
     */
    private double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // The mean Earth radius in metres, so the result comes out in metres.
        final double R = 6371000; // meters
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2 - lat1);
        double Δλ = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle; its sine terms use half the latitude and
        // longitude differences, and the longitude term is scaled by the cosines of both
        // latitudes.
        double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2) +
                Math.cos(φ1) * Math.cos(φ2) *
                        Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        // c is the central angle in radians; atan2 keeps it accurate for very small and
        // near-antipodal distances. Example: 0.00018 degrees of latitude is about 3.14e-6 rad,
        // times the radius gives about 20 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar menu exists only after this inflation, so the labels are refreshed right
        // after it.
        getMenuInflater().inflate(R.menu.main, menu);
        // On this call navigationView is already assigned, so the drawer title is updated too.
        updateProLabels();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // This local shadows the field and reads isProUser from MyAppPrefs, while the drawer's Pro
        // item uses the alerter_prefs-backed field.
        if (id == R.id.nav_pro) {
            SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
            boolean isProUser = prefs.getBoolean("isProUser", false);

            Intent target = isProUser ? new Intent(MainActivity.this, ProPanelActivity.class)
                    : new Intent(MainActivity.this, ProInformationActivity.class);
            startActivity(target);

            // Closing the drawer here affects only a drawer that is open when the toolbar item is
            // used.
            if (binding.drawerLayout != null) {
                binding.drawerLayout.closeDrawer(GravityCompat.START);
            }
            return true;
        }

        // Other toolbar items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        // Since the drawer is the openable layout and Home is the only top-level destination, Up
        // on Home opens the drawer and elsewhere pops the back stack.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; proReceiver is handled separately in onStop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(btSelectedStateReceiver);
        // shutdownNow interrupts any running task and discards queued ones.
        if (executor != null) executor.shutdownNow();
    }
}
