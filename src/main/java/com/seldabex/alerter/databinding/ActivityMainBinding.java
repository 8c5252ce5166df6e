/*
 * Binds the activity_main layout, whose root must be a DrawerLayout, and nests a second binding
 * for the included app bar. bind first finds the app_bar_main view and passes it to
 * AppBarMainBinding.bind. It then casts the root and finds the report button and the navigation
 * view, throwing a NullPointerException naming the first id it cannot find. The root is stored
 * twice in the result, as the private value behind getRoot and as the public drawerLayout field.
 */
package com.seldabex.alerter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;
import com.seldabex.alerter.R;

/**
 * All five fields are set once by the private constructor, which only bind calls, and never change
 * afterwards.
 */
public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final DrawerLayout rootView;

    /**
     * Holds the binding object for the included app bar rather than a raw View, so the views
     * inside the app bar are reached through this field's own fields.
     */
    @NonNull
    public final AppBarMainBinding appBarMain;

    @NonNull
    public final Button btnReportCamera;

    /**
     * Refers to the same object as rootView. It is taken by casting the root, because
     * findChildViewById only searches below the root and could never return it.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final NavigationView navView;

    private ActivityMainBinding(
            @NonNull DrawerLayout rootView,
            @NonNull AppBarMainBinding appBarMain,
            @NonNull Button btnReportCamera,
            @NonNull DrawerLayout drawerLayout,
            @NonNull NavigationView navView
    ) {
        this.rootView = rootView;
        this.appBarMain = appBarMain;
        this.btnReportCamera = btnReportCamera;
        this.drawerLayout = drawerLayout;
        this.navView = navView;
    }

    @NonNull
    @Override
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Attach is false so the inflater returns the DrawerLayout root itself. A true
        // attachToParent then needs a non-null parent for addView.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The app bar is found as a plain View first and only then wrapped. A missing app_bar_main
        // id is therefore reported before any view inside the app bar is bound.
        int id = R.id.app_bar_main;
        View appBarView = ViewBindings.findChildViewById(rootView, id);
        if (appBarView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        AppBarMainBinding appBarMain = AppBarMainBinding.bind(appBarView);

        id = R.id.btn_report_camera;
        Button btnReportCamera = ViewBindings.findChildViewById(rootView, id);
        if (btnReportCamera == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // In the layout the root is a DrawerLayout; cast accordingly
        DrawerLayout drawerLayout = (DrawerLayout) rootView;

        // Runs after the root cast. If the root is not a DrawerLayout, the ClassCastException from
        // that cast is thrown before this lookup happens.
        id = R.id.nav_view;
        NavigationView navView = ViewBindings.findChildViewById(rootView, id);
        if (navView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // drawerLayout fills both the rootView and drawerLayout parameters, so getRoot() and the
        // drawerLayout field always return the same instance.
        return new ActivityMainBinding(
                drawerLayout,
                appBarMain,
                btnReportCamera,
                drawerLayout,
                navView
        );
    }
}
