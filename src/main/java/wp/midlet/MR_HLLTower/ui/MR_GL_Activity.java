/*
 * Game activity that shows a GameSurfaceView and binds a newly created GameScreen to the GameView
 * singleton, to which all key events are forwarded. onCreate also registers CallStateListener,
 * turns off the keyguard, keeps the screen on and records the screen size that GameSurfaceView
 * uses for touch scaling. onPause and onResume re-enable and disable the keyguard and pause or
 * resume the GL view. A carrier code derived from the SIM subscriber ID, together with the static
 * viewChanged flag, decides whether onResume pauses the GL view again. Account results are saved
 * into AccountData and refresh the rank UI.
 */
package wp.midlet.MR_HLLTower.ui;

import app.game.AccountData;
import app.game.GameScreen;
import app.screen2.RankScreen;

import com.valvotia.activity_other.Activity_GetAccount;
import com.valvotia.ui.LoadingDialog;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.MM.R;

/**
 * 游戏activity。
 *
 */
public class MR_GL_Activity extends Activity {
    /**自己。*/
    public static MR_GL_Activity instance;

    /**声音管理器*/
    public static AudioManager audioManager;

    /**屏宿管理器*/
    public static KeyguardManager keyguardManager;
    /**屏宿锁。*/
    public static KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Carrier code cached once in onCreate; getCarrierType lists its values.
     */
    public static byte carrierType;
    /**
     * Real display size in pixels, read in onCreate; GameSurfaceView divides these by 800 and 480
     * to scale touches.
     */
    public int screenWidth;
    public int screenHeight;

    public Vibrator vibrator;
    public Handler handler;

    TelephonyManager telephonyManager;
    private CallStateListener callStateListener;


    /**
     * Set by changeView and cleared by refreshForCarrier. With carrier code 1, a true value makes
     * onResume pause the GL view again.
     */
    public static boolean viewChanged = false;
    public View currentView;

    public LoadingDialog loadingDialog;

    private GLSurfaceView glView;

    private Runnable dialogTask = new GlDialogRunnable(this);



    /**
     * Maps the subscriber ID prefix to a code: 1 for three prefixes, 2 and 3 for one prefix each,
     * otherwise -1. It also returns -1 when the telephony service or the subscriber ID is null.
     * For example, an ID starting with 46007 gives 1.
     */
    public final byte getCarrierType() {
        byte by = -1;
        if (this.telephonyManager != null) {
            String str = telephonyManager.getSimOperatorName();
            String str2 = telephonyManager.getSimOperator();

            String str3 = telephonyManager.getSubscriberId();

            if (str3 != null) {
                if ((str3.startsWith("46000")) || (str3.startsWith("46002")) || (str3.startsWith("46007"))){
                    by = 1;
                } else if (str3.startsWith("46001")){
                    by = 2;
                } else if (str3.startsWith("46003")){
                    by = 3;
                }
            }
        }
        return by;
    }

    /** 打开账号界面，结果在 onActivityResult 中处理。 */
    public final void startAccountActivity(int defaulttype) {
        Intent intent = new Intent();
        intent.putExtra("from", defaulttype);
        intent.setClass(this, Activity_GetAccount.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.open, R.anim.open);
    }





    /**
     * Code 1 clears viewChanged, so a later onResume leaves the GL view running. Code 3 resumes
     * the GL view now, and other codes change nothing. Each getCarrierType call reads the
     * subscriber ID again.
     */
    public final void refreshForCarrier() {
        if (getCarrierType() == 1) {
            viewChanged = false;
        } else {
            if (getCarrierType() == 3) {
                glView.onResume();
            }
        };
    }


    /**
     * Returns true as soon as any reported network is CONNECTED. Returns false when the service or
     * the list is null, or when no network is connected.
     */
    public final boolean isNetworkConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return isConnected;
    }

    /**
     * Only records the view and raises viewChanged; nothing here displays the view.
     */
    public void changeView(View v) {
        viewChanged = true;
        currentView = v;
    }


    /**
     * Reads the MAC address from the current Wi-Fi connection info each time it is called.
     */
    public final String getMacAddress2()
    {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String str = wifiInfo.getMacAddress();
        return str;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 4 and 5 both store userName as the token and userID (0 if absent) as the slot,
        // then save the account. Code 4 then opens the rank popup, and code 5 rebuilds
        // GameScreen's rank panel. data must be non-null for these codes.
        if(resultCode == 4){
            int userID = data.getIntExtra("userID", 0);
            String userName = data.getStringExtra("userName");
            System.out.println(userName);
            AccountData.getInstance().setToken(userName);
            AccountData.getInstance().setSlot(userID);
            AccountData.getInstance().saveAccount();

            if (RankScreen.instance != null){
                RankScreen.instance.showRankPopup();
            }
        }else if(resultCode == 5){
            int userID = data.getIntExtra("userID", 0);
            String userName = data.getStringExtra("userName");
            System.out.println(userName);
            AccountData.getInstance().setToken(userName);
            AccountData.getInstance().setSlot(userID);
            AccountData.getInstance().saveAccount();

            if (GameScreen.instance != null){
                GameScreen.instance.buildRankPanel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because CallStateListener, GameSurfaceView and GlDialogRunnable reach this
        // activity through instance.
        instance = this;

        glView = new GameSurfaceView(this);
        GameView gameView = new GameView(this);


        // Any earlier GameScreen is replaced, so each activity creation starts with a new screen
        // bound to GameView.
        if (GameScreen.instance != null){
            GameScreen.instance = null;
        }
        GameScreen.instance = new GameScreen();
        GameView.getInstance().setDisplayable(GameScreen.instance);

        handler = new Handler();

        // Telephony setup failures are swallowed. telephonyManager may then stay null, and
        // getCarrierType returns -1.
        try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            callStateListener = new CallStateListener();
            telephonyManager.listen(callStateListener, 32);
        } catch (Exception e) {
            e.toString();
        }

        // Runs after the telephony service is fetched, because getCarrierType returns -1 without
        // it.
        carrierType = getCarrierType();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard stays disabled while this activity is in front; onPause re-enables it and
        // onResume disables it again.
        keyguardLock = keyguardManager.newKeyguardLock("");
        keyguardLock.disableKeyguard();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display display = getWindowManager().getDefaultDisplay();
        // Read before the GL view is set as content, so touch scaling has the size before any
        // touch can arrive.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        setContentView(glView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the GameView singleton, not to the GL surface.
        return GameView.getInstance().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return GameView.getInstance().onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return GameView.getInstance().onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The keyguard is re-enabled before the superclass pause. The GL thread is then paused and
        // the renderer hides its displayable.
        keyguardLock.reenableKeyguard();
        super.onPause();
       
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyguardLock.disableKeyguard();

        glView.onResume();
        // With carrier code 1 and viewChanged set, onPause is called directly right after
        // resuming. This re-enables the keyguard and pauses the GL view again while the activity
        // stays in front.
        if(getCarrierType() == 1){
            if (viewChanged){
                onPause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the call listener so that call-state changes stop reaching this activity's
        // lifecycle methods.
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

}
