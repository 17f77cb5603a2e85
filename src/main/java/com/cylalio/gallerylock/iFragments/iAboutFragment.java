/*
 * Builds an about screen that shows the app version with custom fonts and wires five clickable
 * rows to a single listener, which picks by view id between feedback, a generic share, a Facebook
 * link share, a text share aimed at one package, and the store page. onViewCreated must run before
 * any sharing, because it creates the callbackManager and shareDialog that shareFb and
 * onActivityResult use. A Facebook share result comes back through onActivityResult, which
 * forwards it to callbackManager so the callback registered on the dialog can show a toast.
 */
package com.cylalio.gallerylock.iFragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iUtils;

public class iAboutFragment extends iBaseFragment {
    TextView privacyText;
    TextView playStoreText;
    TextView shareText;
    TextView versionText;
    iPhotoLockApp application;
    LikeView pageLikeButton;
    /**
     * Created in onViewCreated; it receives the activity results forwarded by onActivityResult and
     * routes them to the share dialog's registered callback.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        versionText = (TextView) view.findViewById(R.id.app_version);
        playStoreText = (TextView) view.findViewById(R.id.play_store_text);
        shareText = (TextView) view.findViewById(R.id.share_text);
        privacyText = (TextView) view.findViewById(R.id.privacy_text);
        // The cast requires the host application to be an iPhotoLockApp; it supplies the typefaces
        // set below.
        application = (iPhotoLockApp) getActivity().getApplication();
        view.findViewById(R.id.about_facebook).setOnClickListener(clickListener);
        view.findViewById(R.id.about_google).setOnClickListener(clickListener);
        view.findViewById(R.id.about_ic_feedback).setOnClickListener(clickListener);
        view.findViewById(R.id.about_google_paly_item).setOnClickListener(clickListener);
        view.findViewById(R.id.about_share).setOnClickListener(clickListener);
        ((iMainActivity) getActivity()).getSupportActionBar().setTitle("About");
        versionText.setText(iUtils.getVersionName(getActivity()));
        versionText.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));
        playStoreText.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_M));
        shareText.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_M));
        privacyText.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));


        pageLikeButton = (LikeView) view.findViewById(R.id.page_like);
        // Binds the like button to a page object rather than to a link or post.
        pageLikeButton.setObjectIdAndType(
                "https://www.facebook.com/examplepage",
                LikeView.ObjectType.PAGE
        );
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Registration must happen before shareFb shows the dialog, or its outcome never reaches
        // these handlers.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Any exception from building the toast, such as a null activity once the fragment
                // is detached, is dropped here.
                try {

                    Toast.makeText(getActivity(), "Thanks for share app on facebook !", Toast.LENGTH_LONG).show();

                } catch (Exception e) {

                }
            }

            @Override
            public void onCancel() {
                try {

                    Toast.makeText(getActivity(), "Please try again to make post to encourage our work." +
                            "It just take few moments.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }

            }

            @Override
            public void onError(FacebookException error) {
                // Errors only reach the log; the user gets no message.
                error.printStackTrace();
            }
        });
    }

    public void shareFb() {

        // When the dialog cannot show link content, the click does nothing and shows no message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentDescription(
                            "Feel free about your secrets. " + getString(R.string.app_name) + " will take care of it. It gives all in one security packs FREE forever.")
                    .setImageUrl(Uri.parse("http://img.example/icon.jpg"))
                    .setContentUrl(Uri.parse("https://www.facebook.com/examplepage"))
                    .build();
            // The result arrives later through onActivityResult and the callback registered in
            // onViewCreated.
            shareDialog.show(linkContent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public boolean onBackpress() {
        // Returns false unconditionally, so this screen never handles the back press itself.
        return false;
    }


    /**
     * As a field initializer this runs at construction, so the listener already exists when
     * onViewCreated attaches it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on any id not listed below fall through and do nothing.
            switch (v.getId()) {
                case R.id.about_ic_feedback:
                    iUtils.feedback(getActivity());

                    break;
               
                case R.id.about_share:
                    iUtils.share(getActivity().getApplicationContext());
                    break;
              
                case R.id.about_facebook:
                    shareFb();
                    break;
                case R.id.about_google:
                    shareGplus();
                    break;
              
                case R.id.about_google_paly_item:
                    // Opens the store page for this app's own package; the market scheme URI is
                    // built from getPackageName().
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
            }

        }
    };

    /**
     * Builds a message with a store link made from this app's package name, then shares it as
     * plain text restricted to one package.
     */
    public void shareGplus() {
        String message = getString(R.string.app_name) + " is a nice tool to hide your images,videos,contact and applications. Its an ultimate All-In-One security pack for Free " +
                " https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName();
        PackageManager pm = getActivity().getPackageManager();
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            pm.getPackageInfo("com.google.android.apps.plus",
                    PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            shareIntent.setPackage("com.google.android.apps.plus");

            // Reached only when getPackageInfo found the package; otherwise NameNotFoundException
            // skips straight to the toast.
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Feel free about your secrets. " + getString(R.string.app_name) + " will take care of it.");
            // Because setPackage was called, the chooser offers only that package's activities.
            startActivity(Intent.createChooser(shareIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getActivity(), "Googple+ not installed", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so a share dialog outcome reaches its callback; callbackManager
        // exists only after onViewCreated has run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
