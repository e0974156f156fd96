package stubs.netsdk;

import dallaTo.SDKSession;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native netsdk library (Robolectric shadow of dallaTo.SDKSession): the error
 * state of one session. A failed step sets it; errorClear resets it.
 */
@Implements(SDKSession.class)
public class ShadowSDKSession extends ShadowSDKObject {

    private boolean failed;

    private String error = "";

    protected final void fail(String why) {
        failed = true;
        error = why;
    }

    @Implementation
    protected boolean bad(long handle) {
        return failed;
    }

    @Implementation
    protected byte[] message(long handle) {
        return error.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void errorClear(long handle) {
        failed = false;
        error = "";
    }
}
