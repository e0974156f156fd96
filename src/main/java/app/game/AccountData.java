/*
 * Holds the account token and slot number and persists them through SaveStream under one store
 * key; getInstance lazily creates a shared instance, but the public constructor also allows other
 * instances that use the same key.
 */
package app.game;

import app.store.SaveStream;

public final class AccountData {
    
	public static AccountData getInstance() {
        if (instance == null) {
        	instance = new AccountData();
        }
        return instance;
    }
    
	public AccountData() {
        this.storeKey = "LOL_T_ACCOUNT_DATA";
    }
    
    public final void setSlot(int slot) {
        this.slot = slot;
    }
    
    public final void setToken(String token) {
        this.token = token;
    }
    
    public final String getToken() {
        return this.token;
    }
    
    public final int getSlot() {
        return this.slot;
    }
    
    public final void saveAccount() {
    	SaveStream localSettingsStream = SaveStream.getInstance();
        // The token is written before the slot, the same order loadAccount reads them back.
        localSettingsStream.beginWrite(this.storeKey);
        localSettingsStream.writeUTF(this.token);
        localSettingsStream.writeInt(this.slot);
        localSettingsStream.endWrite();
    }
    
    public final void loadAccount() {
    	SaveStream localSettingsStream = SaveStream.getInstance();
        
        // Without a stored record the fields keep their current values, which are null and 0 for a
        // fresh object.
        if (SaveStream.fileExists(this.storeKey)) {
            localSettingsStream.beginRead(this.storeKey);
            this.token = localSettingsStream.readUTF();
            this.slot = localSettingsStream.readInt();
        }
        localSettingsStream.closeRead();
    }
    
    private String token;
    private int slot;
    private String storeKey;
    public static String serverHost = "test00.dev.example";
    static AccountData instance;
}
