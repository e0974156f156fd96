/*
 * Reads the service's current state at run time and notifies its listener once, doing nothing when
 * no listener is set.
 */
package dallaTo;

final class HeartbeatTask implements Runnable {
	final HeartbeatService service;
    HeartbeatTask(HeartbeatService service) {
        this.service = service;
    }
    public final void run () {
        HeartbeatState hs = service.state;
        if (hs.listener != null)
            hs.listener.onHeartbeat();
    }
}
