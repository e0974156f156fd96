/*
 * Drives the account screen as the game launches it for a result. The game starts it, the test
 * types a nickname, taps login and waits for its worker thread. The Wi-Fi hardware address set in
 * the shadow WifiManager gives each simulated device its identity, and a registered nickname is
 * tied to it. Opened from 0, the screen returns result 4; opened from 1, it returns 5, and the
 * game then fetches the ranking board into GameScreen's rank statics.
 */
package com.valvotia.activity_other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import app.battle.Triple;
import app.game.AccountData;
import app.game.GameScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import wp.midlet.MR_HLLTower.MM.R;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** The account screen's login or registration and the ranking board, over the netsdk stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineTest {
    /**
     * Built fresh before each test; the account screen's intents are started from it and results
     * are returned to it.
     */
    private MR_GL_Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        // Token and slot are cleared so every test begins unregistered.
        AccountData.getInstance().setToken(null);
        AccountData.getInstance().setSlot(0);
    }

    @Test
    public void newNicknameRegistersThenLogsInFromTheSameDeviceOnly() throws Exception {
        onDevice("02:00:00:00:00:01");
        Intent request = openAccount(0);
        Activity_GetAccount screen = submit(request, "player1");
        assertTrue(screen.isFinishing());
        // Result 4 carries the new positive user id. Handing it back to the game saves the
        // nickname and id, which a fresh load then reads.
        assertEquals(4, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        int id = result.getIntExtra("userID", 0);
        assertTrue(id > 0);
        shadowOf(game).receiveResult(request, 4, result);
        AccountData saved = new AccountData();
        saved.loadAccount();
        assertEquals("player1", saved.getToken());
        assertEquals(id, saved.getSlot());

        // The same nickname on the same device logs in again and returns the same id.
        screen = submit(openAccount(0), "player1");
        assertEquals(4, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra("userID", 0));

        // On another device the same nickname is refused: the screen stays open and shows the
        // failure toast.
        onDevice("02:00:00:00:00:02");
        screen = submit(openAccount(0), "player1");
        assertFalse(screen.isFinishing());
        assertEquals("注册昵称失败,昵称已存在或不合法,请更换昵称再次尝试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeByteNicknameIsRefused() throws Exception {
        // A three-byte nickname is refused before any work starts, so neither the worker thread
        // nor the progress dialog is created.
        Activity_GetAccount screen = submit(openAccount(0), "abc");
        assertFalse(screen.isFinishing());
        assertNull(screen.worker);
        assertNull(screen.progressDialog);
        assertEquals("昵称长度不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkIsRefusedBeforeTheLogin() throws Exception {
        // Every network reported by ConnectivityManager is marked disconnected, so the
        // connectivity check fails before the login.
        for (NetworkInfo network : ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Activity_GetAccount screen = submit(openAccount(0), "player1");
        assertNull(screen.worker);
        assertNull(screen.progressDialog);
        assertEquals("未连接网络,请确定网络连接后重试!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hubBoardListsTheHigherScoreFirst() throws Exception {
        // Level 1's score is taken from the third Triple value: 350 for player1, then 500 for
        // player2. The board is ordered high to low. rankOwn is 0 because the current player,
        // player2, heads it.
        GameScreen.rankLevel = 1;
        onDevice("02:00:00:00:00:01");
        GameScreen.levelDataTable.put(1, new Triple(3, 1, 350));
        registerFromHub("player1");
        assertArrayEquals(new String[]{"player1"}, GameScreen.rankNames);

        onDevice("02:00:00:00:00:02");
        GameScreen.levelDataTable.put(1, new Triple(3, 1, 500));
        registerFromHub("player2");
        assertArrayEquals(new String[]{"player2", "player1"}, GameScreen.rankNames);
        assertArrayEquals(new int[]{500, 350}, GameScreen.rankScores);
        assertEquals(0, GameScreen.rankOwn);
    }

    /** The account screen opened from the ranking panel (1): its result 5 fetches the board. */
    private void registerFromHub(String nickname) throws Exception {
        // Cleared again so each call registers a new account instead of reusing the previous one.
        AccountData.getInstance().setToken(null);
        AccountData.getInstance().setSlot(0);
        Intent request = openAccount(1);
        Activity_GetAccount screen = submit(request, nickname);
        assertEquals(5, shadowOf(screen).getResultCode());
        shadowOf(game).receiveResult(request, 5, shadowOf(screen).getResultIntent());
        // The board is fetched off the main thread; polling 500 times 10 ms waits at most 5
        // seconds for rankReady.
        for (int i = 0; i < 500 && !GameScreen.rankReady; i++) {
            Thread.sleep(10);
        }
        assertTrue(GameScreen.rankReady);
    }

    private void onDevice(String mac) {
        // A new WifiInfo with the given address is installed as the connection info that the
        // account screen reads.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private Intent openAccount(int from) {
        // The started intent is kept as the request, so it can be passed to the screen and later
        // to receiveResult.
        game.startAccountActivity(from);
        return shadowOf(game).getNextStartedActivityForResult().intent;
    }

    /** The nickname typed and the login button tapped; waits for the login thread. */
    private Activity_GetAccount submit(Intent request, String nickname) throws Exception {
        // The screen is built from the request intent, so it sees which panel opened it.
        Activity_GetAccount screen = Robolectric.buildActivity(Activity_GetAccount.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.editText1)).setText(nickname);
        screen.findViewById(R.id.button1).performClick();
        // worker stays null when the input is refused before login, so there is nothing to join.
        // Otherwise the join waits up to 5 seconds, and the idle then runs the toasts and finish
        // posted to the main looper.
        if (screen.worker != null) {
            screen.worker.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
