/*
 * Keeps driver speed, road limit and detection state as observable values, exposed read-only with
 * setters.
 */
package com.seldabex.alerter.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private final MutableLiveData<Float>   driverSpeed      = new MutableLiveData<>(0f);
    /**
     * Observers see 30 until a limit is set.
     */
    private final MutableLiveData<Integer> roadLimit        = new MutableLiveData<>(30);
    private final MutableLiveData<Boolean> detectionRunning = new MutableLiveData<>(true);

    public LiveData<Float>   getDriverSpeed()      { return driverSpeed; }
    public LiveData<Integer> getRoadLimit()        { return roadLimit; }
    public LiveData<Boolean> getDetectionRunning() { return detectionRunning; }

    /**
     * setValue requires the main thread, as do all three setters.
     */
    public void setDriverSpeed(float speedKmh) { driverSpeed.setValue(speedKmh); }
    /**
     * Boxed Integer allows null, which observers then receive.
     */
    public void setRoadLimit(Integer limitKmh) { roadLimit.setValue(limitKmh); }
    public void setDetectionRunning(boolean running) { detectionRunning.setValue(running); }
}
