/*
 * Binds the fragment_home layout, rooted in a ConstraintLayout, to fourteen typed child views:
 * layouts and cards, a Guideline, a SwitchCompat and several TextViews. inflate builds the tree
 * and passes its root to bind. bind looks up the fourteen ids one by one in declaration order. It
 * constructs the binding only when every lookup returns a view, so all public fields are non-null.
 * The first null ends the search and leads to a NullPointerException naming that id. Callers reach
 * the views through the fields and the root through getRoot.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seldabex.alerter.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Private and typed as ConstraintLayout so that getRoot returns the concrete root without a cast
   * at the call site.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final CardView cardNextCamera;

  @NonNull
  public final MaterialCardView cardRoadLimit;

  @NonNull
  public final MaterialCardView cardSpeedBox;

  /**
   * A Guideline is a View subclass, so it is found and null-checked like the visible views; a
   * layout without it fails binding the same way.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final SwitchCompat switchDetection;

  @NonNull
  public final TextView tvDriverSpeed;

  @NonNull
  public final TextView tvDriverUnits;

  @NonNull
  public final TextView tvNextCameraDistance;

  @NonNull
  public final TextView tvNextCameraName;

  @NonNull
  public final TextView tvPermissionStatus;

  @NonNull
  public final TextView tvRoadLimit;

  @NonNull
  public final TextView tvRoadLimitLabel;

  @NonNull
  public final TextView tvRoadUnits;

  /**
   * Private, so instances come only from bind after all fourteen lookups succeed; each argument is
   * assigned to its field once and never changes.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull CardView cardNextCamera,
      @NonNull MaterialCardView cardRoadLimit, @NonNull MaterialCardView cardSpeedBox,
      @NonNull Guideline guideline, @NonNull SwitchCompat switchDetection,
      @NonNull TextView tvDriverSpeed, @NonNull TextView tvDriverUnits,
      @NonNull TextView tvNextCameraDistance, @NonNull TextView tvNextCameraName,
      @NonNull TextView tvPermissionStatus, @NonNull TextView tvRoadLimit,
      @NonNull TextView tvRoadLimitLabel, @NonNull TextView tvRoadUnits) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.cardNextCamera = cardNextCamera;
    this.cardRoadLimit = cardRoadLimit;
    this.cardSpeedBox = cardSpeedBox;
    this.guideline = guideline;
    this.switchDetection = switchDetection;
    this.tvDriverSpeed = tvDriverSpeed;
    this.tvDriverUnits = tvDriverUnits;
    this.tvNextCameraDistance = tvNextCameraDistance;
    this.tvNextCameraName = tvNextCameraName;
    this.tvPermissionStatus = tvPermissionStatus;
    this.tvRoadLimit = tvRoadLimit;
    this.tvRoadLimitLabel = tvRoadLimitLabel;
    this.tvRoadUnits = tvRoadUnits;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so a parent only supplies layout params; attaching happens
    // below and fails if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed null check breaks out of this block straight to the error path, skipping the
    // remaining lookups and the constructor call.
    missingId: {
      // Order matters for reporting: if bottomBar and tvRoadUnits were both missing, id would be
      // R.id.bottomBar at the break, and only that name would appear in the message.
      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.cardNextCamera;
      CardView cardNextCamera = ViewBindings.findChildViewById(rootView, id);
      if (cardNextCamera == null) {
        break missingId;
      }

      id = R.id.cardRoadLimit;
      MaterialCardView cardRoadLimit = ViewBindings.findChildViewById(rootView, id);
      if (cardRoadLimit == null) {
        break missingId;
      }

      id = R.id.cardSpeedBox;
      MaterialCardView cardSpeedBox = ViewBindings.findChildViewById(rootView, id);
      if (cardSpeedBox == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.switchDetection;
      SwitchCompat switchDetection = ViewBindings.findChildViewById(rootView, id);
      if (switchDetection == null) {
        break missingId;
      }

      id = R.id.tvDriverSpeed;
      TextView tvDriverSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverSpeed == null) {
        break missingId;
      }

      id = R.id.tvDriverUnits;
      TextView tvDriverUnits = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverUnits == null) {
        break missingId;
      }

      id = R.id.tvNextCameraDistance;
      TextView tvNextCameraDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCameraDistance == null) {
        break missingId;
      }

      id = R.id.tvNextCameraName;
      TextView tvNextCameraName = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCameraName == null) {
        break missingId;
      }

      id = R.id.tvPermissionStatus;
      TextView tvPermissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionStatus == null) {
        break missingId;
      }

      id = R.id.tvRoadLimit;
      TextView tvRoadLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvRoadLimit == null) {
        break missingId;
      }

      id = R.id.tvRoadLimitLabel;
      TextView tvRoadLimitLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRoadLimitLabel == null) {
        break missingId;
      }

      id = R.id.tvRoadUnits;
      TextView tvRoadUnits = ViewBindings.findChildViewById(rootView, id);
      if (tvRoadUnits == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups are non-null; the cast still requires the root to
      // be a ConstraintLayout, and any other type throws ClassCastException.
      return new FragmentHomeBinding((ConstraintLayout) rootView, bottomBar, cardNextCamera,
          cardRoadLimit, cardSpeedBox, guideline, switchDetection, tvDriverSpeed, tvDriverUnits,
          tvNextCameraDistance, tvNextCameraName, tvPermissionStatus, tvRoadLimit, tvRoadLimitLabel,
          tvRoadUnits);
    }
    // getResourceName gives the package:type/entry form, for example
    // com.seldabex.alerter:id/tvRoadUnits, which the message reports.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used instead of returning null, so callers never receive a partly
    // bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
