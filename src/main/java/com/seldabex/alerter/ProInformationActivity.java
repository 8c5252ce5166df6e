/*
 * Runs an in-app Pro upgrade. A hidden WebView loads the server's create-order endpoint, and
 * injected JavaScript reads the page text; when that text is JSON, the order ID and approval URL
 * are saved in shared preferences and the approval URL is opened in another app. When the activity
 * is reopened by a speedalerter/pay deep link, or finds a saved pending order still awaiting
 * approval, it posts a capture request from a page on the server origin, and the result comes back
 * through JsBridge. A completed capture writes Pro status to Firestore under the device's
 * ANDROID_ID and to two preference files, sends a local broadcast, and moves to MainActivity;
 * onCreate also reads Firestore to restore an earlier grant.
 */
package com.seldabex.alerter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProInformationActivity extends AppCompatActivity {
    private static final String TAG = "ProInformation";
    /**
     * Both endpoints share the origin that captureOrderViaWebView uses as its base URL; the
     * capture fetch sends credentials as same-origin, so cookies set while loading the create
     * endpoint travel with it only while the origins match.
     */
    private static final String CREATE_ORDER_URL = "https://app-server.example/pay/create_order.php";
    private static final String CAPTURE_ORDER_URL = "https://app-server.example/pay/capture_order.php";

    /**
     * The create, deep-link and capture steps share this preference file and these keys; the
     * pending order ID and the awaiting flag let a capture resume on a later launch.
     */
    private static final String PREFS = "MyAppPrefs";
    private static final String KEY_PENDING_ORDER = "pending_order_id";
    private static final String KEY_AWAITING_APPROVAL = "awaiting_approval";
    private static final String KEY_IS_PRO = "isProUser";

    private Button upgradeButton;
    private WebView helperWebView;
    private FirebaseFirestore firestore;

    /**
     * Set when a capture starts and cleared only by the two JsBridge callbacks, on the UI thread.
     */
    private boolean captureInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_information);

        firestore = FirebaseFirestore.getInstance();
        upgradeButton = findViewById(R.id.btnUpgrade);
        helperWebView = findViewById(R.id.paypalWebView);
        WebView.setWebContentsDebuggingEnabled(true);


        // Must run before handleIntent or any button press, so the bridge and page client are in
        // place before the first page loads.
        setupWebView();

        upgradeButton.setOnClickListener(v -> createOrderViaWebView());

        // handleIntent runs before restoreProStatus, so a deep-link capture starts while the
        // Firestore read is still pending; either path may end in grantPro.
        handleIntent(getIntent());
        restoreProStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    // ---------- WebView setup ----------
    private void setupWebView() {
        if (helperWebView == null) return;
        WebSettings s = helperWebView.getSettings();
        // JavaScript is needed both for the page-text probe in onPageFinished and for the capture
        // script.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // JS bridge for capture results
        helperWebView.addJavascriptInterface(new JsBridge(), "Android");

        helperWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "WebView finished: " + url);

                // Use JS to extract the page text (only processed if it looks like JSON)
                try {
                    // The script returns a JSON string of type json (body text, or a pre element's
                    // text if the body is empty), html (the first 2000 characters of markup) or
                    // error; evaluateJavascript hands that string back JSON-encoded, hence the
                    // unwrapping below.
                    view.evaluateJavascript(
                            "(function(){try{var t = (document.body && document.body.innerText) ? document.body.innerText.trim() : '';if(!t){ var p = document.querySelector('pre'); if(p) t = p.innerText.trim(); }if(t && t.length>0 && t.charAt(0) === '{') return JSON.stringify({type:'json', body: t});return JSON.stringify({type:'html', body: (document.documentElement && document.documentElement.innerHTML)? document.documentElement.innerHTML.substr(0,2000):''});}catch(e){return JSON.stringify({type:'error', err: String(e)});} })();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    if (value == null) return;
                                    try {
                                        // value is JSON wrapped by evaluateJavascript -> strip quotes
                                        String unwrapped = value;
                                        // if value is a quoted JSON string, remove surrounding quotes
                                        if (unwrapped.startsWith("\"") && unwrapped.endsWith("\"") && unwrapped.length() >= 2) {
                                            unwrapped = unwrapped.substring(1, unwrapped.length()-1);
                                        }
                                        // unescape common sequences
                                        unwrapped = unwrapped.replace("\\\\", "\\").replace("\\\"", "\"").replace("\\n", "\n").replace("\\t","\t");
                                        // For example, a quoted value holding
                                        // {\"type\":\"json\",\"body\":\"...\"} loses its outer
                                        // quotes and its \" escapes, and becomes an object that
                                        // JSONObject can parse.
                                        JSONObject wrapper = new JSONObject(unwrapped);
                                        // A missing type defaults to html, so the result is
                                        // treated as a page to wait past.
                                        String type = wrapper.optString("type","html");

                                        if ("json".equals(type)) {
                                            String jsonText = wrapper.optString("body","");
                                            // The body is itself JSON text nested inside the
                                            // wrapper, so processCreateOrderJson parses it a
                                            // second time.
                                            processCreateOrderJson(jsonText);
                                        } else if ("error".equals(type)) {
                                            Log.w(TAG, "page parse error: " + wrapper.optString("err"));
                                        } else {
                                            // HTML page: usually the server JS challenge page. Do nothing \u2014 wait for the next finished page.
                                            Log.d(TAG, "Page returned HTML (JS challenge or normal page). Waiting for redirect / another page.");
                                        }
                                    } catch (Exception ex) {
                                        Log.w(TAG, "onReceiveValue parse failed", ex);
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.w(TAG, "evaluateJavascript failed", e);
                }
            }

        });

        helperWebView.setVisibility(View.GONE);
    }

    /**
     * Called by native button to trigger behavior in WebView.
     */
    private void createOrderViaWebView() {
        Toast.makeText(this, "Starting PayPal checkout...", Toast.LENGTH_SHORT).show();
        // The WebView is shown while the endpoint loads; onPageFinished then picks up the JSON
        // response.
        helperWebView.setVisibility(View.VISIBLE);
        // Load the create_order endpoint inside the WebView
        helperWebView.loadUrl(CREATE_ORDER_URL);
    }

    /**
     * Process JSON string returned by create_order.php (from evaluateJavascript).
     * Expected fields: orderID, approveUrl.
     */
    private void processCreateOrderJson(String jsonText) {
        try {
            if (jsonText == null || jsonText.isEmpty()) {
                Log.w(TAG, "Empty JSON text");
                return;
            }
            JSONObject obj = new JSONObject(jsonText);
            Log.d(TAG, "processCreateOrderJson: " + obj.toString());

            // With a null fallback, a missing key yields null, so the checks below cover both
            // absent and empty values.
            String orderID = obj.optString("orderID", null);
            String approveUrl = obj.optString("approveUrl", null);

            // The order ID is saved even without an approveUrl; in that case the awaiting flag
            // stays unset, so the fallback in handleIntent will not capture it.
            if (orderID != null && !orderID.isEmpty()) {
                // Save pending order so we can capture later (when app is resumed via deep link)
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .putString(KEY_PENDING_ORDER, orderID)
                        .apply();
                Log.d(TAG, "Saved pending order: " + orderID);
            }

            // The awaiting flag is written before leaving the app: if the user returns without a
            // token in the link, handleIntent's fallback needs both this flag and the pending ID
            // to start a capture.
            if (approveUrl != null && !approveUrl.isEmpty()) {

                // SET APPROVAL FLAG NOW
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_AWAITING_APPROVAL, true)
                        .apply();
                Log.d(TAG, "Awaiting approval set = true");

                // Hide WebView before launching PayPal
                helperWebView.setVisibility(View.GONE);

                // Open PayPal approval page
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(approveUrl));
                // The approval page opens outside this app; handleIntent handles a return through
                // a link with scheme speedalerter and host pay.
                startActivity(i);

            } else {
                // Reports the missing approval URL and hides the WebView again.
                runOnUiThread(() -> {
                    Toast.makeText(this, "No approval URL returned", Toast.LENGTH_LONG).show();
                    helperWebView.setVisibility(View.GONE);
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, "processCreateOrderJson failed", ex);
        }
    }

    // ---------- Capture flow (called when PayPal approved) ----------
    private void captureOrderViaWebView(String orderID) {
        // Repeated intents that arrive while a capture is running return here instead of posting
        // the order again.
        if (captureInProgress) {
            Log.d(TAG, "capture already in progress");
            return;
        }
        captureInProgress = true;

        // The order ID is placed inside a single-quoted JS string through escapeJs. The page is
        // loaded with the server root as its base URL, so the fetch to the capture endpoint is
        // same-origin and sends cookies. The script passes the parsed JSON body to
        // onCaptureResult, or any thrown error, such as a network failure or a non-JSON body, to
        // onCaptureError.
        helperWebView.setVisibility(View.VISIBLE);

        // Call capture_order.php inside WebView's session so cookies included.
        // We'll perform a same-origin fetch POST and send back result to JS bridge.
        String jsCapture =
                "(async function(){" +
                        "  try{ " +
                        "    var form = new URLSearchParams();" +
                        "    form.append('orderID','" + escapeJs(orderID) + "');" +
                        "    var res = await fetch('" + CAPTURE_ORDER_URL + "', { method: 'POST', body: form, credentials: 'same-origin' });" +
                        "    var json = await res.json();" +
                        "    if (window.Android && window.Android.onCaptureResult) {" +
                        "      window.Android.onCaptureResult(JSON.stringify(json));" +
                        "    }" +
                        "  } catch(e) {" +
                        "    if (window.Android && window.Android.onCaptureError) window.Android.onCaptureError(String(e));" +
                        "  } finally {}" +
                        "})();";

        // load a page on the server's origin that runs the script
        helperWebView.loadDataWithBaseURL(
                "https://app-server.example/",
                "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'/></head><body>" +
                        "<script>" + jsCapture + "</script>" +
                        "<noscript>This page requires Javascript.</noscript></body></html>",
                "text/html",
                "utf-8",
                null
        );
    }

    // Handle deep link
    private void handleIntent(Intent intent) {
        try {
            Log.d(TAG, "handleIntent called, intent=" + intent);
            if (intent == null) return;

            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                String host = data.getHost();
                Log.d(TAG, "handleIntent data: scheme=" + scheme + " host=" + host + " uri=" + data.toString());

                // Only links with scheme speedalerter and host pay count as payment returns,
                // compared case-insensitively. The order ID comes from the order parameter, or
                // else from token; for example, token=ABC saves ABC as pending with the awaiting
                // flag and captures it at once.
                if ("speedalerter".equalsIgnoreCase(scheme) && "pay".equalsIgnoreCase(host)) {
                    String orderToken = data.getQueryParameter("order");
                    if (orderToken == null) orderToken = data.getQueryParameter("token");
                    if (orderToken != null && !orderToken.isEmpty()) {
                        Log.d(TAG, "Deep link contains order token: " + orderToken);

                        // Both values are saved before the capture, so a capture that never
                        // reports back can be resumed by the fallback on a later launch.
                        getSharedPreferences(PREFS, MODE_PRIVATE)
                                .edit()
                                .putString(KEY_PENDING_ORDER, orderToken)
                                .putBoolean(KEY_AWAITING_APPROVAL, true)
                                .apply();

                        captureOrderViaWebView(orderToken);
                        // Returning here skips the fallback below, so one intent starts at most
                        // one capture.
                        return;
                    }
                }
            }

            // fallback: resume capture if pending
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String pending = sp.getString(KEY_PENDING_ORDER, null);
            boolean awaiting = sp.getBoolean(KEY_AWAITING_APPROVAL, false);
            Log.d(TAG, "Fallback check - pending=" + pending + " awaitingApproval=" + awaiting);
            // Runs on every launch without a usable link. For example, with pending ABC and
            // awaiting true a capture of ABC starts; with awaiting false, or no pending ID,
            // nothing happens.
            if (pending != null && !pending.isEmpty() && awaiting) {
                captureOrderViaWebView(pending);
            } else {
                Log.d(TAG, "No capture attempted (either no pending order or not awaiting approval).");
            }
        } catch (Exception ex) {
            Log.w(TAG, "handleIntent failed", ex);
        }
    }

    private void restoreProStatus() {
        // The document key is the device's ANDROID_ID, the same key onCaptureResult writes under,
        // so Pro status is tied to the device. A failed read only logs and leaves local
        // preferences unchanged.
        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid == null || uid.isEmpty()) return;
        firestore.collection("users").document(uid).get()
                .addOnSuccessListener(doc -> {
                    // Boolean.TRUE.equals treats a missing or null isPro field as not Pro;
                    // grantPro then finishes this activity.
                    if (doc.exists() && Boolean.TRUE.equals(doc.getBoolean("isPro"))) grantPro();
                })
                .addOnFailureListener(e -> Log.e(TAG, "Error checking Pro status", e));
    }

    private void saveProStatusToFirestore(String uid, String paypalEmail) {
        // set without merge options replaces the whole document with just the isPro and email
        // fields.
        firestore.collection("users").document(uid)
                .set(new HashMap<String, Object>() {{
                    put("isPro", true);
                    put("email", paypalEmail);
                }})
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Pro status and email saved successfully"))
                .addOnFailureListener(e -> Log.e(TAG, "Error saving Pro status and email", e));
    }
    /**
     * Sets isProUser in two preference files so readers of either see it, removes the pending
     * order, notifies local receivers with ACTION_PRO_GRANTED, then replaces this activity with
     * MainActivity.
     */
    private void grantPro() {
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_IS_PRO, true)
                    .apply();

            getSharedPreferences("alerter_prefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isProUser", true)
                    .apply();

            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PENDING_ORDER)
                    .apply();

            Intent broadcast = new Intent("com.seldabex.alerter.ACTION_PRO_GRANTED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

            Toast.makeText(this, "\u2705 You are now a Pro Member!", Toast.LENGTH_LONG).show();

            // Redirect to MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it
            // in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } catch (Exception ex) {
            Log.w(TAG, "grantPro failed", ex);

            // If any step above threw, this sets the main Pro flag again and opens MainActivity
            // without the broadcast or the flags; failures here are swallowed.
            try {
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_IS_PRO, true)
                        .apply();

                startActivity(new Intent(this, MainActivity.class));
                finish();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Escapes a value for a single-quoted JS string literal. Backslashes go first, so later
     * escapes are not doubled; for example, O'1 becomes O\'1. A null value becomes an empty
     * literal.
     */
    private static String escapeJs(String s) {
        if (s == null) return "";
        // '<' is escaped so the value cannot close the surrounding <script> element
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("<", "\\x3c");
    }

    /**
     * Builds a one-field log summary: status if present, else the first key the iterator yields
     * with its value, else the whole object; for example, {"name":"X"} gives name=X and an empty
     * object gives {}.
     */
    private String summarize(JSONObject json) {
        // short summary for debugging
        try {
            if (json == null) return "null";
            if (json.has("status")) return "status=" + json.getString("status");
            Iterator<String> keys = json.keys();
            if (keys.hasNext()) {
                String k = keys.next();
                return k + "=" + json.optString(k, "");
            }
            return json.toString();
        } catch (Exception e) {
            return json.toString();
        }
    }

    /**
     * WebView calls these methods from JavaScript on a background thread, so each one moves to the
     * UI thread before touching views or captureInProgress.
     */
    private class JsBridge {
        @JavascriptInterface
        public void onCaptureResult(String responseJson) {
            Log.d(TAG, "onCaptureResult: " + responseJson);
            runOnUiThread(() -> {
                helperWebView.setVisibility(View.GONE);
                captureInProgress = false;
                try {
                    JSONObject j = new JSONObject(responseJson);
                    // More robust completion check: check global `status` first,
                    // then look into purchase_units -> payments -> captures for any COMPLETED status.
                    boolean completed = false;
                    // Completion is accepted from the top-level status or from any capture. For
                    // example, status PENDING with a COMPLETED capture in
                    // purchase_units[0].payments.captures still counts, and the outer loop stops
                    // once a match is found.
                    String globalStatus = j.optString("status", "");
                    if ("COMPLETED".equalsIgnoreCase(globalStatus)) {
                        completed = true;
                    } else {
                        JSONArray units = j.optJSONArray("purchase_units");
                        if (units != null) {
                            for (int ui = 0; ui < units.length() && !completed; ui++) {
                                JSONObject unit = units.optJSONObject(ui);
                                if (unit == null) continue;
                                JSONObject payments = unit.optJSONObject("payments");
                                if (payments == null) continue;
                                JSONArray captures = payments.optJSONArray("captures");
                                if (captures == null) continue;
                                for (int ci = 0; ci < captures.length(); ci++) {
                                    JSONObject cap = captures.optJSONObject(ci);
                                    if (cap == null) continue;
                                    String capStatus = cap.optString("status", "");
                                    if ("COMPLETED".equalsIgnoreCase(capStatus)) {
                                        completed = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (completed) {
                        JSONObject payer = j.optJSONObject("payer");
                        // The payer email defaults to Unknown when its field is absent and is
                        // stored in Firestore next to the Pro flag.
                        String paypalEmail = payer.optString("email_address", "Unknown");

                        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        saveProStatusToFirestore(uid, paypalEmail);
                        // Clearing the pending ID and the awaiting flag stops the fallback in
                        // handleIntent from capturing this order again on the next launch.
                        getSharedPreferences(PREFS, MODE_PRIVATE)
                                .edit()
                                .remove(KEY_PENDING_ORDER)
                                .putBoolean(KEY_AWAITING_APPROVAL, false)
                                .apply();

                        Log.d(TAG, "Capture completed -> granting pro and opening ProPanelActivity");
                        // grantPro starts MainActivity and finishes this activity.
                        grantPro();
                        Toast.makeText(ProInformationActivity.this, "Payment verified \u2014 Pro activated!", Toast.LENGTH_LONG).show();
                    } else {
                        // NOT completed: log and show helpful info
                        Log.w(TAG, "Capture returned not completed: " + summarize(j));
                        // A result that is not completed leaves the pending order and the awaiting
                        // flag in place, so the fallback on the next launch tries the capture
                        // again.
                        Toast.makeText(ProInformationActivity.this, "Payment not completed", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onCaptureResult parse failed", ex);
                    Toast.makeText(ProInformationActivity.this, "Failed to parse capture response", Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void onCaptureError(String err) {
            Log.w(TAG, "onCaptureError: " + err);
            runOnUiThread(() -> {
                helperWebView.setVisibility(View.GONE);
                captureInProgress = false;
                Toast.makeText(ProInformationActivity.this, "Capture failed: " + err, Toast.LENGTH_LONG).show();
            });
        }
    }
}
