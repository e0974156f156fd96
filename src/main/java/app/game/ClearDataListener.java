/*
 * Dialog click handler bound to a GameScreen; cache2 is cleared before the scene switch, so
 * whatever selectIndex sets up sees an empty cache.
 */
package app.game;

import android.content.DialogInterface;

/**
 * Any button clears GameScreen.cache2 and then calls selectIndex(GameScreen.SCENE_MENU).
 */
final class ClearDataListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
        GameScreen.cache2.clear();
        GameScreen.selectIndex(GameScreen.SCENE_MENU);
    }

	ClearDataListener(final GameScreen owner) {
		this.owner = owner;
	}
	
	final GameScreen owner;
}
