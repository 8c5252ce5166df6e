package com.seldabex.alerter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * SettingsFragment — uses preferences.xml
 *
 * - Opens notification channel settings when "Open Voice & Vibrate Settings" is tapped.
 * - Lets the user pick the warning tone and shows its title as the summary.
 * - Applies the selected theme and recreates the activity.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Not the same id as ReminderWorker.CHANNEL_ID, so this entry opens the speed-alert channel,
     * not the reminder channel.
     */
    private static final String CHANNEL_ID = "speed_alert_channel";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Open voice/vibrate settings
        Preference openVoiceVibrate = findPreference("pref_open_voice_vibrate_settings");
        if (openVoiceVibrate != null) {
            // Returning true marks the click as handled, so the preference runs no default action.
            openVoiceVibrate.setOnPreferenceClickListener(pref -> {
                openNotificationChannelSettings(requireContext(), CHANNEL_ID);
                return true;
            });
        }

        // Warning tone picker
        ringtonePref = findPreference("pref_warning_tone");
        if (ringtonePref != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

            // Set initial summary based on stored value
            String stored = prefs.getString("pref_warning_tone", null);
            // If a stored URI no longer resolves to a Ringtone, the summary is left unchanged. An
            // empty value is the picker's Silent entry.
            if (stored != null && stored.isEmpty()) {
                ringtonePref.setSummary("Silent");
            } else if (stored != null) {
                Uri uri = Uri.parse(stored);
                Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                if (r != null) ringtonePref.setSummary(r.getTitle(getContext()));
            } else {
                ringtonePref.setSummary("Default");
            }

            ringtonePref.setOnPreferenceClickListener(pref -> {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select warning tone");
                // The value is re-read at click time, so a tone picked since the fragment was
                // created is preselected.
                String existing = prefs.getString("pref_warning_tone", null);
                if (existing != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existing));
                } else {
                    // The cast selects the Uri (Parcelable) overload of putExtra. A bare null
                    // would be ambiguous between overloads.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                }
                // Start picker expecting result
                startActivityForResult(intent, REQUEST_RINGTONE);
                return true;
            });
        }

        // THEME SELECTION
        ListPreference themePref = findPreference("theme_preference");
        if (themePref != null) {
            // Any value other than "light" or "dark" falls back to following the system setting.
            themePref.setOnPreferenceChangeListener((preference, newValue) -> {
                String val = (String) newValue;
                switch (val) {
                    case "light":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case "dark":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    default:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                }
                // recreate activity to apply theme
                requireActivity().recreate();
                // Returning true lets the ListPreference persist the new value.
                return true;
            });
        }
    }

    // Ringtone picker request code
    private static final int REQUEST_RINGTONE = 12345;
    /**
     * Kept as a field because onActivityResult updates its summary after the picker returns. It is
     * null when preferences.xml has no such key.
     */
    private Preference ringtonePref;

    private void openNotificationChannelSettings(Context context, String channelId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ensure the channel exists; create it if missing.
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        // The channel settings screen needs an existing channel, so a missing one is created first
        // with high importance.
        if (channel == null) {
            channel = new NotificationChannel(
                    channelId,
                    "Speed Alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            nm.createNotificationChannel(channel);
        }

        // Prefer opening the app-specific notification channel settings screen.
        Intent channelIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        channelIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        channelIntent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        try {
            // NEW_TASK lets the launch work from any Context, not only an Activity.
            channelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(channelIntent);
            return;
        } catch (Exception e) {
            // fall through to app settings
        }

        // Fallback: open the app details settings page if channel settings are not available.
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's own details page.
        fallback.setData(Uri.parse("package:" + context.getPackageName()));
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the stored tone untouched and is passed to super.
        if (requestCode == REQUEST_RINGTONE && resultCode == android.app.Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
            // The picker returns a null URI for its Silent entry. It is stored as an empty value,
            // which every player reads as no tone; an absent key shows as Default.
            if (uri != null) {
                edit.putString("pref_warning_tone", uri.toString());
                Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                if (r != null && ringtonePref != null) ringtonePref.setSummary(r.getTitle(getContext()));
            } else {
                // Silent picked
                edit.putString("pref_warning_tone", "");
                if (ringtonePref != null) ringtonePref.setSummary("Silent");
            }
            // apply() writes in the background. The summary has already been updated on screen.
            edit.apply();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
