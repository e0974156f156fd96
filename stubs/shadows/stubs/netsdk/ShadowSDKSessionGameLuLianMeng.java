package stubs.netsdk;

import dallaTo.SDKSessionGameLuLianMeng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native netsdk library (Robolectric shadow of dallaTo.SDKSessionGameLuLianMeng):
 * a session with the game service of NetsdkServer, which keeps the scores and answers the board
 * as [int n] then n x [short name length][name][int score], highest first.
 */
@Implements(SDKSessionGameLuLianMeng.class)
public class ShadowSDKSessionGameLuLianMeng extends ShadowSDKSession {

    private boolean connected;

    private boolean shaken;

    private NetsdkServer.Account user;

    @Implementation
    protected void connect(long handle, byte[] host, int port) {
        if (host == null || host.length == 0) {
            fail("no host");
        } else if (!NetsdkServer.reach()) {
            fail("network unreachable");
        } else if (port != NetsdkServer.GAME_PORT) {
            fail("connection refused on port " + port);
        } else {
            connected = true;
        }
    }

    @Implementation
    protected void handShake(long handle) {
        if (!connected) {
            fail("not connected");
        } else if (!NetsdkServer.reach()) {
            fail("network unreachable");
        } else {
            shaken = true;
        }
    }

    /** Takes the user id and the session key of that user's last login. */
    @Implementation
    protected void uuidLogin(long handle, int uid, byte[] uuid) {
        if (!shaken) {
            fail("no handshake");
            return;
        }
        if (!NetsdkServer.reach()) {
            fail("network unreachable");
            return;
        }
        user = NetsdkServer.checkSession(uid, uuid);
        if (user == null) {
            fail("login refused");
        }
    }

    @Implementation
    protected void levelScoreSet(long handle, int level, int score) {
        if (user == null) {
            fail("not logged in");
        } else if (!NetsdkServer.reach()) {
            fail("network unreachable");
        } else {
            NetsdkServer.setScore(level, user, score);
        }
    }

    @Implementation
    protected byte[] levelScoreBoardGet(long handle, int level) {
        if (user == null) {
            fail("not logged in");
            return null;
        }
        if (!NetsdkServer.reach()) {
            fail("network unreachable");
            return null;
        }
        return NetsdkServer.board(level);
    }

    @Implementation
    protected void sessionExit(long handle) {
        connected = false;
        shaken = false;
        user = null;
    }

    @Implementation
    protected void finalize(long handle) {
    }
}
