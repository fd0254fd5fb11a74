package com.dortanor.android.VirtualLighter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Shows the lighter full screen and turns the accelerometer into a tilt angle and shakes for it.
 */
public class LightersActivity extends Activity implements SensorEventListener {

    /**
     * Static and written on every sensor event. phoneShaked is set here but never cleared here.
     */
    public static double angle;
    public static boolean phoneShaked;
    private SensorManager sensorManager;
    private long nextShake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewsClass view = new ViewsClass(this);
        setContentView(view);
        // The view is made focusable here to get the volume keys.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No sensor events arrive while paused; onResume registers the listener again.
        sensorManager.unregisterListener(this);
    }

    /**
     * The tilt is the angle of gravity from the screen's vertical. An acceleration 12 m/s² above
     * gravity is a shake, taken at most once a second.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // In degrees: 0 when upright (x = 0), negative when x is negative. For example, x = -4.9
        // and y = 8.5 give about -30.
        angle = Math.toDegrees(Math.atan2(x, y));
        long now = SystemClock.elapsedRealtime();
        // nextShake starts at 0, so the first shake always counts. For example, (0, 25, 0) is 25 -
        // 9.81 = 15.19 above gravity.
        if (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH > 12 && now >= nextShake) {
            phoneShaked = true;
            nextShake = now + 1000;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
