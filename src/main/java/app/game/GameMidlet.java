/*
 * Application lifecycle entry: start builds the GameScreen once, shows it and initializes input;
 * pause forwards to onPause; destroy detaches and nulls both statics, so a later start builds a
 * fresh screen.
 */
package app.game;

import app.input.Input;

import wp.display.DisplayManager;
import wp.midlet.MR_HLLTower.ui.AppRunner;

public class GameMidlet extends AppRunner {

    public GameMidlet() {
        instance2 = this;
    }
    
    @Override
    public final void start() 
    {
        if (game == null) {
            game = new GameScreen();
        }
        DisplayManager.getInstance(instance2).setCurrent(game);
        Input.init();
    }
    
    @Override
    public final void pause() {
        game.onPause();
    }
    
    @Override
    public final void destroy() {
    	instance2.detach();
        instance2 = null;
        game = null;
    }
    
    public static GameMidlet instance2;
    public static GameScreen game;
}
