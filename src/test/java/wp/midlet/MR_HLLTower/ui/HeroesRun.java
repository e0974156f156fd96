package wp.midlet.MR_HLLTower.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.game.GameScreen;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import wp.display.view.GameView;

/**
 * The start command (see README): launches MR_GL_Activity (or, with -Dstart.activity=lol,
 * MR_LOLTower_Activity) under Robolectric, runs the renderer's frame step in place of the GL
 * thread (40 ms a frame) and plays the script named by -Dstart.script, one command a line:
 * tap X Y | drag X1 Y1 X2 Y2 | key back | wait N (frames) | shot NAME. Each shot is written to
 * -Dstart.out (target/start by default) as NAME.png, and the current scene is printed. While a
 * dialog shows, shots draw it over the game, centred, and taps and keys go to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HeroesRun {
    private Activity activity;
    private View touchView;
    private GameSurfaceView glView;
    private Bitmap frame;

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        if ("lol".equals(System.getProperty("start.activity"))) {
            activity = Robolectric.buildActivity(MR_LOLTower_Activity.class).setup().get();
            touchView = GameView.getInstance();
        } else {
            activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
            Field f = MR_GL_Activity.class.getDeclaredField("glView");
            f.setAccessible(true);
            glView = (GameSurfaceView) f.get(activity);
            touchView = glView;
        }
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
                case "select":
                    app.game.GameScreen.selectIndex(num(w[1]));
                    frames(2);
                    break;
                case "wait":
                    frames(num(w[1]));
                    break;
                case "shot":
                    if (frame == null) {
                        frames(1);
                    }
                    try (OutputStream os = new FileOutputStream(new File(out, w[1] + ".png"))) {
                        withDialog(frame).compress(Bitmap.CompressFormat.PNG, 100, os);
                    }
                    Object scene = GameScreen.getScene();
                    System.out.println("shot " + w[1] + ": " + (scene == null ? "none" : scene.getClass().getName()));
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
        }
        in.close();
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

    /** Runs n frames of 40 ms: the frame step, then the main looper's due work. */
    private void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            long start = System.currentTimeMillis();
            frame = glView != null ? glView.renderer.renderFrame() : GameView.getInstance().renderFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            long left = 40 - (System.currentTimeMillis() - start);
            if (left > 0) {
                Thread.sleep(left);
            }
        }
    }
}
