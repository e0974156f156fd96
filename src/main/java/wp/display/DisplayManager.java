package wp.display;

import app.game.GameScreen;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.AppRunner;
import wp.midlet.MR_HLLTower.ui.MR_LOLTower_Activity;

/**
 * The display of an AppRunner (J2ME Display) on the legacy path: owns the GameView that
 * MR_LOLTower_Activity shows and sets the displayable on it.
 */
public final class DisplayManager {
    private static DisplayManager instance;

    private final AppRunner runner;
    private GameView gameView;

    private DisplayManager(AppRunner runner) {
        this.runner = runner;
    }

    /** The display of runner; a new one when runner is not the current one's. */
    public static DisplayManager getInstance(AppRunner runner) {
        if (instance == null || instance.runner != runner) {
            instance = new DisplayManager(runner);
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /** The view of this display, built on first use over the hosting activity. */
    public GameView getGameView() {
        if (gameView == null) {
            gameView = new GameView(MR_LOLTower_Activity.instance);
        }
        return gameView;
    }

    /** Makes screen the displayable that the view paints and sends input to, and shows it. */
    public void setCurrent(GameScreen screen) {
        getGameView().setDisplayable(screen);
        screen.onResume();
    }
}
