/*
 * Collects the eleven child views of the activity_permissions layout into final fields, under a
 * ScrollView root. Both inflate overloads end in bind, which looks up seven buttons, three
 * checkboxes and one seek bar in a fixed order. It throws a NullPointerException naming the first
 * id it cannot find, and only then casts the root and builds the object. No behavior is attached
 * here; listeners, checked states and seek bar values are left to whoever holds the binding. Each
 * field maps to the layout id of the same words in snake case, so renaming an id in the layout
 * means changing the matching lookup here.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldabex.alerter.R;

/**
 * Binding class for activity_permissions.xml
 */
public final class ActivityPermissionsBinding implements ViewBinding {

    /**
     * ScrollView because bind casts the root to that class after all lookups. A different top
     * element in the layout fails with ClassCastException, not with the missing-view error.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * The first of seven Button fields. Like the three CheckBox fields and the SeekBar below, it
     * is filled once by bind and is non-null for the life of this object.
     */
    @NonNull
    public final Button btnBatteryOpt;

    @NonNull
    public final Button btnEnableDnd;

    @NonNull
    public final Button btnEnableNotifications;

    @NonNull
    public final Button btnStartDetect;

    @NonNull
    public final Button btnStopDetect;

    @NonNull
    public final Button btnTestAlert;

    @NonNull
    public final Button btnToggleIcon;

    /**
     * findChildViewById returns a generic view that is cast to CheckBox on assignment. If a view
     * of another class sits under this id, bind throws ClassCastException instead of reporting a
     * missing view.
     */
    @NonNull
    public final CheckBox cbBatteryOpt;

    @NonNull
    public final CheckBox cbDnd;

    @NonNull
    public final CheckBox cbNotifications;

    /**
     * Holds only the view. Its range and current progress come from the layout and from the code
     * that uses this binding, not from anything here.
     */
    @NonNull
    public final SeekBar seekVolume;

    /**
     * All seven Button parameters share one type, so the compiler cannot catch two of them passed
     * in the wrong order. bind's argument list must follow this signature exactly.
     */
    private ActivityPermissionsBinding(
            @NonNull ScrollView rootView,
            @NonNull Button btnBatteryOpt,
            @NonNull Button btnEnableDnd,
            @NonNull Button btnEnableNotifications,
            @NonNull Button btnStartDetect,
            @NonNull Button btnStopDetect,
            @NonNull Button btnTestAlert,
            @NonNull Button btnToggleIcon,
            @NonNull CheckBox cbBatteryOpt,
            @NonNull CheckBox cbDnd,
            @NonNull CheckBox cbNotifications,
            @NonNull SeekBar seekVolume
    ) {
        this.rootView = rootView;
        this.btnBatteryOpt = btnBatteryOpt;
        this.btnEnableDnd = btnEnableDnd;
        this.btnEnableNotifications = btnEnableNotifications;
        this.btnStartDetect = btnStartDetect;
        this.btnStopDetect = btnStopDetect;
        this.btnTestAlert = btnTestAlert;
        this.btnToggleIcon = btnToggleIcon;
        this.cbBatteryOpt = cbBatteryOpt;
        this.cbDnd = cbDnd;
        this.cbNotifications = cbNotifications;
        this.seekVolume = seekVolume;
    }

    /**
     * Returns the ScrollView itself, which is the view to pass to setContentView or to add to a
     * container.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating with no parent and no attaching.
     */
    @NonNull
    public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // Attach is false so the inflater returns this layout's root instead of parent. A true
        // attachToParent with a null parent throws at addView.
        View view = inflater.inflate(R.layout.activity_permissions, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityPermissionsBinding bind(@NonNull View rootView) {
        // id is declared once and reassigned before each lookup, so each failure message names the
        // id that was just searched for.
        int id;

        // Lookups run in field order. If, say, btn_battery_opt and seek_volume are both absent,
        // only btn_battery_opt appears in the exception.
        id = R.id.btn_battery_opt;
        Button btnBatteryOpt = ViewBindings.findChildViewById(rootView, id);
        if (btnBatteryOpt == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_enable_dnd;
        Button btnEnableDnd = ViewBindings.findChildViewById(rootView, id);
        if (btnEnableDnd == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_enable_notifications;
        Button btnEnableNotifications = ViewBindings.findChildViewById(rootView, id);
        if (btnEnableNotifications == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_start_detect;
        Button btnStartDetect = ViewBindings.findChildViewById(rootView, id);
        if (btnStartDetect == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_stop_detect;
        Button btnStopDetect = ViewBindings.findChildViewById(rootView, id);
        if (btnStopDetect == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_test_alert;
        Button btnTestAlert = ViewBindings.findChildViewById(rootView, id);
        if (btnTestAlert == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btn_toggle_icon;
        Button btnToggleIcon = ViewBindings.findChildViewById(rootView, id);
        if (btnToggleIcon == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cb_battery_opt;
        CheckBox cbBatteryOpt = ViewBindings.findChildViewById(rootView, id);
        if (cbBatteryOpt == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cb_dnd;
        CheckBox cbDnd = ViewBindings.findChildViewById(rootView, id);
        if (cbDnd == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cb_notifications;
        CheckBox cbNotifications = ViewBindings.findChildViewById(rootView, id);
        if (cbNotifications == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The last lookup; getting past this check means all eleven child views were found.
        id = R.id.seek_volume;
        SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
        if (seekVolume == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root cast comes only after every lookup has passed, so a missing view is always
        // reported before a wrong root type.
        return new ActivityPermissionsBinding(
                (ScrollView) rootView,
                btnBatteryOpt,
                btnEnableDnd,
                btnEnableNotifications,
                btnStartDetect,
                btnStopDetect,
                btnTestAlert,
                btnToggleIcon,
                cbBatteryOpt,
                cbDnd,
                cbNotifications,
                seekVolume
        );
    }
}
