package com.zaltavex.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltavex.home.util.UserUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the backend stand-in of stubs/server in a process of its own, once for all tests (a
 * running one is reused), at the address of the string resource base_url, and calls it.
 */
public final class TestBackend {

    private TestBackend() {
    }

    /** The backend's address, as the app has it. */
    public static String url() {
        return RuntimeEnvironment.getApplication().getString(R.string.base_url);
    }

    public static synchronized void start() throws Exception {
        allowPatch();
        newProcess();
        if (isUp()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("backend.classpath"),
                "backend.Backend", String.valueOf(new URL(url()).getPort()), System.getProperty("backend.keystore"))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/backend.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !isUp(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("backend stand-in stopped, see target/backend.log");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH, which Volley uses; the JVM's, on which the app runs
     * here, refuses it by name. The host lets it through (needs --add-opens java.base/java.net).
     */
    private static void allowPatch() throws ReflectiveOperationException {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        List<String> methods = Arrays.asList((String[]) field.get(null));
        if (!methods.contains("PATCH")) {
            methods.set(methods.indexOf("TRACE"), "PATCH");
        }
    }

    /**
     * Each test's app is a new process on a device, but here the tests share a JVM: the static
     * "socket connected" flag of an earlier test's app would keep this one from connecting.
     */
    private static void newProcess() throws ReflectiveOperationException {
        Field connected = FeliwayHome.class.getDeclaredField("isWsConnected");
        connected.setAccessible(true);
        connected.set(null, false);
    }

    private static boolean isUp() {
        try {
            call("GET", "control/mail/nobody", null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Calls the stand-in and answers the body of its reply; a status of 400 or more throws. */
    public static String call(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** A new account on the backend, with a unique e-mail: the register reply (user and token). */
    public static JSONObject signUp(String password) throws Exception {
        start();
        JSONObject body = new JSONObject()
                .put("email", UUID.randomUUID() + "@example.com")
                .put("password", password)
                .put("country", "FR")
                .put("date_of_birth", "2000-01-01")
                .put("language", "en")
                .put("newsletter", false)
                .put("tos_version", 1);
        return new JSONObject(call("POST", "api/register/", body.toString()));
    }

    /** The shorter way in: a new account, stored in the app as a sign-in stores it. */
    public static JSONObject signIn() throws Exception {
        JSONObject user = signUp("password1");
        UserUtil.saveUser(RuntimeEnvironment.getApplication(), user.toString(), user.getString("token"));
        return user;
    }

    /** Lets FeliwayHome's 5 s reconnect loop open the account's WebSocket, and waits until the backend has it. */
    public static void connectSocket(JSONObject account) throws Exception {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        String sockets = "control/sockets/" + account.getString("email");
        waitUntil(() -> {
            try {
                return "1".equals(call("GET", sockets, null));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** From now on the network fails for the account's requests to the path: mode "close" or "cut" (see the stand-in's control/drop). */
    public static void drop(String mode, JSONObject account, String path) throws Exception {
        call("POST", "control/drop/" + mode + "/" + account.getString("email"), path);
    }

    /** How many of the account's requests to the path have met that failure. */
    public static int dropped(JSONObject account, String path) {
        try {
            return Integer.parseInt(call("POST", "control/dropped/" + account.getString("email"), path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app's Volley network threads. */
    public static List<Thread> networkThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof com.android.volley.NetworkDispatcher).collect(Collectors.toList());
    }

    /** No request of the app is on its way: every network thread waits for the next. */
    public static boolean requestsDone() {
        return networkThreads().stream().allMatch(thread -> thread.getState() == Thread.State.WAITING);
    }

    /** Runs the main looper until the condition holds (network replies arrive there), or fails. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met within 30 s");
    }
}
