/*
 * Tracks an energy value capped at maxValue (5) that refills one point per recoverySeconds
 * interval, and saves it under its store key after every change. startRecovery stamps the start
 * and end of an interval when none is running; applyRecovery turns whole elapsed intervals into
 * points. A static randomSeed shadows the value: setFatigue and addFatigue keep it storedOffset
 * above fatigue, loadFatigue fixes storedOffset, and verifyFatigue counts any mismatch. Use
 * getInstance so the seed is set before loadFatigue computes the offset.
 */
package app.game;

import app.store.SaveStream;

public final class Fatigue 
{
	private static int randomSeed;
	final String storeKey;
	private static Fatigue instance;
	public final int maxValue;
	long recoveryStart;
	long recoveryEnd;
	private int fatigue;
	public int errorCount;
	private int storedOffset;
	private int recoverySeconds;
	
	public static Fatigue getInstance() 
	{
	    if (instance == null) 
	    {
	    	instance = new Fatigue();
	        // Seeded only on first creation; loadFatigue later derives storedOffset from this
	        // seed.
	        randomSeed = MathUtil.randomInt(1, 10000);
	    }
	    return instance;
	}
	
	public final int getFatigue() 
	{
	    return this.fatigue;
	}
	
	public final void setRecoverySeconds(int seconds) 
	{
	    this.recoverySeconds = seconds;
	}
	
	public final void setFatigue(int value) 
	{
	    this.fatigue = value;
	    // Re-derives the seed from the offset rather than shifting it; a value above maxValue is
	    // kept as given.
	    randomSeed = this.storedOffset + this.fatigue;
	    if (this.fatigue <= 0) 
	    {
	        this.fatigue = 0;
	        randomSeed = this.storedOffset;
	    }
	    
	    saveFatigue();
	}
	
	public final String formatRecoveryTime() 
	{
	    String recoveryTimeStr;
	    if (this.recoveryStart <= 0L) 
	    {
	        // With no recovery running, this shows how far above the cap the value is, so fatigue
	        // 5 gives "+0".
	        recoveryTimeStr = "+" + (this.fatigue - this.maxValue);
	    } else 
	    {
	        // Remaining time is shown as m:ss: 125 s gives tens 2 and minutes 5, printed as 2:05.
	        long remainingTime = (this.recoveryEnd - System.currentTimeMillis()) / 1000L;
	        int seconds = (int) remainingTime;
	        int minutes = seconds % 60;
	        int tens = seconds / 60;
	        recoveryTimeStr = tens + ":" + minutes;
	        if (minutes >= 0 && minutes < 10) 
	        {
	            recoveryTimeStr = tens + ":0" + minutes;
	        }
	    }
	    
	    return recoveryTimeStr;
	}
	
	public final void addFatigue(int delta) 
	{
	    this.fatigue += delta;
	    // Shifting the seed by the same delta keeps seed minus fatigue equal to storedOffset. For
	    // example, with offset 100, fatigue 2 and seed 102, addFatigue(-3) clamps to fatigue 0 and
	    // seed 100.
	    randomSeed += delta;
	    if (this.fatigue <= 0) 
	    {
	        this.fatigue = 0;
	        randomSeed = this.storedOffset;
	    }
	    
	    saveFatigue();
	}
	
	public final void applyRecovery() 
	{
	    if (this.fatigue >= this.maxValue) 
	    {
	        this.recoveryStart = 0L;
	    } else 
	    {
	        long currentTime = System.currentTimeMillis();
	        // Counts whole intervals since recoveryStart: with 1800 s intervals and 65 minutes
	        // elapsed this is 2, and the leftover 5 minutes are dropped when recoveryStart is
	        // cleared.
	        int recoveryAmount = (int) ((currentTime - this.recoveryStart) / (this.recoverySeconds * 1000));
	        if (recoveryAmount > 0) 
	        {
	            // Overshooting the cap sets the value to exactly maxValue instead of adding.
	            if (this.fatigue + recoveryAmount > this.maxValue) 
	            {
	                this.recoveryStart = 0L;
	                setFatigue(this.maxValue);
	            } else 
	            {
	                this.recoveryStart = 0L;
	                addFatigue(recoveryAmount);
	            }
	        }
	    }
	}
	
	public final void startRecovery() 
	{
	    if (this.recoveryStart <= 0L) 
	    {
	        this.recoveryStart = System.currentTimeMillis();
	        this.recoveryEnd = this.recoveryStart + (this.recoverySeconds * 1000);
	        saveFatigue();
	    }
	}
	
	public final void saveFatigue() 
	{
		// Field order (start, end, fatigue, interval) must match loadFatigue.
		SaveStream localSettingsStream = SaveStream.getInstance();
	    localSettingsStream.beginWrite(this.storeKey);
	    localSettingsStream.writeLong(this.recoveryStart);
	    localSettingsStream.writeLong(this.recoveryEnd);
	    localSettingsStream.writeInt(this.fatigue);
	    localSettingsStream.writeInt(this.recoverySeconds);
	    localSettingsStream.endWrite();
	}
	
	public final void loadFatigue() 
	{
	    SaveStream localSettingsStream = SaveStream.getInstance();
	    if (SaveStream.fileExists(this.storeKey)) 
	    {
	        localSettingsStream.beginRead(this.storeKey);
	        this.recoveryStart = localSettingsStream.readLong();
	        this.recoveryEnd = localSettingsStream.readLong();
	        this.fatigue = localSettingsStream.readInt();
	        this.recoverySeconds = localSettingsStream.readInt();
	    } else {
	        // A new game starts with full energy.
	        this.fatigue = this.maxValue;
	    }
	    
	    localSettingsStream.closeRead();
	    // Runs on both paths, so the offset matches whatever value was loaded or defaulted.
	    this.storedOffset = randomSeed - this.fatigue;
	}
	
	// tamper check: randomSeed must always stay storedOffset above the fatigue value
	public final void verifyFatigue() 
	{
	    if (randomSeed - this.fatigue != this.storedOffset) 
	    {
	    	// The toast appears only on the first mismatch, and the 16th mismatch exits through
	    	// GameScreen.exit(false).
	    	this.errorCount++;
	    	if (this.errorCount == 1) 
	        {
	        	com.valvotia.ui.ToastHelper.showAsync("数据异常...");
	        }
	        if (this.errorCount >= 16) 
	        {
	        	GameScreen.exit(false);
	        }
	    }
	}
	
	public Fatigue() 
	{
		this.maxValue = 5;
		this.fatigue = 0;
		this.recoverySeconds = 1800;
		this.recoveryStart = 0L;
		this.recoveryEnd = 0L;
		this.storeKey = "LOLTD_FATIGUE_DATA";
		this.errorCount = 0;
	}

}
