package stubs.netsdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the game's login and score servers behind the native netsdk library, which this
 * build doesn't have. It lives in the JVM (static state) and is reached through the shadows of the
 * dallaTo session classes. It keeps the accounts (nickname -> user id and device key), the
 * session key a login hands out, and the best score of each user per level, for as long as one
 * Robolectric application lives (one test, or one start run).
 */
final class NetsdkServer {

    /** The port SDKSessionLogin.connectLoginServer dials. */
    static final int LOGIN_PORT = 5040;

    /** The one service the login server hands on, and its port. */
    static final String GAME_SERVICE = "serviceGameLuLianMeng";

    /** 0x00001400: the client joins the port's bytes as signed values, so each stays below 0x80. */
    static final int GAME_PORT = 0x1400;

    static final class Account {
        final int id;
        final byte[] name;
        final byte[] deviceKey;
        byte[] sessionKey;

        Account(int id, byte[] name, byte[] deviceKey) {
            this.id = id;
            this.name = name;
            this.deviceKey = deviceKey;
        }
    }

    private static final Map<String, Account> byName = new HashMap<>();
    private static final Map<Integer, Account> byId = new HashMap<>();
    /** level -> (user id -> best score), in the order the users first scored. */
    private static final Map<Integer, Map<Integer, Integer>> scores = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static int lastId;
    private static Object application;

    private NetsdkServer() {
    }

    /** False when the device has no connected network: then no request gets an answer. */
    static boolean reach() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Starts empty for each new application: Robolectric makes one per test. */
    private static void follow() {
        Object current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            byName.clear();
            byId.clear();
            scores.clear();
            lastId = 0;
        }
    }

    /** A new account, or null when the nickname is taken. */
    static synchronized Account register(byte[] name, byte[] deviceKey) {
        follow();
        String key = new String(name, StandardCharsets.UTF_8);
        if (byName.containsKey(key)) {
            return null;
        }
        // User ids travel in the same signed-byte form as the port.
        do {
            lastId++;
        } while (!bytesBelow0x80(lastId));
        Account account = new Account(lastId, name.clone(), deviceKey.clone());
        byName.put(key, account);
        byId.put(account.id, account);
        return account;
    }

    /** The account with this nickname and device key, with a fresh session key; else null. */
    static synchronized Account login(byte[] name, byte[] deviceKey) {
        follow();
        return open(byName.get(new String(name, StandardCharsets.UTF_8)), deviceKey);
    }

    /** The account with this id and device key, with a fresh session key; else null. */
    static synchronized Account login(int id, byte[] deviceKey) {
        follow();
        return open(byId.get(id), deviceKey);
    }

    /** The account that holds this session key from its last login; else null. */
    static synchronized Account checkSession(int id, byte[] sessionKey) {
        follow();
        Account account = byId.get(id);
        if (account == null || account.sessionKey == null || !Arrays.equals(account.sessionKey, sessionKey)) {
            return null;
        }
        return account;
    }

    /** Keeps the user's best score of the level. */
    static synchronized void setScore(int level, Account account, int score) {
        follow();
        Map<Integer, Integer> board = scores.computeIfAbsent(level, l -> new LinkedHashMap<>());
        Integer old = board.get(account.id);
        if (old == null || score > old) {
            board.put(account.id, score);
        }
    }

    /** The level's board, highest first: [int n] then n x [short name length][name][int score]. */
    static synchronized byte[] board(int level) {
        follow();
        List<Map.Entry<Integer, Integer>> rows = new ArrayList<>();
        Map<Integer, Integer> board = scores.get(level);
        if (board != null) {
            rows.addAll(board.entrySet());
        }
        // A stable sort keeps the earlier scorer first on a tie.
        rows.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(rows.size());
            for (Map.Entry<Integer, Integer> row : rows) {
                byte[] name = byId.get(row.getKey()).name;
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(row.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Big-endian int followed by the given bytes. */
    static byte[] withInt(int value, byte[] tail) {
        byte[] out = new byte[4 + tail.length];
        out[0] = (byte) (value >>> 24);
        out[1] = (byte) (value >>> 16);
        out[2] = (byte) (value >>> 8);
        out[3] = (byte) value;
        System.arraycopy(tail, 0, out, 4, tail.length);
        return out;
    }

    private static Account open(Account account, byte[] deviceKey) {
        if (account == null || deviceKey == null || !Arrays.equals(account.deviceKey, deviceKey)) {
            return null;
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            key.append(String.format("%02x", random.nextInt(256)));
        }
        account.sessionKey = key.toString().getBytes(StandardCharsets.US_ASCII);
        return account;
    }

    private static boolean bytesBelow0x80(int value) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (((value >>> shift) & 0xFF) >= 0x80) {
                return false;
            }
        }
        return true;
    }
}
