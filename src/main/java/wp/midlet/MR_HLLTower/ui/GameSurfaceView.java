/*
 * OpenGL surface that renders through a GlRenderer and turns touch input into GameScreen pointer
 * calls. Each touch position can be scaled from the real screen size, read from
 * MR_GL_Activity.instance, into an 800×480 logical space before it reaches GameScreen.instance.
 * Those calls are skipped while GameScreen.instance is null. Pausing and resuming the surface also
 * hides and shows the renderer's displayable. After each move event the touch thread waits on a
 * shared lock, which limits how often moves are handled.
 */
package wp.midlet.MR_HLLTower.ui;

import app.game.GameScreen;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

final class GameSurfaceView extends GLSurfaceView implements View.OnTouchListener {

    /**
     * 移动事件节流用的锁。
     */
    static byte[] lock = new byte[0];

    /**
     * Longest wait in milliseconds after each move event before onTouch returns; a notify on lock
     * ends the wait early.
     */
    private int touchTimeout = 65;

    /**
     * When true, screen pixels are divided by screenWidth/800 and screenHeight/480; when false,
     * raw pixel values are passed through.
     */
    boolean scaleCoords = true;

    wp.render.GlRenderer renderer;


    public GameSurfaceView(Context context) {
        super(context);

        renderer = new wp.render.GlRenderer();

        // setRenderer starts the GL render thread and may be called only once per view, so the
        // renderer must exist before this call.
        setRenderer(renderer);

        setOnTouchListener(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Sends one pointer position to pointerMoved with the same scaling as onTouch. On a 1280×720
     * screen, (640, 360) becomes (400, 240).
     */
    private void dispatchMove(float x, float y) {
        float X = x;
        float Y = y;

        if (GameScreen.instance != null){
            if (scaleCoords) {
                float rX = MR_GL_Activity.instance.screenWidth / 800f;
                float rY = MR_GL_Activity.instance.screenHeight / 480f;

                float W = X / rX;
                float H = Y / rY;
                GameScreen.instance.pointerMoved((int) W, (int) H);
            } else {

                GameScreen.instance.pointerMoved((int) X, (int) Y);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The displayable is hidden after the GL thread pauses, and onResume shows it again after
        // the thread restarts.
        renderer.hideDisplayable();
    }

    @Override
    public void onResume() {
        super.onResume();
        renderer.showDisplayable();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean returnValue = false;
        int action = event.getAction();

        float X = event.getX();
        float Y = event.getY();

        // The switch uses the masked action so that pointer-down and pointer-up events, which
        // carry an index in their upper bits, still match; the wait below compares the raw action.
        switch (action & MotionEvent.ACTION_MASK) {

            // First finger down: its scaled position goes to pointerPressed. On 1600×960, rX and
            // rY are both 2, so a touch at (400, 480) arrives as (200, 240).
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(0);
                float y = event.getY(0);

                if (GameScreen.instance != null){
                    if (scaleCoords) {
                        float rX = MR_GL_Activity.instance.screenWidth / 800f;
                        float rY = MR_GL_Activity.instance.screenHeight / 480f;

                        float W = x / rX;
                        float H = y / rY;

                        GameScreen.instance.pointerPressed((int) W, (int) H);
                    } else {
                        GameScreen.instance.pointerPressed((int) x, (int) y);
                    }
                }
                returnValue = true;
                break;

            // Last finger up: pointer index 0 is the only pointer left at this point.
            case MotionEvent.ACTION_UP:
                x = event.getX(0);
                y = event.getY(0);

                if (GameScreen.instance != null){
                    if (scaleCoords) {
                        float rX = MR_GL_Activity.instance.screenWidth / 800f;
                        float rY = MR_GL_Activity.instance.screenHeight / 480f;

                        float W = x / rX;
                        float H = y / rY;

                        GameScreen.instance.pointerReleased((int) W, (int) H);
                    } else {
                        GameScreen.instance.pointerReleased((int) x, (int) y);
                    }
                }
                returnValue = true;
                break;

            case MotionEvent.ACTION_MOVE:
                returnValue = true;

                // With one pointer, only pointerMoved runs. With two or more, pointer 0 goes to
                // pointerMoved and pointer 1 to pointerDragged; pointers beyond index 1 are not
                // reported.
                if ((event.getPointerCount()) <= 1) {
                    dispatchMove(event.getX(0), event.getY(0));
                } else {
                    dispatchMove(event.getX(0), event.getY(0));
                    x = event.getX(1);
                    y = event.getY(1);
                    if (GameScreen.instance != null){
                        if (scaleCoords) {
                            float rX = MR_GL_Activity.instance.screenWidth / 800f;
                            float rY = MR_GL_Activity.instance.screenHeight / 480f;

                            float W = x / rX;
                            float H = y / rY;

                            GameScreen.instance.pointerDragged((int) W, (int) H);
                        } else {
                            GameScreen.instance.pointerDragged((int) x, (int) y);
                        }
                    }
                }
                break;

            // A second finger down always reads pointer index 1, whichever index the event names.
            case MotionEvent.ACTION_POINTER_DOWN:
                x = event.getX(1);
                y = event.getY(1);

                if (GameScreen.instance != null){
                    if (scaleCoords) {
                        float rX = MR_GL_Activity.instance.screenWidth / 800f;
                        float rY = MR_GL_Activity.instance.screenHeight / 480f;

                        float W = x / rX;
                        float H = y / rY;

                        GameScreen.instance.secondPointerPressed((int) W, (int) H);
                    } else {
                        GameScreen.instance.secondPointerPressed((int) x, (int) y);
                    }
                }
                returnValue = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer is found through getActionIndex. Lifting the first finger
                // while another stays down therefore reports the first finger's position to
                // secondPointerReleased.
                int upIndex = event.getActionIndex();
                x = event.getX(upIndex);
                y = event.getY(upIndex);

                if (GameScreen.instance != null){
                    if (scaleCoords) {
                        float rX = MR_GL_Activity.instance.screenWidth / 800f;
                        float rY = MR_GL_Activity.instance.screenHeight / 480f;

                        float W = x / rX;
                        float H = y / rY;

                        GameScreen.instance.secondPointerReleased((int) W, (int) H);
                    } else {
                        GameScreen.instance.secondPointerReleased((int) x, (int) y);
                    }
                }
                returnValue = true;
                break;

            // Hover moves are consumed but not forwarded.
            case MotionEvent.ACTION_HOVER_MOVE:
                returnValue = true;
                break;
        }

        // Raw comparison: only a plain ACTION_MOVE waits. It blocks the calling thread for up to
        // touchTimeout ms, so the next move is handled later; an interruption only prints its
        // trace.
        if (action == MotionEvent.ACTION_MOVE) {
            synchronized (lock) {
                try {
                    lock.wait(touchTimeout);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return returnValue;
    }
}
