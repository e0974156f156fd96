/*
 * Activity that hosts the game through an AppRunner created by reflection from
 * app.game.GameMidlet, and shows the GameView that DisplayManager holds for that runner. Lifecycle
 * callbacks drive the runner: onResume starts it, onPause and onStop pause it, and onDestroy
 * destroys it once, guarded by the finishing flag, then ends the process. Key events go to the
 * same GameView, except that key code 4 is swallowed. The activity also shares text to Tencent
 * Weibo: share authorizes first through AuthHelper and ShareAuthListener, and once authorized
 * opens ReAddActivity, whose result codes onActivityResult turns into toasts.
 */
package wp.midlet.MR_HLLTower.ui;

import com.valvotia.ui.LoadingDialog;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.ReAddActivity;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import wp.display.DisplayManager;
import wp.display.view.GameView;

/**
 * 本地activity
 *
 */
public class MR_LOLTower_Activity extends Activity {
    /**自己。*/
    public static MR_LOLTower_Activity instance;

    /**声音管理器*/
    public static AudioManager audioManager;

    /**屏宿管理器*/
    public static KeyguardManager keyguardManager;
    /**屏宿锁。*/
    public static KeyguardManager.KeyguardLock keyguardLock;
    public int screenWidth;
    public int screenHeight;

    public Vibrator vibrator;
    public Handler handler;

    /**
     * Static, so a recreated activity still sees the runner from the latest successful onCreate.
     * It is not assigned when the reflective creation throws.
     */
    private static AppRunner appHost;
    /**
     * Set by finishApp and onDestroy so that the runner's destroy() runs at most once per
     * teardown; onResume clears it.
     */
    private boolean finishing;
    /**
     * When true, onDestroy kills this process by its pid.
     */
    private boolean killProcessOnExit = true;
    /**
     * Guards hideSoftKeyboard: hiding is requested only while this flag is true.
     */
    private boolean softKeyboardVisible;



    /**
     * Set at construction, before onCreate, so LoadingDialogRunnable can use it as the dialog
     * context.
     */
    public MR_LOLTower_Activity() {
        instance = this;
    }

    /**
     * Hides the input method using the window token of the runner's GameView, then clears
     * softKeyboardVisible. When the flag is already false, it only prints a message.
     */
    private void hideSoftKeyboard()
    {
        Configuration configuration = getBaseContext().getResources().getConfiguration();

        if (softKeyboardVisible)
        {
            GameView gameView = DisplayManager.getInstance(appHost).getGameView();

            InputMethodManager localInputMethodManager =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            boolean active = localInputMethodManager.isActive(gameView);

            localInputMethodManager.hideSoftInputFromWindow(gameView.getWindowToken(), 0);

            active = localInputMethodManager.isActive(gameView);

            Configuration conf2 = getBaseContext().getResources().getConfiguration();

            softKeyboardVisible = false;
        }
        else
        {
            System.out.println("Canceling the hiding of the softkeyboard as it is not visible anyway.");
        }
    }


    /**
     * finishing is set before onDestroy runs, so this path skips the runner's destroy() and goes
     * straight to clearing DisplayManager and ending the process. Called by AppRunner.detach and
     * by a failed onCreate.
     */
    public final void finishApp()
    {
        if (!finishing)
        {
            finishing = true;

            onDestroy();

            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 toast a success or failure message for the repost. Code 3 marks sharing as
        // authorized and posts shareTask, which calls share again with shareContent. Code 4 toasts
        // the returned userName.
        if(resultCode == 1){
            Toast.makeText(this, "转播成功", 400).show();
        }else if(resultCode == 2){
            Toast.makeText(this, "转播失败", 400).show();
        }else if(resultCode == 3){
            authorized = true;
            instance.handler.post(shareTask);
        }else if(resultCode == 4){
            String userName = data.getStringExtra("userName");
            System.out.println(userName);
            Toast.makeText(this, userName, 400).show();
        }
    }

    public LoadingDialog loadingDialog;

    private Runnable showDialogTask = new LoadingDialogRunnable(this);

    /**
     * Set true in onStop and false in onPause.
     */
    public boolean stopped = false;

    /**
     * Empty, so the back button never finishes this activity.
     */
    @Override
    public void onBackPressed() {
    }


    public final void resetSoftKeyboard()
    {
        hideSoftKeyboard();
        softKeyboardVisible = false;
    }

    /**
     * Apart from the superclass call, only local reads happen here; any exception is swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration localConfiguration) {
        try {
            super.onConfigurationChanged(localConfiguration);
            String str = localConfiguration.locale.getLanguage();
            int i = this.getResources().getConfiguration().orientation;
            if (i != 2)
                i = this.getResources().getConfiguration().orientation;
        } catch (Exception localException) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // System services are cached in static fields shared with the rest of the game;
        // AppRunner.detach clears audioManager.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("");
        keyguardLock.disableKeyguard();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // Created before the runner starts, because onActivityResult posts the share retry on
        // instance.handler.
        handler = new Handler();
        try
        {
            // The loaded class must have a no-argument constructor and extend AppRunner, and its
            // constructor also sets AppRunner.instance. attach lets detach close this activity
            // later.
            appHost = (AppRunner)Class.forName("app.game.GameMidlet").newInstance();

            appHost.attach(this);
            View view = GameView.forActivity(appHost);

            setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }
        catch (Exception localException)
        {
            // Any failure, including a missing class or a failed cast, ends the activity through
            // finishApp.
            localException.printStackTrace();
            finishApp();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Order of teardown: hide the keyboard while the GameView still exists, call the
        // superclass, drop the DisplayManager singleton, destroy the runner unless finishing is
        // set, then end the process.
        hideSoftKeyboard();

        super.onDestroy();

        DisplayManager localDisplayManager = DisplayManager.getInstance(appHost);

        DisplayManager.clearInstance();

        // On a first teardown, finishing is false, so destroy() runs once. finishApp sets the flag
        // beforehand, so destroy() is skipped on that path.
        if (!finishing)
        {
            finishing = true;
            try {
                AppRunner localAppRunner =
                        appHost;

                // destroy() 未声明 AppException，保留此分支使 catch 可编译。
                if (false) {
                    throw (AppException) null;
                }
                localAppRunner.destroy();
            } catch (AppException localAppException) {
            }
        }
        // Killing by pid ends the process here; System.exit ends it when killProcessOnExit is
        // false.
        if (killProcessOnExit)
        {
            Process.killProcess(Process.myPid());
        }

        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
    {
        int i = 0;
        // Key code 4 is consumed and never reaches the game view; all other codes go to
        // DisplayManager's GameView.
        if (paramInt == 4)
            i = 1;

        if (i != 0)
            return true;
        DisplayManager localDisplayManager = DisplayManager.getInstance(appHost);

        return localDisplayManager.getGameView().onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    public boolean onKeyMultiple(int paramInt1, int paramInt2, KeyEvent paramKeyEvent)
    {
        GameView localGameView = DisplayManager.getInstance(appHost)
                .getGameView();

        return localGameView.onKeyMultiple(paramInt1, paramInt2, paramKeyEvent);
    }

    @Override
    public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent)
    {
        return DisplayManager.getInstance(appHost)
          .getGameView()
                .onKeyUp(paramInt, paramKeyEvent);
    }

    @Override
    protected void onPause()
    {
        stopped = false;
        // Errors from the runner's pause are printed, not thrown, so the keyguard is still
        // re-enabled and super.onPause still runs.
        try
        {
            hideSoftKeyboard();

            AppRunner localAppRunner = appHost;

            localAppRunner.pause();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }

        keyguardLock.reenableKeyguard();

        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        keyguardLock.disableKeyguard();

        // The content view is set again on every resume from DisplayManager's current GameView.
        setContentView(DisplayManager.getInstance(appHost).getGameView());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Cleared so that a later onDestroy not reached through finishApp destroys the runner
        // again.
        finishing = false;
        try
        {
            // start() runs on every resume, so the runner must handle repeated starts after
            // pauses; failures are only printed.
            AppRunner localAppRunner = appHost;

            localAppRunner.start();
        }
        catch (Exception localException)
        {
            System.out.println("starApp() failed: " + localException);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        stopped = true;

        hideSoftKeyboard();

        // Called outside a try, so an exception from pause() propagates here. On a normal stop the
        // runner is paused twice, once from onPause and once here.
        appHost.pause();

        super.onStop();
    }


    /**
     * Text used by the retry paths: RetryShareRunnable and ShareAuthListener pass this field, not
     * the argument given to share.
     */
    public String shareContent;

    //分享到腾讯微博，未授权时先进行授权。


    private Runnable shareTask = new RetryShareRunnable(this);

    /**
     * Set by ShareAuthListener.onAuthPassed and by result code 3.
     */
    boolean authorized = false;

    /**
     * When not authorized, reads APP_KEY and APP_KEY_SEC from the SDK config (APP_KEY must parse
     * as a long), registers ShareAuthListener with the application context and starts
     * authorization; content is unused on this branch. When authorized, opens ReAddActivity under
     * request code 0 with content, plus pic_url when a screenshot path exists.
     */
    public final void share(String content){

        if (!authorized){
            long appKey = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
            String appKeySec = Util.getConfig().getProperty("APP_KEY_SEC");


            Context context = getApplicationContext();
            AuthHelper.register(MR_LOLTower_Activity.this, appKey, appKeySec, new ShareAuthListener(this, context));

            String callbackUrl = "";
            AuthHelper.auth(MR_LOLTower_Activity.this, callbackUrl);
        }
        else{
            Intent intent = new Intent(this, ReAddActivity.class);
            Bundle b = new Bundle();
            b.putString("content", content);
            if (GameView.lastScreenshotPath != null){
                b.putString("pic_url", GameView.lastScreenshotPath);
            }
            intent.putExtras(b);
            startActivityForResult(intent, 0);
        }
    }
}
