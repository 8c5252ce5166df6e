package com.seldabex.alerter.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.seldabex.alerter.LocationDetectionService;
import com.seldabex.alerter.databinding.FragmentHomeBinding;

/**
 * Home destination: the speed and road-limit cards from HomeViewModel, the detection switch and
 * the location permission status. Detection is started and stopped as the Permissions screen
 * does it, with its "detection_running" flag in "alerter_prefs".
 */
public class HomeFragment extends Fragment {

    private static final int REQ_LOC = 2001;

    private FragmentHomeBinding binding;
    private HomeViewModel homeViewModel;
    private SharedPreferences prefs;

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

        homeViewModel.setDetectionRunning(prefs.getBoolean("detection_running", false));
        binding.switchDetection.setOnCheckedChangeListener((button, checked) -> {
            if (checked == prefs.getBoolean("detection_running", false)) return;
            if (!checked) {
                requireContext().stopService(new Intent(requireContext(), LocationDetectionService.class));
                setDetectionRunning(false);
            } else if (hasLocationPermission()) {
                startDetection();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOC);
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.tvPermissionStatus.setText(hasLocationPermission()
                ? "Location permission granted" : "Location permission needed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_LOC || binding == null) return;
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
        super.onDestroyView();
        binding = null;
    }
}
