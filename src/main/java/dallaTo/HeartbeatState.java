/*
 * Mutable holder for the listener that the heartbeat task reads when it runs.
 */
package dallaTo;

public final class HeartbeatState {
	HeartbeatListener listener;
}
