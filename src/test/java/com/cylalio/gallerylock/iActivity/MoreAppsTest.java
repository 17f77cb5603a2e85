/*
 * Tests the more-apps feature end to end against a live Parse server whose address and keys come
 * from server/config.json. A custom ProxySelector plays the host's network and can make the
 * server's port refuse connections. rest() talks to the server directly to read rows and change
 * counts. Each test picks the network state and then starts the application lazily, waits for the
 * startup sync to fill the local datastore, and drives the main and more-apps activities. Server
 * counts are remembered on first read and written back in tearDown.
 */
package com.cylalio.gallerylock.iActivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iObjects.iLocalMoreAppsItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cylalio.gallerylock.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The more-apps sync, list and counts, against the server that `bash server/parse.sh start`
 * runs. The application starts lazily, so a test can cut the host's network to the server first.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MoreAppsTest {

    /**
     * URLs starting with this prefix are expected to open in the store; all others open in a
     * browser.
     */
    private static final String STORE = "https://play.google.com";

    /**
     * Parsed server/config.json; rest() takes serverURL, appId and masterKey from it.
     */
    private JSONObject server;
    /**
     * Maps an object id to the clickCount first read for it, so tearDown can put the server's
     * counts back as they were found.
     */
    private final Map<String, Integer> serverCounts = new HashMap<>();
    private final Network network = new Network();
    private Application app;

    /** The host's network: while the server is down, connections to its port are refused. */
    private static class Network extends ProxySelector {
        /**
         * The selector in place when the test object was made; it serves every other URI and is
         * put back in tearDown.
         */
        final ProxySelector system = ProxySelector.getDefault();
        /**
         * Tests wait on this count to learn when the client has given up fetching.
         */
        final AtomicInteger failedFetches = new AtomicInteger();
        /**
         * Volatile because the HTTP client's threads read it while the test thread changes it.
         */
        volatile boolean serverDown;
        /**
         * A local port that was free and has been closed again, so nothing listens there.
         */
        InetSocketAddress closed;

        @Override
        public List<Proxy> select(URI uri) {
            // Requests to port 1337 go through a proxy at the closed port and are refused, so the
            // client sees the server as unreachable; other URIs keep the system's choice.
            if (serverDown && uri.getPort() == 1337) return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed));
            return system.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            // Only paths ending in the class path count; a fetch of one object,
            // /classes/iMoreAppsItem/{id}, does not.
            if (uri.getPath().endsWith("/classes/iMoreAppsItem")) failedFetches.incrementAndGet();
        }
    }

    private void start(boolean serverUp) throws Exception {
        server = new JSONObject(new String(Files.readAllBytes(Paths.get("server/config.json")), StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; leaving the try block closes the socket again.
        try (ServerSocket socket = new ServerSocket(0)) {
            network.closed = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
        network.serverDown = !serverUp;
        // Installed before setUp creates the application, so the application's first sync request
        // already goes through it.
        ProxySelector.setDefault(network);
        TestHost.setUp(); // the application starts here
        app = RuntimeEnvironment.getApplication();
    }

    /** The process starts again on the same data. */
    private void restart() throws Exception {
        // Parse's static state is cleared first so that app.onCreate sets Parse up anew, as a new
        // process would.
        TestHost.tearDown();
        app.onCreate();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared first because the restoring requests below go through the same selector.
        network.serverDown = false;
        for (Map.Entry<String, Integer> count : serverCounts.entrySet()) {
            rest("PUT", "/classes/iMoreAppsItem/" + count.getKey(), "{\"clickCount\":" + count.getValue() + "}");
        }
        // Puts the system selector back so later tests in the JVM are unaffected.
        ProxySelector.setDefault(network.system);
        TestHost.tearDown();
    }

    private String rest(String method, String path, String body) throws Exception {
        // Goes to the server directly, outside the app, with the application id and master key
        // from the config.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getString("serverURL") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", server.optString("appId"));
        c.setRequestProperty("X-Parse-Master-Key", server.optString("masterKey"));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; an error status throws from getInputStream.
            return in.useDelimiter("\\A").next();
        }
    }

    private JSONArray serverRows() throws Exception {
        // The server's list answer holds the rows under "results".
        return new JSONObject(rest("GET", "/classes/iMoreAppsItem", null)).getJSONArray("results");
    }

    /** The server's count, remembered so that tearDown puts it back. */
    private int serverCount(String id) throws Exception {
        int count = new JSONObject(rest("GET", "/classes/iMoreAppsItem/" + id, null)).getInt("clickCount");
        // Only the first reading is kept. Example: count 4 is read and the test puts 11; a later
        // read returns 11, but the map still holds 4, which tearDown writes back.
        if (!serverCounts.containsKey(id)) serverCounts.put(id, count);
        return count;
    }

    private static List<iLocalMoreAppsItem> local() throws Exception {
        // Reads the local datastore only, with no network request.
        return iLocalMoreAppsItem.getQuery().fromLocalDatastore().find();
    }

    private static iLocalMoreAppsItem local(String realObj) throws Exception {
        List<iLocalMoreAppsItem> copies = iLocalMoreAppsItem.getQuery().fromLocalDatastore().whereEqualTo("realObj", realObj).find();
        // No copy and duplicate copies both give null, so a duplicate fails a check just as a
        // missing copy would.
        return copies.size() == 1 ? copies.get(0) : null;
    }

    /** Every server row has exactly one local copy with the same values, and nothing else is pinned. */
    private void assertPinnedCopiesOf(JSONArray rows) throws Exception {
        // Equal counts plus exactly one copy per row mean no extra object is pinned.
        assertEquals(rows.length(), local().size());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            iLocalMoreAppsItem copy = local(row.getString("objectId"));
            // The row's JSON is the failure message, so a failure names the row that differs.
            assertEquals(row.toString(), row.getString("appName"), copy.getAppName());
            assertEquals(row.getString("appUrl"), copy.getAppUrl());
            assertEquals(row.getInt("clickCount"), copy.getCount());
            assertEquals(row.getInt("type"), copy.getType());
            assertEquals(row.getString("appIcon"), copy.getIcon());
            assertEquals(row.getString("appBanner"), copy.getBanner());
            assertEquals(row.getString("shortDescription"), copy.getShortDescription());
            assertEquals(row.getString("pubName"), copy.getPubName());
            assertEquals(row.getInt("itemType"), copy.getItemType());
        }
    }

    private JSONArray startSynced() throws Exception {
        start(true);
        final JSONArray rows = serverRows();
        // The startup sync runs in the background; it counts as done once the local count reaches
        // the server's row count.
        waitFor(30, () -> local().size() == rows.length());
        return rows;
    }

    /** Picks a drawer item, as a tap on it does (the drawer itself never opens here). */
    private static void select(iMainActivity main, int item) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.main_drawer);
        // Calls the activity's listener directly, then idles the main looper so the work it posts
        // runs.
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start of the more-apps screen, or null when none was started. */
    private Intent nextMore() {
        Intent next;
        // Each pass takes one started intent; others are dropped until an iActivityMore start is
        // found or none are left.
        while ((next = shadowOf(app).getNextStartedActivity()) != null
                && !next.getComponent().getClassName().equals(iActivityMore.class.getName())) ;
        return next;
    }

    /** The featured (type-0, lowest count) copy, as the list should put it on top. */
    private static iLocalMoreAppsItem featured() throws Exception {
        iLocalMoreAppsItem top = null;
        for (iLocalMoreAppsItem item : local()) {
            // Strict less-than keeps the first of several equal counts; with no type-0 item the
            // result is null.
            if (item.getType() == 0 && (top == null || item.getCount() < top.getCount())) top = item;
        }
        return top;
    }

    /** Opens the list and waits until the featured item's server count has gone up. */
    private RecyclerView openMore(Intent intent, String featuredId) throws Exception {
        // This read also records the original count for tearDown.
        final int before = serverCount(featuredId);
        iActivityMore more = Robolectric.buildActivity(iActivityMore.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) more.findViewById(R.id.more_app_list);
        // Opening the list raises the featured item's server count by one, and the wait ends only
        // once that write has landed.
        waitFor(30, () -> list.getAdapter() != null && serverCount(featuredId) == before + 1);
        // A tall list lays its rows out, so findViewHolderForAdapterPosition returns a holder for
        // the rows the tests read; a row that is not laid out has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void startPinsOneCopyOfEachServerRowAndALaterStartReplacesThem() throws Exception {
        assertPinnedCopiesOf(startSynced());

        // the server's rows change; the next start brings the change and keeps one copy each
        final String id = serverRows().getJSONObject(0).getString("objectId");
        // Adding 7 makes the new count differ from the value the local copy held.
        final int changed = serverCount(id) + 7;
        rest("PUT", "/classes/iMoreAppsItem/" + id, "{\"clickCount\":" + changed + "}");
        restart();
        // The wait ends on the new value; the check after it proves the old copy was replaced and
        // not joined by a second one.
        waitFor(30, () -> local(id) != null && local(id).getCount() == changed);
        assertPinnedCopiesOf(serverRows());
    }

    @Test
    public void moreListsTheLeastShownType0ItemFirstAndCountsItHereAndOnTheServer() throws Exception {
        startSynced();
        iLocalMoreAppsItem top = featured();
        int localBefore = top.getCount();
        iMainActivity main = Robolectric.buildActivity(iMainActivity.class).setup().get();
        // Both entries to the more screen are tried: the settings view first, then the drawer
        // item, whose intent opens the list.
        select(main, R.id.drawer_setting_item);
        main.findViewById(R.id.more_view).performClick();
        assertTrue(nextMore() != null);
        select(main, R.id.drawer_more_item);
        Intent intent = nextMore();

        RecyclerView list = openMore(intent, top.getRealObj()); // the server count went up by one
        // The local copy's count rises by one as well.
        assertEquals(localBefore + 1, local(top.getRealObj()).getCount());
        assertEquals(top.getAppName(), text(list, 0, R.id.app_name));
        assertEquals(top.getPubName(), text(list, 0, R.id.pub_name));
        // then the items of other types, then the other type-0 items
        assertTrue(row(list, 1).getType() != 0);
        assertEquals(0, row(list, list.getAdapter().getItemCount() - 1).getType());
    }

    @Test
    public void moreWithNoType0ItemListsTheOthers() throws Exception {
        startSynced();
        // With every type-0 copy unpinned there is no featured item, yet every remaining copy must
        // still be listed.
        for (iLocalMoreAppsItem item : local()) if (item.getType() == 0) item.unpin();
        iActivityMore more = Robolectric.buildActivity(iActivityMore.class).setup().get();
        RecyclerView list = (RecyclerView) more.findViewById(R.id.more_app_list);
        waitFor(30, () -> list.getAdapter() != null);
        assertEquals(local().size(), list.getAdapter().getItemCount());
    }

    @Test
    public void moreWithAnEmptyDatastoreShowsAToastFromTheDrawerAndSettings() throws Exception {
        // The server is down from the first start, so the datastore stays empty.
        start(false);
        iMainActivity main = Robolectric.buildActivity(iMainActivity.class).setup().get();
        select(main, R.id.drawer_more_item);
        assertEquals("App is not prepaired for more apps now.please try later", ShadowToast.getTextOfLatestToast());
        select(main, R.id.drawer_setting_item);
        main.findViewById(R.id.more_view).performClick();
        // The two entries show differently worded toasts, and each is compared exactly.
        assertEquals("App is not prepared for more apps now. please try later", ShadowToast.getTextOfLatestToast());
        // Neither entry started the more-apps screen.
        assertNull(nextMore());

        // Parse gives up after its retries; nothing of this start's fetch may outlive the test
        waitFor(60, () -> network.failedFetches.get() >= 5);
        assertEquals(0, local().size());
    }

    @Test
    public void startWithTheServerUnreachableLeavesTheDatastoreAsItWas() throws Exception {
        JSONArray rows = startSynced();
        // The server goes down only after the first sync, so the restart's fetch fails against a
        // filled datastore.
        network.serverDown = true;
        restart();
        waitFor(60, () -> network.failedFetches.get() >= 5); // Parse's last retry
        Thread.sleep(500); // its failure then reaches the sync's callback
        shadowOf(Looper.getMainLooper()).idle();
        // The copies still match the rows from the first sync.
        assertPinnedCopiesOf(rows);
    }

    @Test
    public void aLinkOffTheStoreOpensTheBrowserAndAStoreLinkTheStoresPage() throws Exception {
        startSynced();
        // the host has the store installed
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);

        RecyclerView list = openMore(new Intent(app, iActivityMore.class), featured().getRealObj());
        int links = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // Each click must start exactly one activity whose data is the row's URL.
            Intent next = shadowOf(app).getNextStartedActivity();
            String url = row(list, i).getAppUrl();
            assertEquals(url, next.getDataString());
            if (url.startsWith(STORE)) {
                assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", next.getComponent().getClassName());
                // Bit 1 marks a store link and bit 2 any other link; 3 = 1 | 2 means the data held
                // both kinds.
                links |= 1;
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertNull(next.getComponent());
                links |= 2;
            }
        }
        assertEquals(3, links);
    }

    private static iLocalMoreAppsItem row(RecyclerView list, int row) {
        // Each row view carries its item as its tag.
        return (iLocalMoreAppsItem) list.findViewHolderForAdapterPosition(row).itemView.getTag();
    }
}
