/*
 * Binds the activity_pro_panel layout, whose root is a ScrollView, to ten typed child views: two
 * buttons, two LinearLayouts, two check boxes, a seek bar and three text views. inflate builds the
 * tree and hands its root to bind. bind looks up each id in a fixed order and creates the binding
 * only after all ten are found. Callers then reach the views through the public final fields and
 * the root through getRoot. A layout that lacks any of these ids fails at bind time with a
 * NullPointerException rather than later, when a view is first used.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

public final class ActivityProPanelBinding implements ViewBinding {
  /**
   * Private and typed as ScrollView so that getRoot can return the concrete root type instead of a
   * plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnInfoAudio;

  @NonNull
  public final Button btnTestAudio;

  @NonNull
  public final LinearLayout cardAudioOutput;

  @NonNull
  public final LinearLayout cardDistance;

  @NonNull
  public final CheckBox checkboxBluetoothAudio;

  @NonNull
  public final CheckBox checkboxPhoneSpeaker;

  @NonNull
  public final SeekBar seekDistance;

  @NonNull
  public final TextView tvDistanceSummary;

  @NonNull
  public final TextView tvDistanceTitle;

  @NonNull
  public final TextView tvDistanceValue;

  private ActivityProPanelBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnInfoAudio, @NonNull Button btnTestAudio,
      @NonNull LinearLayout cardAudioOutput, @NonNull LinearLayout cardDistance,
      @NonNull CheckBox checkboxBluetoothAudio, @NonNull CheckBox checkboxPhoneSpeaker,
      @NonNull SeekBar seekDistance, @NonNull TextView tvDistanceSummary,
      @NonNull TextView tvDistanceTitle, @NonNull TextView tvDistanceValue) {
    this.rootView = rootView;
    this.btnInfoAudio = btnInfoAudio;
    this.btnTestAudio = btnTestAudio;
    this.cardAudioOutput = cardAudioOutput;
    this.cardDistance = cardDistance;
    this.checkboxBluetoothAudio = checkboxBluetoothAudio;
    this.checkboxPhoneSpeaker = checkboxPhoneSpeaker;
    this.seekDistance = seekDistance;
    this.tvDistanceSummary = tvDistanceSummary;
    this.tvDistanceTitle = tvDistanceTitle;
    this.tvDistanceValue = tvDistanceValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater creates no layout params for the root view, so a caller that
    // adds the root to a container itself must provide them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; when attachToParent is true the root is added
    // explicitly, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_pro_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProPanelBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends every failed lookup to the single error path after it, so each view
    // needs only a null check and a break, not its own throw.
    missingId: {
      // Lookups run in declaration order and stop at the first null, so if both check boxes were
      // absent only checkbox_bluetooth_audio would be reported.
      id = R.id.btn_info_audio;
      ImageButton btnInfoAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoAudio == null) {
        break missingId;
      }

      id = R.id.btn_test_audio;
      Button btnTestAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAudio == null) {
        break missingId;
      }

      id = R.id.card_audio_output;
      LinearLayout cardAudioOutput = ViewBindings.findChildViewById(rootView, id);
      if (cardAudioOutput == null) {
        break missingId;
      }

      id = R.id.card_distance;
      LinearLayout cardDistance = ViewBindings.findChildViewById(rootView, id);
      if (cardDistance == null) {
        break missingId;
      }

      id = R.id.checkbox_bluetooth_audio;
      CheckBox checkboxBluetoothAudio = ViewBindings.findChildViewById(rootView, id);
      if (checkboxBluetoothAudio == null) {
        break missingId;
      }

      id = R.id.checkbox_phone_speaker;
      CheckBox checkboxPhoneSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (checkboxPhoneSpeaker == null) {
        break missingId;
      }

      id = R.id.seek_distance;
      SeekBar seekDistance = ViewBindings.findChildViewById(rootView, id);
      if (seekDistance == null) {
        break missingId;
      }

      id = R.id.tv_distance_summary;
      TextView tvDistanceSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceSummary == null) {
        break missingId;
      }

      id = R.id.tv_distance_title;
      TextView tvDistanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceTitle == null) {
        break missingId;
      }

      id = R.id.tv_distance_value;
      TextView tvDistanceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceValue == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a ScrollView; a root of another type throws
      // ClassCastException here even after every child was found.
      return new ActivityProPanelBinding((ScrollView) rootView, btnInfoAudio, btnTestAudio,
          cardAudioOutput, cardDistance, checkboxBluetoothAudio, checkboxPhoneSpeaker, seekDistance,
          tvDistanceSummary, tvDistanceTitle, tvDistanceValue);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
