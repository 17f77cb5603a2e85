/*
 * Customizes a lollipin PIN lock screen with a four-digit PIN, its own layout and a delete icon,
 * and offers a forgot-PIN path through the security question dialog. A correct security answer
 * closes the screen, and a saved PIN is passed to the application object.
 */
package com.cylalio.gallerylock.iPrivacy;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iSecurityQuestionDialog;
import com.cylalio.gallerylock.iCommons.iSettingUtils;

public class iAppLockPinActivity extends AppLockActivity implements iSecurityQuestionDialog.SecurityDialogResult {

    /**
     * Set in onCreate, so onPasswordSaved depends on onCreate having run first.
     */
    iPhotoLockApp lockApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockApp= (iPhotoLockApp) getApplication();
        // The clear key sits inside the superclass's keyboard view, so super.onCreate must come
        // first.
        ImageView delButton = (ImageView) (mKeyboardView.findViewById(R.id.pin_code_button_clear).findViewById(R.id.keyboard_button_imageview));
        delButton.setImageResource(R.mipmap.ic_delete_lock);
    }


    @Override
    public int getContentView() {
        return R.layout.activity_pin_code_custom;
    }


    @Override
    public void showForgotDialog() {
        // With no stored question there is nothing to check, so only a toast is shown.
        if (iSettingUtils.isSecurityQuestionAdded(this)) {
            iSecurityQuestionDialog.open(
                    this,
                    this,
                    true);
        }else{
            Toast.makeText(this,"security answer not enabled..!",Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onPinFailure(int attempts) {

    }

    @Override
    public void onPinSuccess(int attempts) {

    }

    @Override
    public int getPinLength() {
        return 4;
    }

    @Override
    public void securityQuestionUpdated(String question, String answer) {

    }


    @Override
    public void securityQuestionCompared(boolean isSuccess) {
       // A wrong answer leaves the lock screen open.
       if (isSuccess){
           finish();
       }
    }
    @Override
    public void onPasswordSaved(String password) {
        lockApp.setPassword(password);
    }
}
