/*
 * Builds the support screen from its view binding and wires four buttons: contact opens an e-mail
 * composer through a chooser, privacy and terms open their own activities, and share starts the
 * chooser intent that MainActivity.shareAppChooser builds for this activity.
 */
package com.seldabex.alerter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldabex.alerter.databinding.ActivitySupportBinding;

/**
 * Support screen: contact e-mail, the privacy policy and terms, and sharing the app.
 */
public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySupportBinding binding = ActivitySupportBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.supportHeader.setText(R.string.support_title);
        binding.supportNote.setText(R.string.support_note);

        binding.btnContact.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto: URI keeps the choices to apps that handle that scheme;
            // the address comes from a string resource, and the subject is the app name followed
            // by " support".
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " support");
            startActivity(Intent.createChooser(email, getString(R.string.contact_us_label)));
        });
        binding.btnPrivacy.setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivity.class)));
        binding.btnTerms.setOnClickListener(v -> startActivity(new Intent(this, TermsActivity.class)));
        binding.btnShareApp.setOnClickListener(v -> startActivity(MainActivity.shareAppChooser(this)));
    }
}
