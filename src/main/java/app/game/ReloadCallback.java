/*
 * Heartbeat listener that calls the owner's fetchRankData on every heartbeat it receives.
 */
package app.game;

import dallaTo.HeartbeatListener;

final class ReloadCallback implements HeartbeatListener {

	ReloadCallback(final GameScreen owner) {
		this.owner = owner;
	}
	
	@Override
	public void onHeartbeat() {
		owner.fetchRankData();
    }
	
	final GameScreen owner;
}
