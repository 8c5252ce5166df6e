/*
 * Wraps the views of the activity_alert_big layout in one object whose view fields are all proven
 * non-null when it is created. Both inflate overloads end in bind, and code that already holds an
 * inflated root can call bind directly. bind finds the alert text, the alert title and the
 * dismiss, mute and open-nav buttons below the root. If one is missing, it throws a
 * NullPointerException naming that id; only after all five are found does it cast the root to
 * RelativeLayout. Fields never change after construction.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

/**
 * Binding class for activity_alert_big.xml
 */
public final class ActivityAlertBigBinding implements ViewBinding {

    /**
     * Private, and reached through getRoot as the ViewBinding interface requires. It is typed
     * RelativeLayout because bind casts the root to that class, so a layout whose top element is
     * any other class fails there with a ClassCastException.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView alertText;

    @NonNull
    public final TextView alertTitle;

    @NonNull
    public final Button btnDismiss;

    @NonNull
    public final Button btnMute;

    @NonNull
    public final Button btnOpenNav;

    /**
     * Private, so every instance comes from bind, which has already checked each argument for
     * null.
     */
    private ActivityAlertBigBinding(
            @NonNull RelativeLayout rootView,
            @NonNull TextView alertText,
            @NonNull TextView alertTitle,
            @NonNull Button btnDismiss,
            @NonNull Button btnMute,
            @NonNull Button btnOpenNav
    ) {
        this.rootView = rootView;
        this.alertText = alertText;
        this.alertTitle = alertTitle;
        this.btnDismiss = btnDismiss;
        this.btnMute = btnMute;
        this.btnOpenNav = btnOpenNav;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the root's layout_ attributes have no container to be resolved against,
     * so the root gets no layout parameters from this call.
     */
    @NonNull
    public static ActivityAlertBigBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAlertBigBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Always inflated with attach set to false, so the inflater returns the layout's own root,
        // which bind needs, instead of the parent. Passing parent still lets the inflater build
        // layout parameters that suit it. The view is then added by hand, so parent must be
        // non-null whenever attachToParent is true, or addView throws a NullPointerException.
        View view = inflater.inflate(R.layout.activity_alert_big, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityAlertBigBinding bind(@NonNull View rootView) {
        // ViewBindings.findChildViewById searches below the root, not the root itself, and returns
        // null when nothing matches. The ids are checked in this fixed order, so with two views
        // missing only the first is named. getResourceName turns the int id into its
        // package:type/name form for the message.
        int id = R.id.alert_text;
        TextView alertText = ViewBindings.findChildViewById(rootView, id);
        if (alertText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.alert_title;
        TextView alertTitle = ViewBindings.findChildViewById(rootView, id);
        if (alertTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_dismiss;
        Button btnDismiss = ViewBindings.findChildViewById(rootView, id);
        if (btnDismiss == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_mute;
        Button btnMute = ViewBindings.findChildViewById(rootView, id);
        if (btnMute == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_open_nav;
        Button btnOpenNav = ViewBindings.findChildViewById(rootView, id);
        if (btnOpenNav == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast comes last, so a missing child view is reported before a wrong root type.
        return new ActivityAlertBigBinding(
                (RelativeLayout) rootView,
                alertText,
                alertTitle,
                btnDismiss,
                btnMute,
                btnOpenNav
        );
    }
}
