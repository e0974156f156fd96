/*
 * Loads the netsdk native library when the class loads and releases a nonzero native handle at
 * finalization, zeroing it so a second call skips the release.
 */
package dallaTo;

public class SDKObject {
	static {
		System.loadLibrary("netsdk");
	}
	protected long nativeHandle;

	public void finalize() {
		System.out.println("finalize java");
		if (nativeHandle != 0) {
			finalize(nativeHandle);
			nativeHandle = 0;
		}
	}
	
	public native void finalize(long handle);
}
