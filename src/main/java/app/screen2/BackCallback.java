package app.screen2;

import dallaTo.HeartbeatListener;

/**
 * onHeartbeat() asks the owner to connect to the server again.
 */
final class BackCallback implements HeartbeatListener {
	
	final RankScreen owner;


	BackCallback(RankScreen owner) {
	      this.owner = owner;

	}

	@Override
	public final void onHeartbeat() {
	      this.owner.uploadScore();

	}
}
