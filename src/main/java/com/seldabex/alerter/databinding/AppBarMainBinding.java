/*
 * Binds the app_bar_main layout, rooted in a CoordinatorLayout, to two FloatingActionButtons and a
 * Toolbar. inflate builds the tree and passes its root to bind, which looks up the three views in
 * order. The binding is created only when all three are present. Otherwise a NullPointerException
 * names the first id that could not be found.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldabex.alerter.R;

public final class AppBarMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton btnLocateMe;

  @NonNull
  public final FloatingActionButton btnReportCamera;

  @NonNull
  public final Toolbar toolbar;

  private AppBarMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton btnLocateMe, @NonNull FloatingActionButton btnReportCamera,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnLocateMe = btnLocateMe;
    this.btnReportCamera = btnReportCamera;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so parent only shapes the root's layout params; the
    // explicit addView below performs attachment and needs a non-null parent.
    View root = inflater.inflate(R.layout.app_bar_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnLocateMe;
      FloatingActionButton btnLocateMe = ViewBindings.findChildViewById(rootView, id);
      if (btnLocateMe == null) {
        break missingId;
      }

      id = R.id.btnReportCamera;
      FloatingActionButton btnReportCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnReportCamera == null) {
        break missingId;
      }

      // toolbar is looked up last, so it is reported only when both buttons were found first.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout requires the layout's top element to be of that type;
      // otherwise ClassCastException is thrown here.
      return new AppBarMainBinding((CoordinatorLayout) rootView, btnLocateMe, btnReportCamera,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
