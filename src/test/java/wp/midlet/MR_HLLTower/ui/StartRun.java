package wp.midlet.MR_HLLTower.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.game.AccountData;
import app.game.GameScreen;
import app.sound.SoundManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import wp.display.view.GameView;

/**
 * The start command (see README): launches MR_GL_Activity (or, with -Dstart.activity=lol,
 * MR_LOLTower_Activity) under Robolectric, runs the renderer's frame step in place of the GL
 * thread (40 ms a frame) and plays the script named by -Dstart.script, one command a line:
 * tap X Y | drag X1 Y1 X2 Y2 | key back | wait N (frames) | start (the activity again, after it
 * finished) | shot NAME. Each shot is written to
 * -Dstart.out (target/start by default) as NAME.png, and the current scene and the sound files
 * played since the last shot are printed. While a
 * dialog shows, shots draw it over the game, centred, and taps and keys go to it.
 * An activity the game starts for a result (the account screen, the microblog pages) comes to the
 * front: shots show it, taps go to it, and when it finishes its result goes back to the game's
 * activity (onActivityResult). Toasts are printed ("toast: TEXT") and drawn on shots for 2 s.
 * Online commands: type TEXT (into the front activity's text field) | device MAC (the run goes on
 * as another device: that Wi-Fi MAC address and no account saved) | share TEXT
 * (MR_LOLTower_Activity.share, with -Dstart.activity=lol).
 * Hub command: energy N (spends the saved energy down to N; it never raises it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartRun {
    private Activity activity;
    private View touchView;
    private GameSurfaceView glView;
    private Bitmap frame;
    private ActivityController<? extends Activity> controller;
    /** The activity started for a result while it is in front, its controller and its intent. */
    private Activity child;
    /** True once the game's activity has finished, until the next start. */
    private boolean left;
    private ActivityController<? extends Activity> childController;
    private Intent childIntent;
    private int toastCount;
    private String toastText;
    private int toastFrames;

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        launch();
        String script = System.getProperty("start.script");
        BufferedReader in = new BufferedReader(new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
                    frames(2);
                    touch(MotionEvent.ACTION_UP, num(w[1]), num(w[2]));
                    frames(2);
                    break;
                case "drag":
                    int x1 = num(w[1]), y1 = num(w[2]), x2 = num(w[3]), y2 = num(w[4]);
                    touch(MotionEvent.ACTION_DOWN, x1, y1);
                    frames(1);
                    for (int i = 1; i <= 8; i++) {
                        touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
                        frames(1);
                    }
                    touch(MotionEvent.ACTION_UP, x2, y2);
                    frames(2);
                    break;
                case "key":
                    if (child != null) {
                        int k = "back".equals(w[1]) ? KeyEvent.KEYCODE_BACK
                                : KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
                        child.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
                        child.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
                        frames(2);
                        break;
                    }
                    if (dialog() != null) {
                        int k = "back".equals(w[1]) ? KeyEvent.KEYCODE_BACK
                                : KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
                        dialog().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
                        dialog().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
                        frames(2);
                        break;
                    }
                    int code = "back".equals(w[1]) ? KeyEvent.KEYCODE_BACK
                            : KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
                    activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    frames(1);
                    activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                    frames(2);
                    break;
                case "wait":
                    frames(num(w[1]));
                    break;
                case "start":
                    launch();
                    break;
                case "shot":
                    if (frame == null) {
                        frames(1);
                    }
                    try (OutputStream os = new FileOutputStream(new File(out, w[1] + ".png"))) {
                        withToast(child != null ? childFrame() : withDialog(frame)).compress(Bitmap.CompressFormat.PNG, 100, os);
                    }
                    Object scene = child != null ? child : left ? null : GameScreen.getScene();
                    System.out.println("shot " + w[1] + ": " + (scene == null ? "none" : scene.getClass().getName()));
                    printSounds();
                    break;
                case "type":
                    typeText(line.trim().substring(5));
                    frames(2);
                    break;
                case "device":
                    WifiInfo wifi = ShadowWifiInfo.newInstance();
                    shadowOf(wifi).setMacAddress(w[1]);
                    shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .setConnectionInfo(wifi);
                    AccountData.getInstance().setToken(null);
                    AccountData.getInstance().setSlot(0);
                    break;
                case "energy":
                    // Only spends: energy is never raised past what the game gave.
                    GameScreen.dataStore.setFatigue(Math.min(num(w[1]), GameScreen.dataStore.getFatigue()));
                    frames(2);
                    break;
                case "share":
                    MR_LOLTower_Activity lol = (MR_LOLTower_Activity) activity;
                    lol.shareContent = line.trim().substring(6);
                    lol.share(lol.shareContent);
                    frames(2);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
        }
        in.close();
    }

    /** Prints the sound files played since the last shot and how often (the media stand-in names them). */
    private void printSounds() throws Exception {
        if (SoundManager.instance == null) {
            return;
        }
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(SoundManager.instance));
        StringBuilder b = new StringBuilder("sounds:");
        for (String dir : new String[]{"sound", "soundfe"}) {
            for (String name : activity.getAssets().list(dir)) {
                int n = pool.getPathPlaybacks(dir + "/" + name).size();
                if (n > 0) {
                    b.append(' ').append(dir).append('/').append(name).append(" x").append(n);
                }
            }
        }
        System.out.println(b);
        pool.clearPlayed();
    }

    /** Starts the run's activity, as the launcher does. */
    private void launch() throws Exception {
        left = false;
        if ("lol".equals(System.getProperty("start.activity"))) {
            controller = Robolectric.buildActivity(MR_LOLTower_Activity.class).setup();
            activity = controller.get();
            touchView = GameView.getInstance();
        } else {
            controller = Robolectric.buildActivity(MR_GL_Activity.class).setup();
            activity = controller.get();
            Field f = MR_GL_Activity.class.getDeclaredField("glView");
            f.setAccessible(true);
            glView = (GameSurfaceView) f.get(activity);
            touchView = glView;
        }
    }

    /** The dialog on top of the game, if one is showing. */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private int dialogX, dialogY;

    /** The frame with the showing dialog drawn over it, centred, as the device shows it. */
    private Bitmap withDialog(Bitmap shot) {
        Dialog d = dialog();
        if (d == null) {
            return shot;
        }
        View decor = d.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(shot.getWidth() * 3 / 4, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(shot.getHeight(), View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Bitmap out = shot.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        c.drawColor(0x99000000);
        dialogX = (shot.getWidth() - decor.getWidth()) / 2;
        dialogY = (shot.getHeight() - decor.getHeight()) / 2;
        c.translate(dialogX, dialogY);
        decor.draw(c);
        return out;
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    /** Touches in game coordinates, scaled to the view's pixels as the activity measures them. */
    private void touch(int action, int x, int y) {
        if (left) {
            return;
        }
        if (child != null) {
            long t = SystemClock.uptimeMillis();
            MotionEvent ce = MotionEvent.obtain(t, t, action, x, y, 0);
            child.getWindow().getDecorView().dispatchTouchEvent(ce);
            ce.recycle();
            // The main thread goes on with what the touch posted, as on the device.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (dialog() != null) {
            withDialog(frame);
            long t = SystemClock.uptimeMillis();
            MotionEvent de = MotionEvent.obtain(t, t, action, x - dialogX, y - dialogY, 0);
            dialog().getWindow().getDecorView().dispatchTouchEvent(de);
            de.recycle();
            return;
        }
        float sx = 1f, sy = 1f;
        if (glView != null) {
            sx = MR_GL_Activity.instance.screenWidth / 800f;
            sy = MR_GL_Activity.instance.screenHeight / 480f;
        } else if (touchView.getWidth() > 0) {
            sx = touchView.getWidth() / 800f;
            sy = touchView.getHeight() / 480f;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x * sx, y * sy, 0);
        if (glView != null) {
            glView.onTouch(glView, e);
        } else {
            touchView.onTouchEvent(e);
        }
        e.recycle();
    }

    /**
     * Brings an activity the front one started for a result to the front (the game's activity
     * pauses), and hands the result of a finished one back to the game's activity, which resumes.
     */
    private void followActivities() throws Exception {
        if (!left && activity.isFinishing()) {
            // The game's activity has finished (the quit): it is destroyed and the screen is empty.
            left = true;
            controller.pause().stop().destroy();
            frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
            System.out.println("activity finished: " + activity.getClass().getSimpleName());
        }
        if (child != null && child.isFinishing()) {
            int code = shadowOf(child).getResultCode();
            Intent data = shadowOf(child).getResultIntent();
            childController.pause().stop().destroy();
            child = null;
            System.out.println("activity result " + code + " -> " + activity.getClass().getSimpleName());
            shadowOf(activity).receiveResult(childIntent, code, data);
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult started = child == null ? shadowOf(activity).getNextStartedActivityForResult() : null;
        if (started != null) {
            controller.pause();
            childIntent = started.intent;
            Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            childController = Robolectric.buildActivity(cls, started.intent).setup();
            child = childController.get();
            System.out.println("activity in front: " + cls.getSimpleName());
        }
    }

    /** Prints a new toast and keeps it for 2 s of shots. */
    private void followToasts() {
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            toastText = ShadowToast.getTextOfLatestToast();
            if (toastText == null || toastText.isEmpty()) {
                // A toast with a view of its own (ToastHelper's): the texts of its TextViews.
                toastText = viewText(ShadowToast.getLatestToast().getView());
            }
            toastFrames = 50;
            System.out.println("toast: " + toastText);
        } else if (toastFrames > 0) {
            toastFrames--;
        }
    }

    private static String viewText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text.append(viewText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The shot with the toast of the last 2 s at the bottom, as the device shows it. */
    private Bitmap withToast(Bitmap shot) {
        if (toastFrames <= 0 || toastText == null) {
            return shot;
        }
        Bitmap out = shot.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(20);
        float w = p.measureText(toastText);
        p.setColor(0xE0303030);
        c.drawRoundRect(new RectF(400 - w / 2 - 16, 400, 400 + w / 2 + 16, 440), 12, 12, p);
        p.setColor(Color.WHITE);
        c.drawText(toastText, 400 - w / 2, 427, p);
        return out;
    }

    /** The activity in front, drawn as the device shows it. */
    private Bitmap childFrame() {
        View decor = child.getWindow().getDecorView();
        Bitmap out = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(Color.BLACK);
        decor.draw(c);
        return out;
    }

    /** Types text into the front activity's first text field. */
    private void typeText(String text) {
        View root = (child != null ? child : activity).getWindow().getDecorView();
        EditText field = firstEditText(root);
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Runs n frames of 40 ms: the frame step, then the main looper's due work. */
    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long start = System.currentTimeMillis();
            if (child == null && !left) {
                frame = glView != null ? glView.renderer.renderFrame() : GameView.getInstance().renderFrame();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            followActivities();
            followToasts();
            long left = 40 - (System.currentTimeMillis() - start);
            if (left > 0) {
                Thread.sleep(left);
            }
        }
    }
}
