/*
 * Draws an interactive lighter on a View and animates it from touch, shake and microphone input.
 * Touch moves change the lid grab state and the static angleOpen (0 closed, 80 open), spin the
 * wheel and drag the flame down to shorten it. onDraw invalidates itself every frame and turns
 * that shared state into pictures and sounds. Once the lid is open and sparks have been drawn on
 * two frames, a flame frame sequence is shown and a background thread polls the microphone,
 * clearing the spark count when the level passes a threshold. Squeezing the flame short enough
 * ends it and plays a smoke sequence, and hit tests use positions stored by the previous frame's
 * draw calls.
 */
package com.dortanor.android.VirtualLighter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

class ViewsClass extends View {

    /**
     * Degrees added to or taken from angleOpen on each qualifying move event in openOrClose.
     */
    float speed;
    float acc = 0.2f;
    /**
     * Set in sizeChanged and used to centre the lighter horizontally and place it above the bottom
     * edge.
     */
    public static int screenW, screenH;
    Bitmap lighterweel, toplighter,toplighter80,toplighter1,
            toplighter2,bottomli,bottomtop, wheel, sp;

    private float x, y;
    float dY=0;
    private float lastYMove;
    int initialY = 100;
    private int maxY;
    private int xlights,ylights, xbottomli, ybottomli,
    xtoplighter, ytoplighter;
    private int xwheel, ywheel, left;


    private CountDownTimer count;
    /**
     * Which lid area the finger is on: 1 is the closed lid (closeOpen), 0 is the area to the left
     * of it where the open lid's side piece is drawn (openToClose), and 2 is neither. It goes back
     * to 2 when the finger lifts.
     */
    public static int closeToOpen;
    /**
     * evYChangeHeightLight holds the finger's y while a squeeze is active and 0 otherwise;
     * drawLights reads any positive value as a squeeze.
     */
    private float evYChangeHeightLight, changeHeightlight;
    private double xscal;
    private int ads = 90, ybitemap, intneww,intnew;
    /**
     * rotatewheel stays true from a downward drag on the wheel until the finger lifts, so onDraw
     * draws the spark on every frame in between.
     */
    private boolean recorder, rotatewheel, displaylight, changeHeight;
    public static boolean open;


    private long current_time = 0, endcurrent_time =0;
    private double currentAngle = 0, angle0, angleWheel=0;
    private static Bitmap[] smoke,light, lightb;
    private static int nbmax,nbmaxsmoke;
    /**
     * Ranges from 0 to 80; openOrClose snaps it to one end or the other, and drawLighter picks the
     * closed or open lid image from it.
     */
    public static double angleOpen = 0;
    int displayN;
    private MediaPlayer mediaPlayer;
    /**
     * Counts frames with a spark drawn; with the lid open, 2 or more lights the flame. Blowing,
     * squeezing out or closing the lid sets it back to 0.
     */
    public static int nbdisplaylight = 0;
    /**
     * Index of the smoke frame to draw next, from 0 to nbmaxsmoke.
     */
    int ismoke;
    private static Context ctx;
    private CountDownTimer countVibrate;
    /**
     * The two flags alternate so that the open and close sounds each play once per change of the
     * lid.
     */
    private boolean soundOpen, soundClose;

    /**
     * isBlow is true while the microphone runs for the current flame, endsmoke is false while the
     * smoke sequence plays, and anglefix flips every frame while the tilt is latched.
     */
    private boolean isBlow, endsmoke, anglefix, countStart;
    /**
     * intnewhLight2 and intnewwLight2 hold the full flame size from sizeChanged; intnewhLight is
     * the squeezed height that drawLights computes.
     */
    private int intnewhLight,intnewhLight2,intnewwLight,intnewwLight2;
    private static ClassesApp ca;

    static public String interstitialPlacementId;

    public ViewsClass(Context context) {
        super(context);
        init(context);
    }

    public ViewsClass(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewsClass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resets the shared static state for a new view, loads the lighter bitmaps and loads all flame
     * and smoke frames through initlights. Bitmaps keep their resource size here; sizeChanged
     * scales them before they are drawn.
     */
    private void init(final Context context) {
        endsmoke = true;
        countVibrate = new CountDownTimer(600000, 500) {

            public void onTick(long millisUntilFinished) {
                vibrate();

            }

            public void onFinish() {
            }
        };
        soundOpen = false;
        // Starting with soundClose true and soundOpen false makes the first opening play the open
        // sound.
        soundClose = true;
        closeToOpen = 2;
        changeHeight = false;
        changeHeightlight = 0f;
        evYChangeHeightLight = 0f;
        current_time = 0;
        endcurrent_time = 0;
        currentAngle = 0.0;
        angleWheel = 0.0;
        nbdisplaylight = 0;

        speed = 3.0f;
        angleOpen = 0;
        open = false;
        ctx = context;
        // ca must exist before initlights runs, because initlights reads a stored preference
        // through it.
        ca=new ClassesApp(context);
        isConnectedViaWifi(context);
        displayN = 0;

        // These are the highest indexes, so the arrays hold nbmax + 1 = 5 flame frames and
        // nbmaxsmoke + 1 = 17 smoke frames.
        nbmax = 4;
        nbmaxsmoke = 16;
        light = new Bitmap[nbmax + 1];
        smoke = new Bitmap[nbmaxsmoke + 1];
        lightb = new Bitmap[nbmax + 1];

        light[0]= BitmapFactory.decodeResource (getResources(), R.drawable.t0);
        lightb[0]= BitmapFactory.decodeResource (getResources(), R.drawable.tb0);

        bottomli = BitmapFactory.decodeResource(getResources(), R.drawable.bottom);
        bottomtop = BitmapFactory.decodeResource(getResources(), R.drawable.bottomtop);

        lighterweel = BitmapFactory.decodeResource(getResources(), R.drawable.lighterweel);

        toplighter = BitmapFactory.decodeResource(getResources(), R.drawable.toplighter);
        toplighter80 = BitmapFactory.decodeResource(getResources(), R.drawable.toplighter80);

        toplighter2 = BitmapFactory.decodeResource(getResources(), R.drawable.toplighter2);
        toplighter1 = BitmapFactory.decodeResource(getResources(), R.drawable.toplighter1);

        wheel = BitmapFactory.decodeResource(getResources(), R.drawable.wheel);
        sp = BitmapFactory.decodeResource(getResources(), R.drawable.sp);
        acc = 0.2f;
        dY = 0;

        initialY = 100;

        LightersActivity.angle = 0;
        ibitmap = 0;
        ismoke = 0;
        initlights(context);


    }
    int maxBlink = 10, txtblink = 0;

    private boolean isConnectedViaWifi(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Loads frames by resource name, s0 to s16 for smoke, t0 to t4 for the flame and tb0 to tb4 as
     * alternates. It writes into the static arrays and reads ca, so init must create both first.
     */
    public static void initlights(Context context) {

        String  txt;

        for (int i = 0; i <= nbmaxsmoke; i++) {
            txt = "s" + i;
            smoke[i]=createBitmap(context,txt, context.getPackageName());

        }
        for (int i = 0; i <= nbmax; i++) {
            txt = "t" + i;
            light[i]=createBitmap(context,txt, context.getPackageName());

        }

        // Without a custom background colour, the "tb" variants replace the default lights
        for (int i = 0; i <= nbmax; i++) {
            txt = "tb" + i;
            lightb[i]=createBitmap(context,txt, context.getPackageName());
            if(ca.read("colorbgChanged","0").equals("0"))
                light[i]=lightb[i];

        }


    }

    /**
     * Resolves a drawable by name in the given package and decodes it at resource size.
     */
    private static Bitmap createBitmap(Context context, String txt, String packageName) {

        return BitmapFactory.decodeResource( context.getResources(),
                context.getResources().getIdentifier(txt, "drawable", packageName));

    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the reference for direction in every move handler and is not
                // updated on moves, so up or down always means relative to where the finger first
                // touched.
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // This reads closeToOpen, so it runs before closeToOpen is reset to 2 below.
                openOrCloseKeyUp(event);
                maxY = 0;
                // Clearing changeHeight lets the next gesture begin a new squeeze.
                changeHeight = false;
                changeHeightlight = 0f;
                evYChangeHeightLight = 0f;

                // Clearing rotatewheel stops the spark drawing and with it the spark counting in
                // drawSp.
                rotatewheel = false;
                displaylight = false;


                closeToOpen = 2;
                try {
                    countVibrate.cancel();
                } catch (Exception e) {
                }
                dY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // openToClose runs after closeOpen, so where both areas hold the finger
                // closeToOpen ends as 0; openOrClose then acts on that value.
                closeOpen(event);
                openToClose(event);
                openOrClose(event);

                rotateWheel(event);
                changeHeightlights(event);

                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;


        }

        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void actionUp(MotionEvent event) {
        changeHeightlight = 0f;
        evYChangeHeightLight = 0f;

        rotatewheel = false;
        displaylight = false;

        openOrClose(event);

        closeToOpen = 2;
    }


    private void forceCloseOrOpen() {
        if (angleOpen < 30) {
            angleOpen = 0;
            open = false;
        } else {
            angleOpen = 80;
            open = true;
        }
    }


    private void changeHeightlights(MotionEvent event) {
        // A squeeze can begin once per gesture, since changeHeight stays true until the finger
        // lifts. The hit box is the flame's last drawn position with the size of frame 1, and the
        // finger must also be above the top of the bottom piece.
        if (event.getX() > xlights && event.getX() < xlights + light[1].getWidth()
                && !changeHeight && event.getY() > ylights && event.getY() < ylights + light[1].getHeight()){
            if( event.getY() < ybottomli){
                changeHeight = true;
                 maxY = ylights;
            }
        }
        // While squeezing, the finger's y becomes the flame's new top as long as it is below maxY
        // (the full flame's top) and above ybottomli. Dragging to or past ybottomli puts the flame
        // out, and moving above maxY sets the squeeze to 0 so the flame returns to full height.
        if (changeHeight && event.getY() > maxY ) {
            if (event.getY() < ybottomli) {
                evYChangeHeightLight = event.getY();
            } else {
                nbdisplaylight = 0;
                changeHeightlight = 0f;
                evYChangeHeightLight = 0f;
            }
        } else
            evYChangeHeightLight = 0;

    }

    /**
     * Resolves a resource id by name and type in the app's own package; Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    public static int getIdentifier(Context context,String name, String type) {
        Resources resources = context.getResources();
        final String pkgName = context.getPackageName();
        return resources.getIdentifier(name, type, pkgName);

    }

    /**
     * MediaPlayer.create has already prepared the player, so playback starts right away. Each
     * player is released once its sound has played.
     */
    private void playSound(String sound) {
        // Callers wrap each call in try/catch, so a sound that cannot be created or started does
        // not stop drawing or touch handling.
        int i=getIdentifier(ctx,sound, "raw");
        mediaPlayer = MediaPlayer.create(ctx, i);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }


    private final String defaultGameId = "YOUR_GAME_ID";

    /**
     * Returns the first rate in the list, highest first, for which getMinBufferSize gives a
     * positive size; that call returns a negative error code for settings the device does not
     * support. If no rate passes, the result is 0.
     */
    public int getValidSampleRates() {
        int[] sampleRates = new int[]{
                44100, 22050, 16000, 11025, 8000};
        for (int rate : sampleRates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return rate;
            }
        }
        return 0;
    }

    public boolean isBlowing() {


        int samplingRate = getValidSampleRates();
        int bufferSize = AudioRecord.getMinBufferSize(samplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioRecord recorderB = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);

        short[] buffer = new short[bufferSize];
        recorderB.startRecording();

        while (recorder) {
            recorderB.read(buffer, 0, buffer.length);

            for (short s : buffer) {
                if (Math.abs(s) > 27000) {

                    recorderB.stop();
                    recorder = false;
                    nbdisplaylight=0;
                    return true;
                }
            }
        }

        return false;
    }
    private volatile Thread thread;
    private int bufferSize;
    private AudioRecord audio;
    private final int SAMPLE_DELAY = 75;
    private double lastLevel = 0;
    private Rect r = new Rect();


    /**
     * Creates a mono 16-bit microphone recorder at the first supported rate and starts a thread
     * that polls it through readAudioBuffer.
     */
    public synchronized void start_mic() {

        // Find a valid sampling rate
        int validSampleRates = getValidSampleRates();

        try {
            bufferSize = AudioRecord.getMinBufferSize(validSampleRates, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        } catch (Exception e) {

        }


        audio = new AudioRecord(MediaRecorder.AudioSource.MIC, validSampleRates, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);


        // Without the microphone permission the recorder is left uninitialized and cannot start.
        if (audio.getState() == AudioRecord.STATE_INITIALIZED)
            audio.startRecording();

        // Polls the level about every 175 ms: a 75 ms sleep, a read, then a 100 ms sleep. It loops
        // until the thread is interrupted or the field no longer holds it, which stop_mic and the
        // next start_mic bring about.
        thread = new Thread(new Runnable() {
            public void run() {
                while (thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(SAMPLE_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    readAudioBuffer();

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();


    }

    // Functionality that gets the sound level out of the sample
    public void readAudioBuffer() {

        try {
            // The array gets bufferSize entries, the value stored by the last start_mic.
            short[] buffer = new short[bufferSize];

            if (audio != null) {
                int bufferReadResult = audio.read(buffer, 0, bufferSize);

                double sumLevel = 0;
                for (int i = 0; i < bufferReadResult; i++) {
                    sumLevel += buffer[i];
                }
                // The level is the absolute value of the mean signed sample over the samples read.
                // A read of 0 makes the division NaN, and a negative error code leaves the sum at
                // 0 and the level at 0; neither passes the threshold below.
                lastLevel = Math.abs((sumLevel / bufferReadResult));
                // A loud enough level counts as blowing out the flame
                if (lastLevel > 80) {
                    // Clearing nbdisplaylight makes the next onDraw skip the flame, and stop_mic
                    // nulls thread, so this polling loop exits after its current pass.
                    nbdisplaylight = 0;
                    lastLevel = 0;
                    stop_mic();
                    isBlow = false;
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling thread ends the polling loop, and nulling audio makes later readAudioBuffer calls
     * skip the read instead of using a released recorder. It is synchronized with start_mic, as
     * the polling thread calls it too.
     */
    private synchronized void stop_mic() {
        thread = null;
        try {
            if (audio != null) {
                audio.stop();
                audio.release();
                audio = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Turns the wheel and fires spark, vibration and sound while a drag moves through the wheel's
     * box below its start point.
     */
    private void rotateWheel(MotionEvent event) {
        if (event.getX() > xwheel && event.getX() < xwheel + wheel.getWidth() &&
                event.getY() > ywheel && event.getY() < ywheel + wheel.getHeight() ) {

                Log.i("TAG","YOK "+open);
           // y is the touch-down point, so the wheel turns only while the finger is below where it
           // went down.
           if (y < event.getY()) {

                rotatewheel = true;
                // Each qualifying move event adds 15 degrees, so the spin depends on how many move
                // events land inside the wheel.
                angleWheel = angleWheel + 15;
                try{
                    vibrate();
                    playSound("wheel");
                }catch (Exception e){

                }
                Log.i("TAG", "sound wheel");
            }
        }
    }


    /**
     * The box starts one toplighter1 width left of the centred lid position, where drawLighter
     * draws the open lid's side piece, and spans a toplighter width.
     */
    private void openToClose(MotionEvent event) {

        if (event.getX() > xtoplighter - toplighter1.getWidth() && event.getX() < (xtoplighter - toplighter1.getWidth()) + toplighter.getWidth() &&
                event.getY() > ytoplighter && event.getY() < ytoplighter + toplighter.getHeight()) {
            closeToOpen = 0;
        }
    }


    /**
     * The box is the closed lid's size placed at the centred lid position, with ytoplighter taken
     * from the last drawn frame.
     */
    private void closeOpen(MotionEvent event) {

        if (event.getX() > xtoplighter && event.getX() < xtoplighter + toplighter.getWidth() &&
                event.getY() > ytoplighter && event.getY() < ytoplighter + toplighter.getHeight()) {
            closeToOpen = 1;
        }
    }

    /**
     * Settles the lid on release: a closed lid raised no further than 30 goes back to 0, and an
     * open lid still at 50 or more goes back to 80.
     */
    private void openOrCloseKeyUp(MotionEvent event) {

        if (closeToOpen == 1 && !open && angleOpen <= 30) {
            angleOpen = 0;
        }

        if (closeToOpen == 0 && open && angleOpen >= 50) {
            angleOpen = 80;
        }
    }

    /**
     * A grabbed closed lid rises by speed (3) on each upward move and snaps fully open past 30.
     * From 0 the eleventh upward move reaches 33 and jumps to 80. A downward move that leaves it
     * under 50 drops it to 0, so a partly raised lid shuts on the first downward event.
     */
    private void openOrClose(MotionEvent event) {

        if (closeToOpen == 1 && !open) {
            if (event.getY() < y) {
                angleOpen = angleOpen + speed;

                if (angleOpen > 30) {
                    angleOpen = 80;
                    open = true;
                }
                if (angleOpen > 80) {
                    angleOpen = 80;
                    open = true;
                }
            } else {
                angleOpen = angleOpen - speed;

                if (angleOpen < 50) {
                    angleOpen = 0;
                }
                if (angleOpen < 0) {
                    angleOpen = 0;
                         }
            }
        }
        // For a grabbed open lid, upward moves hold it at 80, and a downward move that takes it
        // under 60 closes it at once. From 80 that takes seven downward events: 77, 74, 71, 68,
        // 65, 62, 59.
        if (closeToOpen == 0 && open) {
            if (event.getY() < y) {
                angleOpen = angleOpen + speed;

                if (angleOpen > 30) {
                    angleOpen = 80;
                }
                if (angleOpen > 80) {
                    angleOpen = 80;
                }
            } else {
                angleOpen = angleOpen - speed;

                if (angleOpen < 60) {
                    angleOpen = 0;
                    open = false;

                }
                if (angleOpen < 0) {
                    angleOpen = 0;
                    open = false;

                }
            }
        }

    }



int ibitmap;




    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        sizeChanged(width, height);


    }
    /**
     * Each frame advances the flame frame, then draws the spark, the flame and the smoke, applies
     * a pending shake and draws the lighter on top of them. It plays a sound when the lid changes
     * state, and the closing invalidate requests the next frame, so drawing runs continuously.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        repeat();

        // A closed lid discards any sparks, so after each opening the flame needs two new spark
        // frames.
        if (!open)
            nbdisplaylight = 0;
        if(rotatewheel){
            drawSp( canvas);
        }
        // The restore in whichever branch runs pops this save, which undoes the flame's rotation
        // before the smoke and the lighter are drawn.
        canvas.save();
        if (open && nbdisplaylight >= 2) {
            // isBlow makes the microphone start only once per flame; stop_mic first releases any
            // recorder left from an earlier flame, then start_mic begins polling.
            if (!isBlow) {
                stop_mic();
                start_mic();
                isBlow = true;
            }
            drawLights( canvas);
            canvas.restore();
        } else {
            isBlow = false;
            recorder = false;
            if(nbdisplaylight >= 2)
                nbdisplaylight = 0;
            canvas.restore();
        }
        // Called every frame; it draws only while endsmoke is false.
        drawSmoke( canvas);

        // The shake is applied before drawLighter, so the new lid angle shows in this same frame.
        closeOrOpenWhenMove();

        // drawLighter's first restore pops this save; it then saves again and restores at its end,
        // which keeps save and restore balanced.
        canvas.save();

        drawLighter( canvas);

        // Plays the close sound once when the angle returns to 0 after an opening, and the open
        // sound once when the angle leaves 0 after a closing.
        if (angleOpen == 0 && !soundClose && soundOpen) {
            try {
                playSound("close");
            } catch (Exception e) {
            }
            soundClose = true;
            soundOpen = false;
        }
        if (angleOpen > 0 && soundClose && !soundOpen) {
            try {
                playSound("open");
            } catch (Exception e) {
            }
            soundClose = false;
            soundOpen = true;
        }

        invalidate();
    }

    private boolean back;

    /**
     * Moves ibitmap back and forth over the frames. Starting from 0 it gives 1, 2, 3, 4, then 4,
     * 3, 2, 1, 0, then jumps from -1 to 1 and climbs again, so it always stays between 0 and
     * nbmax.
     */
    private void repeat() {
        if (!back) {
            if (ibitmap++ >= nbmax) {
                back = true;
            }
        }
        if (back) {
            ibitmap--;
        }
        if(ibitmap<0) {
            ibitmap = 1;
            back = false;
        }
    }
    /**
     * The scale makes bottomtop a third of the view's height, and every other bitmap gets the same
     * factor so their proportions hold. For an 1800-pixel view and a 300-pixel bottomtop, xscal is
     * 2 and bottomtop becomes 600 pixels high.
     */
    public void sizeChanged(int width, int height) {
        screenW = width;
        screenH = height;

        xscal = (double) screenH / bottomtop.getHeight()/3.0;
        bottomtop = Bitmap.createScaledBitmap(bottomtop, (int) (bottomtop.getWidth() * xscal),
                (int) (bottomtop.getHeight() * xscal), true);

        lighterweel = Bitmap.createScaledBitmap(lighterweel, (int) (lighterweel.getWidth() * xscal),
                (int) (lighterweel.getHeight() * xscal), true);

        toplighter = Bitmap.createScaledBitmap(toplighter, (int) (toplighter.getWidth() * xscal),
                (int) (toplighter.getHeight() * xscal), true);
        toplighter80 = Bitmap.createScaledBitmap(toplighter80, (int) (toplighter80.getWidth() * xscal),
                (int) (toplighter80.getHeight() * xscal), true);

        toplighter1 = Bitmap.createScaledBitmap(toplighter1, (int) (toplighter1.getWidth() * xscal),
                (int) (toplighter1.getHeight() * xscal), true);
        toplighter2 = Bitmap.createScaledBitmap(toplighter2, (int) (toplighter2.getWidth() * xscal),
                (int) (toplighter2.getHeight() * xscal), true);

        wheel = Bitmap.createScaledBitmap(wheel, (int) (wheel.getWidth() * xscal),
                (int) (wheel.getHeight() * xscal), true);

        sp = Bitmap.createScaledBitmap(sp, (int) (sp.getWidth() * xscal),
                (int) (sp.getHeight() * xscal), true);

        bottomli = Bitmap.createScaledBitmap(bottomli, (int) (bottomli.getWidth() * xscal),
                (int) (bottomli.getHeight() * xscal), true);
        // After the loop, intnewhLight2 and intnewwLight2 hold the scaled size of the last flame
        // frame; drawLights uses them as the full flame size.
        for (int i = 0; i <= nbmax; i++) {
            intnewhLight2 = (int) (light[i].getHeight() * xscal + changeHeightlight);

            intnewhLight=intnewhLight2;

            intnewwLight2 = (int) (light[i].getWidth() * xscal);

            intnewwLight=intnewwLight2;


            light[i] = Bitmap.createScaledBitmap(light[i], intnewwLight, intnewhLight, true);

        }
        for (int i = 0; i <= nbmaxsmoke; i++) {
            smoke[i] = Bitmap.createScaledBitmap(smoke[i], (int) (smoke[i].getWidth() * xscal),
                    (int) (smoke[i].getHeight() * xscal), true);
        }

    }


    /**
     * Lays out and draws the wheel, the bottom pieces and the lid. It stores the positions that
     * the touch hit tests and drawLights read on later events and frames.
     */
    private void drawLighter(Canvas canvas) {

        Paint p = new Paint();
        String sColor = ca.read("colorlighter", "0");
        if (!sColor.equals("0")) {
            int color = Integer.parseInt(sColor);
            // SRC_IN gives every opaque pixel the stored colour and keeps transparency, so the
            // lighter is tinted in one colour; with no stored colour p is null and the bitmaps
            // draw unchanged.
            p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));


        } else
            p = null;
        int xbottomtop = screenW / 2 - bottomtop.getWidth() / 2;
        // bottomtop is centred horizontally, with its bottom one lid height above the bottom edge.
        int ybottomtop = screenH - bottomtop.getHeight() -  toplighter.getHeight();

        xbottomli = screenW / 2 - bottomli.getWidth() / 2;
        // bottomli and lighterweel are placed so their bottom edges line up with bottomtop's
        // bottom edge.
        ybottomli = (bottomtop.getHeight()-bottomli.getHeight()) + ybottomtop;

        xtoplighter = screenW / 2 - toplighter.getWidth() / 2;

        int xlighterweel = screenW / 2 - bottomtop.getWidth() / 2 ;

        int ylighterweel =(bottomtop.getHeight()-lighterweel.getHeight()) + ybottomtop;

        // The wheel is centred on lighterweel's top-right corner.
        xwheel = xlighterweel + lighterweel.getWidth() - wheel.getWidth() / 2;
        ywheel = ylighterweel - wheel.getHeight() / 2;



        // The wheel turns by its accumulated angle about its own centre, and the restore that
        // follows keeps the rotation to the wheel alone.
        canvas.rotate((float) angleWheel, xwheel + wheel.getWidth() / 2, ywheel + wheel.getHeight() / 2);
        canvas.drawBitmap(wheel, xwheel, ywheel, p);
        canvas.restore();
        canvas.save();

        canvas.drawBitmap(bottomli,
                xbottomli, ybottomli, p);

        canvas.drawBitmap(bottomtop, xbottomtop,
                ybottomtop, p);

        canvas.drawBitmap(lighterweel,
                xlighterweel, ylighterweel, p);

        // From 60 upward the open lid pair is drawn, rotated about bottomtop's top-left corner by
        // 80 minus the angle. At 80 it is unrotated and at 60 it is turned 20 degrees, with
        // toplighter1 placed just left of toplighter2.
        if (angleOpen >= 60) {
            ytoplighter = ybottomtop - toplighter2.getHeight() ;
            canvas.rotate(-(float) angleOpen+80, xbottomtop, ybottomtop );
            canvas.drawBitmap(toplighter2, xtoplighter, ytoplighter, p);

            canvas.drawBitmap(toplighter1, (xtoplighter - toplighter1.getWidth()), ytoplighter, p);
        } else {
            // Below 60 the closed lid is turned by the negated angle about the same corner, so at
            // 0 it sits flat on bottomtop.
            ytoplighter = ybottomtop - toplighter.getHeight();
            canvas.rotate(-(float) angleOpen , xbottomtop, ybottomtop);
            canvas.drawBitmap(toplighter, xbottomtop, ytoplighter, p);

        }

        canvas.restore();





    }
    /**
     * Applies a pending shake from LightersActivity by flipping the lid fully closed or fully open
     * and setting the matching grab state.
     */
    private void closeOrOpenWhenMove() {

        if (LightersActivity.phoneShaked) {
            if (open) {
                angleOpen = 0;
                open = false;
                closeToOpen = 1;

                LightersActivity.phoneShaked = false;
            }
        }
        // The first branch clears the flag, so this check fails after a close, and one shake never
        // closes and reopens the lid in the same call.
        if (LightersActivity.phoneShaked) {

            if (!open) {
                angleOpen = 80;
                open = true;
                closeToOpen = 0;

                LightersActivity.phoneShaked = false;

            }
        }
    }


    /**
     * Draws the current flame frame above bottomli, tilted by a latched phone angle and shortened
     * by any squeeze. xbottomli and ybottomli come from the previous frame's drawLighter, since
     * onDraw draws the flame first.
     */
    private void drawLights(Canvas canvas) {



        // The flame is centred on bottomli and then shifted left by a tenth of its width; its
        // bottom rests on bottomli's top.
        xlights = xbottomli + bottomli.getWidth() / 2 - light[ibitmap].getWidth() / 2 -light[ibitmap].getWidth() / 10  ;

        ylights = ybottomli - light[ibitmap].getHeight() ;

        // angle0 follows LightersActivity.angle only inside the range from -40 to 40, and anglefix
        // flips on each call, so it updates every second frame. Outside the range the last value
        // is kept.
        if (LightersActivity.angle < 40 &&  LightersActivity.angle > -40 && !anglefix) {
            angle0 = LightersActivity.angle;anglefix=true;
        } else {
            anglefix=false;
        }
        Paint p = new Paint();
        String sColor = ca.read("colorlight", "0");
        if (!sColor.equals("0")) {
            int color = Integer.parseInt(sColor);
            p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        }else
            p = null;
        // With a 300-pixel frame, ylights at 500 and the finger at 620, the height is 300 - 120 =
        // 180. Drawn from y 620, the flame's bottom stays at 800. With no squeeze the value is
        // large and unused.
        intnewhLight = (int) (light[ibitmap].getHeight() - (evYChangeHeightLight - ylights ));
        // A positive evYChangeHeightLight means a squeeze is in progress, so the flame is drawn
        // from the finger position instead of ylights, as a copy that leaves the frame unchanged.
        if (evYChangeHeightLight > 0) {
            Bitmap squeezed = light[ibitmap];
            try {
                // createScaledBitmap throws when the height is zero or less, and the catch then
                // keeps the unscaled frame.
                squeezed = Bitmap.createScaledBitmap(light[ibitmap], intnewwLight,
                        intnewhLight, true);
            } catch (Exception e) {
            }
            // The pivot is the bottom centre of the flame's unsqueezed position, so the flame
            // tilts about its base.
            canvas.rotate((float) angle0, xlights + squeezed.getWidth() / 2,
                    ylights + squeezed.getHeight());
            canvas.drawBitmap(squeezed, xlights,
                    evYChangeHeightLight, p);

        } else {
            try {
                // Without a squeeze the frame is rescaled in place to the full size from
                // sizeChanged, so a frame is always drawn at that size.
                light[ibitmap] = Bitmap.createScaledBitmap(light[ibitmap], intnewwLight2, intnewhLight2, true);
            } catch (Exception e) {
            }
            canvas.rotate((float) angle0, xlights + light[ibitmap].getWidth() / 2, ylights + light[ibitmap].getHeight() );
            canvas.drawBitmap(light[ibitmap], xlights, ylights, p);

        }

        // Flame squeezed below a seventh of its height goes out and starts the smoke
        if (intnewhLight < intnewhLight2 / 7) {
            nbdisplaylight = 0;
            endsmoke = false;
        }
    }

    /**
     * Plays the smoke frames once, above bottomli and centred on the flame's last position. The
     * frame at index 16 is drawn, then the post-increment test ends the sequence and resets ismoke
     * to 0, so all 17 frames show exactly once.
     */
    private void drawSmoke(Canvas canvas) {
        if (!endsmoke) {
            int ysmoke =  ybottomli  -smoke[ismoke].getHeight(),xsmoke;
            xsmoke = xlights + light[ibitmap].getWidth() / 2 - smoke[ismoke].getWidth() / 2;
            canvas.drawBitmap(smoke[ismoke], xsmoke, ysmoke, null);

            if (ismoke++ >= nbmaxsmoke) {
                endsmoke = true;
                ismoke = 0;
            }}
    }

    /**
     * Draws the spark so its bottom-right corner meets the wheel's top-left corner, and counts one
     * spark frame for onDraw's two-frame lighting rule.
     */
    private void drawSp(Canvas canvas) {
        canvas.drawBitmap(sp, xwheel - sp.getWidth(), ywheel - sp.getHeight(), null);
        displaylight = true;
        nbdisplaylight++;
    }

    private void drawWheel(Canvas canvas, float x, float
            y) {

       canvas.rotate((float) angleWheel, x + bottomtop.getWidth() / 2, y + bottomtop.getHeight() / 2 - ads);
        canvas.drawBitmap(wheel, x, y - ads, null);

    }

    /**
     * Uses a 100 ms one-shot VibrationEffect on API 26 and later, and the older duration-only call
     * below that.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
    }

    /**
     * Returning true marks both volume keys as handled, so they skip the default key handling
     * while this view has focus; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {


            case KeyEvent.KEYCODE_VOLUME_DOWN:

                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:

                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    private void drawLine(Canvas canvas, int color, int startY, int stopY) {
        Paint p = new Paint();

        p.setStrokeWidth(12);
        p.setColor(color);

        canvas.drawLine(bottomtop.getWidth(), startY, screenW - bottomtop.getWidth(),stopY, p);

    }


}
