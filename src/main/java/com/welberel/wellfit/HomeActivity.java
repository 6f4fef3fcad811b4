/*
 * Runs the app's main screen. It has a navigation drawer and a custom action bar with a title and
 * a sensor icon. Some drawer items swap one of three fragments into the container and the others
 * start activities. onCreate builds the data holders, the action bar, the drawer and the home
 * page, then asks for privacy consent until the user has agreed, and that answer is kept in shared
 * preferences. onResume registers the sensor broadcast receiver, which onPause unregisters, and it
 * restarts the activity when the preferred bike has changed. Screens started with
 * ACTION_UPDATE_USER_AND_BIKE_DATA that return RESULT_OK cause the user profile to be sent to the
 * device again.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.MailTo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.NavDrawerItem;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.fragment.EmailNotifySettingFragment;
import com.welberel.wellfit.fragment.HomeFragment;
import com.welberel.wellfit.fragment.InformationFragment;
import com.welberel.wellfit.handler.WarrantyHandler;
import com.welberel.wellfit.util.AndroidUtil;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own listener for drawer item taps, for touches on the action bar menu area
 * and for clicks on the sensor icon, so each callback checks which view fired.
 */
public class HomeActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnTouchListener,
        View.OnClickListener {

    final String TAG = "Vendor/HomeActivity";
    /**
     * Holds the privacy dialog last built by showCompanyPrivacy. dlgBtntimer reads its buttons, so
     * the timer is started only after this dialog has been created and shown.
     */
    AlertDialog dialog;
    private DrawerLayout mDrawerLayout;
    private ListView mListViewDrawer;
    private ArrayList<NavDrawerItem> mItems;
    private NavDrawerListAdapter mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mTextViewTitle;
    private ImageView mImageViewBle;
    private RelativeLayout mRelativeLayoutMenu;
    /**
     * Fragment currently in the container. displayView checks its type so it does not reload the
     * page already shown, and mReceiver uses it to pass battery updates to InformationFragment.
     */
    private Fragment mFragment;
    /**
     * Preferred bike, read again in onResume and in syncUserAndBikeData. When it is null, the
     * sensor icon opens CycleSettingActivity and onWellfitServiceConnected connects nothing.
     */
    public Bike mBike;
    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
    private CycleSettingDataHolder mCycleSettingDataHolder;
    /**
     * Preferred bike id captured once in onCreate. onResume compares the current preferred bike
     * with it to decide whether to restart this activity.
     */
    private long lastBikeID;
    /**
     * Request code for the profile, bike and data-setting screens. onActivityResult resends the
     * profile only for this code with RESULT_OK.
     */
    private final int ACTION_UPDATE_USER_AND_BIKE_DATA = 1;
    /**
     * Delay in milliseconds before drawer actions run. For example, a tap on My Bike starts
     * MyBikeAcitivity 250 ms later, after the drawer has been asked to close.
     */
    final int POST_DELAY = 250;
    final String MENU_HOME = "Home";
    final String MENU_PROFILE = "Profile";
    final String MENU_MY_BIKE = "My Bike";
    final String MENU_DATA_SETTING = "Data Setting";
    final String MENU_HISTORY = "History";
    final String MENU_INFORMATION = "Information";
    final String MENU_SKIN_SETTING = "Skin Setting";
    final String MENU_EMAIL_SETTING = "Email Notify Setting";
    final String MENU_ABOUT = "About";
    /**
     * Becomes true only after syncUserAndBikeData has sent both profile packets. Nothing in this
     * class sets it back to false.
     */
    public boolean mIsSynced = false;
    /**
     * Title for the page being shown. displayView also compares it with app_name to decide whether
     * the sensor icon is visible.
     */
    private String mTitle = "";
    private boolean mUpdated = false;
    /**
     * Page code used by onBackPressed: 0 for home, 1 for information, 2 for email settings. These
     * differ from the drawer positions 0, 5 and 7 that displayView receives.
     */
    private int nowDisplayIndex = 0;

    private final String privacyPolicyEn = "http://en.vendor.example/privacy-statement/";
    private final String privacyPolicyCh = "http://en.vendor.example/privacy-statement-zh/";
    /**
     * Bundled privacy pages. showCompanyPrivacy picks one of them from the default locale.
     */
    private final String assetPrivacyPolicyEn = "file:///android_asset/privacyPolicyEn.html";
    private final String assetPrivacyPolicyChTW = "file:///android_asset/privacyPolicyChTW.html";
    private final String assetPrivacyPolicyChCN = "file:///android_asset/privacyPolicyChCN.html";

    /**
     * Set to true when the About dialog's details button opens the privacy text. From then on the
     * countdown is skipped and agreeing does not open the profile screen. Nothing in this class
     * resets it.
     */
    private boolean fromAboutDialog = false;

    // Keeps the privacy dialog buttons disabled for a few seconds while counting down
    CountDownTimer dlgBtntimer = new CountDownTimer(7000, 1000) {
        // Runs about once a second for 7 seconds. The remaining milliseconds are divided by 1000
        // and rounded down, so 6,950 ms left shows the agree label followed by (6). Both buttons
        // are disabled again on every tick.
        @Override
        public void onTick(long millisUntilFinished) {
            int sec =  (int)millisUntilFinished / 1000;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.agree_privacy)+"("+sec+")");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        }

        @Override
        public void onFinish() {
            // Puts back the plain label and enables both buttons so the user can now agree or
            // decline.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.agree_privacy));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = this.getString(R.string.app_name);

        setContentView(R.layout.activity_home);

        // Sets the 12/24-hour flag before the home fragment is added in initViews. onResume
        // repeats this so a change made while away is picked up.
        doCheckTimeFormat();
		// Offers a Play Store update when the installed Google Play services versionCode is below
		// a fixed threshold.
		checkGooglePlayServiceVersion();

        mCycleSettingDataHolder = new CycleSettingDataHolder(this);
        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);
        // Publishes this instance through two static holders. onDestroy clears only the
        // ActivityInstanceDataHolder reference.
        GetInfoApplication.setCurrentActivity(this);
        ActivityInstanceDataHolder.HomeActivity = this;
        // initActionBar must run before initViews, because initViews calls displayView, which
        // writes to the title view and the sensor icon created there.
        initActionBar();
        initViews();
        checkBikeID();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs last, so the consent dialog appears over a screen that is already built.
        checkPrivacyConfirm();
    }

    /**
     * An absent flag counts as false, so the dialog shows on first launch and again after any
     * launch where the user declined.
     */
    private void checkPrivacyConfirm() {
        if(!SharedPreferencesUtil.getBoolean(HomeActivity.this,getCheckPrivacyKey,false)){
            showCompanyPrivacy();
        }
    }

    /**
     * Builds a dialog that cannot be cancelled and whose content is a WebView showing a bundled
     * privacy page. It is reached from onCreate and from the About dialog, and fromAboutDialog
     * tells the two cases apart.
     */
    private void showCompanyPrivacy(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.privacy_dlg_title));

        WebView wv = new WebView(this);
        wv.getSettings().setUseWideViewPort(false);
        wv.getSettings().setLoadWithOverviewMode(false);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        Log.d(TAG,"System Language:"+Locale.getDefault().toString());
        ToastUtil.show(this, "System Language:" + Locale.getDefault().toString(), false, true);
        // Matches on the prefix of Locale.toString, so a value such as zh_TW_#Hant still picks the
        // traditional page. Any other locale, including plain zh, gets the English page.
        if(Locale.getDefault().toString().startsWith("zh_TW")) {
            wv.loadUrl(assetPrivacyPolicyChTW);
        }else if(Locale.getDefault().toString().startsWith("zh_CN")) {
            wv.loadUrl(assetPrivacyPolicyChCN);
        }else{
            wv.loadUrl(assetPrivacyPolicyEn);
        }

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A mailto link becomes an ACTION_SEND intent built from the link's recipient,
                // subject, body and cc, and the page is then reloaded. Returning true means the
                // WebView does not handle the link itself.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(HomeActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                } else {
                    // Any other link is loaded inside the same WebView rather than in a browser.
                    view.loadUrl(url);
                }
                return true;
            }

            // Builds an e-mail intent from the parts of a mailto link
            private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_CC, cc);
                intent.setType("message/rfc822");
                return intent;
            }
        });

        builder.setView(wv);
        builder.setPositiveButton(getString(R.string.agree_privacy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Agreeing stores the flag. When the dialog was not opened from About and no
                // preferred bike exists yet, it also opens UserProfileSettingActivity.
                SharedPreferencesUtil.putBoolean(HomeActivity.this,getCheckPrivacyKey,true);
                if (!fromAboutDialog && mCycleSettingDataHolder.getPreferredBike() == null) {
                    Intent intent = new Intent();
                    intent.setClass(HomeActivity.this, UserProfileSettingActivity.class);
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.agree_not_privacy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining stores false and closes the activity, so checkPrivacyConfirm asks
                // again on the next launch.
                SharedPreferencesUtil.putBoolean(HomeActivity.this,getCheckPrivacyKey,false);
                dialog.dismiss();
                finish();
            }
        });
        // Back and outside taps cannot dismiss the dialog, so only the two buttons close it.
        builder.setCancelable(false);
        // Kept in the field because dlgBtntimer reads its buttons, and AlertDialog only returns
        // its buttons once it has been created and shown. That is why the timer starts after show.
        dialog = builder.create();
        dialog.show();

        // The countdown applies only to the first-run prompt. When the dialog is opened from
        // About, both buttons work at once.
        if(!fromAboutDialog)
            dlgBtntimer.start();
    }

    private byte[] getBytesFromFile(){
        FileInputStream fis = null;
        try {
            final String filePath1 = Environment.getExternalStorageDirectory() + "/" + "testing" + "20160616113624" + ".txt";
            fis = new FileInputStream(new File(filePath1));
            ByteArrayOutputStream bos = new ByteArrayOutputStream(360000);
            byte[] b = new byte[360000];
            int read;
            while ((read = fis.read(b)) != -1) {
                bos.write(b, 0, read);
                DebugUtil.d("0616", "0616 "+ByteUtil.toString(b));
            }
            fis.close();
            bos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            return null; // Read Exception
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference set in onCreate. Until this line runs,
        // ActivityInstanceDataHolder.HomeActivity points at this instance.
        ActivityInstanceDataHolder.HomeActivity = null;
    }

    private void checkBikeID() {
        lastBikeID = mCycleSettingDataHolder.getPreferredBikeId();
    }

    private void checkGooglePlayServiceVersion() {
        try {
            // If the Google Play services package is not installed, the lookup throws
            // NameNotFoundException. The exception is only printed, and no dialog appears.
            int version = this.getPackageManager().getPackageInfo("com.google.android.gms", 0 ).versionCode;
            if(7095000 > version) {
                showAlertDialog(getString(R.string.check_update_google_play_service_tip));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GetInfoApplication.setCurrentActivity(this);

        doCheckTimeFormat();

        // If the user picked a different bike while away, all four sensor links are dropped and
        // the activity restarts with its own intent. The new onCreate then captures the new
        // lastBikeID. A null bike never causes a restart.
        mBike = mCycleSettingDataHolder.getPreferredBike();
        if (mBike != null && mBike.getId() != lastBikeID) {
            mWellfitService.disconnectToBleCSC();
            mWellfitService.disconnectToBleCycleComputer();
            mWellfitService.disconnectToBleHr();
            mWellfitService.disconnectToBlePOWER();
            startActivity(getIntent());
            finish();
        }

        if(mDrawerLayout != null && mListViewDrawer != null) {
            mDrawerLayout.setVisibility(View.VISIBLE);
        }

        // Listens for the app's sensor connection broadcasts and for ACTION_FOUND. Registering
        // here and unregistering in onPause means events arrive only while the activity is in the
        // foreground.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction("com.welberel.action.cycle.computer.connected");
        filter.addAction("com.welberel.action.cycle.computer.gatt.disconnected");
        filter.addAction("com.welberel.action.sensor.battery.data.display.update");
        filter.addAction("com.welberel.action.user.profile.is.ready");

        filter.addAction("com.welberel.action.hr.connected");
        filter.addAction("com.welberel.action.hr.disconnected");
        filter.addAction("com.welberel.action.csc.connected");
        filter.addAction("com.welberel.action.csc.disconnected");
        filter.addAction("com.welberel.action.power.connected");
        filter.addAction("com.welberel.action.power.disconnected");
        registerReceiver(mReceiver, filter);
        // Schedules the warranty check against the mBike read above, so it runs again on every
        // resume.
        checkWarranty();

        // Handles a return from the system GPS settings page. The flag is cleared and the count is
        // set to 1, so the cycle-computer branch runs only on the first such return.
        if(mWellfitService!=null && BaseActivity.goToSystemGPSPage) {
            if(mWellfitService.isCycleComputerConnected() && BaseActivity.goToSystemGPSPageCount==0) {
                GetInfoApplication.setCurrentActivity(this);
            }
            BaseActivity.goToSystemGPSPageCount = 1;
            BaseActivity.goToSystemGPSPage = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private void syncUserAndBikeData() {
        // Waits one second, reads the preferred bike and its profile again, and sends the profile
        // as two packets, D0 and then D1, with Tools.d0AndD1Delay between them. When no profile
        // exists, nothing is sent and mIsSynced keeps its value.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mBike = mCycleSettingDataHolder.getPreferredBike();
                UserProfile userProfile = mUserProfileSettingDataHolder.getUserProfile(mBike);
                if (userProfile != null) {
                    mWellfitService.send(userProfile.toD0());
                    Tools.d0AndD1Delay();
                    mWellfitService.send(userProfile.toD1());
                    mIsSynced = true;
                }
            }
        }, 1000);
    }

    private void initActionBar() {
        // Replaces the action bar content with a custom layout holding a title, a sensor icon
        // handled by onClick and a menu area handled by onTouch. getSupportActionBar must return a
        // bar for this to work.
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.actionbar_menu_ble);
        mTextViewTitle = (TextView) ab.getCustomView().findViewById(R.id.textView_title);
        mTextViewTitle.setTypeface(TypeFaceUtil.getTypeface2(this));
        mTextViewTitle.setText(mTitle);

        mImageViewBle = (ImageView) ab.getCustomView().findViewById(R.id.imageView_ble);
        mImageViewBle.setOnClickListener(this);

        mRelativeLayoutMenu = (RelativeLayout) ab.getCustomView().findViewById(R.id.relativeLayout_menu);
        mRelativeLayoutMenu.setOnTouchListener(this);
    }

    private void initViews() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mListViewDrawer = (ListView) findViewById(R.id.listView_navigation);
        // Drawer titles come from localized strings in a fixed order. onItemClick matches the same
        // strings rather than positions, so the titles must stay distinct.
        mItems = new ArrayList<NavDrawerItem>();
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_home)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_profile)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_my_bike)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_data_setting)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_history)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_information)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_skin_setting)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_email_setting)));
        mItems.add(new NavDrawerItem(this.getString(R.string.menu_about)));
        mListViewDrawer.setOnItemClickListener(this);
        mAdapter = new NavDrawerListAdapter(this, mItems);
        mListViewDrawer.setAdapter(mAdapter);
        // The toggle is set as the drawer listener so it follows the drawer's open and closed
        // state. onPostCreate and onConfigurationChanged keep it in step.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Shows the home page at once, without the POST_DELAY wait.
        displayView(0, false);
    }

    private void displayView(int index, boolean delay) {

        // Only drawer positions 0, 5 and 7 pick a page, and choosing the page already shown
        // returns early. Any other index matches no case and commits the current fragment again.
        switch (index) {
            case 0: {
                if(mFragment != null && mFragment instanceof HomeFragment) {
                    return;
                }
                mFragment = new HomeFragment();
                mTitle = this.getString(R.string.app_name);
                nowDisplayIndex =0;
                break;
            }
            case 5: {
                if(mFragment != null && mFragment instanceof InformationFragment) {
                    return;
                }
                mTitle = this.getString(R.string.menu_information);
                mFragment = new InformationFragment();
                nowDisplayIndex =1;
                break;
            }
            case 7: {
                if(mFragment != null && mFragment instanceof EmailNotifySettingFragment) {
                    return;
                }
                mTitle = this.getString(R.string.menu_email_setting_page_title);
                mFragment = new EmailNotifySettingFragment();
                nowDisplayIndex =2;
                break;
            }
        }

        if (mFragment != null) {
            // With delay, the transaction and the title change run 250 ms later through a Handler
            // on this thread. Without delay they run at once.
            if (delay) {
                final Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getFragmentManager().beginTransaction().replace(R.id.frameLayout_container, mFragment).commit();
                        mTextViewTitle.setText(mTitle);
                        // The sensor icon shows only on the home page, which is recognised by its
                        // title being equal to app_name.
                        if (mTitle.equals(HomeActivity.this.getString(R.string.app_name))) {
                            mImageViewBle.setVisibility(View.VISIBLE);
                        } else {
                            mImageViewBle.setVisibility(View.GONE);
                        }
                    }
                }, POST_DELAY);
            } else {
                getFragmentManager().beginTransaction().replace(R.id.frameLayout_container, mFragment).commit();
                mTextViewTitle.setText(mTitle);
                if (mTitle.equals(this.getString(R.string.app_name))) {
                    mImageViewBle.setVisibility(View.VISIBLE);
                } else {
                    mImageViewBle.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Toggles the drawer on touch-down in the menu area and consumes the event. performClick
        // keeps accessibility click handling in step with it. All other touches return false so
        // normal handling continues.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == mRelativeLayoutMenu) {
                toggleDrawerMenu();
                v.performClick();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // With a bike, opens SensorSettingActivity with the bike id under the key BikeId. Without
        // one, it shows a hint, pauses the main thread for 200 ms and then opens
        // CycleSettingActivity.
        if (v == mImageViewBle) {
            Intent intent = new Intent(HomeActivity.this, SensorSettingActivity.class);
            if(mBike!=null) {
                intent.putExtra("BikeId", mBike.getId());
                this.startActivity(intent);
            }else {
                ToastUtil.show(this, this.getString(R.string.enter_bike_tip), true, false);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.startActivity(new Intent(this, CycleSettingActivity.class));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
        // Home, Information and Email settings switch fragments with the delay. The other items
        // start activities through helpers that also wait POST_DELAY.
        NavDrawerItem item = mItems.get(index);
        if (item.getTitle().equals(this.getString(R.string.menu_home))) {
            displayView(0, true);
        } else if (item.getTitle().equals(this.getString(R.string.menu_profile))) {
            goToUserProfileSettingActivity();
        } else if (item.getTitle().equals(this.getString(R.string.menu_my_bike))) {
            goToMyBikeActivity();
        } else if (item.getTitle().equals(this.getString(R.string.menu_data_setting))) {
            goToDataSettingActivity();
        } else if (item.getTitle().equals(this.getString(R.string.menu_history))) {
            goToHistoryDataListActivity();
        } else if (item.getTitle().equals(this.getString(R.string.menu_information))) {
            displayView(5, true);
        } else if(item.getTitle().equals(this.getString(R.string.menu_skin_setting))) {
            goToSkinSettingActivity1();
        }else if (item.getTitle().equals(this.getString(R.string.menu_email_setting))) {
            displayView(7, true);
        } else if (item.getTitle().equals(this.getString(R.string.menu_about))) {
            // About shows the app name with versionName on a new line after it. If the lookup
            // fails, it shows the name alone.
            PackageManager pm = this.getPackageManager();
            String text = this.getString(R.string.app_name);
            try {
                PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                String version = info.versionName;
                text+= "\r\n"+version;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            showAboutDialogCenter(text);
        }
        // Runs for every item, before any delayed action fires.
        mDrawerLayout.closeDrawer(mListViewDrawer);
    }

    private void showPrivatePolicy(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for ACTION_UPDATE_USER_AND_BIKE_DATA with RESULT_OK cause a profile resend,
        // and that resend waits one second.
        if (requestCode == ACTION_UPDATE_USER_AND_BIKE_DATA) {
            if (resultCode == RESULT_OK) {
                syncUserAndBikeData();
            }
        }
    }

    @Override
    protected void onWellfitServiceConnected() {
        // Uses the mBike set in onResume and returns at once while it is null. For each of the
        // four sensor types (cycle computer, heart rate, CSC, power), it connects only when that
        // link is down and the bike stores a non-empty address, then shows a toast with the name
        // and address.
        if (mBike == null) {
            return;
        }
        if (!mWellfitService.isCycleComputerConnected()) {
            String BLEAddress = mBike.getCycleComputerBleAddress();
            String BLEName = mBike.getCycleComputerBleName();
            if (BLEAddress != null && !BLEAddress.isEmpty()) {
                mWellfitService.connectToBleCycleComputer(BLEName, BLEAddress);
                showMessage(this.getString(R.string.connect_to_device_tip) + BLEName + "(" + BLEAddress + ")");
            }
        }
        if (!mWellfitService.isHrConnected()) {
            String BLEAddress = mBike.getHrBleAddress();
            String BLEName = mBike.getHrBleName();
            if (BLEAddress != null && !BLEAddress.isEmpty()) {
                mWellfitService.connectToBleHR(BLEName, BLEAddress);
                showMessage(this.getString(R.string.connect_to_device_tip) + BLEName + "(" + BLEAddress + ")");
            }
        }

        if (!mWellfitService.isCscConnected()) {
            String BLEAddress = mBike.getCscBleAddress();
            String BLEName = mBike.getCscBleName();
            if (BLEAddress != null && !BLEAddress.isEmpty()) {
                mWellfitService.connectToBleCSC(BLEName, BLEAddress);
                showMessage(this.getString(R.string.connect_to_device_tip) + BLEName + "(" + BLEAddress + ")");
            }
        }

        if (!mWellfitService.isPowerConnected()) {
            String BLEAddress = mBike.getPowerBleAddress();
            String BLEName = mBike.getPowerBleName();
            if (BLEAddress != null && !BLEAddress.isEmpty()) {
                mWellfitService.connectToBlePOWER(BLEName, BLEAddress);
                showMessage(this.getString(R.string.connect_to_device_tip) + BLEName + "(" + BLEAddress + ")");
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null check covers calls made before initViews has created the toggle.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void toggleDrawerMenu() {
        if (mDrawerLayout.isDrawerOpen(mListViewDrawer)) {
            mDrawerLayout.closeDrawer(mListViewDrawer);
        } else {
            mDrawerLayout.openDrawer(mListViewDrawer);
        }
    }

    private void goToHistoryDataListActivity() {
        // Finishes this activity before starting the history list, so HomeActivity does not stay
        // beneath it.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, HistoryDataListActivity.class));
            }
        }, POST_DELAY);
    }

    private void goToUserProfileSettingActivity() {
        // Finishes this activity first, then starts the profile screen for a result with
        // IsFromHomeActivity set to true.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
                Intent intent = new Intent(HomeActivity.this, UserProfileSettingActivity.class);
                intent.putExtra("IsFromHomeActivity", true);
                HomeActivity.this.startActivityForResult(intent, ACTION_UPDATE_USER_AND_BIKE_DATA);
            }
        }, POST_DELAY);
    }

    private void goToMyBikeActivity() {
        // Started for a result with ACTION_UPDATE_USER_AND_BIKE_DATA, so returning RESULT_OK leads
        // to syncUserAndBikeData.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(HomeActivity.this, MyBikeAcitivity.class);
                HomeActivity.this.startActivityForResult(intent, ACTION_UPDATE_USER_AND_BIKE_DATA);
            }
        }, POST_DELAY);
    }

    private void goToDataSettingActivity() {
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(HomeActivity.this, DataSettingActivity.class);
                HomeActivity.this.startActivityForResult(intent, ACTION_UPDATE_USER_AND_BIKE_DATA);
            }
        }, POST_DELAY);
    }

    private void goToSkinSettingActivity1() {
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(HomeActivity.this, SkinSettingActivity1.class);
                HomeActivity.this.startActivity(intent);
            }
        }, POST_DELAY);
    }

    private void showMessage(final String msg) {
        // Posts the toast to the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtil.show(HomeActivity.this, msg, true, false);
            }
        });
    }

    private void requestBleHrBatteryLevel() {
        // Waits 500 ms after the heart-rate connect broadcast before asking for its battery level.
        // It skips the request if the service is null by then. The CSC and power versions below
        // follow the same pattern.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWellfitService == null)
                    return;
                mWellfitService.requestBleHRBatteryLevel();
            }
        }, 500);
    }

    private void requestBleCscBatteryLevel() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWellfitService == null)
                    return;
                mWellfitService.requestBleCSCBatteryLevel();
            }
        }, 500);
    }

    private void requestBlePowerBatteryLevel() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWellfitService == null)
                    return;
                mWellfitService.requestBlePOWERBatteryLevel();
            }
        }, 500);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Cycle-computer connect marks this activity as current again after a 200 ms pause on the
        // main thread. Battery updates reach InformationFragment only while it is the page shown.
        // Heart-rate, CSC and power connects each schedule a battery request, and the disconnect
        // branches do nothing.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welberel.action.cycle.computer.connected".equals(action)) {
                DebugUtil.d(TAG, "CYCLE_COMPUTER_CONNECTED HOME --");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GetInfoApplication.setCurrentActivity(HomeActivity.this);
            } else if ("com.welberel.action.sensor.battery.data.display.update".equals(action)) {
                if (mFragment != null && mFragment instanceof InformationFragment) {
                    ((InformationFragment) mFragment).updateSensorBatteryData(mWellfitService);
                }
            } else if ("com.welberel.action.sensor.data.is.ready".equals(action)) {
            } else if ("com.welberel.action.hr.connected".equals(action)) {
                requestBleHrBatteryLevel();
            } else if ("com.welberel.action.hr.disconnected".equals(action)) {
            } else if ("com.welberel.action.csc.connected".equals(action)) {
                requestBleCscBatteryLevel();
            } else if ("com.welberel.action.csc.disconnected".equals(action)) {
            } else if ("com.welberel.action.power.connected".equals(action)) {
                requestBlePowerBatteryLevel();
            } else if ("com.welberel.action.power.disconnected".equals(action)) {
            }
        }
    };

    private void checkWarranty() {
        // One second after each resume, WarrantyHandler decides from mBike whether to post a
        // notification that opens NotifyDialog.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WarrantyHandler mWarrantyHandler = new WarrantyHandler(HomeActivity.this);
                boolean isWarranty = mWarrantyHandler.warranrty(mBike);
                if (isWarranty) {
                    AndroidUtil.showPushNotify(0, "", HomeActivity.this.getString(R.string.warranty_bike), HomeActivity.this.getString(R.string.warranty_bike), NotifyDialog.class);
                }
            }
        }, 1000);
    }

    /**
     * Adapter for the drawer list, which uses the position as the item id. getView reuses
     * convertView and sets both the title and the font every time, because a reused row still
     * holds its earlier text.
     */
    class NavDrawerListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<NavDrawerItem> items;
        LayoutInflater inflater;

        public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
            this.context = context;
            this.items = navDrawerItems;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavDrawerItem item = items.get(position);
            if (convertView == null) {
                // Inflated without a parent, so the row gets no layout params from the ListView.
                convertView = inflater.inflate(R.layout.list_item_drawer, null);
            }
            TextView textViewTitle = (TextView) convertView.findViewById(R.id.textView_title);
            textViewTitle.setText(item.getTitle());
            textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(context));
            return convertView;
        }

    }

    private void showAlertDialog(String message) {
        // Yes sends the user to the Play Store page for Google Play services. No only closes the
        // dialog. Outside taps do not dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.guideToPlayStoreDownload(HomeActivity.this, "com.google.android.gms");
                    }
                })
                .setNegativeButton(this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showAboutDialogCenter(String message) {
        // Shows the app name and version centred, a details button that opens the privacy text
        // without the countdown, and an OK button.
        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
        TextView mEtv = new TextView(this);
        LinearLayout mLayout = new LinearLayout(this);
        mEtv.setTextAppearance(this, android.R.style.TextAppearance_Large);
        mEtv.setTextColor(getResources().getColor(R.color.font_black));
        mEtv.setText(message);
        mEtv.setGravity(Gravity.CENTER);
        mEtv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        mLayout.addView(mEtv);
        mLayout.setGravity(Gravity.CENTER);
        aboutDialogBuilder.setView(mLayout);
        aboutDialogBuilder.setNeutralButton(getString(R.string.permission_details), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DebugUtil.d(TAG,"Language = "+Locale.getDefault().toString());
                fromAboutDialog = true;
                showCompanyPrivacy();
            }
        });
        aboutDialogBuilder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        // Quick repeated taps on the text open DebugPageActivity.
        mEtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps on the text open the debug page
                long current = System.currentTimeMillis();
                long gap = current - lastClickTime;// time since the previous tap
                // A tap counts only when it comes within 800 ms of the previous one, and a slower
                // tap resets count to 0. The first tap always resets, so ten quick taps bring
                // count to 9 and open the page once. Further quick taps raise count past 9 and
                // open nothing.
                if( 0 < gap && gap < 800) {
                    count++;
                    if(count==9) {
                        Intent intent = new Intent();
                        intent = new Intent(HomeActivity.this, DebugPageActivity.class);
                        HomeActivity.this.startActivity(intent);
                    }
                } else {
                    count = 0;
                }

                lastClickTime = current;

                DebugUtil.w("Click Time", "Debug mode click times " + count);
            }
        });
        AlertDialog aboutDialog = aboutDialogBuilder.create();
        aboutDialog.setCanceledOnTouchOutside(false);
        aboutDialog.show();
    }
    /**
     * Static, so the last tap time is shared by all instances. count belongs to each instance.
     */
    private static long lastClickTime = 0;
    private int count = 0;

    @Override
    public void onBackPressed() {
        // On the home page, back finishes the activity. On the information or email page, it
        // returns to home after the delay instead of leaving.
        if(nowDisplayIndex==0) {
            this.finish();
        } else if(nowDisplayIndex==1 || nowDisplayIndex==2){
            displayView(0, true);
        }
    }

    boolean languageIsZH = false;
    /**
     * Shared-preferences key under which the privacy answer is stored as a boolean.
     */
    public static final String getCheckPrivacyKey = "get_check_privacy_key";
    /**
     * Copies the system 24-hour setting into UserProfile's static flag. 24-hour time sets
     * twelve-hour to false, and otherwise it is set to true.
     */
    public void doCheckTimeFormat(){
        if(DateFormat.is24HourFormat(this)) {
            DebugUtil.d(TAG, "Time format=24 false");
            UserProfile.setTwelveHour(false);
        } else {
            DebugUtil.d(TAG, "Time format=12 true");
            UserProfile.setTwelveHour(true);
        }
    }
}
