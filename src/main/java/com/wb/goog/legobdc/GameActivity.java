/*
 * Runs a native game inside an Android activity, first making sure its expansion (OBB) files are
 * present. onCreate reads version and size values from obb_info.xml or an embedded default and
 * checks the standard and a fallback obb path. It then either starts the downloader service with a
 * progress screen, or builds the GL view and hands paths, assets, command line and device strings
 * to the native Fusion layer. The m_downloadUIInitialised flag chosen there decides which
 * lifecycle code runs afterwards, because mGLView exists only on the game path. When the
 * downloader reports completion the activity recreates itself, so onCreate runs again and takes
 * the game path.
 */
package com.wb.goog.legobdc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.kontagent.Kontagent;
import com.synotra.LEGOgame.ExpansionFile;
import com.synotra.LEGOgame.Fusion;
import com.synotra.LEGOgame.GPlusLogin;
import com.synotra.LEGOgame.GameFlurry;
import com.synotra.LEGOgame.GameGLSurfaceView;
import com.synotra.LEGOgame.GameIAP;
import com.synotra.LEGOgame.GameKontagent;
import com.synotra.LEGOgame.SampleDownloaderService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GameActivity extends Activity implements SurfaceHolder.Callback, IDownloaderClient
{
    private static String TAG = "GameActivity";
    
    private SurfaceView m_surfaceView;
    /**
     * The activity registers itself as this holder's callback in onCreate; the three surface
     * callbacks at the end of the class only log.
     */
    private SurfaceHolder m_surfaceHolder;
    
    /**
     * Created by GameVideoPlayer only on the game path of onCreate; on API 19 and above it gets
     * the same immersive flags that SetFullScreenMode gives the GL view.
     */
    private TextureView mVideoTextureView;

    /**
     * Exists only when no download UI was set up, so every lifecycle method that touches it first
     * checks that m_downloadUIInitialised is false.
     */
    private GLSurfaceView mGLView;
    
    // Load the game's native library on application startup.
    static {
        // The static initializer runs once per process, when the class is first initialized;
        // onDestroy ends the process so the next launch loads the library again.
        System.loadLibrary("LEGO_SH1");
    }
    
    /**
     * Filled from Settings.Secure in onCreate and handed out by getAndroidId; it is null before
     * onCreate has run.
     */
    private String m_AndroidId;

    // GDB processes
    Process _gdbProcess;

    /**
     * Launches gdbserver from the app's lib directory, attached to this process's own pid and
     * listening on TCP port 5039. The process handle is kept so onDestroy can kill it. On
     * IOException only a log line is written and _gdbProcess stays null.
     */
    private void startGdbServer()
    {
        _gdbProcess = null;
        try
        {
            // getFilesDir().getParent() is the app's data directory, so the binary is expected in
            // its lib subdirectory; stderr is merged into stdout.
            _gdbProcess = new ProcessBuilder().command(getFilesDir().getParent() + "/lib/gdbserver",
                                                       "tcp:5039",
                                                       "--attach",
                                                       "" + android.os.Process.myPid())
            .redirectErrorStream(true).start();

            Log.i(TAG, "Starting GdbServer:" + _gdbProcess);

        }
        catch (IOException ioe)
        {
            Log.e(TAG, "IOException failed to start gdbserver");
        }
    }
    
    /**
     * Walks the APK's assets and registers each file with Fusion.addAPKEntry as an entry of the
     * APK at sourceDir, with its byte length and start offset. A path counts as a directory when
     * openFd throws, and then it is recursed into. The skip test compares the whole path, so only
     * top-level names are skipped. Example: from the root "" the entry "sounds" becomes path
     * "sounds", openFd fails, and the recursive call returns at once; a nested "data/sounds" is
     * not skipped.
     */
    private void addAssetDirectoryContents_Recursive(Context ctx, AssetManager assetMan, String assetFileDirectory)
    {
        if (assetFileDirectory.equals(".svn") ||
               assetFileDirectory.equals("webkit") ||
                assetFileDirectory.equals("images") ||
                assetFileDirectory.equals("sounds"))
            return ;
        
        try 
        {
            String[] assetFilenameList = assetMan.list(assetFileDirectory);

            for (String assetFilename : assetFilenameList) 
            {
                String assetFilePath = assetFilename;
                
                // The root is passed as an empty string, so top-level entries get no leading
                // separator.
                if (assetFileDirectory.length() > 0)
                    assetFilePath = assetFileDirectory + File.separatorChar + assetFilename;
                
                try 
                {
                    AssetFileDescriptor assetFd = assetMan.openFd(assetFilePath);
                    assetFd.getStartOffset();

                    // The APK path is looked up again for each file; it is the same for every
                    // entry.
                    ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
                    
                    Fusion.addAPKEntry(appInfo.sourceDir, assetFilePath, assetFd.getLength(), assetFd.getStartOffset());
                    
                    assetFd.close();
                } 
                catch (Exception e) 
                {
                    // Any failure from the try block lands here, not only a directory, and is
                    // treated as a subdirectory to list.
                    addAssetDirectoryContents_Recursive(ctx, assetMan, assetFilePath);
                }
            }
        } 
        catch (IOException e) 
        {
        }
    }
    
    /**
     * Prefixes used by openBrowser to decide whether a scheme must be added.
     */
    private static final String HTTP = "http://"; 
    private static final String HTTPS = "https://"; 
    
    /**
     * These static helpers are assigned only on the game path of onCreate, so they stay null while
     * the download screen is shown.
     */
    public static GameIAP mGameIAP;
    public static GameFlurry mGameFlurry;
    public static GPlusLogin mGameGPS;
    public static GameKontagent mGameKontagent;

    /**
     * Set at the end of the game path in onCreate; it holds null until then and for the whole of a
     * download session, including when onStart passes it to FlurryAgent.init.
     */
    public static Activity sActivity = null;
    /**
     * Cached application context, assigned early in onCreate before either path is taken.
     * openBrowser needs it, so it can only be called after some instance has run onCreate.
     */
    private static Context sContext = null;
    
    public static void openBrowser(String url) 
    {
        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)){
            url = HTTP + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // setFlags replaces the two addFlags calls above, leaving exactly NEW_TASK and
        // MULTIPLE_TASK set.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        sContext.startActivity(browserIntent);
    }
    
    /**
     * API 15 to 18 only dims the system bars with low profile; API 19 and up uses sticky immersive
     * mode, which hides the status and navigation bars and lets them reappear briefly on a swipe.
     * Below API 15 nothing is set. Every caller reaches this only after mGLView has been created.
     */
    private void SetFullScreenMode()
    {
        if (Build.VERSION.SDK_INT >= 15 && Build.VERSION.SDK_INT < 19)
        {
            mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        if (Build.VERSION.SDK_INT >= 19)
        {
            int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            
            mGLView.setSystemUiVisibility(uiFlags);
        }
    }
    
    /**
     * Registered only on the game path. When the system bars come back (the FULLSCREEN bit is
     * cleared), hiding is scheduled again after 5000 ms, so the user gets five seconds with
     * visible bars.
     */
    private void InitUiVisibilityChangeListener()
    {
        mGLView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    Log.i(TAG, "onSystemUiVisibilityChange() visable");
                    
                    // The Handler is created inside a view callback on the UI thread, so the
                    // delayed runnable runs on that thread as well.
                    final Handler hideHandler = new Handler();
                    final Runnable hideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            SetFullScreenMode();
                        }
                    };

                    hideHandler.removeCallbacks(hideRunnable);
                    hideHandler.postDelayed(hideRunnable, 5000);                  
                }
            }
        });
    }

    /**
     * Chooses between two paths. If the expansion files are missing and the downloader service
     * starts, the download screen is shown and the game is not created. Otherwise the GL view and
     * the native layer are set up. A later recreate() after a download runs this again and takes
     * the game path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Log.i(TAG, "onCreate()");
        
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Config.DEBUG=false");

        // Get the Android Device ID String
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("Android-ID", androidId );
        m_AndroidId = androidId;

        // get the application context and cache it
        Context appContext = getApplication().getApplicationContext();
        
        // Stored before the branch so openBrowser has a context on both paths.
        sContext = appContext;
        
        m_surfaceView = new SurfaceView(this);
        m_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        m_surfaceHolder = m_surfaceView.getHolder();
        // The holder callbacks registered here only log.
        m_surfaceHolder.addCallback(this);
        
        // obb_info must provide numeric values for keys a to d. A parse failure yields an empty
        // map, and then Integer.parseInt(null) throws NumberFormatException, which ends onCreate.
        Map<String, String> obbInfo = parseObbInfo();
        int mainVersion = Integer.parseInt(obbInfo.get("a"));
        int mainSize = Integer.parseInt(obbInfo.get("b"));
        int patchVersion = Integer.parseInt(obbInfo.get("c"));
        int patchSize = Integer.parseInt(obbInfo.get("d"));
        
        Log.i(TAG, "Downloader enabled, checking for Expansion Files -  mainVersion = " + mainVersion + " mainSize = " + mainSize + " patchVersion = " + patchVersion + " patchSize = " + patchSize);
        
        // Returns true when each required file is found at the standard or the fallback obb path,
        // or when the sizes mean no check is needed.
        boolean expansionFilesDelivered = ExpansionFilesDelivered(mainVersion, mainSize, patchVersion, patchSize);
               
        // Stays false unless the download service is actually started below. Every later lifecycle
        // method reads it to tell whether mGLView exists.
        m_downloadUIInitialised = false;
        if (!expansionFilesDelivered)
        {
            Log.i(TAG, "onCreate - ExpansionFilesDelivered returned false, attempting to download them");
            try
            {
                Intent launchIntent = this.getIntent();
                // The notification's intent copies this launch's action and categories so that
                // tapping it opens the activity the same way the launcher did; CLEAR_TOP brings an
                // existing instance to the front instead of stacking another one.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for
                // this activity and replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                
                // The downloader library returns NO_DOWNLOAD_REQUIRED when it finds nothing to
                // fetch. Any other result means a download is under way, so a client stub is
                // created (connected in onStart) and the progress layout replaces the game.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, SampleDownloaderService.class);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    Log.i(TAG, "Download service has started!");
                    m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
                    InitializeDownloadUI();
                    m_downloadUIInitialised = true;
                } else {
                    Log.i(TAG, "Download service WAS NOT started! This is BAD!");
                    // we naturally fall through to initialising the content
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The flag is still false here, so execution continues into the game path below.
                Log.i(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }

        if (!m_downloadUIInitialised)
        {
            // Download has completed, or didn't need to happen. Create the content
            Log.i(TAG, "onCreate - no download active, starting native code");
            
            // The GL view has to exist before SetFullScreenMode and the visibility listener, since
            // both call methods on mGLView.
            mGLView = new GameGLSurfaceView(this);
            
            // pass in reference to Activity
            GameGLSurfaceView.setActivity(this);
            
            // The GL view becomes the whole content view; the static setters hand this activity
            // and view to GameGLSurfaceView and GameVideoPlayer.
            setContentView(mGLView);
    
            SetFullScreenMode();
            InitUiVisibilityChangeListener();
            
            GameGLSurfaceView.GameVideoPlayer.setActivityContext(this);
            GameGLSurfaceView.GameVideoPlayer.setActivity(this);
            GameGLSurfaceView.GameVideoPlayer.setGLView(mGLView);
            
            mGameIAP = new GameIAP();
            GameIAP.setActivity(this);
            
            mGameFlurry = new GameFlurry();
            GameFlurry.setActivity(this);       
            // init is called after setActivity so that GameFlurry already holds the activity when
            // it starts.
            GameFlurry.init();

            mGameKontagent = new GameKontagent();
                        
            // The video window gets its own flags here because SetFullScreenMode applies only to
            // mGLView; on API levels below 19 the window gets no flags.
            mVideoTextureView = GameGLSurfaceView.GameVideoPlayer.createVideoWindow(this);
            
            if (Build.VERSION.SDK_INT >= 19)
            {
                int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                
                mVideoTextureView.setSystemUiVisibility(uiFlags);
            }
            sActivity = this;
    
            // set up our application paths etc
            File filesDir = sContext.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and then no
            // write path is passed; the save and cache paths always come from internal storage.
            if (filesDir != null)
                Fusion.nativeSetWritePath( filesDir.toString() );
            Fusion.nativeSetSavePath( sContext.getFilesDir().toString() );
            Fusion.nativeSetCachePath( sContext.getCacheDir().toString() );
    
            // initialize the asset manager
            AssetManager assmgr = getAssets();
            // The native layer receives the AssetManager before prepareExpansionFileForFusion runs
            // at the end of this block.
            Fusion.nativeInitializeAssetManager(assmgr);
    
            // set the command line parameters
            Bundle extras = getIntent().getExtras();
            // Each intent extra becomes "-key value " in the command line. For example, extras
            // {level=3, mode=hard} give "-level 3 -mode hard ", in whatever order keySet returns
            // them. With no extras the command line is empty.
            String cmdLine = "";
            if (extras != null)
            {
                Set<String> keys = extras.keySet();
                for (String key : keys)
                {
                    String value = extras.get(key).toString();
                    cmdLine += "-" + key + " " + value + " ";
                }
            }
            Log.d(TAG, "Device ID:");
            Log.d(TAG, "***MODEL:" + Build.MODEL);
            Log.d(TAG, "***PRODUCT:" +  Build.PRODUCT);
            Log.d(TAG, "***MANUFACTURER:" + Build.MANUFACTURER);
            Log.d(TAG, "***HARDWARE:" + Build.HARDWARE);
            Fusion.nativeSetCommandLine(cmdLine);
            // The same four Build strings logged above are passed to the native layer.
            Fusion.nativeSetDeviceStrings(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, Build.HARDWARE);
            
            Log.i("APK Asset Grab"," calling prepareExpansionFileForFusion");
            // Runs last, after the write, save and cache paths and the asset manager have been
            // handed to the native layer.
            ExpansionFile.prepareExpansionFileForFusion(appContext, mainVersion, patchVersion);
        }
    }

    /////////////////////////////

    void complain(String message) {
        // Logs the message at error level and also shows it to the user through alert.
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Builds a dialog with one OK button; its null listener means the button only dismisses the
     * dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
        
    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart()");
        
        super.onStart();
        
        // The stub is non-null only when onCreate started a download; connecting here pairs with
        // disconnect in onStop.
        if (null != m_downloaderClientStub)
            m_downloaderClientStub.connect(this);

        // Any exception from the analytics calls is logged and swallowed, so the activity still
        // starts.
        try {
            Log.d(TAG,"Before call FlurryAgent init");
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(sActivity, "");
            Log.d(TAG,"After call FlurryAgent init");
            FlurryAgent.onStartSession(this);
        }
        catch (Exception e) {
            Log.d(TAG, "**FLURRY EXCEPTION CAUGHT: onStart()");
        }
    }
    
    @Override 
    protected void onResume() 
    {
        Log.d(TAG, "onResume");
        
        super.onResume();
        
        // On the download path there is no GL view, no Play services check and no Kontagent
        // session.
        if (!m_downloadUIInitialised)
        {
            // The boolean result is ignored; a dialog appears only for a user-recoverable error.
            checkGooglePlayServicesAvailable();

            // A session is started on each resume on the game path and stopped in onPause; onStop
            // stops it again.
            Kontagent.startSession( "YOUR_KONTAGENT_API_KEY", this, "production" );
            Kontagent.sendDeviceInformation(null);
            
            mGLView.onResume();

            SetFullScreenMode();
        }
    }
    
    @Override 
    protected void onPause() 
    {
        Log.d(TAG, "onPause");
        
        super.onPause();
        
        // Guarded for the same reason as onResume: mGLView is null on the download path.
        if (!m_downloadUIInitialised)
        {
            mGLView.onPause();
            Kontagent.stopSession();
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop");
        
        super.onStop();
        
        // Matches the connect in onStart so the downloader service stops sending updates to an
        // activity that is not visible.
        if (null != m_downloaderClientStub)
            m_downloaderClientStub.disconnect(this);
        
        try {
            FlurryAgent.onEndSession(this);
        }
        catch (Exception e) {
            Log.d(TAG, "**FLURRY EXCEPTION CAUGHT: onStop().");
        }
        
        // Unlike onPause, this call is not guarded by m_downloadUIInitialised, so it also runs on
        // the download path.
        Kontagent.stopSession();
    }
    
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        // The debug server is killed before the process exits below.
        if (_gdbProcess != null)
        {
            _gdbProcess.destroy();
            _gdbProcess = null;
        }

        super.onDestroy();

        // Killing the process when the activity is destroyed ensures the native library's state
        // starts fresh on the next launch, instead of being reused by a surviving process. A
        // recreation (recreate() or a configuration change) keeps the process for the new activity.
        if (!isChangingConfigurations())
            System.exit(0);
    }
    
    /**
     * finish() leads to onDestroy, which ends the whole process because finishing is not a
     * configuration change.
     */
    public void shutdownApp() {
    	finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called; every result, including the Play services dialog's, is forwarded to
        // GameIAP.
        Log.d(TAG, "******* onActivityResult ****** (" + requestCode + "," + resultCode + "," + data);
        GameIAP.onActivityResult(requestCode, resultCode, data);
    }
    
    // Called when the window gains or loses focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The system can drop the immersive flags while the window is unfocused, so they are
        // applied again when focus comes back.
        Log.d(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);

        super.onWindowFocusChanged(hasFocus);
        
        if (!m_downloadUIInitialised)
        {
            mGLView.onWindowFocusChanged(hasFocus);
            
            if (hasFocus)
                SetFullScreenMode();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "OnBackPressed");
        
        // The native layer decides whether back closes the activity; when it returns false the
        // press is handled in-game only.
        boolean doExit = Fusion.nativeBackButtonPressed();
        
        Log.d(TAG, "OnBackPressed CanExit = " + doExit);
        
        if (doExit)
           super.onBackPressed();
        
        // The video player is told about the press in both cases, even after super.onBackPressed()
        // has started finishing the activity.
        GameGLSurfaceView.GameVideoPlayer.backButtonPressed();
    }
    
    /**
     * Returns the id read in onCreate, or null if onCreate has not run.
     */
    public String getAndroidId() {
        return m_AndroidId;
    }

    /////////////////////////////

    static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    
    /**
     * The dialog is created and shown on the UI thread, so this method may be called from any
     * thread. Its request code 0 comes back through onActivityResult, which sends it on to
     * GameIAP.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connectionStatusCode, GameActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }
  
    /**
     * Returns false only for user-recoverable errors, after showing the fix-it dialog. SUCCESS and
     * errors that cannot be recovered both return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if ( GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode) ) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        
        return true;
    }
    
    /////////////////////////////
    
    private View m_Dashboard;
    /**
     * Panel asking the user to approve a download over cellular data; onDownloadStateChanged shows
     * it and the resume-over-cellular button hides it.
     */
    private View m_CellMessage;

    private AlarmManager m_alarmManager;

    /**
     * Non-null only on the download path; onStart and onStop use it to connect and disconnect.
     */
    private IStub m_downloaderClientStub;
    /**
     * Set in onServiceConnected. The three download-screen buttons call it, so they depend on the
     * service having connected first.
     */
    private IDownloaderService m_remoteService;
    
    /**
     * Set only in onCreate. When true, mGLView is null and the game-path lifecycle code is
     * skipped.
     */
    private boolean m_downloadUIInitialised;
    
    private ProgressBar m_PB;
    private TextView m_StatusText;
    private TextView m_ProgressFraction;
    private TextView m_ProgressPercent;
    private TextView m_AverageSpeed;
    private TextView m_TimeRemaining;
    private Button m_PauseButton;
    private Button m_WiFiSettingsButton;

    /**
     * m_StatePaused follows the pause button's label; m_State starts at 0, so the first SetState
     * with a different state updates the status text.
     */
    private boolean m_StatePaused;
    private int m_State;

    private int m_restartOnCrash;
    private Intent m_restartOnCrashIntent;
    private PendingIntent m_restartOnCrashPendingIntent;

    private String getInternalDataPath()
    {
      return getFilesDir().getAbsolutePath();
    }

    /**
     * Needs shared storage to be available, because getExternalFilesDir returns null otherwise.
     */
    private String getExternalDataPath()
    {
      return getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Builds a fallback obb path from the part of the external files path before "Android/", so
     * that path must contain "Android/". Example: with
     * "/storage/emulated/0/Android/data/pkg/files", filename "main", version 7 and package "pkg",
     * the result is "/storage/emulated/0/Android/obb/pkg/main.7.pkg.obb".
     */
    private String GetDevExpansionAPKFileName(String filename, int versionCode) {
      String retStr = getExternalDataPath();
      int nAndroidFolderIdx = retStr.indexOf("Android/");
      retStr = retStr.substring(0, nAndroidFolderIdx);
      retStr += "Android/obb/";
      retStr += getApplicationContext().getPackageName();
      retStr += "/";
      retStr += filename;
      retStr += ".";
      retStr += Integer.toString(versionCode);
      retStr += ".";
      retStr += getApplicationContext().getPackageName();
      retStr += ".obb";
      return retStr;
    }
    
    // looking up an obb in the assets dir is not supported, so this always reports it missing
    public boolean DoesAssetsOBBExist(String filename, int versionCode) {

        return false;
    
    }
        
    /**
     * Each flag means "still missing". The main file is checked only when mainSize > 1, and the
     * patch only when the main file is missing from the standard location and patchSize > 0.
     * Missing files are then looked for at the GetDevExpansionAPKFileName path. Example: mainSize
     * 1 returns true without touching the disk. With mainSize 5000, a main file absent from the
     * Helpers path but present at the fallback path also returns true.
     */
    private boolean ExpansionFilesDelivered(int mainVersion, int mainSize, int patchVersion, int patchSize) 

    {

        Log.v(TAG,"[TTF] ExpansionFilesDelivered() entry");

        boolean resultMain = false;  // true while the main file is missing
        boolean resultPatch = false; // true while the patch file is missing
        
        if (mainSize > 1)
        {
            // DoesAssetsOBBExist always returns false, so the flag becomes true here and the file
            // check below decides.
            resultMain = !DoesAssetsOBBExist("main", mainVersion); 
            if (resultMain) {
                String strFileName = Helpers.getExpansionAPKFileName(this, true, mainVersion);
                Log.v(TAG,"[TTF] mainFileName = " + strFileName);
                // doesFileExist with deleteFileOnMismatch false counts the file as present only if
                // its length equals mainSize, and keeps a file of the wrong size.
                resultMain = !Helpers.doesFileExist(this, strFileName, mainSize, false);
            
                if (patchSize > 0)
                {
                    resultPatch = !DoesAssetsOBBExist("patch", mainVersion);
                    if (resultPatch) {
                        String strPatchFileName = Helpers.getExpansionAPKFileName(this, false, patchVersion);
                        Log.v(TAG,"[TTF] patchFileName = " + strPatchFileName);
                        resultPatch = !Helpers.doesFileExist(this, strPatchFileName, patchSize, false);
                    }
                }
            }
        }
        
        // A file at the fallback path counts as delivered whatever its size, because only exists()
        // is checked.
        if (resultMain) {
            String filename = GetDevExpansionAPKFileName("main", mainVersion);
            Log.v(TAG,"[TTF] mainDevFilename = " + filename);
            File f = new File(filename);
            if (f.exists()) {
                Log.v(TAG,"[TTF] FOUND and USING mainDevFilename = " + filename);
                resultMain = false;
            }
        }
        if (resultPatch) {
            String filename = GetDevExpansionAPKFileName("patch", patchVersion);
            Log.v(TAG,"[TTF] patchDevFilename = " + filename);
            File f = new File(filename);
            if (f.exists()) {
                Log.v(TAG,"[TTF] FOUND and USING patchDevFilename = " + filename);
                resultPatch = false;
            }
        }
        
        
        return !resultMain && !resultPatch;

    }
    
    
    /**
     * Parses the reader from openObbInfo into a DOM tree. For every element child of every
     * obb_info element it maps the tag name to its "value" attribute, and a later duplicate tag
     * overwrites an earlier one. Any parse failure is swallowed and an empty map is returned.
     */
    private Map<String, String> parseObbInfo() 
    {
        Log.v(TAG,"[TTF] parseObbInfo");
        InputStreamReader reader = openObbInfo();
        InputSource inputSource = new InputSource(reader);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        Document d = null;
        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            d = db.parse(inputSource);
        }
        catch (Exception e2)
        {
        }
        finally
        {
            // The reader is closed in both the success and the failure case; errors from close are
            // ignored.
            try { reader.close(); } catch (Exception e3) { }
        }
        Map<String, String> obbInfo = new HashMap<String, String>();    
        
        if (null != d)
        {
            // getElementsByTagName searches the whole document, so the root element itself
            // matches.
            NodeList nl = d.getElementsByTagName("obb_info");
            for (int i = 0; i < nl.getLength(); ++i)
            {
                // walk the children of each "obb_info" element
                NodeList obbKeyNodes = nl.item(i).getChildNodes();
                for (int n = 0; n < obbKeyNodes.getLength(); ++n)
                {
                    // only element nodes carry a key and value
                    Node el = obbKeyNodes.item(n);
                    if (el.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element node = (Element) el;
                        String tag = node.getTagName();
                        String val = node.getAttribute("value");
                        
                        obbInfo.put(tag, val);
                    }

                }
            }
        }

        return obbInfo;
    }

    /**
     * Returns a reader over assets/obb_info.xml when that asset opens, or otherwise over the
     * embedded XML below. The outer catch covers getBytes, which declares
     * UnsupportedEncodingException; only then is null returned.
     */
    private InputStreamReader openObbInfo()
    {
        InputStreamReader retStream = null;
      
        try
        {
            // If we can't open the obb info, we will just use the default (embedded) parameters.
            String strObbInfo = "<?xml version=\"1.0\"?>"
                          + "<obb_info>"
                          + "  <a value=\"1000\"/>"
                          + "  <b value=\"1\"/>"
                          + "  <c value=\"1000\"/>"
                          + "  <d value=\"0\"/>"
                          + "  <e value=\"\"/>"
                          + "  <f value=\"0\"/>"
                          + "  <g value=\"0\"/>"
                          + "</obb_info>";

            // The default stream is built before the asset is tried but is read only when opening
            // the asset fails.
            InputStream defaultInputStream = new ByteArrayInputStream(strObbInfo.getBytes("UTF-8"));
            
            InputStream is;
            try
            {
                is = getAssets().open("obb_info.xml");
            }
            catch (Exception e)
            {
                Log.v(TAG,"[TTF] openObbInfo - failed to open obb_info.xml, using default params");
                is = defaultInputStream;
            }

            // No charset is given, so the platform default is used; on Android that is UTF-8,
            // which matches the bytes of the default stream.
            retStream = new InputStreamReader(is);
        }
        catch (Exception e)
        {
            Log.v(TAG,"[TTF] openObbInfo - exception");
        }
        
        return retStream;
    }
    
    /**
     * Updates the status text only when the state changes, using the downloader library's string
     * resource for that state.
     */
    private void SetState(int newState)
    {
        if (m_State != newState)
        {
            m_State = newState;
            m_StatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }
    
    /**
     * The label names the action the button will take next: while paused it shows the resume text.
     */
    private void SetButtonPausedState(boolean paused)
    {
        m_StatePaused = paused;
        
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        
        m_PauseButton.setText(stringResourceID);
    }
    
    /**
     * Replaces the content view with the downloader layout and binds its views. onCreate calls it
     * before onStart connects the stub, so the views exist before any progress or state callback
     * dereferences them.
     */
    private void InitializeDownloadUI()
    {
        setContentView(R.layout.downloader);

        m_PB = findViewById(R.id.progressBar);

        m_StatusText = findViewById(R.id.statusText);

        m_ProgressFraction = findViewById(R.id.progressAsFraction);
        m_ProgressPercent = findViewById(R.id.progressAsPercentage);

        m_AverageSpeed = findViewById(R.id.progressAverageSpeed);

        m_TimeRemaining = findViewById(R.id.progressTimeRemaining);

        m_Dashboard = findViewById(R.id.downloaderDashboard);

        m_CellMessage = findViewById(R.id.approveCellular);

        m_PauseButton = findViewById(R.id.pauseButton);
        m_WiFiSettingsButton = findViewById(R.id.wifiSettingsButton);

        m_PauseButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
              if (m_StatePaused)
              {
                  m_remoteService.requestContinueDownload();
              }
              else
              {
                  m_remoteService.requestPauseDownload();
              }
              
              // The label flips at once; the next onDownloadStateChanged sets it again from the
              // service's real state.
              SetButtonPausedState(!m_StatePaused);
         }
         });

        m_WiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
              startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
          }
         });
        
        Button resumeOnCell = findViewById(R.id.resumeOverCellular);

        resumeOnCell.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
              // The cellular flag is set before the continue request, so the resumed download may
              // use mobile data.
              m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
              m_remoteService.requestContinueDownload();
              m_CellMessage.setVisibility(View.GONE);
          }
         });
    }

    /**
     * Wraps the service's messenger in a proxy and sends back this stub's messenger, so the
     * service then sends progress and state changes to this activity.
     */
    public void onServiceConnected(Messenger m) {
        m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
    }

    public void onDownloadProgress(DownloadProgressInfo progress) {
      m_AverageSpeed.setText(getString(R.string.kilobytes_per_second,
              Helpers.getSpeedString(progress.mCurrentSpeed)));
      m_TimeRemaining.setText(getString(R.string.time_remaining,
              Helpers.getTimeRemaining(progress.mTimeRemaining)));

      // Both values are shifted right by 8 (divided by 256) to fit ProgressBar's int range.
      // Example: 3,000,000,000 bytes is above the int maximum of 2,147,483,647, and shifted it
      // becomes 11,718,750.
      m_PB.setMax((int) (progress.mOverallTotal >> 8));
      m_PB.setProgress((int) (progress.mOverallProgress >> 8));
      // The percentage uses long arithmetic on the unshifted values; 750 of 3000 bytes gives
      // 750*100/3000 = 25, shown as "25%".
      m_ProgressPercent.setText(Long.toString(progress.mOverallProgress
              * 100 /
              progress.mOverallTotal) + "%");
      m_ProgressFraction.setText(Helpers.getDownloadProgressString
              (progress.mOverallProgress,
                      progress.mOverallTotal));
    }

    /**
     * Turns each downloader state into dashboard and cellular-panel visibility, a pause label and
     * an indeterminate flag. A state without a case keeps the defaults: dashboard shown, paused,
     * indeterminate. The three paused-by-request, roaming and SD-card states keep the dashboard
     * visible. STATE_COMPLETED recreates the activity so that onCreate finds the files and starts
     * the game.
     */
    public void onDownloadStateChanged(int newState) {

      SetState(newState);
      
      boolean showDashboard = true;
      boolean showCellMessage = false;
      boolean paused = true;
      boolean indeterminate = true;
      boolean restartActivityOnCompletion = false;
              
      switch (newState) {
          
        // The idle state only changes the button to its pause label; the dashboard stays visible.
        case IDownloaderClient.STATE_IDLE:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_IDLE");
        
            // STATE_IDLE means the service is listening, so it's
            // safe to start making calls via m_remoteService.
            paused = false;
            
            break;
            
        case IDownloaderClient.STATE_CONNECTING:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_CONNECTING");
            showDashboard = true;
            paused = false;
            indeterminate = true;
            break;
            
        case IDownloaderClient.STATE_FETCHING_URL:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_FETCHING_URL");
            showDashboard = true;
            paused = false;
            indeterminate = true;
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
        
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_DOWNLOADING");
            paused = false;
            showDashboard = true;
            indeterminate = false;
            break;

        case IDownloaderClient.STATE_FAILED_CANCELED:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_FAILED_CANCELED");
            paused = true;
            showDashboard = false;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_FAILED:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_FAILED");
            paused = true;
            showDashboard = false;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_FAILED_FETCHING_URL");
            paused = true;
            showDashboard = false;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_FAILED_UNLICENSED");
            paused = true;
            showDashboard = false;
            indeterminate = false;
            break;
        // Both cellular-permission states hide the dashboard and show the approval panel, whose
        // button sets the cellular flag and resumes the download.
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_NEED_CELLULAR_PERMISSION");
            showDashboard = false;
            paused = true;
            indeterminate = false;
            showCellMessage = true;
            break;

        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
                    showDashboard = false;
            paused = true;
            indeterminate = false;
            showCellMessage = true;
            break;

        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_BY_REQUEST");
            paused = true;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_ROAMING");
            paused = true;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_SDCARD_UNAVAILABLE");
            paused = true;
            indeterminate = false;
            break;

        case IDownloaderClient.STATE_COMPLETED:
            
        	Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - STATE_COMPLETED");
            showDashboard = false;
            paused = false;
            indeterminate = false;
            restartActivityOnCompletion = true;
            break;
      
      }
      int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
      // Visibility is set only when it differs from the current value.
      if (m_Dashboard.getVisibility() != newDashboardVisibility) {
    	  m_Dashboard.setVisibility(newDashboardVisibility);
      }
      int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
      if (m_CellMessage.getVisibility() != cellMessageVisibility) {
    	  m_CellMessage.setVisibility(cellMessageVisibility);
      }

      m_PB.setIndeterminate(indeterminate);
      SetButtonPausedState(paused);
      
      if (restartActivityOnCompletion)
      {
    	  Log.v(TAG,"[TTF] *********************************** onDownloadStateChanged - Restarting Activity");
    	  // recreate() runs onDestroy as a configuration change, so the process keeps running and
    	  // onCreate runs again.
    	  recreate();
      }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
        Log.v(TAG,"[TTF] surfaceChanged");
    }
    
    public void surfaceCreated(SurfaceHolder holder) 
    {
        Log.v(TAG,"[TTF] surfaceCreated");
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        Log.v(TAG,"[TTF] surfaceDestroyed");
    }
  
    ////////////////
    
    // Checks if there is a network connection
    private static boolean wifiConnected = false;
    /**
     * Static flags shared by all instances and overwritten on each updateConnectedFlags call.
     */
    private static boolean mobileConnected = false;
    
    /**
     * Reads only the active network. Wi-Fi sets wifiConnected and mobile sets mobileConnected. A
     * connected network of any other type, or no connection, leaves both false.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }
    
    /**
     * Returns true only when the active network is connected over Wi-Fi or mobile data; it
     * refreshes the static flags first.
     */
    public boolean hasNetworkConnection()
    {
        updateConnectedFlags();
        return wifiConnected || mobileConnected;
    }
}
