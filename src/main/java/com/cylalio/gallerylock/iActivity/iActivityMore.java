/*
 * Shows a list of other apps loaded from the Parse local datastore, features one type-0 entry at
 * the top with a banner layout, and opens a tapped entry's link. onCreate sets up the toolbar and
 * RecyclerView, then queries in the background; the callback reorders the items, raises the
 * featured item's count both locally and on the server, and only then attaches the adapter. The
 * adapter treats position 0 as the banner row. One shared click listener reads the item from the
 * tapped view's tag and picks how to open its URL.
 */
package com.cylalio.gallerylock.iActivity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iDroidEvents;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iCustomItemAnimator;
import com.cylalio.gallerylock.iObjects.iLocalMoreAppsItem;
import com.cylalio.gallerylock.iObjects.iMoreAppsItem;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class iActivityMore extends AppCompatActivity {

    Toolbar toolbar;
    iPhotoLockApp application;
    MoreAppsAdapter moreAppsAdapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (iPhotoLockApp) getApplication();

        setContentView(R.layout.activity_more_apps);
        toolbar = (Toolbar) findViewById(R.id.more_app_tool_bar);
        setSupportActionBar(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.more_app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new iCustomItemAnimator());
        recyclerView.setHasFixedSize(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("More");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Reads only pinned local objects, so the screen shows whatever was pinned earlier, with
        // no network round trip.
        ParseQuery<iLocalMoreAppsItem> query = iLocalMoreAppsItem.getQuery();
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<iLocalMoreAppsItem>() {
            @Override
            public void done(List<iLocalMoreAppsItem> list, ParseException e) {
                // The exception is not inspected, so a failed query that yields no list also just
                // closes the screen.
                if (list == null || list.size() == 0){
                    finish();
                    return;
                }

                // Ascending by type, e.g. types 2, 0, 1 become 0, 1, 2.
                Collections.sort(list, new Comparator<iLocalMoreAppsItem>() {
                    @Override
                    public int compare(iLocalMoreAppsItem s1, iLocalMoreAppsItem s2) {
                        return s1.getType() - s2.getType();
                    }
                });

                // Type-0 items are pulled out so they can be reordered by count instead of type.
                ArrayList<iLocalMoreAppsItem> myApps = new ArrayList<>();
                for(iLocalMoreAppsItem appsItem: list){
                    if (appsItem.getType() == 0){
                        myApps.add(appsItem);
                    }
                }

                // Removing them here means each type-0 item is added back exactly once below,
                // either as the featured item or at the tail.
                list.removeAll(myApps);

                // Lowest count first, so the item shown least so far is featured.
                Collections.sort(myApps, new Comparator<iLocalMoreAppsItem>() {
                    @Override
                    public int compare(iLocalMoreAppsItem s1, iLocalMoreAppsItem s2) {
                        return s1.getCount() - s2.getCount();
                    }
                });


                // With no type-0 item nothing is featured, and the list keeps its type order.
                if (!myApps.isEmpty()) {
                    // The featured item's count goes up and is re-pinned, e.g. with counts 3 and 5
                    // the item at 3 becomes 4 and stays featured until it passes 5; on a tie the
                    // stable sort keeps the earlier item first.
                    iLocalMoreAppsItem topView = myApps.get(0);
                    topView.increamentCount();
                    topView.pinInBackground();

                    // update remote object
                    iMoreAppsItem realItem = (iMoreAppsItem) ParseObject.createWithoutData("iMoreAppsItem",topView.getRealObj());
                    realItem.fetchInBackground(new GetCallback<iMoreAppsItem>() {
                        @Override
                        public void done(iMoreAppsItem parseObject, ParseException e) {
                            if (parseObject != null){
                                parseObject.increamentCount();
                                parseObject.saveInBackground();
                            }
                        }
                    });

                    // Index 0 is the banner row, and removing it from myApps keeps it from being
                    // appended a second time.
                    list.add(0, topView);
                    myApps.remove(0);
                }

                // Final order is the featured item, then the items with type above 0 in type
                // order, then the remaining type-0 items by count.
                list.addAll(myApps);

                // The adapter is attached only here, so the list stays empty until the query
                // callback runs.
                moreAppsAdapter = new MoreAppsAdapter(list);
                recyclerView.setAdapter(moreAppsAdapter);
            }
        });
    }

    /**
     * Renders position 0 with the special banner layout and every other row with the normal
     * layout.
     */
    class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.ViewHolder> {

        private List<iLocalMoreAppsItem> moreAppList;
        /**
         * Adds the banner image and publisher name, which onBindViewHolder fills only for position
         * 0.
         */
        public class ViewHolderSpecial extends ViewHolder{
            public ViewHolderSpecial(View itemView,iLocalMoreAppsItem appInfo, int pos ) {
                super(itemView,appInfo,pos);
                bannerImage = (ImageView) itemView.findViewById(R.id.banner_drop_shadow);
                pubName = (TextView) itemView.findViewById(R.id.pub_name);
                pubName.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_M));
            }
        }

        /**
         * Looks up the shared row views and applies the app fonts once per holder, not on every
         * bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView appIcon;
            TextView appName;
            TextView shortDescription;
            ImageView bannerImage;
            ImageButton downloadIcon;
            TextView pubName;
            public ViewHolder(View itemView,iLocalMoreAppsItem appInfo,  int pos) {
                super(itemView);
                appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
                appName = (TextView) itemView.findViewById(R.id.app_name);
                downloadIcon = (ImageButton) itemView.findViewById(R.id.download_icon);
                shortDescription = (TextView) itemView.findViewById(R.id.more_app_short_description);

                appName.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
                shortDescription.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_L));
            }
        }

        public MoreAppsAdapter(List<iLocalMoreAppsItem> moreAppList) {
            this.moreAppList = moreAppList;
        }

        /**
         * Replaces the list with a new copy of the given items and redraws every row.
         */
        public void addApplications(List<iLocalMoreAppsItem> applications){
            moreAppList = new ArrayList<iLocalMoreAppsItem>();
            moreAppList.addAll(applications);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Log.e("position", ""+i);
            View v;
            ViewHolder holder;
            if (i == 0){
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.more_app_special_item, viewGroup, false);
                holder = new ViewHolderSpecial(v,moreAppList.get(i),i);
            }else {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.more_app_normal_item, viewGroup, false);
                holder = new ViewHolder(v,moreAppList.get(i),i);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            final iLocalMoreAppsItem item = moreAppList.get(i);
            viewHolder.appName.setText(item.getAppName());
            application.setImageByUrl(item.getIcon(), viewHolder.appIcon, true);
            viewHolder.shortDescription.setText(item.getShortDescription());

            // Position 0 always has view type 0, so its holder is a ViewHolderSpecial and
            // bannerImage and pubName are set.
            if (i == 0) {
                application.setImageByUrl(item.getBanner(), viewHolder.bannerImage, true);
                viewHolder.pubName.setText(item.getPubName());
            }

            // Both the whole row and the button carry the item in their tags, so the single shared
            // listener can tell which entry was tapped.
            viewHolder.downloadIcon.setTag(item);
            viewHolder.itemView.setTag(item);
            viewHolder.downloadIcon.setOnClickListener(installListner);
            viewHolder.itemView.setOnClickListener(installListner);

        }

        @Override
        public int getItemCount() { return (null == moreAppList) ? 0 : moreAppList.size(); }

        @Override
        public int getItemViewType(int position) {
            // Only the first row gets type 0, which selects the banner layout.
            if (position == 0) return 0;
            else return 1;
        }
    }//End of class

    /**
     * Logs the tap, then sends Play Store links to the Play Store app and any other URL to a
     * generic view intent.
     */
    View.OnClickListener installListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            iLocalMoreAppsItem appInfo = (iLocalMoreAppsItem) view.getTag();
            iDroidEvents.logMoreEvent(appInfo,iActivityMore.this);

            if (appInfo.getAppUrl().startsWith("https://play.google.com")){
                openPlayStore(appInfo.getAppUrl());
            }else {
                openAnother(appInfo.getAppUrl());
            }

        }
    };

    public void openPlayStore(String appUrl){
        // Takes the Play Store's launch intent, points it at its URL handler activity and sets the
        // link as data, so the link opens inside that app.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
        ComponentName comp = new ComponentName ("com.android.vending","com.google.android.finsky.activities.LaunchUrlHandlerActivity");

        launchIntent.setComponent(comp);
        launchIntent.setData(Uri.parse(appUrl));
        startActivity(launchIntent);
    }

    public void openAnother(String appUrl){
        // Lets any app that handles the URL open it, starting it in a new task and reusing the top
        // instance if it is already in front.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(browserIntent);
    }

}
