/*
 * Shows the app icon as a draggable circular overlay button above other apps while the service
 * runs. onCreate builds the view and adds it to the window manager. The touch listener shares the
 * params object with that window, moving it on drag and opening MainActivity on a quick tap.
 * onDestroy removes the view, and the service does not support binding.
 */
package com.seldabex.alerter;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingIconService extends Service {
    private WindowManager windowManager;
    private ImageView floatingIcon;
    private WindowManager.LayoutParams params;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Create the floating button
        floatingIcon = new ImageView(this);
        floatingIcon.setImageResource(R.drawable.ic_launcher_playstore);

        // Make it circular
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.WHITE);
        floatingIcon.setBackground(shape);

        // Converts dp to pixels: at density 2.0 this gives 16 px of padding and, below, a 128 px
        // square button.
        int padding = (int) (8 * getResources().getDisplayMetrics().density); // 8dp padding
        floatingIcon.setPadding(padding, padding, padding, padding);
        floatingIcon.setClipToOutline(true);
        floatingIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Layout params
        int size = (int) (64 * getResources().getDisplayMetrics().density); // 64dp
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission to be granted before
        // addView; FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        params = new WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // With TOP | START gravity, x and y are offsets from the top-left corner, which the drag
        // math adds to directly.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 100;
        params.y = 100;

        windowManager.addView(floatingIcon, params);

        // Touch listener for drag-to-move
        floatingIcon.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartTime = System.currentTimeMillis();
                        // The window position and touch point are captured at press, so each move
                        // is computed from the start rather than accumulated.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the view itself moves, which
                        // would shift view-relative coordinates under the finger. Example: a press
                        // at raw (300,400) with params at (100,100), moved to (350,380), gives
                        // params (150,80).
                        params.x = initialX + (int)(event.getRawX() - initialTouchX);
                        params.y = initialY + (int)(event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingIcon, params);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A tap is judged by duration alone, so a drag released within 200 ms also
                        // opens the activity.
                        long duration = System.currentTimeMillis() - touchStartTime;
                        // Only trigger if it's a quick tap
                        if (duration < 200) { // 200ms threshold
                            Intent i = new Intent(FloatingIconService.this, MainActivity.class);
                            // NEW_TASK is required when starting an activity from a service
                            // context.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatingIcon != null) windowManager.removeView(floatingIcon);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
