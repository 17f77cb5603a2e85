/*
 * Runs the app's main screen, which opens either a PIN unlock screen or, when no password exists,
 * a forced prompt to create one. onCreate also sets up AdMob and MobileCore interstitials, the
 * toolbar and navigation drawer, the first fragment, the app lock service state and a Facebook
 * share dialog. Drawer taps go through onNavigationItemSelected into navigate, which swaps
 * fragments in main_screen_container and records the shown one in currentFragment. onResume
 * increments a launch counter, and navigate reads it to decide when to ask the user to share; a
 * successful share or a "not now" answer stops or restarts that count.
 */
package com.cylalio.gallerylock.iActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iApplock.iAppLockService;
import com.cylalio.gallerylock.iCommons.iSecurityQuestionDialog;
import com.cylalio.gallerylock.iCommons.iSettingUtils;
import com.cylalio.gallerylock.iFragments.iAboutFragment;
import com.cylalio.gallerylock.iFragments.iApplockFragment;
import com.cylalio.gallerylock.iFragments.iBaseFragment;
import com.cylalio.gallerylock.iFragments.iContactlockFragment;
import com.cylalio.gallerylock.iFragments.iPhotolockFragment;
import com.cylalio.gallerylock.iFragments.iSettingsFragment;
import com.cylalio.gallerylock.iFragments.iVideolockFragment;
import com.cylalio.gallerylock.iObjects.iLocalMoreAppsItem;
import com.cylalio.gallerylock.iPrivacy.iAppLockPinActivity;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class iMainActivity extends iAppCompatAdActivity implements
        NavigationView.OnNavigationItemSelectedListener, iSecurityQuestionDialog.SecurityDialogResult {

    /**
     * Preference key that holds true once the drawer has been opened automatically; it reads false
     * until markDrawerSeen writes it.
     */
    private static final String FIRST_TIME = "first_time";
    private static final String SELECTED_ITEM_ID = "selected_item_id";
    /**
     * Request code for PIN creation started from setPasswordDialog; onActivityResult sends it to
     * the default branch.
     */
    private static final int REQUEST_CODE_ENABLE = 11;
    /**
     * Request code for the PIN unlock screen; its result advances the unlock ad counter in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_UNLOCK = 22;
    /**
     * onActivityResult resets the unlock ad counter once the value it returns exceeds this.
     */
    private static final int UNLOCK_AD_COUNT_MAX = 5;
    /**
     * The share prompt in navigate needs the launch counter to be strictly above this, so at least
     * 6.
     */
    private static final int APP_LAUNCH_COUNT_MAX = 5;

    /**
     * Passed to MobileCore.init as the developer hash; it is public and static, so other code can
     * read or reassign it before onCreate runs.
     */
    public static String HASH_CODE = "YOUR_MOBILECORE_DEV_HASH";

    /**
     * Cached copy of the FIRST_TIME preference, refreshed by didUserSeeDrawer and markDrawerSeen.
     */
    private boolean mUserSawDrawer = false;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawer;
    /**
     * Id of the last drawer item tapped; onSaveInstanceState saves it and onCreate restores it.
     */
    private int mSelectedId;
    /**
     * The fragment navigate last put in the container; it is null after a recreation, because
     * onCreate only creates it when there is no saved state.
     */
    iBaseFragment currentFragment;
    iPhotoLockApp application;
    /**
     * Receives results from the share dialog; onActivityResult forwards every result here so the
     * callback registered in onCreate runs.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The unit id must be set before loadNewAdmob, which needs mInterstitialAd to be non-null.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        loadNewAdmob();

        // initialize mobile core.
        MobileCore.init(this, HASH_CODE, MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.INTERSTITIAL,
                MobileCore.AD_UNITS.STICKEEZ);

        // set listener mobilecore events.
        AdUnitEventListener listner = new AdUnitEventListener() {

            // A dismissed MAIN_MENU interstitial is reloaded at once so displayMobileCore has one
            // ready next time; a STICKEEZ ad that becomes ready for APP_START is shown straight
            // away.
            @Override
            public void onAdUnitEvent(MobileCore.AD_UNITS adUnitsEventType, EVENT_TYPE eventType, MobileCore.AD_UNIT_TRIGGER... triggers) {
                if (adUnitsEventType == MobileCore.AD_UNITS.INTERSTITIAL && eventType == EVENT_TYPE.AD_UNIT_DISMISSED) {
                    for (MobileCore.AD_UNIT_TRIGGER myTrigger : triggers) {
                        if (myTrigger.equals(MobileCore.AD_UNIT_TRIGGER.MAIN_MENU)) {
                            MobileCore.loadAdUnit(MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNIT_TRIGGER.MAIN_MENU);
                        }
                    }
                }

                if (adUnitsEventType == MobileCore.AD_UNITS.STICKEEZ
                        && eventType == EVENT_TYPE.AD_UNIT_READY) {
                    for (MobileCore.AD_UNIT_TRIGGER myTrigger : triggers) {
                        if (myTrigger.equals(MobileCore.AD_UNIT_TRIGGER.APP_START)) {
                            MobileCore.showStickee(iMainActivity.this, MobileCore.AD_UNIT_TRIGGER.APP_START);
                        }
                    }
                }

            }
        };

        // The listener is registered before the first loadAdUnit call, so the first ready or
        // dismissed event for that unit reaches it.
        MobileCore.setAdUnitEventListener(listner);

        MobileCore.loadAdUnit(MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNIT_TRIGGER.MAIN_MENU);


        //it will generate hash code
        generateHash();


        // The application object holds the password that decides below between unlock and PIN
        // creation.
        application = (iPhotoLockApp) getApplication();

        // check for first time start and confirm if user want to provide password for security purpose.
        if (application.getPassword() != null) {
            // An existing password sends the user to the PIN screen with type 4; its result comes
            // back under REQUEST_CODE_UNLOCK.
            Intent intent = new Intent(getApplicationContext(),
                    iAppLockPinActivity.class);
            intent.putExtra("type", 4);
            startActivityForResult(intent, REQUEST_CODE_UNLOCK);
        } else {
            // With no password the setup dialog appears instead, and it cannot be dismissed
            // without going to PIN creation.
            setPasswordDialog();

        }

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.primary_text));
        setSupportActionBar(mToolbar);

        mDrawer = (NavigationView) findViewById(R.id.main_drawer);
        mDrawer.setNavigationItemSelectedListener(this);
        mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        // added drawer interface + their behaviour.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        // The toggle both listens for drawer events and draws the toolbar drawer icon; syncState
        // matches the icon to the drawer's current open state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // The drawer opens by itself only on the first run, because markDrawerSeen then stores
        // true under FIRST_TIME.
        if (!didUserSeeDrawer()) {
            showDrawer();
            markDrawerSeen();
        } else {
            hideDrawer();
        }

        // it will retrive selected item id as on activity recreate.
        mSelectedId = savedInstanceState == null ? // if savedinsatnce is null
                R.id.photo_lock_drawer_item : // it will take photo lock id
                savedInstanceState.getInt(SELECTED_ITEM_ID);// else get item id from savedinstance

        // After a recreation the FragmentManager restores the old fragment, so adding again here
        // would stack a second one.
        if (savedInstanceState == null) {
            // if saveinstance is null it will add applock fragment
            currentFragment = new iApplockFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_screen_container,
                    currentFragment, iApplockFragment.class.getName()).commit();
        }


        // it will start applock service as per app setting.
        if (iSettingUtils.getIsAppLockEnable(this) &&
                !TextUtils.isEmpty(application.getPassword())) {

            // The service state is brought back in line on each onCreate: it runs only when app
            // lock is enabled and a non-empty password exists, and is stopped otherwise.
            iAppLockService.forceRestart(this);
        } else {
            iAppLockService.stop(this, iAppLockService.class);
        }

        // facebook app sharing initilizing.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // The share result arrives through callbackManager, so this callback needs
        // onActivityResult to forward to it.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Records the share; onResume then stops counting launches and navigate stops
                // showing the share prompt.
                iSettingUtils.setuserShareApp(iMainActivity.this);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }
        });


    }

    /**
     * Returns false before the first load finishes and after an ad has been used until
     * loadNewAdmob loads another.
     */
    public boolean isAdmobReady() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    /**
     * Exposes the interstitial so callers can show it, for example after isAdmobReady returns
     * true.
     */
    public InterstitialAd getAdmobInstance() {
        return mInterstitialAd;
    }

    /**
     * Starts an async load of a new interstitial into the one mInterstitialAd instance.
     */
    public void loadNewAdmob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing when no MAIN_MENU interstitial is loaded; the listener in onCreate reloads one
     * after each dismissal.
     */
    public void displayMobileCore() {
        if (MobileCore.isReady(MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNIT_TRIGGER.MAIN_MENU)) {
            MobileCore.showInterstitial(iMainActivity.this, MobileCore.AD_UNIT_TRIGGER.MAIN_MENU, null);
        }
    }


    /**
     * False only until the first onResume, so the resume that directly follows onCreate is not
     * counted.
     */
    boolean isSecondResume = false;

    @Override
    protected void onResume() {
        super.onResume();

        // logs 'App Activate' App Event.
        AppEventsLogger.activateApp(this);

        // Only later resumes, such as returning from the PIN screen or from the background, reach
        // these checks.
        if(isSecondResume){
            AppEventsLogger.activateApp(this);

            if(!iSettingUtils.isSecurityQuestionAdded(this)){
                iSecurityQuestionDialog.open(this,this,false);
            }

            if(!iSettingUtils.isUserShareApp(this)){
                // Launches are counted only while the user has not shared, and this count feeds
                // the share prompt in navigate.
                iSettingUtils.increaseAppLaunch(this);

            }
        }
        isSecondResume = true;
        // The stickee is loaded again on each resume and hidden in onPause, and the listener shows
        // it once it is ready.
        MobileCore.loadAdUnit(MobileCore.AD_UNITS.STICKEEZ, MobileCore.AD_UNIT_TRIGGER.APP_START);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // logs 'app deactivate' app event
        AppEventsLogger.deactivateApp(this);

        // Hiding only when it is showing leaves MobileCore alone when no stickee is visible.
        if(MobileCore.isStickeeShowing()) {
            MobileCore.hideStickee();
        }
    }

    /**
     * The dialog is not cancelable and offers only a positive button, so the user cannot skip PIN
     * creation.
     */
    public void setPasswordDialog() {

        MaterialDialog.Builder materialBuilder = new MaterialDialog.Builder(this);

        materialBuilder.cancelable(false);
        materialBuilder.title("Security Alert !!");
        materialBuilder.content("please create a pin code to lock application");
        materialBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                // The stored password is cleared before the PIN screen opens with type 0 and
                // REQUEST_CODE_ENABLE.
                application.resetPassword();
                Intent intent = new Intent(getApplicationContext(),
                        iAppLockPinActivity.class);
                intent.putExtra("type", 0);
                startActivityForResult(intent, REQUEST_CODE_ENABLE);
                dialog.dismiss();
            }
        });

        materialBuilder.positiveText(R.string.lock_mode_positive_ok);
        materialBuilder.show();


    }

    /**
     * Needs onCreate to have run first, since mToolbar is null until then.
     */
    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }

    /**
     * Reads FIRST_TIME with a default of false, so a fresh install reports that the drawer has not
     * been seen.
     */
    private boolean didUserSeeDrawer() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mUserSawDrawer = sp.getBoolean(FIRST_TIME, false);
        return mUserSawDrawer;
    }

    /**
     * apply writes in the background, so the flag may not be on disk yet when this method returns.
     */
    private void markDrawerSeen() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mUserSawDrawer = true;
        sp.edit().putBoolean(FIRST_TIME, mUserSawDrawer).apply();
    }

    private void showDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private void hideDrawer() {
        // hide drawer.
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    // it will navigate application throught as per drawer selected item.
    private void navigate(final int itemId) {

        // Closes the drawer for the four lock items even when their fragment is already shown and
        // no branch below matches.
        if (itemId == R.id.app_lock_drawer_item || itemId == R.id.photo_lock_drawer_item || itemId == R.id.video_lock_drawer_item || itemId == R.id.contact_lock_drawer_item) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }

        // Each fragment branch runs only when a different fragment type is showing; a null
        // currentFragment fails every instanceof check, so any item replaces it.
        if (itemId == R.id.app_lock_drawer_item && !(currentFragment instanceof iApplockFragment)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            currentFragment = new iApplockFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_screen_container,
                    currentFragment, iApplockFragment.class.getName()).commit();
        } else if (itemId == R.id.photo_lock_drawer_item && !(currentFragment instanceof iPhotolockFragment)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            currentFragment = new iPhotolockFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_screen_container,
                    currentFragment, iPhotolockFragment.class.getName()).commit();

            // A share prompt appears only when all three hold: a security question exists, more
            // than APP_LAUNCH_COUNT_MAX (5) counted launches, and no share yet. For example, at
            // counter 6 the prompt shows; at counter 5 it does not.
            if (iSettingUtils.isSecurityQuestionAdded(this) && iSettingUtils.getAppLaunchCounter(this)
                    > APP_LAUNCH_COUNT_MAX && !iSettingUtils.isUserShareApp(this)) {
                confirmUserBeforeShare();
            }

        } else if (itemId == R.id.video_lock_drawer_item && !(currentFragment instanceof iVideolockFragment)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            currentFragment = new iVideolockFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_screen_container,
                    currentFragment, iVideolockFragment.class.getName()).commit();
        } else if (itemId == R.id.contact_lock_drawer_item && !(currentFragment instanceof iContactlockFragment)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            currentFragment = new iContactlockFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_screen_container,
                    currentFragment, iContactlockFragment.class.getName()).commit();
        } else if (itemId == R.id.drawer_about_item && !(currentFragment instanceof iAboutFragment)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            currentFragment = new iAboutFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_screen_container,
                    currentFragment, iAboutFragment.class.getName()).commit();
        } else if (itemId == R.id.drawer_more_item) {

            // The More item opens an activity instead of swapping fragments, so currentFragment
            // stays the same.
            mDrawerLayout.closeDrawer(Gravity.START);

            //this is a query against the local datastore
            ParseQuery<iLocalMoreAppsItem> query = iLocalMoreAppsItem.getQuery();

            // Reads from the on-device Parse store, not from the network.
            query.fromLocalDatastore();

            try {
                // The More screen opens only when at least one item is stored locally; on a
                // ParseException nothing opens and no toast appears.
                int count = query.count();
                if (count > 0) {
                    startActivity(new Intent(this, iActivityMore.class));
                } else {
                    Toast.makeText(this, "App is not prepaired for more apps now.please try later", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else if (itemId == R.id.drawer_setting_item) {


            // There is no type check here, so each tap builds and swaps in a new settings
            // fragment, even when settings is already showing.
            mDrawerLayout.closeDrawer(Gravity.START);
            currentFragment = new iSettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_screen_container,
                    currentFragment, iSettingsFragment.class.getName()).commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its drawer icon after a rotation or other configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Marks the item as selected in the drawer before navigating; returning true keeps it
        // shown as selected.
        menuItem.setChecked(true);
        mSelectedId = menuItem.getItemId();
        navigate(mSelectedId);


        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back when the activity is recreated.
        outState.putInt(SELECTED_ITEM_ID, mSelectedId);
    }

    @Override
    public void onBackPressed() {

        // if navigation drawer opens and backpress is pressed than it will close drawer.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            // When the drawer is open, Back only closes it and goes no further.
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (currentFragment != null && currentFragment instanceof iPhotolockFragment
                && currentFragment.onBackpress()) {
            // if not it will check for last fragment.
        } else {
            // finaly if above two fail,it falls back to the default back behaviour.
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the unlock result gets special handling; PIN creation and any other code fall
        // through to default.
        switch (requestCode) {
            case REQUEST_CODE_UNLOCK:

                // For example, a returned count of 6 is above 5 and resets the counter, while 5
                // leaves it unchanged.
                if(iSettingUtils.increaseUnLockAdCounter(this)> UNLOCK_AD_COUNT_MAX){
                    iSettingUtils.resetUnlockAdCount(this);
                }

                break;
            default:
                break;

        }
        // Runs for every request code, so share dialog results reach the callback registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The security question dialog opened from onResume reports back here, but nothing is done
     * with the result.
     */
    @Override
    public void securityQuestionUpdated(String question, String answer) {

    }

    @Override
    public void securityQuestionCompared(boolean isSucess) {

    }

    /**
     * The dialog cannot be cancelled, so the user must pick either Done, which opens sharing, or
     * Not now.
     */
    public void confirmUserBeforeShare() {
        MaterialDialog.Builder materialBuilder = new MaterialDialog.Builder(this);

        materialBuilder.cancelable(false);
        materialBuilder.title("Support Request !!");
        materialBuilder.content("Please recommend us on facebook to promote our freemium work.It just take few moments");
        materialBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                dialog.dismiss();

                openShareLink();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // Setting the launch count to 0 means the prompt comes back only after six more
                // counted resumes, since the counter must exceed 5 again.
                iSettingUtils.setAppLaunchCount(iMainActivity.this, 0);
                dialog.dismiss();
            }
        });

        materialBuilder.positiveText(R.string.done);
        materialBuilder.positiveColor(getResources().getColor(R.color.primary));
        materialBuilder.negativeColor(getResources().getColor(R.color.accent));
        materialBuilder.negativeText(R.string.not_now);
        materialBuilder.show();

    }

    public void openShareLink() {

        // When the Facebook share dialog cannot show link content, this method does nothing and
        // the share stays unrecorded.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentDescription("Feel free about your secrets. " +
                            getString(R.string.app_name) + " will take care of it. It gives all in one security packs FREE forever.")
                    .setImageUrl(Uri.parse("http://s17.postimg.org/ikqtyula3/icon.jpg"))
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.cylalio.gallerylock"))
                    .build();

            shareDialog.show(linkContent);
        }

    }

    // logs the SHA hash of each signing certificate (key hash)
    public void generateHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            // One digest is logged for each signing certificate; if either exception is thrown,
            // nothing more is logged and onCreate carries on.
            for (Signature signature : info.signatures) {
                // The digest is created again for each signature so one hash does not carry over
                // into the next; "SHA" is the standard Java name for SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }
}
