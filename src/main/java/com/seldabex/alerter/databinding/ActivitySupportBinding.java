/*
 * Binds the activity_support layout, rooted in a ScrollView, to four MaterialButtons and two
 * TextViews. inflate creates the view tree and forwards its root to bind. bind fetches the six
 * views in declaration order and builds the binding only when none is null. The first absent id is
 * reported through a NullPointerException, and later lookups are skipped.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.seldabex.alerter.R;

public final class ActivitySupportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnContact;

  @NonNull
  public final MaterialButton btnPrivacy;

  @NonNull
  public final MaterialButton btnShareApp;

  @NonNull
  public final MaterialButton btnTerms;

  @NonNull
  public final TextView supportHeader;

  @NonNull
  public final TextView supportNote;

  /**
   * Only bind calls this constructor, after all six lookups succeed, so each public field is set
   * once and never null.
   */
  private ActivitySupportBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnContact, @NonNull MaterialButton btnPrivacy,
      @NonNull MaterialButton btnShareApp, @NonNull MaterialButton btnTerms,
      @NonNull TextView supportHeader, @NonNull TextView supportNote) {
    this.rootView = rootView;
    this.btnContact = btnContact;
    this.btnPrivacy = btnPrivacy;
    this.btnShareApp = btnShareApp;
    this.btnTerms = btnTerms;
    this.supportHeader = supportHeader;
    this.supportNote = supportNote;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the next lines instead of the inflater, so a true attachToParent with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id variable is updated before every lookup; if, say, btnTerms is missing, id equals
      // R.id.btnTerms when control breaks out of the block.
      id = R.id.btnContact;
      MaterialButton btnContact = ViewBindings.findChildViewById(rootView, id);
      if (btnContact == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      MaterialButton btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnShareApp;
      MaterialButton btnShareApp = ViewBindings.findChildViewById(rootView, id);
      if (btnShareApp == null) {
        break missingId;
      }

      id = R.id.btnTerms;
      MaterialButton btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.supportHeader;
      TextView supportHeader = ViewBindings.findChildViewById(rootView, id);
      if (supportHeader == null) {
        break missingId;
      }

      id = R.id.supportNote;
      TextView supportNote = ViewBindings.findChildViewById(rootView, id);
      if (supportNote == null) {
        break missingId;
      }

      // The root is cast to ScrollView; a layout whose top element is another type would throw
      // ClassCastException here.
      return new ActivitySupportBinding((ScrollView) rootView, btnContact, btnPrivacy, btnShareApp,
          btnTerms, supportHeader, supportNote);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
