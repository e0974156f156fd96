package wp.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.game.GameScreen;

import wp.display.view.GameView;

/**
 * Game loop and presenter of the GL path: each frame runs the game's frame step (see
 * renderFrame) and shows the 800x480 frame as an OpenGL ES 1.x texture on one full-screen quad.
 */
public final class GlRenderer implements GLSurfaceView.Renderer {
    /** Shortest time between two frames, in milliseconds (25 frames a second). */
    private static final int FRAME_MS = 40;
    /** The texture is the next power-of-two size that holds the 800x480 frame. */
    private static final int TEX_W = 1024;
    private static final int TEX_H = 512;

    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    private int textureId;
    private boolean textureReady;
    private long lastFrameTime;

    /** Built by GameSurfaceView; the game is reached through GameView. */
    public GlRenderer() {
        float u = 800f / TEX_W;
        float v = 480f / TEX_H;
        // A triangle strip over the whole viewport; the frame's top row goes to the top edge.
        vertices = floats(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
        texCoords = floats(new float[] {0f, v, u, v, 0f, 0f, u, 0f});
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    /**
     * The frame step without GL: ticks the game and paints it into the 800x480 frame, which is
     * returned. A run with no GL thread calls this in place of onDrawFrame.
     */
    public Bitmap renderFrame() {
        return GameView.getInstance().renderFrame();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        textureReady = false;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long wait = lastFrameTime + FRAME_MS - SystemClock.uptimeMillis();
        if (wait > 0) {
            SystemClock.sleep(wait);
        }
        lastFrameTime = SystemClock.uptimeMillis();
        Bitmap frame = renderFrame();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        if (!textureReady) {
            Bitmap blank = Bitmap.createBitmap(TEX_W, TEX_H, Bitmap.Config.ARGB_8888);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, blank, 0);
            blank.recycle();
            textureReady = true;
        }
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frame);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /** The GL thread has paused: the game pauses with it (J2ME hideNotify). */
    public void hideDisplayable() {
        GameScreen screen = GameView.getInstance().getDisplayable();
        if (screen != null) {
            screen.onPause();
        }
    }

    /** The GL thread runs again: the game resumes (J2ME showNotify). */
    public void showDisplayable() {
        GameScreen screen = GameView.getInstance().getDisplayable();
        if (screen != null) {
            screen.onResume();
        }
    }
}
