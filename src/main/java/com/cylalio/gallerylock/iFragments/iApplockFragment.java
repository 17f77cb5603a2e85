/*
 * Lists installed apps that have a launcher entry, except this app itself, so the user can lock
 * each one with a switch and filter the list by search text. A background task fills
 * applicationList off the main thread and hands it to the adapter when done. The shared isLoading
 * flag, set by that task, makes the search listener and pull-to-refresh do nothing while a load
 * runs. Switch changes come back from the adapter through appSwitchClicked, which stores the lock
 * and restarts the lock service only when a password is set.
 */
package com.cylalio.gallerylock.iFragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iActivity.iAppDetailActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iAdapter.iApplicationAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iApplock.iAppLockService;
import com.cylalio.gallerylock.iCommons.iCustomItemAnimator;
import com.cylalio.gallerylock.iCommons.iSettingUtils;
import com.cylalio.gallerylock.iObjects.iAppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class iApplockFragment extends iBaseFragment implements iApplicationAdapter.OnLockChangeListner, SearchView.OnQueryTextListener {

    private iApplicationAdapter mAdapter;
    private RecyclerView installedAppList;
    private ProgressBar progressBar;
    /**
     * The same list is passed to the adapter's constructor; the task clears and refills it, then
     * hands it over in onPostExecute.
     */
    private ArrayList<iAppInfo> applicationList = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Starts true so search text typed before the first load ends is ignored.
     */
    boolean isLoading = true;
    iPhotoLockApp application;
    SearchView appSearchView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((iMainActivity) getActivity()).getSupportActionBar().setTitle("App Lock");
        application = (iPhotoLockApp) getActivity().getApplication();
        appSearchView = (SearchView) view.findViewById(R.id.app_searchview);
        installedAppList = (RecyclerView) view.findViewById(R.id.app_list);
        installedAppList.setLayoutManager(new LinearLayoutManager(getActivity()));
        installedAppList.setItemAnimator(new iCustomItemAnimator());
        // Tells the RecyclerView that item changes never alter its own size.
        installedAppList.setHasFixedSize(true);
        mAdapter = new iApplicationAdapter(applicationList, this, this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Stays visible until the first load finishes; onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);
        installedAppList.setAdapter(mAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull while a load runs starts no second one, which would fill the shared
                // applicationList at the same time; the running load's end stops the spinner.
                if (!isLoading) new InitializeApplicationsTask().execute();

            }
        });
        appSearchView.setOnQueryTextListener(this);

        new InitializeApplicationsTask().execute();

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false while loading leaves the query to SearchView's default handling; empty
        // text restores the unfiltered list.
        if (isLoading) return false;
        if (newText.isEmpty()) {
            mAdapter.flushFilter();
        } else {
            mAdapter.updateDataSet(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit is consumed with no action, since filtering already happens on each text change.
        return true;
    }

    @Override
    public boolean onBackpress() {
        return false;
    }

    /**
     * Opens the detail screen for appInfo, passing the given image view along to
     * iAppDetailActivity.launch.
     */
    public void AnimateActivity(iAppInfo appInfo, ImageView imageView) {
        iAppDetailActivity.launch(getActivity(), imageView, appInfo);
    }

    private class InitializeApplicationsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, so emptying the list and the adapter here happens before
            // any background filling starts.
            isLoading = true;
            applicationList.clear();
            mAdapter.clearApplications();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            applicationList.clear();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities in the launcher category are listed, so apps with no launcher icon
            // can't be locked. The application, unlike the activity, is still there when the
            // screen has been left or rotated meanwhile.
            List<ResolveInfo> ril = application.getPackageManager().queryIntentActivities(mainIntent, 0);
            for (ResolveInfo ri : ril) {
                iAppInfo mAppInfo = new iAppInfo(application, ri);
                // The comparison ignores case; for example, this app's own entry is skipped
                // whatever the case of its package name.
                if (!mAppInfo.getPackageName().equalsIgnoreCase(application.getPackageName())) {
                    applicationList.add(mAppInfo);
                }


            }
            // Collections.sort uses iAppInfo's own compareTo, so the list order is whatever that
            // method defines.
            Collections.sort(applicationList);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Back on the main thread: hides both spinners, shows the list and gives it to the
            // adapter.
            progressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            installedAppList.setVisibility(View.VISIBLE);
            mAdapter.addApplications(applicationList);
            // Cleared last, so search and refresh start working again only once the adapter holds
            // the new list.
            isLoading = false;
        }
    }


    @Override
    public void appSwitchClicked(boolean isChecked, iAppInfo appInfo) {
        // A null password means no PIN has been created, and no lock is stored.
        if (application.getPassword() != null) {
            iSettingUtils.addAppLock(getActivity(), appInfo.getPackageName(), isChecked);
            // The service is restarted after each stored change, whether locking or unlocking.
            iAppLockService.forceRestart(getActivity());
            // Only when a lock is removed does the host activity's displayMobileCore run.
            if(!isChecked)
            {
         		((iMainActivity) getActivity()).displayMobileCore();
            }
        } else {

            Toast.makeText(getActivity(), "please create a pin code to lock applications", Toast.LENGTH_SHORT).show();

        }
    }
}
