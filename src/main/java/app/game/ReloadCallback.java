package app.game;

import dallaTo.HeartbeatListener;

/**
 * Each heartbeat fetches the rank data again through the owner.
 */
final class ReloadCallback implements HeartbeatListener {

	ReloadCallback(final GameMain owner) {
		this.owner = owner;
	}
	
	@Override
	public void onHeartbeat() {
		owner.fetchRankData();
    }
	
	final GameMain owner;
}
