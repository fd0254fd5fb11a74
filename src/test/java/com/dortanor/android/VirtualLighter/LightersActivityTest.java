/*
 * Robolectric tests that run LightersActivity with its ViewsClass view and drive them with
 * touches, accelerometer events, a fake microphone, key presses and stored preferences. Results
 * are checked on rendered pixels, on static fields of ViewsClass and LightersActivity, on the
 * media players started and on the vibrator. setUp installs the fakes before each test, and start
 * must run before any helper that uses view, s, cx, top or flameX. Each frame call draws the view
 * once, which also moves its animations forward.
 */
package com.dortanor.android.VirtualLighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the lighter as a user would, through the launcher activity. Positions follow the
 * placeholder art: the view scales it by screenH / 270, the body's top edge is 135 scaled pixels
 * above the bottom, the flame stands from 30 to 90 above that edge, just left of the centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightersActivityTest {

    /**
     * Expected ARGB pixel colours of the art at sampled points, with full alpha so they compare
     * equal to Bitmap.getPixel results.
     */
    private static final int BODY = 0xFF607D8B, LID = 0xFF263238, WHEEL = 0xFF8D6E63;
    private static final int FLAME_T = 0xFFFF5722, FLAME_TB = 0xFFFFC107;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Gets the shadow of every MediaPlayer the app creates, in creation order, so played and
     * players.get(0) can inspect them.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * A one-element array so the anonymous audio source can read a level the tests change later.
     */
    private final short[] micLevel = {0};
    private Sensor accelerometer;
    private LightersActivity activity;
    private ViewsClass view;
    /**
     * Scale, horizontal centre, body top edge and flame column, all set by start.
     */
    private float s, cx, top, flameX;

    @Before
    public void setUp() {
        // A static field outlives the test that set it, so a shake left over from another test
        // would otherwise toggle the lid.
        LightersActivity.phoneShaked = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every microphone read returns a flat signal at the current level and reports the
                // full size read.
                java.util.Arrays.fill(data, offset, offset + size, micLevel[0]);
                return size;
            }
        });
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added so the listener that onResume registers is attached to it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    private void start() {
        // setup runs create, start and resume, so the sensor listener is registered before the
        // test acts.
        activity = Robolectric.buildActivity(LightersActivity.class).setup().get();
        // The first child of the content frame is the view passed to setContentView.
        view = (ViewsClass) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        s = ViewsClass.screenH / 270f;
        cx = ViewsClass.screenW / 2f;
        // For example, screenH 810 gives s = 3 and top = 810 - 405 = 405.
        top = ViewsClass.screenH - 135 * s;
        flameX = cx - 2.4f * s;
        frame();
    }

    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all zero; the view gets a new event for each
        // call.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Puts the finger down at (x, fromY), then moves it to toY the given number of times. */
    private void drag(float x, float fromY, float toY, int moves) {
        touch(MotionEvent.ACTION_DOWN, x, fromY);
        for (int i = 0; i < moves; i++) {
            // Every move repeats the same point, so the view's response counts events, not
            // distance: 10 moves on the lid give angleOpen 30 (3 per move).
            touch(MotionEvent.ACTION_MOVE, x, toY);
        }
    }

    private void release() {
        // Only the action matters here; the tests never depend on where the finger lifts.
        touch(MotionEvent.ACTION_UP, 0, 0);
    }

    private void openLid() {
        // Eleven moves are enough for release to settle the lid open, while ten (angle 30) settle
        // it shut in releasingHalfWaySettlesTheLidBack.
        drag(cx + 15 * s, top - 5 * s, top - 20 * s, 11);
        release();
    }

    private void strike() {
        // One move down across the wheel and no release, so the finger stays down until the caller
        // lifts it.
        drag(cx + 25 * s, top - 5 * s, top + 5 * s, 1);
    }

    private void light() {
        openLid();
        strike();
        // Two frames are drawn while the finger is still on the wheel, the same order the other
        // tests use before checking the flame.
        frame();
        frame();
        release();
    }

    private int pixel(Bitmap bitmap, float x, float y) {
        return bitmap.getPixel((int) x, (int) y);
    }

    private int played(int sound) {
        int count = 0;
        for (ShadowMediaPlayer player : players) {
            // A player that has finished (state END) is not counted, only those still started.
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED) {
                count++;
            }
        }
        return count;
    }

    /** The threads now running the view's microphone polling. */
    private static Set<Thread> micThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                // startsWith also matches nested and anonymous classes of ViewsClass; the Set
                // keeps each thread once even if several of its frames match.
                if (element.getClassName().startsWith(ViewsClass.class.getName())) {
                    threads.add(entry.getKey());
                }
            }
        }
        return threads;
    }

    private void accelerate(float x, float y, float z) {
        // Delivers the event straight to registered listeners, which here is
        // LightersActivity.onSensorChanged.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void startShowsTheClosedLighterFullScreen() {
        start();
        assertEquals(activity.getWindow().getDecorView().getWidth(), view.getWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight(), view.getHeight());
        assertEquals(view.getHeight(), ViewsClass.screenH);
        Bitmap frame = frame();
        assertEquals(LID, pixel(frame, cx, top - 20 * s));
        assertEquals(BODY, pixel(frame, cx, top + 80 * s));

        // The attribute-set constructor must keep standard attributes such as the content
        // description.
        ViewsClass inflated = new ViewsClass(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.contentDescription, "lighter").build());
        assertEquals("lighter", inflated.getContentDescription());
    }

    @Test
    public void draggingOverTheLidOpensAndClosesItWithOneSoundEach() {
        start();
        openLid();
        frame();
        frame();
        assertTrue(ViewsClass.open);
        assertEquals(80, ViewsClass.angleOpen, 0);
        assertEquals(1, played(R.raw.open));

        // Closing starts left of centre above the lid and pulls down seven times.
        drag(cx - 45 * s, top - 25 * s, top + 10 * s, 7);
        release();
        frame();
        frame();
        assertFalse(ViewsClass.open);
        assertEquals(0, ViewsClass.angleOpen, 0);
        assertEquals(1, played(R.raw.close));
        assertEquals(1, played(R.raw.open));
    }

    @Test
    public void releasingHalfWaySettlesTheLidBack() {
        start();
        drag(cx + 15 * s, top - 5 * s, top - 20 * s, 10);
        // Ten moves of 3 degrees each give 30, and releasing there falls back to 0.
        assertEquals(30, ViewsClass.angleOpen, 0);
        release();
        assertEquals(0, ViewsClass.angleOpen, 0);
        assertFalse(ViewsClass.open);

        openLid();
        frame();
        drag(cx - 45 * s, top - 25 * s, top + 10 * s, 6);
        // From 80, six closing moves give 80 - 18 = 62, and releasing there returns to 80.
        assertEquals(62, ViewsClass.angleOpen, 0);
        release();
        assertEquals(80, ViewsClass.angleOpen, 0);
        assertTrue(ViewsClass.open);
    }

    @Test
    public void strikingTheWheelLightsTheFlameOnlyWithTheLidOpen() {
        start();
        assertEquals(WHEEL, pixel(frame(), cx + 34 * s, top - 9 * s));
        strike();
        frame();
        Bitmap shut = frame();
        // Striking changes the wheel's drawing, but with the lid shut no flame appears, though the
        // wheel still vibrates and sounds.
        assertNotEquals(WHEEL, pixel(shut, cx + 34 * s, top - 9 * s));
        assertNotEquals(FLAME_TB, pixel(shut, flameX, top - 60 * s));
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1, played(R.raw.wheel));
        // After a second of main-looper time the wheel sound's player has reached END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        release();

        openLid();
        strike();
        frame();
        assertEquals(FLAME_TB, pixel(frame(), flameX, top - 60 * s));
        release();

        Set<Integer> frames = new TreeSet<>();
        for (int i = 0; i < 12; i++) {
            assertEquals(FLAME_TB, pixel(frame(), flameX, top - 60 * s));
            frames.add(view.ibitmap);
        }
        // TreeSet sorts the frame indexes, so twelve frames show ibitmap cycling through 0 to 4
        // while the flame stays lit.
        assertEquals("[0, 1, 2, 3, 4]", frames.toString());
    }

    @Test
    public void squeezingTheFlamePutsItOut() throws ReflectiveOperationException {
        start();
        light();
        drag(flameX, top - 60 * s, top - 60 * s, 1);
        // Moving from 60 down to 29 above the top puts the flame out, and here no smoke follows
        // (ismoke stays 0).
        touch(MotionEvent.ACTION_MOVE, flameX, top - 29 * s);
        assertNotEquals(FLAME_TB, pixel(frame(), flameX, top - 60 * s));
        assertEquals(0, view.ismoke);
        release();

        strike();
        frame();
        frame();
        release();
        drag(flameX, top - 60 * s, top - 60 * s, 1);
        Bitmap squeezed = frame();
        // A pinch held at 60 leaves flame at 45 but none at 80.
        assertEquals(FLAME_TB, pixel(squeezed, flameX, top - 45 * s));
        assertNotEquals(FLAME_TB, pixel(squeezed, flameX, top - 80 * s));
        Field light = ViewsClass.class.getDeclaredField("light");
        light.setAccessible(true);
        // Reads the private static flame bitmaps by reflection; each must be 60 scaled pixels
        // tall.
        for (Bitmap flame : (Bitmap[]) light.get(null)) {
            assertEquals((int) (60 * s), flame.getHeight());
        }
        // Moving to 33 puts the flame out with smoke: ismoke is 1, returns to 0 within 16 frames
        // and stays there.
        touch(MotionEvent.ACTION_MOVE, flameX, top - 33 * s);
        frame();
        assertEquals(0, ViewsClass.nbdisplaylight);
        assertEquals(1, view.ismoke);
        for (int i = 0; i < 16; i++) {
            frame();
        }
        assertEquals(0, view.ismoke);
        frame();
        assertEquals(0, view.ismoke);
    }

    @Test
    public void blowingIntoTheMicrophonePutsTheFlameOut() throws InterruptedException {
        Set<Thread> earlier = micThreads();
        start();
        light();
        // A direct read at level 0 leaves the flame lit.
        view.readAudioBuffer();
        assertEquals(2, ViewsClass.nbdisplaylight);

        micLevel[0] = 1000;
        // Waits up to 250 × 20 ms = 5 s for the polling thread to hear the louder level.
        for (int i = 0; i < 250 && ViewsClass.nbdisplaylight != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, ViewsClass.nbdisplaylight);

        micLevel[0] = 0;
        strike();
        frame();
        frame();
        release();
        Set<Thread> running = micThreads();
        running.removeAll(earlier);
        // Counts only threads that began after the test started, waiting up to 1 s until just one
        // polls the microphone after relighting.
        for (int i = 0; i < 50 && running.size() > 1; i++) {
            Thread.sleep(20);
            running.retainAll(micThreads());
        }
        assertEquals(1, running.size());
    }

    @Test
    public void tiltingLeansTheFlameUpToFortyDegrees() {
        start();
        light();
        // atan2(7.51, 6.31) is about 50 degrees, and the magnitude of about 9.81 is close to
        // gravity, so no shake; the flame is still seen upright at 80 above the top.
        accelerate(7.51f, 6.31f, 0);
        frame();
        assertEquals(FLAME_TB, pixel(frame(), flameX, top - 80 * s));

        // atan2(-4.9, 8.5) is -30 degrees, again with no shake, and the flame moves left of its
        // column.
        accelerate(-4.9f, 8.5f, 0);
        frame();
        Bitmap leaned = frame();
        assertEquals(-30, LightersActivity.angle, 0.1);
        assertNotEquals(FLAME_TB, pixel(leaned, flameX, top - 80 * s));
        assertEquals(FLAME_TB, pixel(leaned, flameX - 25 * s, top - 73 * s));
    }

    @Test
    public void shakingTogglesTheLidOnceASecond() {
        start();
        // Magnitude 25 exceeds gravity by about 15.2, above 12, so this is a shake and the next
        // frame toggles the lid open.
        accelerate(0, 25, 0);
        frame();
        assertTrue(ViewsClass.open);
        // A second shake at the same clock time is before nextShake and is ignored.
        accelerate(0, 25, 0);
        frame();
        assertTrue(ViewsClass.open);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        accelerate(0, 25, 0);
        frame();
        assertFalse(ViewsClass.open);
        // Drawing the frame has consumed the shake flag.
        assertFalse(LightersActivity.phoneShaked);
    }

    @Test
    public void storedColoursTintTheLighterAndTheFlame() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With this flag at "1" and no stored colours, the body and flame use BODY and FLAME_T.
        prefs.edit().putString("colorbgChanged", "1").commit();
        start();
        light();
        Bitmap frame = frame();
        assertEquals(BODY, pixel(frame, cx, top + 80 * s));
        assertEquals(FLAME_T, pixel(frame, flameX, top - 60 * s));

        // Colours are stored as decimal text of the signed int, because ClassesApp.read returns
        // strings; they show on the next frame without a restart.
        prefs.edit().putString("colorlighter", String.valueOf(0xFF0000FF))
                .putString("colorlight", String.valueOf(0xFF00FF00)).commit();
        frame = frame();
        assertEquals(0xFF0000FF, pixel(frame, cx, top + 80 * s));
        assertEquals(0xFF00FF00, pixel(frame, flameX, top - 60 * s));

        prefs.edit().clear().putString("colorbgChanged", "0").commit();
        start();
        light();
        assertEquals(FLAME_TB, pixel(frame(), flameX, top - 60 * s));
    }

    @Test
    public void volumeKeysAreSwallowed() {
        start();
        // Volume keys are consumed by the focused view, while other keys such as A are not.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
