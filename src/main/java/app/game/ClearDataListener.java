package app.game;

import android.content.DialogInterface;

/**
 * Any button clears GameMain.cache2 and then calls selectIndex(2).
 */
final class ClearDataListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
        GameMain.cache2.clear();
        GameMain.selectIndex(2);
    }

	ClearDataListener(final GameMain owner) {
		this.owner = owner;
	}
	
	final GameMain owner;
}
