/*
 * Builds a settings screen out of repeated rows that share one layout, each holding a title, a
 * subtitle and a switch, and wires every row to its action. The switch rows for app lock and
 * screen-off lock write through iSettingUtils and then restart or stop iAppLockService. The
 * prevent-uninstall switch asks for or drops device-admin rights for the iUninstallReceiver
 * component. The password row clears the password and opens the PIN screen, whose result refreshes
 * the row in onActivityResult. Each onResume reloads a native ad into its own view, destroying the
 * one before.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iActivity.iActivityMore;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iApp.iUninstallReceiver;
import com.cylalio.gallerylock.iApplock.iAppLockService;
import com.cylalio.gallerylock.iCommons.iSecurityQuestionDialog;
import com.cylalio.gallerylock.iCommons.iSettingUtils;
import com.cylalio.gallerylock.iCommons.iUtils;
import com.cylalio.gallerylock.iObjects.iLocalMoreAppsItem;
import com.cylalio.gallerylock.iPrivacy.iAppLockPinActivity;
import com.parse.ParseException;
import com.parse.ParseQuery;

public class iSettingsFragment extends iBaseFragment {
    View appLockView, nativeAdView;

    /**
     * Ties the PIN screen started from the password row to its case in onActivityResult; no other
     * request code is handled there.
     */
    private static final int REQUEST_CODE_ENABLE = 22;

    TextView appLockTitle;
    SwitchCompat appLockSwitch;

    /**
     * Shared application object read for the password, the fonts and the ad icon loader.
     */
    iPhotoLockApp application;

    View shareView, securityView;
    TextView shareTitle, shareSubTitle;
    DevicePolicyManager devicePolicyManager;
    ComponentName deviceAdmin;
    TextView preventTitle;
    TextView preventSubTitle;
    SwitchCompat preventSwitch;
    View preventView, screenOffView;
    TextView rateTitle;
    TextView rateSubTitle;
    View rateView;
    TextView screenOffTitle;
    TextView screenOffSubTitle;
    SwitchCompat screenOffSwitch;
    TextView securityTitle;
    TextView securitySubTitle;
    View moreView;
    TextView moreTitle;
    TextView moreSubTitle;
    TextView setPasswordTitle;
    TextView setPasswordSubTitle;
    View setPasswordView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null; the prevent row checks for that before asking whether admin is active.
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The same receiver component is passed to isAdminActive and to the add-admin request, so
        // both refer to one admin.
        deviceAdmin = new ComponentName(getActivity(), iUninstallReceiver.class);
        ((iMainActivity) getActivity()).getSupportActionBar().setTitle("Settings");

        application = (iPhotoLockApp) getActivity().getApplication();
        appLockView = view.findViewById(R.id.app_lock_setting_view);
        appLockTitle = ((TextView) appLockView.findViewById(R.id.setting_title));

        // The app lock row shows only a title and a switch, so its subtitle is hidden.
        appLockView.findViewById(R.id.setting_sub_title).setVisibility(View.GONE);

        appLockSwitch = (SwitchCompat) appLockView.findViewById(R.id.setting_switch);
        // Checked only when the stored flag is on and a password exists. The state is set before
        // the listener is attached, so restoring it does not restart or stop the service.
        appLockSwitch.setChecked(iSettingUtils.getIsAppLockEnable(getActivity()) && application.getPassword() != null);

        appLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling needs a non-empty password; otherwise, as when switched off, false is
                // stored, the service is stopped and the switch is forced back off.
                if (isChecked && !TextUtils.isEmpty(application.getPassword())) {
                    iSettingUtils.setIsAppLockEnable(getActivity(), isChecked);
                    iAppLockService.forceRestart(getActivity());
                } else {
                    iSettingUtils.setIsAppLockEnable(getActivity(), false);
                    iAppLockService.stop(getActivity(), iAppLockService.class);
                    // When the switch was turned on without a password, this call fires the
                    // listener once more with false, which runs the else branch again; a second
                    // call with false changes nothing, so it stops there.
                    appLockSwitch.setChecked(false);
                }
            }
        });

        nativeAdView = view.findViewById(R.id.native_ad_view);

        preventView = view.findViewById(R.id.prevent_setting_view);
        preventTitle = ((TextView) preventView.findViewById(R.id.setting_title));
        preventSubTitle = ((TextView) preventView.findViewById(R.id.setting_sub_title));
        preventSwitch = (SwitchCompat) preventView.findViewById(R.id.setting_switch);

        // A null manager or an inactive admin both leave the switch off; as above, this runs
        // before the listener is attached so no admin request fires on open.
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(deviceAdmin)) {
            preventSwitch.setChecked(true);
        } else {
            preventSwitch.setChecked(false);
        }
        preventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Starts the system screen that asks the user to grant admin rights; the
                    // switch reflects the tap, not the user's answer.
                    addDeviceAdmin();
                } else {
                    removeDeviceAdmin();
                }
            }
        });

        screenOffView = view.findViewById(R.id.screen_off_view);
        screenOffTitle = ((TextView) screenOffView.findViewById(R.id.setting_title));
        screenOffSubTitle = ((TextView) screenOffView.findViewById(R.id.setting_sub_title));
        screenOffSwitch = (SwitchCompat) screenOffView.findViewById(R.id.setting_switch);

        // Loaded before the listener is attached, so showing the stored value does not restart the
        // service.
        screenOffSwitch.setChecked(iSettingUtils.getIsScreenOffLock(getActivity()));

        screenOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iSettingUtils.setIsScreenOffLock(getActivity(), isChecked);
                // The value is stored before the restart, so a service that reads it on start sees
                // the new setting.
                iAppLockService.restart(getActivity());
            }
        });

        securityView = view.findViewById(R.id.security_question_view);
        securityTitle = ((TextView) securityView.findViewById(R.id.setting_title));
        securitySubTitle = ((TextView) securityView.findViewById(R.id.setting_sub_title));
        // Rows that only react to taps hide their switch; the same is done for the password, rate,
        // share and more rows.
        securityView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        setPasswordView = view.findViewById(R.id.set_password_view);
        setPasswordTitle = ((TextView) setPasswordView.findViewById(R.id.setting_title));
        setPasswordSubTitle = ((TextView) setPasswordView.findViewById(R.id.setting_sub_title));
        setPasswordView.findViewById(R.id.setting_switch).setVisibility(View.GONE);
        // Only null counts as no password here, while the app lock switch also treats an empty
        // password as missing.
        if (application.getPassword() != null) {
            setPasswordSubTitle.setText("pin code enabled");
        } else {
            setPasswordSubTitle.setText("pin code required");
        }

        setPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current password is cleared before the PIN screen opens, so the row shows
                // "required" on return unless a new one was set there.
                application.resetPassword();
                Intent i = new Intent(getActivity(), iAppLockPinActivity.class);
                // The "type" extra of 0 is passed as-is to the PIN activity.
                i.putExtra("type", 0);
                startActivityForResult(i, REQUEST_CODE_ENABLE);

            }
        });

        rateView = view.findViewById(R.id.rate_view);
        rateTitle = ((TextView) rateView.findViewById(R.id.setting_title));
        rateSubTitle = ((TextView) rateView.findViewById(R.id.setting_sub_title));
        rateView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        shareView = view.findViewById(R.id.share_view);
        shareTitle = ((TextView) shareView.findViewById(R.id.setting_title));
        shareSubTitle = ((TextView) shareView.findViewById(R.id.setting_sub_title));
        shareView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        moreView = view.findViewById(R.id.more_view);
        moreTitle = ((TextView) moreView.findViewById(R.id.setting_title));
        moreSubTitle = ((TextView) moreView.findViewById(R.id.setting_sub_title));
        moreView.findViewById(R.id.setting_switch).setVisibility(View.GONE);


        appLockTitle.setText(getString(R.string.enable_app_lock_title));

        preventTitle.setText(getString(R.string.prevent_uninstall_title));
        preventSubTitle.setText(getString(R.string.prevent_uninstall_sub_title));

        setPasswordTitle.setText(getString(R.string.set_password_title));

        screenOffTitle.setText(getString(R.string.screen_off_title));
        screenOffSubTitle.setText(getString(R.string.screen_off_sub_title));

        securityTitle.setText(getString(R.string.security_title));
        // Picks the subtitle from whether a security question is stored; it is not refreshed after
        // the dialog closes.
        securitySubTitle.setText(iSettingUtils.isSecurityQuestionAdded(getActivity()) ? getString(R.string.security_ques_added) : getString(R.string.security_ques_required));

        rateTitle.setText(getString(R.string.rate_title));
        shareTitle.setText(getString(R.string.share_title));
        moreTitle.setText(getString(R.string.more_title));

        rateSubTitle.setText(getString(R.string.rate_sub_title));
        shareSubTitle.setText(getString(R.string.share_sub_title));
        moreSubTitle.setText(getString(R.string.more_sub_title));

        // Titles use ROBO_R and subtitles ROBO_L, each fetched from the application for every
        // view.
        appLockTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        screenOffTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        screenOffSubTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));
        securityTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        securitySubTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));

        preventTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        preventSubTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));
        rateTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        shareTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        moreTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));

        rateSubTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));
        shareSubTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));
        moreSubTitle.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));


        securityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity is the callback, which the dialog calls on "Update"; the
                // subtitle still does not update until the view is rebuilt.
                iSecurityQuestionDialog.open(getActivity(), (iMainActivity) getActivity(), false);
            }
        });

        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + getActivity().getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iUtils.share(getActivity());
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the cached more-apps records synchronously on the UI thread, reading only
                // the local datastore, not the network.
                ParseQuery<iLocalMoreAppsItem> query = iLocalMoreAppsItem.getQuery();
                query.fromLocalDatastore();
                try {
                    int count = query.count();
                    // The list screen opens only when at least one cached item exists; with zero a
                    // toast is shown instead.
                    if (count > 0) {
                        startActivity(new Intent(getActivity(), iActivityMore.class));
                    } else {
                        Toast.makeText(getActivity(), "App is not prepared for more apps now. please try later", Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException e) {
                    // A failed count only prints the stack trace, so the tap shows nothing to the
                    // user.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the system add-admin request with the same component and an explanation shown to the
     * user; the result is not checked.
     */
    public void addDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "We need to have some admin permission to make your data more secure");
        startActivity(intent);
    }

    public void removeDeviceAdmin() {
        // Builds a component equal to the deviceAdmin field and asks the manager to remove it.
        ComponentName component = new ComponentName(getActivity(), iUninstallReceiver.class);
        devicePolicyManager.removeActiveAdmin(component);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new ad is requested on every resume, not just once per view.
        loadNative();
    }

    NativeAd nativeAd;
    ImageView nativeAdIcon;
    TextView nativeAdTitle;
    TextView nativeAdBody;
    Button nativeAdCallToAction;

    /**
     * Looks up the ad's child views again before each load, so the listener below fills the views
     * of the current layout.
     */
    public void loadNative(){
        nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) nativeAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
    }

    public void loadNativeAd(){
        // The previous ad is unregistered from its view and destroyed before it is replaced, so
        // the old ad no longer handles taps on the button or holds its resources.
        if(nativeAd != null){
            nativeAd.unregisterView();
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(getActivity(), "YOUR_NATIVE_AD_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Only logs the error; the ad view keeps whatever visibility it had.
                Log.e("loadNativeAdError", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // The ad view becomes visible only once an ad has loaded and the view exists.
                    if (ad != null && nativeAdView != null) {
                        nativeAdView.setVisibility(View.VISIBLE);
                        NativeAd.Image icon;

                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                        nativeAdCallToAction.setVisibility(View.VISIBLE);

                        nativeAdTitle.setText(nativeAd.getAdTitle());
                        nativeAdBody.setText(nativeAd.getAdBody());
                        icon = nativeAd.getAdIcon();
                        // The icon is fetched by URL through the application's image loader into
                        // the icon view.
                        application.setImageByUrl(icon.getUrl(), nativeAdIcon, true);
                        // Only the call-to-action button is registered, so taps on the icon, title
                        // or body are not handled by the ad.
                        nativeAd.registerViewForInteraction(nativeAdCallToAction);
                    } else {
                        if (nativeAdView != null) {
                            nativeAdView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while filling the views, such as a missing icon, hides the whole
                    // ad view instead of showing it half-filled.
                    nativeAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        nativeAd.loadAd();
    }

    @Override
    public void onDestroy() {
        // Releases the last ad; older ones were already destroyed in loadNativeAd when they were
        // replaced.
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onBackpress() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are not read; the row text comes only from the stored password.
        switch (requestCode) {
            // The subtitle follows the password, which a cancelled PIN screen leaves cleared.
            case REQUEST_CODE_ENABLE: {
                setPasswordSubTitle.setText(application.getPassword() != null ? "pin code enabled" : "pin code required");
                break;
            }
        }
    }

}
