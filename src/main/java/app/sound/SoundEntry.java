/*
 * Describes one registered sound. Effect entries load their asset into the manager's SoundPool
 * when constructed and keep the returned sample id for playback. Music entries get soundId -1 and
 * are only opened when SoundManager.play starts them.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import wp.display.view.GameView;

public final class SoundEntry
{
    public static final byte TYPE_MUSIC = 0;
    public static final byte TYPE_EFFECT = 1;

    final SoundManager owner;
    public int id;
    public byte type;// Music=0,ShortSound=1
    public String path;
    public String key;
    public int soundId;

    public SoundEntry(SoundManager o,SoundManager soundManager,int id, byte type, String path)
	{
		this.owner = o;
        this.id = id;
        this.type = type;
        this.path = path;
        key = String.valueOf(this.id);

        if(type == 0) /// music
        {
            soundId = -1;
        }
        else
        {
            try
            {
                GameView.ensureInitialized();
                AssetFileDescriptor afd = GameView.context.getAssets().openFd(this.path);
                this.soundId = soundManager.soundPool.load(afd, 1);
                afd.close();
            }
            catch (Exception e)
            {
                // A failed load is only logged, and soundId stays at its default of 0.
                Log.d("error", e.toString());
            }
        }
    }
}
