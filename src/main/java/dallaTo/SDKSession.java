/*
 * Wraps the native session's error state: each method passes nativeHandle to a native call to
 * test, print or reset the error.
 */
package dallaTo;

public class SDKSession extends SDKObject{
	private native boolean bad(long handle);
	public final boolean isBad() {
		return bad(nativeHandle);
	}
	
	private native byte[] message(long handle);
	public final void printErrorMessage() {
		// The native bytes are decoded with the platform default charset.
		String s = new String(message(nativeHandle));
		System.out.println(s);
	}

	private native void errorClear(long handle);
	/**
	 * 清空错误状态
	 */
	public final void clearError() {
		errorClear(nativeHandle);
	}
}
