/*
 * Drives the Home screen from three LiveData values in HomeViewModel: driver speed, road limit and
 * whether detection runs, each pushed into its view by an observer tied to the view lifecycle. The
 * switch compares itself with the stored "detection_running" flag and then starts or stops
 * LocationDetectionService, asking for fine location first when it is missing. Location updates
 * start in onResume once that permission is held; they feed the speed card and lastFix, from which
 * the distance in an in-app alert is measured. The broadcast receiver and the location updates
 * last from view creation to onDestroyView, which removes both and sets the binding to null.
 */
package com.seldabex.alerter.ui.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.seldabex.alerter.AlertForegroundService;
import com.seldabex.alerter.LocationDetectionService;
import com.seldabex.alerter.MapFragment;
import com.seldabex.alerter.databinding.FragmentHomeBinding;

/**
 * Home destination: the speed and road-limit cards from HomeViewModel, the detection switch and
 * the location permission status. Detection is started and stopped as the Permissions screen
 * does it, with its "detection_running" flag in "alerter_prefs". While its view exists it follows
 * the driver's speed and takes detection's in-app alert (SHOW_MARKER_DIALOG), so the alert comes
 * up over Home as it does over the map.
 */
public class HomeFragment extends Fragment {

    /**
     * Request code that onRequestPermissionsResult matches; only the switch's permission request
     * uses it.
     */
    private static final int REQ_LOC = 2001;

    private FragmentHomeBinding binding;
    private HomeViewModel homeViewModel;
    private SharedPreferences prefs;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    /**
     * Latest fix from followLocation; while it is still null, alerts show "--" as the distance.
     */
    private Location lastFix;

    private final BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // A missing id, a missing coordinate (read as the NaN default) or a destroyed view
            // drops the broadcast before any alert service is started.
            String camId = data.getStringExtra("cam_id");
            double lat = data.getDoubleExtra("cam_lat", Double.NaN);
            double lon = data.getDoubleExtra("cam_lon", Double.NaN);
            String camType = data.getStringExtra("cam_type");
            if (binding == null || camId == null || Double.isNaN(lat) || Double.isNaN(lon)) return;

            // The distance is measured from the last fix this screen has seen.
            String metres = "--";
            if (lastFix != null) {
                float[] result = new float[1];
                Location.distanceBetween(lastFix.getLatitude(), lastFix.getLongitude(), lat, lon, result);
                // Rounds to whole metres, so a result of 123.6 becomes "124m"; String.format uses
                // the default locale.
                metres = String.format("%.0fm", result[0]);
            }
            // The same extras as the detection service's own alert when the app is not in front.
            Intent svc = new Intent(requireContext(), AlertForegroundService.class);
            // A cam_type of "other" in any letter case gets the hazard title; every other type,
            // null included, gets the camera title.
            svc.putExtra("title", "other".equalsIgnoreCase(camType) ? "Hazard Reported Nearby" : "Speed Camera Nearby");
            svc.putExtra("text", camId + " — " + metres);
            svc.putExtra("cam_lat", lat);
            svc.putExtra("cam_lon", lon);
            svc.putExtra("cam_type", camType);
            requireContext().startForegroundService(svc);

            // The next-camera card shows the same id and distance text that went into the alert.
            binding.tvNextCameraName.setText(camId);
            binding.tvNextCameraDistance.setText(metres);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        prefs = requireContext().getSharedPreferences("alerter_prefs", Context.MODE_PRIVATE);

        homeViewModel.getDriverSpeed().observe(getViewLifecycleOwner(),
                speed -> binding.tvDriverSpeed.setText(String.valueOf(Math.round(speed))));
        homeViewModel.getRoadLimit().observe(getViewLifecycleOwner(),
                limit -> binding.tvRoadLimit.setText(limit == null ? "--" : String.valueOf(limit)));
        homeViewModel.getDetectionRunning().observe(getViewLifecycleOwner(),
                running -> binding.switchDetection.setChecked(running));

        // Seeds the view model from the stored flag, so the switch shows a run started outside
        // this screen.
        homeViewModel.setDetectionRunning(prefs.getBoolean("detection_running", false));
        binding.switchDetection.setOnCheckedChangeListener((button, checked) -> {
            // A change equal to the stored flag does nothing, which covers the observer's
            // setChecked and state restored on recreation.
            if (checked == prefs.getBoolean("detection_running", false)) return;
            if (!checked) {
                requireContext().stopService(new Intent(requireContext(), LocationDetectionService.class));
                setDetectionRunning(false);
            } else if (hasLocationPermission()) {
                startDetection();
            } else {
                // The switch stays checked while the dialog is open; a denial stores false and the
                // observer unchecks it.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOC);
            }
        });
        // Registered here and unregistered in onDestroyView, as the map does with its receiver.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(showDialogReceiver, new IntentFilter(MapFragment.ACTION_SHOW_MARKER_DIALOG));
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.tvPermissionStatus.setText(hasLocationPermission()
                ? "Location permission granted" : "Location permission needed");
        // The null check stops repeated resumes from adding a second callback; a permission
        // granted while away is picked up on the next resume.
        if (locationCallback == null && hasLocationPermission()) followLocation();
    }

    /** Hands each fix's speed (m/s) to the view model in km/h until the view goes. */
    private void followLocation() {
        fusedClient = LocationServices.getFusedLocationProviderClient(requireContext());
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult r) {
                Location last = r.getLastLocation();
                if (last == null) return;
                lastFix = last;
                // Location speed is m/s and 3.6 converts it to km/h, so 15 m/s becomes 54 km/h; a
                // fix without speed reports 0.
                homeViewModel.setDriverSpeed(last.getSpeed() * 3.6f);
            }
        };
        // Asks for a fix about every 5 s, accepting them as often as every 2 s, at high accuracy;
        // callbacks run on the main looper.
        LocationRequest req = LocationRequest.create()
                .setInterval(5000)
                .setFastestInterval(2000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null binding means the view is gone; the result is then dropped and the stored flag
        // left as it was.
        if (requestCode != REQ_LOC || binding == null) return;
        // An empty result array, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDetection();
        } else {
            setDetectionRunning(false);
        }
    }

    private void startDetection() {
        Intent svc = new Intent(requireContext(), LocationDetectionService.class);
        svc.putExtra("suppressImmediateAlert", true);
        requireContext().startForegroundService(svc);
        setDetectionRunning(true);
    }

    /**
     * Stores the flag before telling the view model, so the listener's guard already sees the new
     * value when the observer moves the switch.
     */
    private void setDetectionRunning(boolean running) {
        prefs.edit().putBoolean("detection_running", running).apply();
        homeViewModel.setDetectionRunning(running);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(showDialogReceiver);
        // fusedClient is set whenever locationCallback is, so checking the callback covers both;
        // setting it to null lets onResume start fresh updates for the next view.
        if (locationCallback != null) fusedClient.removeLocationUpdates(locationCallback);
        locationCallback = null;
        super.onDestroyView();
        // Set to null after super, so the permission callback treats the view as gone.
        binding = null;
    }
}
