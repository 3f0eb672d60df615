/*
 * Sets up the app process: it tags Sentry reports with the signed-in user, reads the environment
 * and base URL, picks a Wi-Fi connector by Android version, opens Realm, starts Firebase and
 * analytics, and then runs a loop that keeps one websocket open while a user token exists. Each
 * text frame goes to manageWS. STATUS and refresh codes start SynchroService, and a code awaited
 * through waitFor goes to the waiting listener instead of the refresh switch. The connection flag,
 * the awaited code, the listener and the timer are shared between the main thread, network
 * threads, websocket threads and Timer threads.
 */
package com.zaltavex.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.zaltavex.home.activity.FeliwayActivity;
import com.zaltavex.home.analytics.AnalyticsHelper;
import com.zaltavex.home.analytics.Event;
import com.zaltavex.home.db.FeliwayMigration;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.model.User;
import com.zaltavex.home.network.IWifiConnector;
import com.zaltavex.home.network.NetworkManager;
import com.zaltavex.home.network.WifiConnector;
import com.zaltavex.home.network.WifiConnectorQ;
import com.zaltavex.home.service.SynchroService;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.util.UserUtil;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.util.Timer;
import java.util.TimerTask;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class FeliwayHome extends Application {

    public static final String TAG = "FELIWAY_HOME";
    private static final int DB_VERSION = 1;
    /**
     * Built on the first getRealmConfig call and then reused, so the default configuration and
     * every instance opened through it share one schema version and one migration.
     */
    private static RealmConfiguration realmConfig;
    /**
     * Written from network and websocket threads and read by the main-thread loop; volatile makes
     * a change visible there without locking.
     */
    private static volatile boolean isWsConnected = false;
    public static String env;
    public static String baseUrl;
    public static final boolean IS_SCREENSHOT = BuildConfig.DEBUG;
    private FeliwayActivity currentActivity;
    /**
     * The last connection thread started; while it is alive, the loop starts no second attempt
     * even if the flag is false.
     */
    private Thread thread;
    /**
     * Null until the first onWebSocketAvailable, and sendWs drops messages while it is null.
     */
    private WebSocket ws;
    private Timer timer;
    /**
     * An empty string means no wait is pending; waitFor sets it and removeWaitingCode or the
     * timeout resets it.
     */
    private volatile String codeWaited = "";
    private volatile WSListener wsListener;
    /**
     * Chosen in onCreate by SDK level, wrapped by each NetworkManager from getNetworkManager, and
     * released in onTerminate.
     */
    private IWifiConnector connector;
    private AnalyticsHelper analyticsHelper;
    private Handler handler;
    private Runnable launchWsRunnable;

    /**
     * Migration is used to perform a db migration
     */
    public static RealmConfiguration getRealmConfig() {
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(DB_VERSION)
                    .migration(new FeliwayMigration())
                    .build();
        }
        return realmConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //region Sentry
        Sentry.init("https://SENTRY_PUBLIC_KEY@o0.ingest.sentry.io/SENTRY_PROJECT_ID", new AndroidSentryClientFactory(this));

        // The Sentry user is set only for a non-empty token; the numeric id is sent only when the
        // usage-stats preference is on, otherwise every report carries "NoName".
        User user = UserUtil.getUser(this);

        if (user.getToken() != null && !user.getToken().isEmpty()) {

            String username = "NoName";

            if (PrefsUtil.getUsageStats(this)) {
                username = String.valueOf(user.getId());
            }

            io.sentry.event.User sentryUser = new io.sentry.event.User(username, "", "", "");
            Sentry.getContext().setUser(sentryUser);
        }
        //endregion

        env = getString(R.string.env);
        baseUrl = getString(R.string.base_url);

        JodaTimeAndroid.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connector = new WifiConnectorQ(getApplicationContext());
        } else {
            connector = new WifiConnector(getApplicationContext());
        }

        // Realm.init must run before the default configuration is set; opening an instance at once
        // applies the schema and migration during startup.
        Realm.init(this);
        Realm.setDefaultConfiguration(getRealmConfig());
        Realm.getInstance(getRealmConfig());

        FirebaseApp.initializeApp(this);

        analyticsHelper = new AnalyticsHelper(this);
        analyticsHelper.setUserId(UserUtil.getAnalyticsUserId(this));
        analyticsHelper.logEvent(Event.APP_OPEN);

        // Created on the main thread, so every postDelayed of the loop runs there even when it is
        // posted from a websocket thread.
        handler = new Handler();
        // Kept in a field so removeCallbacks can drop exactly the pending iteration of the loop.
        launchWsRunnable = () -> tryLaunchWsListener();
        tryLaunchWsListener();
    }

    public static boolean isWsConnected() {
        return isWsConnected;
    }

    private void tryLaunchWsListener() {
        if (!isWsConnected && (thread == null || !thread.isAlive())) {
            launchWsListener();
        }
        // Runs every 5000 ms for the whole life of the process, connected or not. A connection is
        // attempted only while the flag is false and no earlier attempt is still connecting, so
        // this is the reconnect loop.
        handler.postDelayed(launchWsRunnable, 5000);
    }

    /**
     * Does nothing without a token, and the loop retries every 5 s until one exists. The network
     * request runs on its own thread, and its callback sets the flag and attaches the frame
     * listener.
     */
    private void launchWsListener() {
        final User currentUser = UserUtil.getUser(this);
        if (currentUser.getToken() != null && !currentUser.getToken().isEmpty()) {
            Log.d("***WS***", "launchWsListener");
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    NetworkManager.NetworkWebSocketCallback networkWebSocketCallback = new NetworkManager.NetworkWebSocketCallback() {
                        @Override
                        public void onWebSocketAvailable(WebSocket webSocket) {
                            // Set before the listener is attached, so the next loop tick skips a
                            // new attempt even if the thread has already ended.
                            isWsConnected = true;
                            ws = webSocket.addListener(new WebSocketAdapter() {
                                @Override
                                public void onTextMessage(WebSocket websocket, String message) throws Exception {
                                    super.onTextMessage(websocket, message);
                                    Log.d("***WS***", "onTextMessage : " + message);
                                    Log.d(TAG, "Message received : " + message);
                                    manageWS(message);

                                }

                                @Override
                                public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                                    super.onStateChanged(websocket, newState);
                                    System.out.println(newState);
                                    Log.d("***WS***", "" + newState);
                                    if (newState == WebSocketState.CLOSED) {
                                        isWsConnected = false;
                                        // Ends the thread that asked for the network before the
                                        // loop below replaces it with a new one.
                                        thread.interrupt();
                                        // Dropping the pending tick before calling the loop
                                        // directly leaves one scheduled iteration instead of two,
                                        // while the attempt itself starts at once rather than up
                                        // to 5 s later.
                                        handler.removeCallbacks(launchWsRunnable);
                                        tryLaunchWsListener();
                                    }
                                }
                            });
                            Log.d(TAG, "onWebSocketAvailable");
                            Log.d("***WS***", "onWebSocketAvailable");
                        }

                        @Override
                        public void onWebSocketError(Exception exception) {
                            // Clearing the flag lets the next loop tick, within 5 s, start a fresh
                            // attempt once the interrupted thread has ended.
                            isWsConnected = false;
                            thread.interrupt();
                        }

                        @Override
                        public void onLog(String message) {

                        }
                    };

                    // Each attempt gets a new NetworkManager, built around the shared connector.
                    getNetworkManager().requestNetwork(networkWebSocketCallback, currentUser.getToken());
                }
            });
            thread.start();
        }
    }

    /**
     * Runs on the websocket's thread for every text frame. A frame that is not JSON is logged and
     * dropped, and nothing is started.
     */
    private void manageWS(String message) {
        try {
            JSONObject json = new JSONObject(message);

            // optString gives "" when "code" is absent, so the switch below never sees null and
            // such a frame falls to default.
            String code = json.optString("code");

            if ("STATUS".equals(code)) {
                Intent i = new Intent(FeliwayHome.this, SynchroService.class);
                i.putExtra(SynchroService.WHAT, SynchroService.FEEDER_STATUS);
                i.putExtra(SynchroService.STATUS, message);
                // From Android O the service is started with startForegroundService, and before
                // that with startService; every branch below repeats this choice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            }
            // A message whose code matches the awaited one goes only to the listener and skips the
            // refresh switch. STATUS is still forwarded above either way. After a match the wait
            // stays set until removeWaitingCode or the timeout clears it.
            // Read once, as the wait's timer may clear the field meanwhile on its own thread.
            WSListener listener = wsListener;
            if (listener != null && codeWaited.equals(code)) {
                listener.onMessage(message);
                // Cancelling stops the timeout task, so onTimeout does not follow a delivered
                // match.
                timer.cancel();
            } else {
                Intent i = new Intent(FeliwayHome.this, SynchroService.class);

                // Groups of codes pick what SynchroService refreshes. For example, ERROR_PUMP
                // starts it once with FEEDERS, NEW_NOTIFICATION once with ALL, and an unknown code
                // starts nothing.
                switch (code) {
                    case "ERROR_FOOD_LOW":
                    case "ERROR_WATER_LOW":
                    case "ERROR_CATSPAD_DISCONNECTED":
                    case "CONNECTION_STATE":
                    case "UPDATE_SUCCESS":
                    case "UPDATE_FAILURE":
                    case "UPDATE_CONFIRM_FLASHING":
                    case "DISCHARGE_ALL_SCHEDULED":
                    case "DISCHARGE_ALL_COUNTDOWN":
                    case "DROP_FOOD_BOWL_UNCLIPPED":
                    case "ERROR_DROP_FOOD_TIMEOUT":
                    case "ERROR_DROP_FOOD_ALREADY":
                    case "ERROR_DROP_FOOD_BLOCKAGE":
                    case "ERROR_DROP_FOOD_FAIL_CALIBRATE":
                    case "ERROR_PUMP":
                        i.putExtra(SynchroService.WHAT, SynchroService.FEEDERS);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(i);
                        } else {
                            startService(i);
                        }
                        break;
                    case "NEW_NOTIFICATION":
                        i.putExtra(SynchroService.WHAT, SynchroService.ALL);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(i);
                        } else {
                            startService(i);
                        }
                        break;
                    case "CAT_EVENT":
                        i.putExtra(SynchroService.WHAT, SynchroService.FEEDERS);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(i);
                        } else {
                            startService(i);
                        }
                        // a cat event refreshes the feeders and then the cats
                    case "NEW_CAT":
                        // The same Intent is reused, and this put replaces WHAT, so for CAT_EVENT
                        // the second start carries CATS.
                        i.putExtra(SynchroService.WHAT, SynchroService.CATS);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(i);
                        } else {
                            startService(i);
                        }
                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one wait exists at a time; a new call replaces the awaited code and listener and
     * cancels the earlier wait's timer. On timeout the wait is cleared before onTimeout is called.
     */
    public void waitFor(final String codeWaited, final int timeoutMillis, final WSListener wsListener) {
        // Both fields are set before the timer is scheduled, so a frame that arrives right after
        // this call already matches the new wait.
        this.codeWaited = codeWaited;
        this.wsListener = wsListener;

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and not the main thread. It calls onTimeout on
                // the listener captured by this call, even if the fields were cleared or replaced
                // before.
                FeliwayHome.this.codeWaited = "";
                FeliwayHome.this.wsListener = null;
                wsListener.onTimeout();
            }
        }, timeoutMillis);
    }

    /**
     * Does not cancel the timer, so the earlier listener still gets onTimeout when its time runs
     * out.
     */
    public void removeWaitingCode() {
        codeWaited = "";
        wsListener = null;
    }

    /**
     * Sends on the last socket handed to onWebSocketAvailable; before any connection the message
     * is dropped without error.
     */
    public void sendWs(String message) {
        if (ws != null) {
            ws.sendText(message);
        }
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    public void setAnalyticsHelper(AnalyticsHelper analyticsHelper) {
        this.analyticsHelper = analyticsHelper;
    }

    /**
     * Builds a new manager on each call, from the shared connector and the system
     * ConnectivityManager.
     */
    public NetworkManager getNetworkManager() {
        return new NetworkManager(connector, (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the connector created in onCreate, after the superclass has handled
        // termination.
        connector.release();
    }

    public void setCurrentActivity(FeliwayActivity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
