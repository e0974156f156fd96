/*
 * Keeps one shared registry that maps each sound id, stored as a string, to a SoundEntry. Looping
 * background music goes through a single MediaPlayer created for each track, while effects are
 * preloaded into a SoundPool and fired by sample id. The private constructor, reached through
 * getInstance, registers the fixed effects, music tracks and voice clips; loadChampionSounds and
 * unloadChampionSounds add or drop the voice clips. A batch of indexed effects is asked for with
 * requestSound and then loaded by loadFeSounds or reconciled by syncFeSounds. play dispatches on
 * the entry type and honours the music and effect switches, which enableMusic and disableMusic
 * also use to restart or stop the current track.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wp.display.view.GameView;

public final class SoundManager
{
	/**
	 * Cleared while loadChampionSounds registers clips and set again when it finishes; the
	 * constructor sets it only if every registration returns without an exception.
	 */
	public static boolean ready;

    /**
     * Creates the single instance on the first call, which runs the constructor and so loads every
     * fixed sound; later calls return the same object.
     */
    public static SoundManager getInstance()
	{
        if (instance == null) {
            instance = new SoundManager();
		}
		return instance;
	}

    /**
     * Records an index into SoundFileNames.fileNames (0 to 49), not an absolute sound id.
     * Duplicates are skipped, so requesting index 3 twice stores it once. Nothing is loaded until
     * loadFeSounds or syncFeSounds runs.
     */
    public static void requestSound(short soundId)
	{
        if (!pendingFeIds.contains(soundId))
            pendingFeIds.add(Short.valueOf(soundId));
	}

	/**
	 * Drops all requests without touching sounds that are already loaded.
	 */
	public static void clearPendingSounds()
	{
		pendingFeIds.clear();
	}

    /**
     * Frees the pool sample and removes the registry entry, so a later play with this id does
     * nothing; ids that are not registered are ignored.
     */
    private void unloadSound(short soundId)
	{
        String key = String.valueOf(soundId);
		if (sounds.containsKey(key))
		{
			SoundEntry entry = (SoundEntry)sounds.get(key);
			soundPool.unload(entry.soundId);
			sounds.remove(key);
		}
	}

    /**
     * Looks the id up by its decimal string, so play(5040) finds the entry stored under "5040";
     * unknown ids are silently ignored.
     */
    public final void play(int soundId)
	{
        String key = String.valueOf(soundId);
        if(sounds.containsKey(key)){
            SoundEntry entry = (SoundEntry)sounds.get(key);

            if (entry != null)
            {
                if (entry.type == 0) // 音乐
                {
                    if (musicEnabled)
                    {
                        if (musicPlayer != null)
                        {
                            // The same track still playing is left alone, so calling play for it
                            // again does not restart it. A different id or a stopped player is
                            // torn down before a new player is built.
                            if ((soundId != currentMusicId || !musicPlayer.isPlaying())){
                                currentMusicId = soundId;
                                musicPlayer.stop();
                                musicPlayer.release();
                                musicPlayer = null;
                            }
                            else
                                return;
                        }

                        // Each track gets a fresh MediaPlayer; when no player existed before,
                        // currentMusicId is set here from the entry.
                        musicPlayer = new MediaPlayer();
                        AssetFileDescriptor afd = null;
                        currentMusicId = entry.id;

                        try {
                            GameView.ensureInitialized();
                            afd = GameView.context.getAssets().openFd(entry.path);
                            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // An asset descriptor points into the packaged file, so setDataSource
                            // needs its start offset and length as well as the descriptor.
                            musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            // Nulling the closed descriptor means the catch block closes it only
                            // when setup failed before this point.
                            afd = null;
                            // prepare is synchronous and must finish before looping and start.
                            // Volume is applied only here, so a later change to musicVolume takes
                            // effect on the next track.
                            musicPlayer.prepare();
                            musicPlayer.setLooping(true);
                            musicPlayer.start();
                            musicPlayer.setVolume(musicVolume, musicVolume);
                        } catch (Exception e) {
                            if (afd != null) {
                                try {
                                    afd.close();
                                } catch (Exception ignored) {
                                }
                            }
                            // On any failure the half-built player is released and cleared, so no
                            // music plays while currentMusicId still holds the requested id.
                            musicPlayer.release();
                            musicPlayer = null;
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    // Plays the preloaded sample once (loop 0) at priority 0 and normal rate 1f;
                    // effects are simply skipped while they are disabled.
                    if (effectEnabled)
                        soundPool.play(entry.soundId, effectVolume, effectVolume, 0, 0, 1f);
                }
            }
        }
	}

	/**
	 * Re-registers the seven voice clips after unloadChampionSounds. Each new SoundEntry loads its
	 * sample into the pool and replaces any entry with the same key.
	 */
	public final void loadChampionSounds()
	{
        ready = false;

        SoundEntry entry;
		entry = new SoundEntry(this, this, asheVoiceId, SoundEntry.TYPE_EFFECT, "sound/1Ashe.mp3");
		sounds.put(entry.key, entry);	
		entry = new SoundEntry(this, this, garenVoiceId, SoundEntry.TYPE_EFFECT, "sound/2Garen.mp3");
		sounds.put(entry.key, entry);
		entry = new SoundEntry(this, this, ruizVoiceId, SoundEntry.TYPE_EFFECT, "sound/3Ruiz.mp3");
		sounds.put(entry.key, entry);
		entry = new SoundEntry(this, this, xinVoiceId, SoundEntry.TYPE_EFFECT, "sound/4Xin.mp3");
		sounds.put(entry.key, entry);
		entry = new SoundEntry(this, this, gravesVoiceId, SoundEntry.TYPE_EFFECT, "sound/5Graves.mp3");
		sounds.put(entry.key, entry);
        entry = new SoundEntry(this, this, luxVoiceId, SoundEntry.TYPE_EFFECT, "sound/6Lux.mp3");
        sounds.put(entry.key, entry);
        entry = new SoundEntry(this, this, teemoVoiceId, SoundEntry.TYPE_EFFECT, "sound/7Teemo.mp3");
        sounds.put(entry.key, entry);

        ready = true;
	}

    /**
     * Removes the same seven clips that loadChampionSounds adds, so their ids play nothing until
     * they are loaded again.
     */
    public final void unloadChampionSounds()
	{
		unloadSound(asheVoiceId);
		unloadSound(garenVoiceId);
		unloadSound(ruizVoiceId);
		unloadSound(xinVoiceId);
		unloadSound(gravesVoiceId);
        unloadSound(luxVoiceId);
        unloadSound(teemoVoiceId);
    }

	/**
	 * Loads every requested index that is not yet registered, using id feSoundBaseId plus the
	 * index and the file at soundfe/ plus fileNames[index]. For example, index 0 becomes id 500,
	 * key "500", path soundfe/aixi.mp3. Requests are kept, and nothing is unloaded.
	 */
	public final void loadFeSounds()
	{
		// The counter is a short so that contains compares Short values. An int counter would box
		// to Integer and never equal the Short values that requestSound stores.
		short i = 0;	
		for (; i < 50; i++) {
            String key = String.valueOf(feSoundBaseId + i);

			if (pendingFeIds.contains(i) && sounds.containsKey(key)) {
			}
			else {
				if (pendingFeIds.contains(i) && !sounds.containsKey(key)) {
					SoundEntry entry = new SoundEntry(this, this, feSoundBaseId + i, SoundEntry.TYPE_EFFECT,
                            new StringBuilder().append("soundfe/").append(SoundFileNames.fileNames[i]).toString());
					sounds.put(entry.key, entry);
				}
			}
		}
	}

	/**
	 * Makes the loaded indexed effects match the requests exactly: requested but missing ones are
	 * loaded, loaded but unrequested ones are unloaded, and ones both requested and loaded are
	 * kept. For example, with index 3 requested and index 7 loaded, id 503 is loaded and id 507 is
	 * unloaded.
	 */
	public final void syncFeSounds()
	{
		short soundId = 0;

		for (soundId = 0; soundId < 50; soundId++) {
            String key = String.valueOf(feSoundBaseId + soundId);

			if (pendingFeIds.contains(soundId) && sounds.containsKey(key)) {
			}
			else {
				if (pendingFeIds.contains(soundId) && !sounds.containsKey(key)) {
					SoundEntry entry = new SoundEntry(this,this, feSoundBaseId + soundId,SoundEntry.TYPE_EFFECT,
                            new StringBuilder().append("soundfe/").append(SoundFileNames.fileNames[soundId]).toString());
					sounds.put(entry.key, entry);
				}
				else {
					if (!pendingFeIds.contains(soundId) && sounds.containsKey(key)) {
                        unloadSound((short)(feSoundBaseId + soundId));
					}
				}
			}
		}
		
		// The requests are consumed here. The next batch must be requested again before another
		// sync, or every indexed effect is unloaded.
		pendingFeIds.clear();	
	}

    /**
     * Restarts the track recorded in currentMusicId; with the initial -1 no entry matches and
     * nothing plays.
     */
    public final void enableMusic()
	{
        musicEnabled = true;
        play(currentMusicId);
	}

    /**
     * The player is released rather than paused, so enableMusic starts the track again from its
     * beginning.
     */
    public final void disableMusic()
	{
        musicEnabled = false;
		if (musicPlayer != null)
		{
            musicPlayer.stop();
            musicPlayer.release();
			musicPlayer = null;
		}
	}

    public final void enableEffects()
	{
		effectEnabled = true;
	}

    public final void disableEffects()
	{
		effectEnabled = false;
		// Music plays through the MediaPlayer, so only the effect streams in the pool are silenced.
		soundPool.autoPause();
	}

    /**
     * Pause and resume do not check musicEnabled. They act only on an existing player, which is
     * null after disableMusic.
     */
    public final void pauseMusic()
	{
		if (musicPlayer != null)
            musicPlayer.pause();
	}

    public final void resumeMusic()
	{
		if (musicPlayer != null)
            musicPlayer.start();
	}
	
	// Private stuff
	private SoundManager()
	{
		// Field initializers have already run at this point, so soundPool and sounds exist when
		// each SoundEntry loads its sample through this instance.
		try
		{	
			SoundEntry entry;

			entry = new SoundEntry(this,this, cooldownSoundId,SoundEntry.TYPE_EFFECT, "sound/cooldown.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, breakSoundId,SoundEntry.TYPE_EFFECT, "sound/break.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, hitBreakSoundId,SoundEntry.TYPE_EFFECT, "sound/hitbreak.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, strengSoundId,SoundEntry.TYPE_EFFECT, "sound/streng.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, symbolSoundId,SoundEntry.TYPE_EFFECT, "sound/symbol.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, jewelSoundId,SoundEntry.TYPE_EFFECT, "sound/jewel.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, poisonSoundId,SoundEntry.TYPE_EFFECT, "sound/posion.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, iceSoundId,SoundEntry.TYPE_EFFECT, "sound/ice.ogg");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, yunSoundId,SoundEntry.TYPE_EFFECT, "sound/yun.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, bloodSoundId,SoundEntry.TYPE_EFFECT, "sound/blood.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, fireSoundId,SoundEntry.TYPE_EFFECT, "sound/fire.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, uiMoveSoundId,SoundEntry.TYPE_EFFECT, "sound/ui_move.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, getGoldSoundId,SoundEntry.TYPE_EFFECT, "sound/getgold.wav");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, getItemSoundId,SoundEntry.TYPE_EFFECT, "sound/getitem.wav");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, openChestSoundId,SoundEntry.TYPE_EFFECT, "sound/openchest.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, buttonSoundId,SoundEntry.TYPE_EFFECT, "sound/button.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, sealSoundId,SoundEntry.TYPE_EFFECT, "sound/seal.wav");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, pongSoundId,SoundEntry.TYPE_EFFECT, "sound/pong.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, zairuSoundId,SoundEntry.TYPE_EFFECT, "sound/zairu.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, flyOutSoundId,SoundEntry.TYPE_EFFECT, "sound/flyout.mp3");
			sounds.put(entry.key, entry);

			// Music entries only record their path; play opens the file each time the track
			// starts.
			entry = new SoundEntry(this,this, mainMenuMusicId,SoundEntry.TYPE_MUSIC, "sound/mainmenu.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, xuanrenMusicId,SoundEntry.TYPE_MUSIC, "sound/xuanren.mp3");
			sounds.put(entry.key, entry);
            // A second id for the same file, so either key can be played on its own.
            entry = new SoundEntry(this,this, xuanrenAltMusicId,SoundEntry.TYPE_MUSIC, "sound/xuanren.mp3");
            sounds.put(entry.key, entry);
            entry = new SoundEntry(this,this, zairuAltSoundId,SoundEntry.TYPE_EFFECT, "sound/zairu.mp3");
            sounds.put(entry.key, entry);
            entry = new SoundEntry(this,this, jiangliMusicId,SoundEntry.TYPE_MUSIC, "sound/jiangli.mp3");
            sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, flagDownSoundId,SoundEntry.TYPE_EFFECT, "sound/flagdown.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, loadingDownSoundId,SoundEntry.TYPE_EFFECT, "sound/loading_down.mp3");
			sounds.put(entry.key, entry);

			// The voice clips are also loaded here, so loadChampionSounds is needed only after
			// unloadChampionSounds.
			entry = new SoundEntry(this,this, asheVoiceId,SoundEntry.TYPE_EFFECT, "sound/1Ashe.mp3");
			sounds.put(entry.key, entry);	
			entry = new SoundEntry(this,this, garenVoiceId,SoundEntry.TYPE_EFFECT, "sound/2Garen.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, ruizVoiceId,SoundEntry.TYPE_EFFECT, "sound/3Ruiz.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, xinVoiceId,SoundEntry.TYPE_EFFECT, "sound/4Xin.mp3");
			sounds.put(entry.key, entry);
			entry = new SoundEntry(this,this, gravesVoiceId,SoundEntry.TYPE_EFFECT, "sound/5Graves.mp3");
			sounds.put(entry.key, entry);
            entry = new SoundEntry(this,this, luxVoiceId,SoundEntry.TYPE_EFFECT, "sound/6Lux.mp3");
            sounds.put(entry.key, entry);
            entry = new SoundEntry(this,this, teemoVoiceId,SoundEntry.TYPE_EFFECT, "sound/7Teemo.mp3");
            sounds.put(entry.key, entry);

            ready = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    // Id
    public static short mainMenuMusicId = 0;
    public static short xuanrenMusicId = 1;
    public static short xuanrenAltMusicId = 2;
    public static short zairuAltSoundId = 3;
    public static short jiangliMusicId = 4;
    /**
     * Same value as mainMenuMusicId, so both name the same registry key.
     */
    public static short zeroId = 0;
    /**
     * Indexed effects use ids feSoundBaseId plus 0 to 49, that is 500 to 549, which stays clear of
     * every other id here.
     */
    public static short feSoundBaseId = 500;
    /**
     * The reservedSoundId constants are not registered by this class, so playing one does nothing
     * unless an entry with that key is added.
     */
    public static short reservedSoundId5034 = 5034;
    public static short reservedSoundId5035 = 5035;
    public static short reservedSoundId5036 = 5036;
    public static short hitBreakSoundId = 5037;
    public static short strengSoundId = 5038;
    public static short breakSoundId = 5039;
    public static short cooldownSoundId = 5040;
    public static short reservedSoundId5041 = 5041;
    public static short reservedSoundId5042 = 5042;
    public static short reservedSoundId5043 = 5043;
    public static short reservedSoundId5044 = 5044;
    public static short reservedSoundId5045 = 5045;
    public static short reservedSoundId5046 = 5046;
    public static short reservedSoundId5047 = 5047;
    public static short symbolSoundId = 5048;
    public static short jewelSoundId = 5049;
    public static short reservedSoundId5050 = 5050;
    public static short reservedSoundId5051 = 5051;
    public static short reservedSoundId5052 = 5052;
    public static short poisonSoundId = 5053;
    public static short iceSoundId = 5054;
    public static short yunSoundId = 5055;
    public static short bloodSoundId = 5056;
    public static short fireSoundId = 5057;
    public static short uiMoveSoundId = 5058;
    public static short reservedSoundId5059 = 5059;
    public static short getGoldSoundId = 5060;
    public static short reservedSoundId5061 = 5061;
    public static short getItemSoundId = 5062;
    public static short openChestSoundId = 5063;
    public static short buttonSoundId = 5065;
    public static short sealSoundId = 5081;
    public static short reservedSoundId66 = 66;
    public static short reservedSoundId5067 = 5067;
    public static short reservedSoundId5068 = 5068;
    public static short reservedSoundId5069 = 5069;
    public static short pongSoundId = 5071;
    public static short reservedSoundId5072 = 5072;
    public static short reservedSoundId5073 = 5073;
    public static short reservedSoundId5074 = 5074;
    public static short reservedSoundId5075 = 5075;
    public static short reservedSoundId5076 = 5076;
    public static short zairuSoundId = 5077;
    public static short flyOutSoundId = 5078;
    public static short flagDownSoundId = 5079;
    public static short loadingDownSoundId = 5080;
    public static short asheVoiceId = 5082;
    public static short garenVoiceId = 5083;
    public static short ruizVoiceId = 5084;
    public static short xinVoiceId = 5085;
    public static short gravesVoiceId = 5086;
    public static short luxVoiceId = 5087;
    public static short teemoVoiceId = 5088;

    public static SoundManager instance;
    /**
     * At most one track plays at a time; this is null initially, after disableMusic, and when a
     * track failed to start.
     */
    MediaPlayer musicPlayer;
    public int currentFieldId = -1;
    /**
     * Up to 10 effect streams can play at once, and every effect sample is loaded into this pool.
     */
    SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
    public float effectVolume = 1.0f;
    public float musicVolume = 1.0f;

    public boolean musicEnabled = true;
    public boolean effectEnabled = true;

    /**
     * Id of the last requested track, kept after disableMusic so that enableMusic can restart it;
     * it is -1 until a track is played.
     */
    public int currentMusicId = -1;
    /**
     * Holds the Short indexes into SoundFileNames.fileNames that requestSound adds.
     */
    public static Vector pendingFeIds = new Vector();
    // Loaded sound entries keyed by their id as a string
    Hashtable sounds = new Hashtable();
}
