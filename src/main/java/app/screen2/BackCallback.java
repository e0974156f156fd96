package app.screen2;

/**
 * a() asks the owner to connect to the server again.
 */
final class BackCallback implements dallaTo.d {
	
	final RankScreen owner;


	BackCallback(RankScreen owner) {
	      this.owner = owner;

	}

	@Override
	public final void a() {
	      this.owner.connectToServer();

	}
}
