// Stand-in for AppLockActivity of the Lollipin fork that iAppLockPinActivity extends: no served
// Lollipin has onPasswordSaved(String), so this small PIN pad takes its place with only the members
// the app uses. Intent extra "type": 0 creates a PIN (enter, then confirm), 4 unlocks with it.
// The PIN it checks is kept as a salted SHA-256 hash in its own preferences.
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.orangegangsters.lollipin.lib.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class AppLockActivity extends AppCompatActivity {

    // The values of Lollipin's AppLock.EXTRA_TYPE that the app sends.
    public static final String EXTRA_TYPE = "type";
    public static final int ENABLE_PINLOCK = 0;
    public static final int UNLOCK_PIN = 4;

    private static final String PREFS = "lollipin_app_lock";
    private static final String KEY_SALT = "salt";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final int[] DIGIT_KEYS = {R.id.pin_code_button_0, R.id.pin_code_button_1,
            R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4,
            R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
            R.id.pin_code_button_8, R.id.pin_code_button_9};

    protected View mKeyboardView;

    private int mType;
    private String mPinCode = "";
    // The first entry while a new PIN is created; null until then.
    private String mOldPinCode;
    private int mAttempts = 1;
    private TextView mStepTextView;
    private LinearLayout mRoundView;
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        mType = getIntent().getIntExtra(EXTRA_TYPE, UNLOCK_PIN);

        mStepTextView = (TextView) findViewById(R.id.pin_code_step_textview);
        mRoundView = (LinearLayout) findViewById(R.id.pin_code_round_view);
        mKeyboardView = findViewById(R.id.pin_code_keyboard_view);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.pin_code_button_clear) {
                    if (mPinCode.length() > 0) {
                        setPinCode(mPinCode.substring(0, mPinCode.length() - 1));
                    }
                } else if (mPinCode.length() < getPinLength()) {
                    // Each digit key is labelled with its digit.
                    setPinCode(mPinCode + ((TextView) v).getText());
                    if (mPinCode.length() == getPinLength()) {
                        onPinCodeInputed();
                    }
                }
            }
        };
        for (int id : DIGIT_KEYS) {
            mKeyboardView.findViewById(id).setOnClickListener(keyListener);
        }
        mKeyboardView.findViewById(R.id.pin_code_button_clear).setOnClickListener(keyListener);

        // Forgetting a PIN only matters when one is asked for.
        View forgot = findViewById(R.id.pin_code_forgot_textview);
        forgot.setVisibility(mType == UNLOCK_PIN ? View.VISIBLE : View.GONE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotDialog();
            }
        });

        int size = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < getPinLength(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            mRoundView.addView(new ImageView(this), params);
        }
        mStepTextView.setText(mType == UNLOCK_PIN ? R.string.enter_pin : R.string.pin_code_step_create);
        setPinCode("");
    }

    private void setPinCode(String pinCode) {
        mPinCode = pinCode;
        for (int i = 0; i < mRoundView.getChildCount(); i++) {
            ((ImageView) mRoundView.getChildAt(i)).setImageResource(i < mPinCode.length()
                    ? R.drawable.pin_code_round_full : R.drawable.pin_code_round_empty);
        }
    }

    private void onPinCodeInputed() {
        String pinCode = mPinCode;
        setPinCode("");
        if (mType == ENABLE_PINLOCK) {
            if (mOldPinCode == null) {
                mOldPinCode = pinCode;
                mStepTextView.setText(R.string.pin_code_step_confirm);
            } else if (mOldPinCode.equals(pinCode)) {
                savePinCode(pinCode);
                onPasswordSaved(pinCode);
                setResult(RESULT_OK);
                finish();
            } else {
                // The confirmation differs: start over with a new first entry.
                mOldPinCode = null;
                mStepTextView.setText(R.string.pin_code_step_mismatch);
            }
        } else if (hash(pinCode, mPrefs.getString(KEY_SALT, "")).equals(mPrefs.getString(KEY_PIN_HASH, null))) {
            onPinSuccess(mAttempts);
            setResult(RESULT_OK);
            finish();
        } else {
            onPinFailure(mAttempts++);
            mStepTextView.setText(R.string.pin_code_step_wrong);
        }
    }

    private void savePinCode(String pinCode) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        mPrefs.edit().putString(KEY_SALT, saltText).putString(KEY_PIN_HASH, hash(pinCode, saltText)).commit();
    }

    private static String hash(String pinCode, String saltText) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.decode(saltText, Base64.NO_WRAP));
            return Base64.encodeToString(digest.digest(pinCode.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Back may not skip the unlock step; it leaves the other steps as usual.
    @Override
    public void onBackPressed() {
        if (mType != UNLOCK_PIN) {
            super.onBackPressed();
        }
    }

    public int getContentView() {
        return R.layout.activity_pin_code_custom;
    }

    public int getPinLength() {
        return 4;
    }

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    public abstract void onPasswordSaved(String password);
}
