/*
 * Static debug switches and helpers. trace prints a prefixed line to standard output only while
 * traceEnabled is set, drawDebugOverlay draws frame rate and heap figures when showFps is set, and
 * incrementActors keeps a running actor count. The font is fetched once in the static initializer
 * when the class loads.
 */
package app.game;

import wp.display.TextStyle;
import wp.display.PaintCanvas;

public final class DebugLog {

	public static void trace(String trace) {
        if (traceEnabled) {
            System.out.print("Trace > ");
            System.out.println(trace);
        }
    }

    public static void drawDebugOverlay(wp.display.PaintCanvas g) 
    {
        if (showFps) {
        	// FPS is 1000 divided by the frame interval in milliseconds, so 40 ms shows 25.0;
        	// memory is shifted right by 10 to give kilobytes, so 2097152 bytes shows 2048K. Equal
        	// frame times print Infinity rather than throwing, because the division is float.
        	MathUtil.drawOutlinedString(
        			g, 
        			"FPS:" + 
        			String.valueOf(1000F / (GameScreen.nextFrameTime - GameScreen.lastFrameTime)) + 
        			"  TM" + 
        			(Runtime.getRuntime().totalMemory() >> 10) + 
        			"K FM:" + (Runtime.getRuntime().freeMemory() >> 10) + " K", 0, 0, 0, 0xff0000, 0);
        }
    }
    
    public static void incrementActors() {
    	activeActors++;
        if (traceEnabled) {
            trace(" ++ _active_actors_count " + activeActors);
        }
    }

    public static void clearState() {
            
    }

    public static TextStyle font;
    public static int frameCount = 0;
    public static int drawCount = 0;
    public static int logLevel = 6;
    public static int errorCount = 0;
    public static int activeActors;
    
    public static boolean showInfo = false;
    public static boolean showFps = false;
    public static boolean traceEnabled = false;
    public static boolean showMemory = false;
    public static long startTime = 0L;
    public static boolean soundOn = true;
    public static boolean showGrid = false;
    public static boolean showCollision = false;
    public static boolean showBounds = false;
    public static boolean showDebugKeys = false;
    public static boolean pauseOnTrace = false;
    /** Reports level objects whose animation is not loaded. */
    public static boolean verbose = false;
    
    static {
    	font = TextStyle.getFont(8);
    }
}
