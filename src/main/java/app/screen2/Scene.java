/*
 * Shared contract for every scene: setup and teardown, per-frame update and paint, and key and
 * touch callbacks.
 */
package app.screen2;

import wp.display.PaintCanvas;

public interface Scene {
    void onKey(int code, byte kind);

    void onTouch(int x, int y, byte kind);

    void paint(PaintCanvas canvas);

    void update();

    void release();

    void init();
}
