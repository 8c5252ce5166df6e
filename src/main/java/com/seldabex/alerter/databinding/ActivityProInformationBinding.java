/*
 * Binds the activity_pro_information layout to typed references to its upgrade button and its web
 * view. inflate builds the view tree and passes the root to bind. bind looks up both views and
 * builds an instance only once both are found, so no field is ever null. A missing view ends in a
 * NullPointerException that names its id.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

public final class ActivityProInformationBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnUpgrade;

  @NonNull
  public final WebView paypalWebView;

  private ActivityProInformationBinding(@NonNull ScrollView rootView,
      @NonNull Button btnUpgrade, @NonNull WebView paypalWebView) {
    this.rootView = rootView;
    this.btnUpgrade = btnUpgrade;
    this.paypalWebView = paypalWebView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProInformationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root, while a non-null parent still
    // supplies layout params; attaching happens on the next lines, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_pro_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProInformationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnUpgrade;
      Button btnUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgrade == null) {
        break missingId;
      }

      // id is reassigned before each lookup, so after a break it names the missing view: with the
      // button found but no web view, the message reports R.id.paypalWebView.
      id = R.id.paypalWebView;
      WebView paypalWebView = ViewBindings.findChildViewById(rootView, id);
      if (paypalWebView == null) {
        break missingId;
      }

      return new ActivityProInformationBinding((ScrollView) rootView, btnUpgrade, paypalWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
