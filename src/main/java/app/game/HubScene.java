package app.game;

import app.battle.MapObject;
import app.screen2.Scene;

import java.util.Enumeration;

import wp.display.PaintCanvas;

/**
 * Scene 4, the hub: the stage-0 map with its level gates (MapObject) and GameScreen's bars: the
 * top bar (gold and energy), the bottom bar with the buttons to the other screens, and the
 * ranking panel. A tap on a gate opens its entry dialog; BACK asks to return to the main menu.
 */
final class HubScene implements Scene {

    /** The gates show their state once they have registered (their first tick). */
    private boolean gatesShown;

    @Override
    public void onKey(int code, byte kind) {
        if (code == 32768 && kind == 6 && !GameScreen.frozen) {
            if (GameScreen.instance.rankPanelOpen) {
                GameScreen.instance.rankPanelOpen = false;
            } else {
                GameScreen.instance.confirmLeaveHub();
            }
        }
    }

    @Override
    public void onTouch(int x, int y, byte kind) {
        if (GameScreen.frozen) {
            return;
        }
        GameScreen game = GameScreen.instance;
        // The ranking panel takes every touch while it is open.
        if (game.rankPanelOpen) {
            if (game.rankCloseButton.contains(x, y, kind) && kind == 1) {
                game.rankPanelOpen = false;
            }
            return;
        }
        game.handleButtons(x, y, kind);
        if (y < 44 || game.handleBottomMenu(x, y, kind)) {
            return;
        }
        if (kind == 1 && !GameScreen.dragging) {
            for (Enumeration e = GameScreen.cache2.elements(); e.hasMoreElements(); ) {
                ((MapObject) e.nextElement()).stepCost(x, y);
            }
        }
    }

    @Override
    public void paint(PaintCanvas canvas) {
        GameScreen.instance.draw(canvas);
        GameScreen.instance.drawBottomMenu(canvas);
        GameScreen.instance.drawToolbar(canvas);
    }

    @Override
    public void update() {
        GameScreen.tick();
        if (!gatesShown && !GameScreen.cache2.isEmpty()) {
            gatesShown = true;
            MapObject.facingSign();
        }
    }

    @Override
    public void release() {
        GameScreen.running = false;
        GameScreen.instance.rankPanelOpen = false;
    }

    @Override
    public void init() {
        GameScreen.running = true;
        GameScreen.showHud = false;
        GameScreen.instance.buildToolbar();
    }
}
