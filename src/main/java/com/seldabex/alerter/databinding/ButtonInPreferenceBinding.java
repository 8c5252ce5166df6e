/*
 * Binds the button_in_preference layout, rooted in a LinearLayout, to a TextView and a Button.
 * inflate creates the tree and bind checks both children before building an instance. An instance
 * therefore never holds a null view. A missing id produces a NullPointerException with its
 * resource name.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

public final class ButtonInPreferenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView leftText;

  @NonNull
  public final Button openVoiceVibeBtn;

  private ButtonInPreferenceBinding(@NonNull LinearLayout rootView, @NonNull TextView leftText,
      @NonNull Button openVoiceVibeBtn) {
    this.rootView = rootView;
    this.leftText = leftText;
    this.openVoiceVibeBtn = openVoiceVibeBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonInPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonInPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens here only when attachToParent is true, not through the inflater, and then
    // parent must not be null.
    View root = inflater.inflate(R.layout.button_in_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonInPreferenceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.left_text;
      TextView leftText = ViewBindings.findChildViewById(rootView, id);
      if (leftText == null) {
        break missingId;
      }

      id = R.id.open_voice_vibe_btn;
      Button openVoiceVibeBtn = ViewBindings.findChildViewById(rootView, id);
      if (openVoiceVibeBtn == null) {
        break missingId;
      }

      // If leftText is missing, the break happens with id set to R.id.left_text, so that name is
      // reported and open_voice_vibe_btn is never looked up. The root is cast to LinearLayout,
      // which throws ClassCastException for any other root type.
      return new ButtonInPreferenceBinding((LinearLayout) rootView, leftText, openVoiceVibeBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
