package com.zaltavex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.service.SynchroService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does: Robolectric has created FeliwayHome from the manifest, and the
 * activity that the manifest declares as the launcher is started (with the backend stand-in up).
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    public static Activity launch() throws Exception {
        TestBackend.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the app from the launcher as a signed-in user who has seen the discover pages: MainActivity. */
    public static MainActivity launchMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("KEY_DISCOVER", true).commit();
        Activity welcome = launch();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the SynchroService starts that the app has asked for, as the system would (the sync
     * posts its requests to the main looper; callers wait for their results). Answers their WHATs.
     */
    public static List<String> runSyncs() {
        return run(drain());
    }

    /** Waits until the app has asked for that many SynchroService starts (here from the WebSocket's thread), and runs them. */
    public static List<String> awaitSyncs(int count) throws Exception {
        List<Intent> started = new ArrayList<>();
        TestBackend.waitUntil(() -> {
            started.addAll(drain());
            return started.size() >= count;
        });
        return run(started);
    }

    private static List<Intent> drain() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<>();
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            if (SynchroService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started;
    }

    private static List<String> run(List<Intent> intents) {
        List<String> whats = new ArrayList<>();
        for (Intent intent : intents) {
            whats.add(intent.getStringExtra(SynchroService.WHAT));
            Robolectric.buildService(SynchroService.class, intent).create().startCommand(0, whats.size());
        }
        return whats;
    }

    /** The texts of the visible text views (buttons and fields included), in layout order. */
    public static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            texts.add(text.length() > 0 ? text.toString() : "[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
