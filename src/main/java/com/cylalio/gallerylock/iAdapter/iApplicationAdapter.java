/*
 * Lists installed apps with a lock switch on each, followed by one native ad row at the end. The
 * rows are drawn from a working copy, applications, while savedApp keeps the full set:
 * updateDataSet filters from savedApp and flushFilter restores it. onBindViewHolder reads each
 * app's lock state from iSettingUtils, reports switch taps to OnLockChangeListner and sends row
 * taps to the fragment's AnimateActivity. The single position past the last app has view type 1,
 * and its holder requests and shows a native ad when it is bound.
 */
package com.cylalio.gallerylock.iAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iSettingUtils;
import com.cylalio.gallerylock.iFragments.iApplockFragment;
import com.cylalio.gallerylock.iObjects.iAppInfo;

import java.util.ArrayList;
import java.util.List;

public class iApplicationAdapter extends RecyclerView.Adapter<iApplicationAdapter.ViewHolder> {

    private List<iAppInfo> applications = new ArrayList<iAppInfo>();
    private iApplockFragment mFragment;
    private List<iAppInfo> savedApp;
    OnLockChangeListner onLockChangeListner;
    /**
     * Static so that the static ViewHolder can fetch typefaces. Each new adapter overwrites it,
     * and app-row holders need an adapter to have been constructed first.
     */
    static iPhotoLockApp app;


    public iApplicationAdapter(List<iAppInfo> applications, iApplockFragment act,
                               OnLockChangeListner onLockChangeListner) {
        // The rows get their own list: the given one is filled by the fragment's background load,
        // and a layout pass must not read it while it grows. savedApp keeps it for the filters.
        this.applications = new ArrayList<>(applications);
        this.savedApp = applications;
        this.mFragment = act;
        this.onLockChangeListner = onLockChangeListner;
        app = (iPhotoLockApp) mFragment.getActivity().getApplication();
    }


    /**
     * Undoes a filter by copying every saved app back into the visible list.
     */
    public void flushFilter() {
        applications.clear();
        applications.addAll(savedApp);
        notifyDataSetChanged();
    }


    public void updateDataSet(String queryText) {
        // Matches the query as a case-insensitive substring of the name or the package name. For
        // example, "cam" keeps both an app named "Camera" and one packaged as
        // "com.android.camera". An empty query keeps every app, because every string contains the
        // empty string.
        applications.clear();
        String s = queryText.toLowerCase();
        for (iAppInfo item : savedApp) {
            if (item.getName().toLowerCase().contains(s) || item.getPackageName().toLowerCase().contains(s))
                applications.add(item);
        }
        notifyDataSetChanged();
    }


    public void clearApplications() {
        // Empties only the visible rows and leaves savedApp intact, so a later filter or
        // flushFilter brings the apps back. The ad row stays, because getItemCount always adds
        // one.
        applications.clear();
        notifyDataSetChanged();
    }

    public void addApplications(List<iAppInfo> applications) {
        // The visible rows get a fresh copy, so a later filter or clear empties that copy and not
        // the caller's list.
        this.applications = new ArrayList<>();
        this.applications.addAll(applications);
        // The filters search the new apps from now on.
        this.savedApp = applications;
        notifyDataSetChanged();
    }

    /**
     * One holder class serves both row kinds. The constructor looks up either the app views or the
     * ad views, and the other set stays null, so each holder can only be bound as the kind it was
     * created for.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView subTitle;
        public ImageView image;
        public SwitchCompat switchCompat;
        public View simpleView;

        /*NATIVE_AD*/
        ImageView nativeAdIcon;
        private NativeAd nativeAd;
        TextView     nativeAdTitle;
        TextView  nativeAdBody;
        Button nativeAdCallToAction;


        public ViewHolder(View itemView, iAppInfo appInfo, boolean isFromAd) {
            super(itemView);
            simpleView = itemView;
            if (isFromAd) {
                nativeAdIcon = (ImageView) simpleView.findViewById(R.id.nativeAdIcon);
                nativeAdTitle = (TextView) simpleView.findViewById(R.id.nativeAdTitle);
                nativeAdBody = (TextView) simpleView.findViewById(R.id.nativeAdBody);
                nativeAdCallToAction = (Button)simpleView.findViewById(R.id.nativeAdCallToAction);
                // The ad row stays hidden until an ad has loaded, so a failed request leaves no
                // empty row on screen.
                simpleView.setVisibility(View.GONE);
            } else {
                name = (TextView) itemView.findViewById(R.id.app_title);
                subTitle = (TextView) itemView.findViewById(R.id.app_sub_title);
                image = (ImageView) itemView.findViewById(R.id.app_icon);
                switchCompat = (SwitchCompat) itemView.findViewById(R.id.switch_compat);
                name.setTypeface(app.getTypeface(iPhotoLockApp.Font.ROBO_R));
                subTitle.setTypeface(app.getTypeface(iPhotoLockApp.Font.ROBO_L));
            }
        }

        /**
         * Every call starts a new ad request. Any earlier ad is unregistered first, so it no
         * longer reacts to the reused button.
         */
        public void loadNativeAd(Context context) {

            if (nativeAd != null) {
                nativeAd.unregisterView();
            }

            nativeAd = new NativeAd(context, "PLACEMENT_ID_PLACEHOLDER");
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {

                    // Errors are only logged, and the row keeps its current visibility, which is
                    // hidden for a freshly created holder.
                    Log.e("loadNativeAdError", error.getErrorMessage());

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        // Any exception while filling the row, for example from a missing icon, is
                        // caught below and hides the row again.
                        if (ad != null && simpleView != null) {
                            simpleView.setVisibility(View.VISIBLE);
                            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                            nativeAdCallToAction.setVisibility(View.VISIBLE);

                            nativeAdTitle.setText(nativeAd.getAdTitle());
                            nativeAdBody.setText(nativeAd.getAdBody());
                            NativeAd.Image adIcon = nativeAd.getAdIcon();
                            app.setImageByUrl(adIcon.getUrl(),nativeAdIcon,true);
                            // Only the call-to-action button is registered with the ad for
                            // interaction.
                            nativeAd.registerViewForInteraction(nativeAdCallToAction);
                        } else {
                            if (simpleView != null) {
                                simpleView.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        simpleView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });

            // Request an ad
            nativeAd.loadAd();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder = null;
        // View type 0 inflates an app row; any other type inflates the ad row, as decided by
        // getItemViewType.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_list_item, viewGroup, false);
            holder = new ViewHolder(v, applications.get(viewType), false);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fb_native_list_item, viewGroup, false);
            holder = new ViewHolder(v, null, true);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last app is the ad row. For example, with 3 apps, positions 0
        // to 2 are type 0 and position 3 is type 1.
        if (position == applications.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Positions below the app count are app rows; the one remaining position is the ad row.
        if (i < applications.size()) {
            final iAppInfo appInfo = applications.get(i);
            viewHolder.name.setText("" + appInfo.getName());
            viewHolder.image.setImageDrawable(appInfo.getIcon());
            viewHolder.subTitle.setText(appInfo.isSystemPackage() ? "System app" : "Third party app");
            // The switch shows the stored lock setting on every bind, so a recycled row never
            // keeps another app's switch state.
            viewHolder.switchCompat.setChecked(iSettingUtils.isAppLock(mFragment.getActivity(),
                    applications.get(i).getPackageName()));

            // The listeners are set again on every bind, so they capture this row's appInfo and
            // not the one from a previous binding.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.AnimateActivity(appInfo, viewHolder.image);
                }
            });

            viewHolder.switchCompat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The switch has already toggled by the time its click listener runs, so
                    // isChecked is the state the user just chose.
                    onLockChangeListner.appSwitchClicked(((SwitchCompat) view).isChecked(),
                            appInfo);
                }
            });
        } else {
            try {
                // Exceptions from the ad request are swallowed, so the app list still renders.
                viewHolder.loadNativeAd(mFragment.getActivity());
            } catch (Exception r) {

            }

        }
    }


    @Override
    public int getItemCount() {
        // Adds one row for the ad. For example, 5 apps give 6 rows, and an empty list gives just
        // the ad row.
        return applications == null ? 1 : applications.size() + 1;
    }

    /**
     * Receives the switch's new checked state together with its app. The adapter itself stores
     * nothing, and the next bind reads the state back from iSettingUtils.
     */
    public static interface OnLockChangeListner {
        public void appSwitchClicked(boolean isChecked, iAppInfo appInfo);
    }

}
