/*
 * Binds the activity_policy_text layout: a LinearLayout root holding a ScrollView with the
 * policyText view, and a button bar with the close button. TermsActivity inflates this same layout
 * with setContentView and finds policyText and btnClosePolicy by id, both of which bind here also
 * requires. bind finds the close button, the bar, the text and the scroll view, throwing a
 * NullPointerException naming the first missing id. The root cast is stored twice, as the private
 * value behind getRoot and as the public policyRoot field.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

/**
 * Binding class for activity_policy_text.xml
 */
public final class ActivityPolicyTextBinding implements ViewBinding {

    /**
     * Typed LinearLayout because bind casts the root to that class; another root element fails
     * with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnClosePolicy;

    @NonNull
    public final LinearLayout buttonBar;

    /**
     * Always the same instance as rootView, since bind passes one cast root for both.
     */
    @NonNull
    public final LinearLayout policyRoot;

    @NonNull
    public final TextView policyText;

    @NonNull
    public final ScrollView scrollPolicy;

    /**
     * Private, so instances only come from bind, with every argument already null-checked.
     */
    private ActivityPolicyTextBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnClosePolicy,
            @NonNull LinearLayout buttonBar,
            @NonNull LinearLayout policyRoot,
            @NonNull TextView policyText,
            @NonNull ScrollView scrollPolicy
    ) {
        this.rootView = rootView;
        this.btnClosePolicy = btnClosePolicy;
        this.buttonBar = buttonBar;
        this.policyRoot = policyRoot;
        this.policyText = policyText;
        this.scrollPolicy = scrollPolicy;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPolicyTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPolicyTextBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is false so bind receives this layout's root rather than parent. attachToParent
        // true requires a non-null parent.
        View view = inflater.inflate(R.layout.activity_policy_text, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityPolicyTextBinding bind(@NonNull View rootView) {
        // The ids in this layout are camelCase, so R.id.btnClosePolicy and the other ids here
        // match the field names exactly, unlike the snake-case ids in the other bindings.
        int id = R.id.btnClosePolicy;
        Button btnClosePolicy = ViewBindings.findChildViewById(rootView, id);
        if (btnClosePolicy == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Found before the root cast, so a missing bar is reported even if the root's type is also
        // wrong.
        id = R.id.buttonBar;
        LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
        if (buttonBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The layout root itself is the policy root
        LinearLayout policyRoot = (LinearLayout) rootView;

        // The view TermsActivity fills with parsed HTML. If it is missing, this check fails first
        // when the binding is used, while TermsActivity's own lookup would fail later at setText.
        id = R.id.policyText;
        TextView policyText = ViewBindings.findChildViewById(rootView, id);
        if (policyText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Last lookup; findChildViewById searches the whole tree below the root, so the scroll
        // view may sit at any depth under the LinearLayout.
        id = R.id.scrollPolicy;
        ScrollView scrollPolicy = ViewBindings.findChildViewById(rootView, id);
        if (scrollPolicy == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // policyRoot fills both the rootView and policyRoot parameters, so getRoot() and the
        // policyRoot field are the same view.
        return new ActivityPolicyTextBinding(
                policyRoot,
                btnClosePolicy,
                buttonBar,
                policyRoot,
                policyText,
                scrollPolicy
        );
    }
}
