package stubs.netsdk;

import dallaTo.SDKObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native netsdk library (Robolectric shadow of dallaTo.SDKObject): the library
 * is not loaded, its calls are answered by the session shadows and NetsdkServer.
 */
@Implements(SDKObject.class)
public class ShadowSDKObject {

    /** Replaces the static initialiser, whose only work is System.loadLibrary("netsdk"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** No native object is ever held. */
    @Implementation
    protected void finalize(long handle) {
    }
}
