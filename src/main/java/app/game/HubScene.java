package app.game;

import app.battle.MapObject;
import app.screen2.Scene;

import java.util.Enumeration;

import wp.display.PaintCanvas;

/**
 * Scene 4, the hub: the stage-0 map with its level gates (MapObject) and GameScreen's toolbar.
 * A tap on a gate opens its entry dialog; BACK asks to return to the main menu.
 */
final class HubScene implements Scene {

    @Override
    public void onKey(int code, byte kind) {
        if (code == 32768 && kind == 6 && !GameScreen.frozen) {
            GameScreen.instance.confirmLeaveHub();
        }
    }

    @Override
    public void onTouch(int x, int y, byte kind) {
        if (GameScreen.frozen) {
            return;
        }
        if (GameScreen.instance.toolbarContains(x, y)) {
            GameScreen.instance.handleButtons(x, y, kind);
        } else if (kind == 1 && !GameScreen.dragging) {
            for (Enumeration e = GameScreen.cache2.elements(); e.hasMoreElements(); ) {
                ((MapObject) e.nextElement()).stepCost(x, y);
            }
        }
    }

    @Override
    public void paint(PaintCanvas canvas) {
        GameScreen.instance.draw(canvas);
        GameScreen.instance.drawToolbar(canvas);
    }

    @Override
    public void update() {
        GameScreen.tick();
    }

    @Override
    public void release() {
        GameScreen.running = false;
    }

    @Override
    public void init() {
        GameScreen.running = true;
        GameScreen.showHud = false;
    }
}
