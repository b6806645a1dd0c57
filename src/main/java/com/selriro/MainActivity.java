/*
 * Runs the main screen of a text-mirroring app. A tap on the action button or the scan panel
 * leads, sometimes after a full-screen ad, to a barcode or QR scan; the result comes back through
 * onActivityResult into applyScannedCode, which checks the code, starts the bound
 * TextMirrorService, sends configuration and arms a 15 second timeout. Connection broadcasts and
 * the ConfigCallback result then cancel that timeout or reset the screen. The Play billing query
 * decides pro or free through ProStatus, and that status controls the ads, the title and the
 * upgrade panels. mirrorService, scannedValue and the menu items are shared state that each stays
 * null until its own callback sets it.
 */
package com.selriro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selriro.api.ConfigCallback;
import com.selriro.api.ConfigSetTask;
import com.selriro.api.TextListener;
import com.selriro.activities.AboutActivity;
import com.selriro.activities.BrowserHelpActivity;
import com.selriro.activities.HelpActivity;
import com.selriro.activities.Preferences;
import com.selriro.activities.intro.IntroActivity;
import com.selriro.barcode.BarcodeCaptureActivity;
import com.selriro.barcode.BarcodeCaptureAltActivity;
import com.selriro.mirroring.MirrorServiceClient;
import com.selriro.mirroring.TextMirrorService;
import com.selriro.util.AdManager;
import com.selriro.util.AnalyticsLogger;
import com.selriro.util.EditTextInput;
import com.selriro.util.EditTextOutput;
import com.selriro.util.NetworkUtils;
import com.selriro.util.ShareUtils;
import com.selriro.util.SnackbarHelper;
import com.selriro.util.ProStatus;
import com.selriro.util.BarcodeChecker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, TextListener, ConfigCallback {

    /**
     * Stays null until the client's onServiceReady assigns it, so every caller checks for null,
     * and actions taken before binding finishes never reach the service.
     */
    private TextMirrorService mirrorService;
    /**
     * Replaced on each bindToMirrorService call after the old client is disconnected; onDestroy
     * disconnects whichever client is current.
     */
    private MirrorServiceClient mirrorConnection;

    /**
     * Text typed here is sent in transmit mode: the service attaches a watcher to this field, and
     * it is visible only while the toggle is checked.
     */
    private EditTextOutput outputText;
    /**
     * Shows text received in read mode: onText writes into it, and copy and share take their text
     * from it.
     */
    private EditTextInput inputText;

    private FloatingActionButton fab;
    private LinearLayout descriptionScan;
    private LinearLayout descriptionBrowser;
    private LinearLayout descriptionHelp;
    private LinearLayout descriptionApps;
    private LinearLayout descriptionUpgrade;
    private LinearLayout descriptionUpgradeActive;
    private LinearLayout descriptionConnected;
    private ConstraintLayout contentLayout;
    private LinearLayout defaultLayout;
    private LinearLayout activeLayout;
    /**
     * These three stay null until onCreateOptionsMenu runs, which is why every method that shows
     * or hides them checks for null first.
     */
    private MenuItem shareMenuItem;
    private MenuItem copyMenuItem;
    private MenuItem pasteMenuItem;
    private DrawerLayout drawerLayout;
    private ProgressBar progressSpinner;
    private TextView progressText;
    private FrameLayout progressBarFrame;
    /**
     * Checked means transmit mode and unchecked means read mode; the change listener does the
     * actual switch.
     */
    private ToggleButton modeToggle;
    /**
     * Holds the raw scan result until applyScannedCode checks it; after that it holds the form
     * with the markers removed, which is passed to the service and the config task.
     */
    private String scannedValue;

    private MenuItem proMenuItem;
    private AdView bannerAd;
    /**
     * Shown before a scan starts; its close listener goes on to start the scan.
     */
    private InterstitialAd barcodeInterstitial;
    /**
     * Shown when the user stops mirroring, as long as at least two minutes have passed since the
     * last ad.
     */
    private InterstitialAd disconnectInterstitial;
    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    private Preferences settings;
    private AnalyticsLogger analytics;
    private BroadcastReceiver connectionEstablishedReceiver;
    private BroadcastReceiver connectionLostReceiver;
    /**
     * Posted when configuration starts and removed by the connection-established receiver; if it
     * runs, the connection is treated as failed.
     */
    private Runnable timeoutRunnable;
    /**
     * Created on the main thread in onCreate, so the timeout runnable runs on the UI thread and
     * can touch views.
     */
    private Handler handler;

    private void showMirrorActiveToast()
    {
        Toast.makeText(getApplicationContext(), R.string.mirror_active, Toast.LENGTH_LONG).show();
    }

    private void showMirrorInactiveToast()
    {
        Toast.makeText(getApplicationContext(), R.string.mirror_inactive, Toast.LENGTH_LONG).show();
    }

    /**
     * The setup order matters. settings must exist before updateAds and the checks that read it,
     * findViews must run before setupListeners configures modeToggle, and handler and
     * timeoutRunnable must exist before the receivers that use them are registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        settings = Preferences.getInstance(getApplicationContext());
        // The install date and launch count recorded here are read a few lines later by
        // maybeShowRateDialog, so this launch is already counted.
        settings.initInstallDate();
        settings.incrementLaunchCount();

        // A boolean resource decides whether the screen is locked to portrait, so the setting can
        // differ by device configuration.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Ads are set up here, before updateAds loads any banner or interstitial.
        AdManager.initAds(MainActivity.this);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        contentLayout = (ConstraintLayout) findViewById(R.id.main_activity_content);
        defaultLayout = (LinearLayout) findViewById(R.id.layout_default);
        activeLayout = (LinearLayout) findViewById(R.id.layout_active);

        // floating action button
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onScanRequested();
            }
        });

        // navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // Brings the hamburger icon in line with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs when no connection-established broadcast arrives within the timeout. It resets the
        // layout and stops the service without an ad, then shows a failure snackbar for 5.
        timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideProgress();
                onMirrorDisconnected(false);
                SnackbarHelper.showSnackbar(contentLayout, R.string.connection_failed, 5);
            }
        };
        handler = new Handler();

        // findViews must come first because setupListeners sets up modeToggle, which findViews
        // locates.
        findViews();
        setupListeners();
        // The billing callback later calls applyPurchaseState, which uses views found above. It
        // arrives on the main thread after onCreate returns, so updateAds has already located
        // bannerAd by then.
        bindBillingService();
        // Both receivers stay registered for the activity's whole life and are unregistered in
        // onDestroy.
        registerReceivers();

        BarcodeChecker.checkOperational(MainActivity.this);
        startIntroIfNeeded();
        checkAppVersion();
        maybeShowRateDialog();
        updateAds(false);
        analytics = AnalyticsLogger.getInstance(this);

        // Binding comes last, so the views and listeners already exist when onServiceReady
        // restores a running session.
        bindToMirrorService();
    }

    /**
     * Disconnects any earlier client and binds a new one. When the service is ready and already
     * streaming, the active layout, mode and latest text are restored from it; otherwise the
     * default layout is shown.
     */
    private void bindToMirrorService()
    {
        if (mirrorConnection != null) mirrorConnection.disconnect();
        mirrorConnection = new MirrorServiceClient(this) {
            @Override
            public void onServiceReady(TextMirrorService service)
            {
                Log.d("MainActivity", "connected to screen recording service");
                if (service.isStreaming())
                {
                    // showActiveLayout checks the toggle itself; the branches below then set the
                    // toggle again to match the service's real mode.
                    showActiveLayout();
                    service.setCallback(MainActivity.this);
                    service.attachWatcher(outputText);

                    // Mode 2 maps to read mode. Unchecking the toggle first copies the transmit
                    // text into the read field, and setText then replaces that with the service's
                    // latest text, so this order keeps the service's text.
                    if (service.getMode() == 2)
                    {
                        modeToggle.setChecked(false);
                        inputText.setText(service.getLatestText());
                    }
                    else
                    {
                        modeToggle.setChecked(true);
                        outputText.setText(service.getLatestText());
                    }

                    showMirrorActiveToast();
                }
                else
                {
                    showDefaultLayout();
                }
                // set after the layout is restored, so restoring the toggle does not reset the service's mode
                mirrorService = service;
            }
        };
        mirrorConnection.connect();
    }

    private void pasteText()
    {
        outputText.pasteFromClipboard();
    }

    private void hideProgress()
    {
        progressBarFrame.setVisibility(View.GONE);
    }

    /**
     * Reads the ZXing result for request 9010. Null contents means the scanner closed without a
     * code, so a toast says it was cancelled and scannedValue is left unchanged.
     */
    private void onQrScanResult(int resultCode, Intent data)
    {
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
        if (result.getContents() == null) {
            Log.d("MainActivity", "No QR code found");
            Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
        } else {
            // Stored in the shared field because applyScannedCode and stripSmaMarkers both work on
            // scannedValue, not on a parameter.
            scannedValue = result.getContents();
            applyScannedCode();
        }
    }

    /**
     * Handles request 9001 from the Vision capture screen. Only a SUCCESS result with data is
     * processed, and every other result code is reported to the user as a missing camera
     * permission.
     */
    private void onBarcodeResult(int resultCode, Intent data)
    {
        if (resultCode == CommonStatusCodes.SUCCESS)
        {
            if (data != null)
            {
                Barcode barcode = data.getParcelableExtra("Barcode");
                // Only the barcode's raw value is kept; it is then checked by the same pattern as
                // ZXing results.
                scannedValue = barcode.rawValue;
                applyScannedCode();
            }
            else Log.d("MainActivity", "No barcode captured, intent data is null");
        }
        else
        {
            showToast("No camera permission.");
        }
    }

    /**
     * Only an exact match of the product id makes the app pro; null or any other SKU makes it
     * free. The free branch leaves the banner alone, and updateAds decides whether it is shown.
     */
    private void applyPurchaseState(String sku)
    {
        if (sku != null && sku.equals("com.selriro.pro"))
        {
            Log.d("MainActivity", "set pro");
            ProStatus.setPro();
            this.setTitle(R.string.app_name_pro);

            // Both upgrade panels and the drawer entry are hidden so a pro user has no path to
            // startPurchase.
            bannerAd.setVisibility(View.GONE);
            descriptionUpgrade.setVisibility(View.GONE);
            descriptionUpgradeActive.setVisibility(View.GONE);
            proMenuItem.setVisible(false);
        }
        else
        {
            Log.d("MainActivity", "set free");
            ProStatus.setFree();
            this.setTitle(R.string.app_name);

            descriptionUpgrade.setVisibility(View.VISIBLE);
            descriptionUpgradeActive.setVisibility(View.VISIBLE);
            proMenuItem.setVisible(true);
        }
    }

    /**
     * Handles request 6001. On RESULT_OK the product id is read from the purchase JSON in the
     * INAPP_PURCHASE_DATA extra; malformed JSON is logged and the pro state stays as it was. Other
     * result codes change nothing.
     */
    private void onPurchaseResult(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                applyPurchaseState(sku);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void showToast(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds bannerAd again on every call, so later code always has a reference. An interstitial is
     * rebuilt only when it is missing or not yet loaded, so an ad that is already loaded survives
     * repeated calls, such as the one after request 8001.
     */
    private void updateAds(boolean showAfterAdLoaded)
    {
        bannerAd = (AdView) findViewById(R.id.adBannerView);

        // The banner needs both the free version and the banner setting. For example, a free user
        // with banners turned off sees the banner hidden.
        if (ProStatus.isFreeVersion() && settings.isBannerAdEnabled())
        {
            AdManager.loadBanner(bannerAd);
            bannerAd.setVisibility(View.VISIBLE);
        }
        else
        {
            bannerAd.setVisibility(View.GONE);
        }

        if (ProStatus.isFreeVersion() && settings.isInterstitialAdEnabled())
        {
            if (disconnectInterstitial == null || !disconnectInterstitial.isLoaded())
            {
                disconnectInterstitial = AdManager.createDisconnectInterstitial(MainActivity.this);
                AdManager.loadInterstitial(disconnectInterstitial);
                // Loading again once the ad closes lets the next isLoaded check in
                // onMirrorDisconnected pass.
                disconnectInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdManager.loadInterstitial(disconnectInterstitial);
                    }
                });
            }
            if (barcodeInterstitial == null || !barcodeInterstitial.isLoaded())
            {
                barcodeInterstitial = AdManager.createScanInterstitial(MainActivity.this);
                AdManager.loadInterstitial(barcodeInterstitial);
                barcodeInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // The ad replaced the scan it was shown in front of, so closing it starts
                        // that scan: the Vision capture with request 9001 when it works, and the
                        // ZXing scanner otherwise. Both branches load a new ad first.
                        if (settings.isAutoMirroring())
                        {
                            AdManager.loadInterstitial(barcodeInterstitial);
                            if (BarcodeChecker.isBarcodeOperational(MainActivity.this))
                            {
                                Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                                startActivityForResult(intent, 9001);
                            }
                            else
                            {
                                startQrScanner();
                            }
                        }
                        else
                        {
                            AdManager.loadInterstitial(barcodeInterstitial);
                            try {
                                // When auto mirroring is off, closing the ad only binds to the
                                // mirror service again; any exception is logged.
                                bindToMirrorService();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds to the Play billing service. On connect it lists the owned in-app items and passes the
     * first SKU to applyPurchaseState. A non-zero response code, an empty list or any exception
     * leaves sku null, so the app is treated as free.
     */
    private void bindBillingService()
    {
        billingConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                billingService = IInAppBillingService.Stub.asInterface(service);

                String sku = null;
                try
                {
                    Bundle bundle = billingService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = bundle.getInt("RESPONSE_CODE");
                    // Response code 0 is the billing API's OK result; only then is the item list
                    // read.
                    if (response == 0)
                    {
                        ArrayList<String> ownedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        if (ownedSkus.size() > 0)
                        {
                            sku = ownedSkus.get(0);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                applyPurchaseState(sku);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // After a disconnect, startPurchase and the consume call in the drawer fall into
                // their catch blocks instead of reaching the service.
                billingService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent name the Play Store's billing service explicitly,
        // which newer Android versions require for bindService.
        serviceIntent.setPackage("com.android.vending");
        try
        {
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests a buy intent for the pro product and launches its PendingIntent with request code
     * 6001, so the outcome arrives in onPurchaseResult. Any failure, including billingService
     * still being null, only shows the purchase-failed snackbar.
     */
    private void startPurchase()
    {
        try
        {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "com.selriro.pro", "inapp", "a16009df2b81c314e47ba2f940ed703f");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), 6001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }
        catch (Exception e)
        {
            Snackbar.make(contentLayout, R.string.purchase_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the first-start flag on a separate thread. The intro is started with request 14001,
     * and the flag is marked done only when it returns RESULT_OK, so leaving the intro any other
     * way shows it again on the next launch.
     */
    private void startIntroIfNeeded()
    {
        new Thread(new Runnable() {
            public void run() {
                boolean firstStart = settings.isFirstStart();
                if (!firstStart) {
                    return;
                }

                Intent intent = new Intent(MainActivity.this, IntroActivity.class);
                MainActivity.this.startActivityForResult(intent, 14001);
            }
        }).start();
    }

    /**
     * Used while a session is active, where only paste applies because the screen starts in
     * transmit mode.
     */
    private void showPasteOnlyMenu()
    {
        if (copyMenuItem != null) copyMenuItem.setVisible(false);
        if (shareMenuItem != null) shareMenuItem.setVisible(false);
        if (pasteMenuItem != null) pasteMenuItem.setVisible(true);
    }

    private void hideMenuItems()
    {
        if (shareMenuItem != null) shareMenuItem.setVisible(false);
        if (copyMenuItem != null) copyMenuItem.setVisible(false);
        if (pasteMenuItem != null) pasteMenuItem.setVisible(false);
    }

    /**
     * Builds the rating prompt. "Rate" and "thanks" keep the shown flag set, so the prompt does
     * not come back, while "not now" and cancelling clear it so it can show again.
     */
    private void showRateDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.rate_dialog_title);
        dialog.setMessage(R.string.rate_dialog_message);
        dialog.setCancelable(true);

        dialog.setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store page. The shown flag stays set from maybeShowRateDialog, so the
                // user is not asked again.
                ShareUtils.openPlayStore(MainActivity.this.getBaseContext(), getResources().getString(R.string.playstore_id));
            }
        });

        dialog.setNegativeButton(R.string.rate_dialog_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag lets the next launch that meets the thresholds show the prompt
                // again.
                settings.clearRateDialogShown();
            }
        });

        dialog.setNeutralButton(R.string.rate_dialog_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // called when the dialog is cancelled, e.g. by the back button
                settings.clearRateDialogShown();
            }
        });

        dialog.show();
    }

    /**
     * For example, with a launch count of 5 and 6 days since install the prompt shows. With 5 days
     * since install it does not, because the check needs more than 5.
     */
    private void maybeShowRateDialog()
    {
        // show rate dialog on startup
        // when app was installed more than 5 days ago and user launched the app at least 5 times
        if (settings.getLaunchCount() > 4)
        {
            long daysSinceInstall = settings.getDaysSinceInstall();
            if (daysSinceInstall > 5 && !settings.isRateDialogShown())
            {
                // The flag is set before showing, so the prompt appears at most once unless "not
                // now" or cancel clears it.
                settings.setRateDialogShown();
                showRateDialog();
            }
        }
    }

    /**
     * A negative stored version means no version has been saved yet, so the ad type is set to
     * "inter" only on that first run. The current version is then saved, so the next launch no
     * longer sees a negative value.
     */
    private void checkAppVersion()
    {
        int versionCode = ProStatus.getVersionCode(MainActivity.this);
        int lastVersionCode = settings.getLastVersion();

        // no stored version yet: use interstitial ads
        if (lastVersionCode < 0)
        {
            settings.setAdType("inter");
        }

        if (versionCode != lastVersionCode)
        {
            settings.setLastVersion(versionCode);
        }
    }

    private void findViews()
    {
        progressBarFrame = (FrameLayout) findViewById(R.id.progress_bar_frame);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressText = (TextView) findViewById(R.id.progress_text);
        modeToggle = (ToggleButton) findViewById(R.id.edittext_set_mode);
        outputText = (EditTextOutput) findViewById(R.id.edittext_transmit_mirror);
        inputText = (EditTextInput) findViewById(R.id.edittext_receive_mirror);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu drawerMenu = navigationView.getMenu();
        // Kept so applyPurchaseState can hide or show the drawer's upgrade entry.
        proMenuItem = drawerMenu.findItem(R.id.nav_pro);
    }

    /**
     * Finds the description panels and wires their taps. Several of these panels are used later by
     * applyPurchaseState, so this must run before the billing callback arrives.
     */
    private void setupListeners()
    {
        descriptionScan = (LinearLayout) findViewById(R.id.description_scan);
        descriptionScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanRequested();
            }
        });
        descriptionBrowser = (LinearLayout) findViewById(R.id.description_browser);
        descriptionBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BrowserHelpActivity.class);
                startActivity(intent);
            }
        });
        descriptionHelp = (LinearLayout) findViewById(R.id.description_help);
        descriptionHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
            }
        });
        descriptionApps = (LinearLayout) findViewById(R.id.description_apps);
        descriptionApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.showDeveloperApps(getApplicationContext(), "Example+Developer");
            }
        });
        // Tapping the connected panel takes the same stop path as the action button, including the
        // chance of a disconnect ad.
        descriptionConnected = (LinearLayout) findViewById(R.id.description_connected);
        descriptionConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMirroring();
            }
        });
        // Both upgrade panels, on the default and active layouts, start the same purchase flow.
        descriptionUpgrade = (LinearLayout) findViewById(R.id.description_upgrade);
        descriptionUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });
        descriptionUpgradeActive = (LinearLayout) findViewById(R.id.description_upgrade_active);
        descriptionUpgradeActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });

        modeToggle.setTextOn(getResources().getString(R.string.mode_transmit));
        modeToggle.setTextOff(getResources().getString(R.string.mode_read));
        // The listener also fires when setChecked is called in code, so showActiveLayout and the
        // service restore run the mode switches too.
        modeToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchToTransmitMode();
                } else {
                    switchToReadMode();
                }
            }
        });
    }

    /**
     * Carries the read field's text into the transmit field so switching modes keeps what is on
     * screen. Paste is offered, copy and share are hidden, and the service is told only when it is
     * bound.
     */
    private void switchToTransmitMode()
    {
        outputText.setText(inputText.getText());
        outputText.setVisibility(View.VISIBLE);
        inputText.setVisibility(View.GONE);
        if(shareMenuItem != null) shareMenuItem.setVisible(false);
        if(copyMenuItem != null) copyMenuItem.setVisible(false);
        if(pasteMenuItem != null) pasteMenuItem.setVisible(true);
        if (mirrorService != null) mirrorService.setTransmitMode();
    }

    /**
     * The mirror of switchToTransmitMode: the transmit text moves into the read field, the soft
     * keyboard is hidden from whichever view has focus, and copy and share replace paste.
     */
    private void switchToReadMode()
    {
        inputText.setText(outputText.getText());
        outputText.setVisibility(View.GONE);
        inputText.setVisibility(View.VISIBLE);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if(shareMenuItem != null) shareMenuItem.setVisible(true);
        if(copyMenuItem != null) copyMenuItem.setVisible(true);
        if(pasteMenuItem != null) pasteMenuItem.setVisible(false);
        if (mirrorService != null) mirrorService.setReadMode();
    }

    /**
     * Listens for the service's connection broadcasts. "Established" ends the progress display and
     * cancels the timeout, and may move the app to the background. "Lost" resets the screen only
     * when auto-stop is on, and does not stop the service itself.
     */
    private void registerReceivers()
    {
        connectionEstablishedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                hideProgress();
                showMirrorActiveToast();
                // Removing the callback stops the 15 second timeout from later tearing down a
                // connection that has succeeded.
                handler.removeCallbacks(timeoutRunnable);
                if (settings.isMinimizingEnabled())
                {
                    sendToBackground();
                }
            }
        };
        registerReceiver(connectionEstablishedReceiver, new IntentFilter("com.selriro.connection_established"));

        connectionLostReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (settings.isAutoStopEnabled())
                {
                    showDefaultLayout();
                    showMirrorInactiveToast();
                }
            }
        };
        registerReceiver(connectionLostReceiver, new IntentFilter("com.selriro.connection_lost"));
    }

    /**
     * Starts the ZXing scanner with the alternate capture activity, QR codes only and request code
     * 9010. setOrientationLocked is called twice, and the later call with false is the one that
     * takes effect.
     */
    private void startQrScanner()
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("");
        integrator.setCaptureActivity(BarcodeCaptureAltActivity.class);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.setDesiredBarcodeFormats(new String[] {"QR_CODE"});
        // Matches the 9010 branch in onActivityResult, which sends the result to onQrScanResult.
        integrator.setRequestCode(9010);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Shows the scan interstitial only for a free user with interstitials on, a loaded ad and more
     * than 3 minutes since the last ad. For example, 4 minutes shows the ad while 3 starts the
     * scanner directly. When the ad is shown, its close listener starts the scan.
     */
    private void showQrScanAdOrScanner()
    {
        try
        {
            if (ProStatus.isFreeVersion() && settings.isInterstitialAdEnabled()
                        && barcodeInterstitial != null
                        && barcodeInterstitial.isLoaded()
                        && settings.getMinutesSinceLastAd() > 3)
            {
                // The ad time is recorded before showing, so the 3 minute gap is measured from now
                // even if showing fails.
                settings.updateLastAdTime();
                barcodeInterstitial.show();
            }
            else
            {
                startQrScanner();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same ad gate as showQrScanAdOrScanner, but with no ad it opens the Vision capture
     * activity with request code 9001.
     */
    private void showBarcodeAdOrCapture()
    {
        try
        {
            if (ProStatus.isFreeVersion() && settings.isInterstitialAdEnabled()
                    && barcodeInterstitial != null
                    && barcodeInterstitial.isLoaded()
                    && settings.getMinutesSinceLastAd() > 3)
            {
                settings.updateLastAdTime();
                barcodeInterstitial.show();
            }
            else
            {
                Intent intent = new Intent(MainActivity.this, BarcodeCaptureActivity.class);
                startActivityForResult(intent, 9001);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Acts as a toggle: a streaming session is stopped. Otherwise a scan starts, but only with
     * auto mirroring on and the device online; with auto mirroring off nothing happens here.
     */
    private void onScanRequested()
    {
        if (mirrorService != null && mirrorService.isStreaming())
        {
            stopMirroring();
        }
        else
        {
            if (settings.isAutoMirroring())
            {
                if (!NetworkUtils.isOnline(getApplicationContext()))
                {
                    SnackbarHelper.showOkSnackbar(contentLayout, R.string.not_online, 5);
                }
                else
                {
                    if (BarcodeChecker.isBarcodeOperational(MainActivity.this))
                    {
                        // The analytics events are logged only on the Vision path, before any ad
                        // or scanner appears.
                        analytics.logValue("mirroring_start_auto", 1L);
                        analytics.logEvent("mirroring_start", "auto");
                        showBarcodeAdOrCapture();
                    }
                    else
                    {
                        try
                        {
                            showQrScanAdOrScanner();
                        }
                        catch (Exception e)
                        {
                            SnackbarHelper.showOkSnackbar(contentLayout, R.string.vision_api_missing, 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * replace removes every "sma", not just the leading and trailing ones. For example,
     * "smaab12sma" becomes "ab12", and "smaxsmaysma" becomes "xy".
     */
    private void stripSmaMarkers()
    {
        // strip the sma markers from the scanned code
        scannedValue = scannedValue.replace("sma", "");
    }

    /**
     * Only codes matching isValidQrCode are used. bindToMirrorService makes a new client, but
     * start is called on the service instance from an earlier binding if there is one, and the new
     * ready callback then sets the field again.
     */
    private void applyScannedCode()
    {
        if (isValidQrCode(scannedValue))
        {
            stripSmaMarkers();
            try
            {
                NetworkUtils.prepareConnection(getApplicationContext());
                settings.getPort();

                bindToMirrorService();
                if (mirrorService != null)
                {
                    mirrorService.start(scannedValue, this, outputText);
                }

                // showActiveLayout already checks the toggle; both text fields are then cleared so
                // no text from an earlier session remains.
                showActiveLayout();
                modeToggle.setChecked(true);
                inputText.setText("");
                outputText.setText("");

                if (settings.isAutoMirroring())
                {
                    settings.getQualityLevel();
                    settings.isColorEnabled();
                    int pro = ProStatus.isProVersion() ? 1 : 0;
                    int versionCode = ProStatus.getVersionCode(MainActivity.this);
                    // Sends the code, the pro flag (1 or 0) and the version code to the config
                    // task; its result comes back through onResult.
                    ConfigSetTask task = new ConfigSetTask(scannedValue, pro, versionCode, contentLayout, MainActivity.this);
                    task.execute();
                    // 15000 ms gives 15 seconds for the connection-established broadcast to cancel
                    // timeoutRunnable before it treats the connection as failed.
                    handler.postDelayed(timeoutRunnable, 15000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Snackbar.make(contentLayout, "QR Code invalid. Please try again.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Does nothing when the service has not bound yet.
     */
    private void disconnectMirror()
    {
        if (mirrorService != null)
        {
            mirrorService.stop();
        }
    }

    /**
     * Shows the banner again for free users with banners on, swaps the action button to a close
     * icon, and checks the toggle, which runs switchToTransmitMode through the listener.
     */
    private void showActiveLayout()
    {
        if (ProStatus.isFreeVersion() && settings.isBannerAdEnabled())
        {
            bannerAd.setVisibility(View.VISIBLE);
        }

        defaultLayout.setVisibility(View.GONE);
        activeLayout.setVisibility(View.VISIBLE);
        fab.setImageResource(R.drawable.ic_close_black_24dp);
        showPasteOnlyMenu();
        modeToggle.setChecked(true);
    }

    /**
     * Resets to the idle state: cast icon, progress hidden and every action item hidden.
     */
    private void showDefaultLayout()
    {
        defaultLayout.setVisibility(View.VISIBLE);
        activeLayout.setVisibility(View.GONE);
        fab.setImageResource(R.drawable.ic_cast_black_24dp);
        hideProgress();
        hideMenuItems();
    }

    public void copyText()
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the read field, which is the field holding received text.
        ClipData clip = ClipData.newPlainText("textmirror", inputText.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(MainActivity.this, R.string.text_copied, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the service with received text. Only text marked for autocopy is written into the
     * read field; all other text is ignored.
     */
    @Override
    public void onText(String text, boolean autocopy)
    {
        if (!autocopy) return;

        inputText.setText(text);
    }

    /**
     * Resets the screen first. The disconnect ad is shown only when showAd is set, the user is
     * free with interstitials on, the ad is loaded and more than 1 minute has passed since the
     * last ad; otherwise a toast appears. The service is then stopped on a background thread.
     */
    public void onMirrorDisconnected(boolean showAd)
    {
        showDefaultLayout();
        if (showAd && ProStatus.isFreeVersion() && settings.isInterstitialAdEnabled() && disconnectInterstitial != null && disconnectInterstitial.isLoaded() && settings.getMinutesSinceLastAd() > 1)
        {
            settings.updateLastAdTime();
            disconnectInterstitial.show();
        }
        else
        {
            showMirrorInactiveToast();
        }

        if (mirrorService != null)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected void onPreExecute()
                {

                }

                protected Void backgroundWork(Void... params)
                {
                    // The service is stopped in doInBackground, so stop runs off the main thread;
                    // the pre and post steps do nothing.
                    disconnectMirror();
                    return null;
                }

                protected void postWork(Void result)
                {

                }

                @Override
                protected Void doInBackground(Void... params)
                {
                    return backgroundWork(params);
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    postWork(result);
                }
            }.execute();
        }
    }

    /**
     * Runs the chosen drawer action, then always closes the drawer and returns true to mark the
     * item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_help) {
            // consume the test purchase
            String sku = "inapp:" + getPackageName() + ":android.test.purchased";
            try
            {
                // Any failure, including billingService being null, is ignored, so the help screen
                // still opens.
                billingService.consumePurchase(3, getPackageName(), sku);
            }
            catch (Exception e) { }

            Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_share)
        {
            ShareUtils.shareText(this, getResources().getString(R.string.shareing_text));
        }
        else if (id == R.id.nav_about)
        {
            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_send)
        {
            ShareUtils.sendEmail(this, "feedback@developer.example", "Text Mirror Feedback");
        }
        else if (id == R.id.nav_pro)
        {
            startPurchase();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The code must be "sma", then only lowercase letters and digits, then "sma". For example,
     * "smaab12sma" passes, "SMAab12SMA" fails, and "smasma" passes and strips to an empty string.
     * A null argument throws.
     */
    public boolean isValidQrCode(String qrCode)
    {
        return qrCode.matches("^sma[a-z0-9]*sma$");
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press; only a closed drawer lets the activity handle it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_actionbar_active, menu);
        // Caches the action items so the mode-switch and layout methods can show or hide them
        // later.
        shareMenuItem = menu.findItem(R.id.action_share);
        copyMenuItem = menu.findItem(R.id.action_copy);
        pasteMenuItem = menu.findItem(R.id.action_paste);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives each icon its own drawable state, so the white tint does not change
                // other users of the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        // All actions start hidden; the layout and mode methods show the right ones later.
        hideMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    public void shareText()
    {
        // Shares the read field's text, the same text that copyText copies.
        ShareUtils.shareText(this, inputText.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_copy:
            {
                copyText();
                return true;
            }
            case R.id.action_paste:
            {
                pasteText();
                return true;
            }
            case R.id.action_share:
            {
                shareText();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the config task's outcome. Success does nothing, because the connection broadcast
     * drives the next step; failure shows a snackbar, resets the screen and stops the service on
     * the calling thread.
     */
    @Override
    public void onResult(boolean result)
    {
        if (result) return;

        SnackbarHelper.showOkSnackbar(contentLayout, R.string.config_failed, 5);
        hideProgress();
        showDefaultLayout();

        disconnectMirror();
    }

    public void sendToBackground()
    {
        try
        {
            // With true, the whole task moves to the background whether or not this is its root
            // activity; any exception is ignored.
            moveTaskToBack(true);
        }
        catch (Exception e) { }
    }

    public void stopMirroring()
    {
        // Passing true allows the disconnect interstitial, unlike the timeout path, which passes
        // false.
        onMirrorDisconnected(true);
    }

    /**
     * Sends each result to its handler by request code: 9001 Vision scan, 9010 ZXing scan, 6001
     * purchase, 8001 reload ads, and 14001 intro, where only RESULT_OK marks the first start as
     * done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 9001)
        {
            onBarcodeResult(resultCode, data);
        }
        else if (requestCode == 9010)
        {
            onQrScanResult(resultCode, data);
        }
        else if (requestCode == 6001)
        {
            onPurchaseResult(resultCode, data);
        }
        else if (requestCode == 8001)
        {
            updateAds(true);
        }
        else if (requestCode == 14001)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (settings != null)
                {
                    settings.markFirstStartDone();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        String action = intent.getAction();
        // Intents without an action are ignored at once.
        if (action == null)
        {
            return;
        }
        else if (action.equals("com.selriro.notification.stop"))
        {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Both receivers were registered in onCreate, so both are unregistered here.
        unregisterReceiver(connectionEstablishedReceiver);
        unregisterReceiver(connectionLostReceiver);

        // The billing connection is unbound only when billingService is non-null, which means it
        // was connected and has not since been disconnected.
        if (billingService != null) unbindService(billingConnection);
        mirrorConnection.disconnect();
        super.onDestroy();
    }
}
