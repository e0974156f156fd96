/*
 * Callback that HeartbeatTask invokes once per run, on the task's thread.
 */
package dallaTo;

public interface HeartbeatListener {
	/** 
	 * 在后台线程中被调用
	 */
	public void onHeartbeat();
}
