/*
 * getInstance lazily creates one shared instance, and its task reads the listener that setListener
 * stores in state. Each start call runs that task on a new Thread, so a set listener is notified
 * once per start, on that thread.
 */
package dallaTo;

public final class HeartbeatService {
	private static HeartbeatService instance = null;
	Thread thread = null;
	Runnable task = new HeartbeatTask(this);
	
	public static HeartbeatService getInstance()
	{
		if ( instance == null )
			instance = new HeartbeatService();
		return instance;
	}
	
	public HeartbeatService() {
		if ( state == null )
			this.state = new HeartbeatState();
	}
	
	public final void start()
	{
		if ( this.thread != null )
			this.thread = null;
		this.thread = new Thread( this.task );
		if ( this.thread != null && !this.thread.isAlive() )
			this.thread.start();
	}
	
	HeartbeatState state;
	public final void setListener(HeartbeatListener listener)
	{
		this.state.listener = listener;
	}
}
