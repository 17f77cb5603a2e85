/*
 * Shows a full-screen PIN overlay window over other apps when a lock request arrives, and removes
 * it after a correct 4-digit PIN, the back key or a hide request. onStartCommand records the
 * request intent and target package, then showView runs beforeInflate (binds iAppLockService when
 * the target is another app, builds the window params), inflates and adds the root view, builds
 * the PIN pad and fades it in. mViewState tracks SHOWING, SHOWN, HIDING and HIDDEN so running
 * animations can be cancelled and the window is removed once. A correct PIN for another app calls
 * unlockApp when bound, and every hide ends with stopSelf.
 */
package com.cylalio.gallerylock.iApplock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;

import java.util.ArrayList;

public class iLockService extends Service implements View.OnKeyListener {
    /**
     * Number of digits in a PIN and of circle views; reaching this length triggers the password
     * check in setPasscodeCircle.
     */
    public static final int MAX_PASSWORD_LENGTH = 4;
    private static final String CLASSNAME = iLockService.class.getName();
    /**
     * Private action sent by hide(); onStartCommand handles it by finishing as unlocked.
     */
    private static final String ACTION_HIDE = CLASSNAME + ".action.hide";
    /**
     * Starts HIDDEN so the first lock request goes through showView rather than afterInflate.
     */
    private ViewState mViewState = ViewState.HIDDEN;
    /**
     * Moves NOT_BOUND to BINDING in beforeInflate and to BOUND in mConnection; onDestroy unbinds
     * whenever it is not NOT_BOUND.
     */
    private ServiceState mServiceState = ServiceState.NOT_BOUND;
    /**
     * Copied from mIntent in beforeInflate; finish(false) sends the user home only when it equals
     * ACTION_COMPARE.
     */
    private String mAction;
    private Intent mIntent;

    iPhotoLockApp photoLockApp;

    View mLockPasswordView;

    public static final String ACTION_COMPARE = CLASSNAME + ".action.compare";
    public static final String EXTRA_PACKAGENAME = CLASSNAME + ".extra.target_packagename";

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;

    private ViewGroup mLockView;
    private View mRootView;

    private Animation mAnimShow;
    private Animation mAnimHide;
    private iAppLockService mIAppLockService;
    /**
     * Package the current lock targets; null or this app's own package means no binding and no
     * unlockApp call.
     */
    private String mPackageName;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The cast assumes the binder is iAppLockService's local binder, so the service runs
            // in this process.
            iAppLockService.LocalBinder b = (iAppLockService.LocalBinder) binder;
            mIAppLockService = b.getInstance();
            mServiceState = ServiceState.BOUND;
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Left as UNBINDING rather than NOT_BOUND, so onDestroy still unbinds, while
            // exitSuccessCompare skips unlockApp because the state is no longer BOUND.
            mServiceState = ServiceState.UNBINDING;
        }
    };
    ArrayList<Button> mButtons;
    Typeface typeface;
    View pinKeyContainer;
    ArrayList<ImageView> roundCircleViews;
    /**
     * Digits typed so far, 0 to MAX_PASSWORD_LENGTH characters; every change goes through
     * setPasscodeCircle so the circles stay in step.
     */
    protected String mPinCode="";
    View.OnClickListener numberCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Input is taken only while fewer than 4 digits are held; after the fourth, the code
            // is either cleared (wrong) or the view hides (right).
            if(mPinCode.length()<MAX_PASSWORD_LENGTH){
                // Back drops the last digit, e.g. "123" becomes "12"; on an empty code it just
                // redraws all circles empty.
                if(v.getId() == R.id.number_code_back){
                    if(!mPinCode.isEmpty()) {
                        setPasscodeCircle(mPinCode.substring(0, mPinCode.length() - 1));
                    }else {
                        setPasscodeCircle("");
                    }
                }else {
                    // Appends the button's label, so the digit entered is whatever text the layout
                    // puts on it.
                    setPasscodeCircle(mPinCode + ((Button) v).getText());
                }
            }
        }
    };

    /**
     * Only builds the lock request; the caller must start the service with it.
     */
    public static Intent getLockIntent(Context c, String packageName) {
        Intent i = new Intent(c, iLockService.class);
        i.setAction(ACTION_COMPARE);
        i.putExtra(EXTRA_PACKAGENAME, packageName);
        return i;
    }

    /**
     * Ignored by a running instance that is locking a different package.
     */
    public static void hide(Context c, String pkg) {
        Intent i = new Intent(c, iLockService.class);
        i.setAction(ACTION_HIDE);
        i.putExtra(EXTRA_PACKAGENAME, pkg);
        c.startService(i);
    }

    public void onCreate() {
        super.onCreate();
        // The cast assumes the application class is iPhotoLockApp, whose getPassword supplies the
        // PIN to match.
        photoLockApp = (iPhotoLockApp) getApplication();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the overlay for the new configuration; showView detaches the old window first,
        // and the new panel starts with an empty code.
        if (mViewState == ViewState.SHOWING || mViewState == ViewState.SHOWN) {
            showView();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (mServiceState != ServiceState.NOT_BOUND) {
            unbindService(mConnection);
            mServiceState = ServiceState.NOT_BOUND;
        }
    }

    /**
     * Set on the focusable root view; consumes every key, and back closes the overlay without
     * unlocking.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish(false);
                break;
        }
        return true;
    }



    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {


            // A hide applies only when no package is recorded or the target matches, e.g. a lock
            // shown for A is not hidden by hide(B).
            if (ACTION_HIDE.equals(intent.getAction())) {
                String target = intent.getStringExtra(EXTRA_PACKAGENAME);
                if (mPackageName == null || mPackageName.equals(target)) {
                    finish(true);
                }
            } else {
                // Any other intent is treated as a lock request for the package in its extra.
                mIntent = intent;
                mPackageName = intent.getStringExtra(EXTRA_PACKAGENAME);

                // Cancelling clears mAnimHide, so the hide's already posted onViewHidden check
                // fails and the window is not removed.
                if (mViewState == ViewState.HIDING) {
                    cancelAnimations();
                }

                // When SHOWING or SHOWN the window stays and only the PIN panel is rebuilt, which
                // clears any typed digits.
                if (mViewState == ViewState.HIDDEN || mViewState == ViewState.HIDING) {
                    showView();
                } else {
                    afterInflate();
                }
            }
        }
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    private void exitSuccessCompare() {
        // Locking this app itself needs no unlockApp call, only hiding.
        if (mPackageName == null || mPackageName.equals(getPackageName())) {
            finish(true);
        } else {
            // If the bind has not completed, the overlay still hides but the app is not marked
            // unlocked.
            if (mServiceState == ServiceState.BOUND) {
                mIAppLockService.unlockApp(mPackageName);
            }
            finish(true);
        }
    }

    private void finish(boolean unlocked) {
        if (!unlocked) {
            if (ACTION_COMPARE.equals(mAction)) {
                // Backing out of a compare request sends the user to the home screen so the locked
                // app is not left in front.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
        hideView();
    }

    /**
     * Fixed to portrait; used as the overlay window's screenOrientation.
     */
    private int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void hideView() {
        // Already hiding or hidden goes straight to onViewHidden, which removes the window only if
        // not yet HIDDEN and stops the service.
        if (mViewState == ViewState.HIDING || mViewState == ViewState.HIDDEN) {
            onViewHidden();
        } else {
            // A fade-in still running is cancelled so its end callback cannot mark the view SHOWN
            // during the hide.
            if (mViewState == ViewState.SHOWING) {
                cancelAnimations();
            }
            mViewState = ViewState.HIDING;
            hideViewAnimate();
        }
    }

    private void hideViewAnimate() {


        // 300 ms fade; the window stays attached until onViewHidden runs.
        mAnimHide = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mAnimHide.setDuration(300);
        mAnimHide.setFillEnabled(true);
        mAnimHide.setDetachWallpaper(false);
        mAnimHide.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // onViewHidden runs on a later message-loop pass, after this animation callback
                // has returned, unless a lock request has replaced or cancelled this hide by then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Identity check: cancelAnimations, onViewHidden or a newer hide replaces
                        // mAnimHide, turning this stale callback into a no-op.
                        if (mAnimHide == animation) onViewHidden();
                    }
                });
            }
        });
        mLockView.startAnimation(mAnimHide);
    }

    /**
     * The listener is cleared before cancel so no end callback runs; only the animation matching
     * the current state is touched.
     */
    private void cancelAnimations() {
        if (mViewState == ViewState.HIDING && mAnimHide != null) {
            mAnimHide.setAnimationListener(null);
            mAnimHide.cancel();
            mAnimHide = null;
        } else if (mViewState == ViewState.SHOWING && mAnimShow != null) {
            mAnimShow.setAnimationListener(null);
            mAnimShow.cancel();
            mAnimShow = null;
        }
    }

    /**
     * The HIDDEN guard keeps removeView to one call; nulling mAnimHide also voids any posted hide
     * callback.
     */
    private void onViewHidden() {
        if (mViewState != ViewState.HIDDEN) {
            mViewState = ViewState.HIDDEN;
            mWindowManager.removeView(mRootView);
        }

        mAnimHide = null;
        stopSelf();
    }

    private View inflateRootView() {
        // Fetched here, so showView must inflate once before any later removeView.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater li = LayoutInflater.from(this);
        // Theme is set before inflating so the layout resolves its theme attributes.
        setTheme(R.style.AppTheme);
        View root = li.inflate(R.layout.activity_locker, null);
        root.setOnKeyListener(this);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        // Both the fade animations and the PIN panel use this container.
        mLockView = (ViewGroup) root.findViewById(R.id.lock_container);
        return root;
    }

    private void afterInflate() {
        showPasswordView();
    }

    /**
     * Sets mAction and builds mLayoutParams only when the request intent has an action.
     */
    private boolean beforeInflate() {
        boolean showView = false;
        if (mIntent != null) {
            mAction = mIntent.getAction();
            if (mAction != null) {
                // Binding is needed only when locking another app, as only those get unlockApp.
                if (!getPackageName().equals(mPackageName)) {
                    Intent i = new Intent(this, iAppLockService.class);
                    // Guard prevents binding twice across repeated requests; flags 0 means the
                    // bind does not create iAppLockService, it only connects once that service
                    // exists.
                    if (mServiceState == ServiceState.NOT_BOUND) {
                        mServiceState = ServiceState.BINDING;
                        bindService(i, mConnection, 0);
                    }
                }

                // Full-screen TYPE_PHONE window drawn over other apps, translucent so the fades
                // show through.
                mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                mLayoutParams.screenOrientation = getScreenOrientation();
                showView = true;
            }
        }
        return showView;

    }

    private boolean showPasswordView() {
        // Clears the previous panel so repeated lock requests do not stack panels.
        mLockView.removeAllViews();

        mLockPasswordView = LayoutInflater.from(this).inflate(R.layout.app_unlock_pin_test, null);


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        mLockView.addView(mLockPasswordView,layoutParams);

        // Wires the fresh panel's buttons and circles and resets the typed code.
        initDecor(mLockPasswordView);


        return true;
    }
    //init pin code
    private void initDecor(View rootView) {
        // The new panel's circles are empty, and so is the code typed into them.
        mPinCode = "";
        // Rebuilt for each panel so listeners and circles refer only to the current views.
        mButtons = new ArrayList<>();
        roundCircleViews = new ArrayList<>();

        pinKeyContainer = rootView.findViewById(R.id.pin_code_keyboard_view);

        // Order matters: index i is the circle for the (i+1)th digit in setPasscodeCircle.
        roundCircleViews.add((ImageView) rootView.findViewById(R.id.round_pin_1));
        roundCircleViews.add((ImageView) rootView.findViewById(R.id.round_pin_2));
        roundCircleViews.add((ImageView) rootView.findViewById(R.id.round_pin_3));
        roundCircleViews.add((ImageView) rootView.findViewById(R.id.round_pin_4));

        typeface = Typeface.createFromAsset(getAssets(), "robo_l.ttf");

        mButtons.add((Button) rootView.findViewById(R.id.number_code_0));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_1));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_2));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_3));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_4));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_5));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_6));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_7));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_8));
        mButtons.add((Button) rootView.findViewById(R.id.number_code_9));
        // Back shares the digit listener, which tells it apart by id.
        rootView.findViewById(R.id.number_code_back).setOnClickListener(numberCodeListener);
        for (Button b : mButtons) {
            b.setOnClickListener(numberCodeListener);
            b.setTypeface(typeface);
        }
    }
    //store the entered passcode and fill the matching circles
    private void setPasscodeCircle(String passcode) {
        mPinCode = passcode;
        // Circle i is full when i is below the length, e.g. "12" fills circles 0 and 1 and empties
        // 2 and 3.
        for(int i=0;i<MAX_PASSWORD_LENGTH;i++){
            if(mPinCode.length()-1>=i){
                roundCircleViews.get(i).setBackgroundResource(R.drawable.pin_code_round_full);
            }else{
                roundCircleViews.get(i).setBackgroundResource(R.drawable.pin_code_round_empty);
            }
        }
        // The check fires exactly when the fourth digit arrives.
        if (passcode.length() == MAX_PASSWORD_LENGTH) {
            passcodeInputed();
        }
    }
    //check password
    private void passcodeInputed(){
        // Matched case-insensitively against the app's stored password.
        if(mPinCode.equalsIgnoreCase(photoLockApp.getPassword())){

                exitSuccessCompare();

        }else {
            // A wrong code shakes the keypad and clears the circles and the code.
            invalidPasswordAnimation();
        }
    }
    //show animation when password is invalid
    public void invalidPasswordAnimation(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
        pinKeyContainer.startAnimation(animation);
        setPasscodeCircle("");
    }
    private void showView() {
        // Any running fade is dropped so its callback cannot change mViewState after the rebuild.
        if (mViewState == ViewState.HIDING || mViewState == ViewState.SHOWING) {
            cancelAnimations();
        }

        // Every state but HIDDEN has the window attached, so it is detached before a new one is
        // added.
        if (mViewState != ViewState.HIDDEN) {
            mWindowManager.removeView(mRootView);
        }

        // Must run first: it sets mAction and the mLayoutParams that addView uses.
        beforeInflate();
        mRootView = inflateRootView();
        mWindowManager.addView(mRootView, mLayoutParams);
        afterInflate();

        // Set after the window is added; the 50 ms fade-in's end moves it to SHOWN.
        mViewState = ViewState.SHOWING;

        showViewAnimate();
    }

    private void showViewAnimate() {


        mAnimShow = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mAnimShow.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onViewShown();
            }
        });
        mAnimShow.setDuration(50);
        mAnimShow.setFillEnabled(true);


        mLockView.startAnimation(mAnimShow);
    }

    private void onViewShown() {
        mViewState = ViewState.SHOWN;
        mAnimShow = null;
    }

    private enum ServiceState {
        NOT_BOUND,
        BINDING,
        BOUND,
        UNBINDING
    }

    private enum ViewState {
        SHOWING,
        SHOWN,
        HIDING,
        HIDDEN
    }

    /**
     * No-op base so each listener overrides only onAnimationEnd.
     */
    private static abstract class BaseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }



}
