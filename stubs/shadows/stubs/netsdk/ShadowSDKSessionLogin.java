package stubs.netsdk;

import dallaTo.SDKSessionLogin;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native netsdk library (Robolectric shadow of dallaTo.SDKSessionLogin): a
 * session with the login server NetsdkServer. It answers in the byte layouts SDKSessionLogin
 * reads: login [int user id][session key], service switch [int port][host].
 */
@Implements(SDKSessionLogin.class)
public class ShadowSDKSessionLogin extends ShadowSDKSession {

    private String host;

    private boolean shaken;

    private NetsdkServer.Account user;

    @Implementation
    protected void connect(long handle, byte[] host, int port) {
        if (host == null || host.length == 0) {
            fail("no host");
        } else if (!NetsdkServer.reach()) {
            fail("network unreachable");
        } else if (port != NetsdkServer.LOGIN_PORT) {
            fail("connection refused on port " + port);
        } else {
            this.host = new String(host, StandardCharsets.UTF_8);
        }
    }

    @Implementation
    protected void handShake(long handle, byte[] pubKey, byte[] gateKey) {
        if (host == null) {
            fail("not connected");
        } else if (!NetsdkServer.reach()) {
            fail("network unreachable");
        } else if (pubKey == null || pubKey.length == 0 || gateKey == null || gateKey.length == 0) {
            fail("handshake refused");
        } else {
            shaken = true;
        }
    }

    /** An unknown nickname or device still answers four bytes (user id 0), with the error set. */
    @Implementation
    protected byte[] userLogin(long handle, byte[] name, byte[] pass) {
        if (!ready()) {
            return new byte[4];
        }
        NetsdkServer.Account account = name == null ? null : NetsdkServer.login(name, pass);
        if (account == null) {
            fail("unknown nickname or device");
            return new byte[4];
        }
        user = account;
        return NetsdkServer.withInt(account.id, account.sessionKey);
    }

    @Implementation
    protected byte[] userLogin(long handle, int id, byte[] pass) {
        if (!ready()) {
            return null;
        }
        NetsdkServer.Account account = NetsdkServer.login(id, pass);
        if (account == null) {
            fail("unknown user id or device");
            return null;
        }
        user = account;
        return account.sessionKey.clone();
    }

    /** The game service is reached on the host this session connected to. */
    @Implementation
    protected byte[] serviceSwitch(long handle, byte[] name, int get) {
        if (!ready()) {
            return null;
        }
        if (user == null) {
            fail("not logged in");
            return null;
        }
        if (name == null || !NetsdkServer.GAME_SERVICE.equals(new String(name, StandardCharsets.UTF_8))) {
            fail("unknown service");
            return null;
        }
        return NetsdkServer.withInt(NetsdkServer.GAME_PORT, host.getBytes(StandardCharsets.UTF_8));
    }

    /** -1 when the nickname is taken or empty. */
    @Implementation
    protected int userRegister(long handle, byte[] name, byte[] pass, byte[][] out, byte[][] gameDat) {
        if (!ready()) {
            return -1;
        }
        if (name == null || name.length == 0 || pass == null || pass.length == 0) {
            fail("invalid nickname");
            return -1;
        }
        NetsdkServer.Account account = NetsdkServer.register(name, pass);
        if (account == null) {
            fail("nickname taken");
            return -1;
        }
        return account.id;
    }

    @Implementation
    protected void sessionExit(long handle) {
        host = null;
        shaken = false;
        user = null;
    }

    @Implementation
    protected void finalize(long handle) {
    }

    /** A request goes out only after the handshake, and takes a round trip. */
    private boolean ready() {
        if (!shaken) {
            fail("no handshake");
            return false;
        }
        if (!NetsdkServer.reach()) {
            fail("network unreachable");
            return false;
        }
        return true;
    }
}
