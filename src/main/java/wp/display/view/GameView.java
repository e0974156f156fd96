package wp.display.view;

import app.game.GameScreen;
import app.input.Input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import wp.display.DisplayManager;
import wp.display.PaintCanvas;
import wp.midlet.MR_HLLTower.ui.AppRunner;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;
import wp.midlet.MR_HLLTower.ui.MR_LOLTower_Activity;

/**
 * Host of the displayable (the J2ME Canvas of the port): holds the GameScreen, turns Android keys
 * into the game's key bits, and runs the frame step that ticks the game and paints it into an
 * 800x480 frame. The GL path only keeps it for keys and the frame step; the legacy path shows it.
 */
public class GameView extends View {
    /** Game key bits: back/leave, fire (advances dialogues), left and right soft keys. */
    private static final int KEY_BACK = 0x8000;
    private static final int KEY_FIRE = 0x4000;
    private static final int KEY_SOFT_RIGHT = 0x2000;
    private static final int KEY_SOFT_LEFT = 0x1000;

    /** Milliseconds between two frames of the legacy path. */
    private static final int FRAME_MS = 40;

    private static GameView instance;
    /** Context of the running activity, for assets and files. */
    public static Context context;
    /** Path of the last saved screenshot, attached to a share; null while there is none. */
    public static String lastScreenshotPath;

    private GameScreen displayable;
    private final Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    private final PaintCanvas frameCanvas = new PaintCanvas(frame);
    private final Rect viewRect = new Rect();

    public GameView(Context ctx) {
        super(ctx);
        instance = this;
        context = ctx;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static GameView getInstance() {
        return instance;
    }

    /** The view of the runner's display, built on first use. */
    public static View forActivity(AppRunner runner) {
        return DisplayManager.getInstance(runner).getGameView();
    }

    /** Sets context from a running activity when no view has set it yet. */
    public static void ensureInitialized() {
        if (context == null) {
            context = MR_GL_Activity.instance != null ? MR_GL_Activity.instance : MR_LOLTower_Activity.instance;
        }
    }

    public void setDisplayable(GameScreen screen) {
        displayable = screen;
    }

    public GameScreen getDisplayable() {
        return displayable;
    }

    /**
     * One frame: runs the game's update, then paints it into the 800x480 frame, which is
     * returned (the same Bitmap every time). With no displayable the frame is left as it was.
     */
    public Bitmap renderFrame() {
        if (displayable != null) {
            displayable.update();
            frameCanvas.clipToRect(0, 0, 800, 480);
            // Each frame starts with an opaque paint: a fade (CreditsScreen2) may leave its alpha.
            frameCanvas.setColor(0xFF000000);
            displayable.paint(frameCanvas);
        }
        return frame;
    }

    /** Game key bits for an Android key code; 0 for keys the game does not use. */
    public static int toGameKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return KEY_BACK;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return KEY_FIRE;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                return KEY_SOFT_LEFT;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return KEY_SOFT_RIGHT;
            default:
                return 0;
        }
    }

    /** Keys the game uses are recorded in Input and sent to the displayable; others are left to the system. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = toGameKey(keyCode);
        if (code == 0) {
            return false;
        }
        if (event.getRepeatCount() == 0) {
            Input.keyDown(code);
            if (displayable != null) {
                displayable.keyPressed(code);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = toGameKey(keyCode);
        if (code == 0) {
            return false;
        }
        Input.keyUp(code);
        if (displayable != null) {
            displayable.keyReleased(code);
        }
        return true;
    }

    /** Legacy path: touches in view pixels are scaled to the 800x480 game space. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (displayable == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int x = (int) (event.getX() * 800 / getWidth());
        int y = (int) (event.getY() * 480 / getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                displayable.pointerPressed(x, y);
                break;
            case MotionEvent.ACTION_UP:
                displayable.pointerReleased(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                displayable.pointerMoved(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    /** Legacy path: each draw runs a frame, shows it stretched to the view and asks for the next. */
    @Override
    protected void onDraw(Canvas canvas) {
        viewRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(renderFrame(), null, viewRect, null);
        postInvalidateDelayed(FRAME_MS);
    }
}
