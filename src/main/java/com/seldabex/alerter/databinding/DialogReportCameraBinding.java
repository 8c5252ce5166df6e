/*
 * Binds the dialog_report_camera layout, rooted in a LinearLayout, to an EditText and a Spinner.
 * inflate builds the tree and hands its root to bind. bind requires both views before it creates
 * an instance. When a view is missing, the id in effect at the break is turned into a resource
 * name for the NullPointerException message.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

public final class DialogReportCameraBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editNotes;

  @NonNull
  public final Spinner spinnerCameraType;

  private DialogReportCameraBinding(@NonNull LinearLayout rootView, @NonNull EditText editNotes,
      @NonNull Spinner spinnerCameraType) {
    this.rootView = rootView;
    this.editNotes = editNotes;
    this.spinnerCameraType = spinnerCameraType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReportCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReportCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching, so parent here only informs layout params; the root
    // is added below when attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_report_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReportCameraBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.editNotes;
      EditText editNotes = ViewBindings.findChildViewById(rootView, id);
      if (editNotes == null) {
        break missingId;
      }

      id = R.id.spinnerCameraType;
      Spinner spinnerCameraType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCameraType == null) {
        break missingId;
      }

      // Both lookups have succeeded by this point; the root must still be a LinearLayout, or the
      // cast throws ClassCastException.
      return new DialogReportCameraBinding((LinearLayout) rootView, editNotes, spinnerCameraType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
