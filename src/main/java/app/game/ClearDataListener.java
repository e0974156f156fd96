package app.game;

import android.content.DialogInterface;

/**
 * Any button clears GameScreen.cache2 and then calls selectIndex(2).
 */
final class ClearDataListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
        GameScreen.cache2.clear();
        GameScreen.selectIndex(2);
    }

	ClearDataListener(final GameScreen owner) {
		this.owner = owner;
	}
	
	final GameScreen owner;
}
