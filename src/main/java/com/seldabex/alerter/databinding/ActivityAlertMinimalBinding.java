/*
 * Creates a typed holder for the activity_alert_minimal layout. It looks up four views (alert
 * text, alert title, dismiss button and open-nav button) and refuses to build the holder if any of
 * them is missing. These are the same ids the big alert binding requires, without btn_mute, so
 * code that uses only these four fields can be written against either layout. Both inflate
 * overloads route through bind, which does every lookup and then casts the root to LinearLayout.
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

/**
 * Binding class for activity_alert_minimal.xml
 */
public final class ActivityAlertMinimalBinding implements ViewBinding {

    /**
     * Typed LinearLayout, unlike the RelativeLayout root of the big alert layout. bind's cast
     * enforces this type, so the two layouts cannot swap root elements without changing this
     * class.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView alertText;

    @NonNull
    public final TextView alertTitle;

    @NonNull
    public final Button btnDismiss;

    @NonNull
    public final Button btnOpenNav;

    /**
     * Only bind calls this, after each view has passed its null check.
     */
    private ActivityAlertMinimalBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView alertText,
            @NonNull TextView alertTitle,
            @NonNull Button btnDismiss,
            @NonNull Button btnOpenNav
    ) {
        this.rootView = rootView;
        this.alertText = alertText;
        this.alertTitle = alertTitle;
        this.btnDismiss = btnDismiss;
        this.btnOpenNav = btnOpenNav;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attaching, so the result is a detached view tree that the caller
     * must add or set as content itself.
     */
    @NonNull
    public static ActivityAlertMinimalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAlertMinimalBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attach set to false returns the new root rather than parent, and that
        // root is what bind needs. Calling this with attachToParent true and a null parent throws
        // at addView.
        View view = inflater.inflate(R.layout.activity_alert_minimal, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityAlertMinimalBinding bind(@NonNull View rootView) {
        // Each missing id stops bind at once with a NullPointerException. The message gives the
        // resource name, so the first absent view in this order is the one reported.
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

        id = R.id.btn_open_nav;
        Button btnOpenNav = ViewBindings.findChildViewById(rootView, id);
        if (btnOpenNav == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Reached only when all four child views exist. A root that is not a LinearLayout throws
        // ClassCastException here.
        return new ActivityAlertMinimalBinding(
                (LinearLayout) rootView,
                alertText,
                alertTitle,
                btnDismiss,
                btnOpenNav
        );
    }
}
