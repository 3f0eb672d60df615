/*
 * Stand-in for the app's backend server, which can't be had here: the REST API at the string
 * resource base_url and the per-user WebSocket at ws/user/<token>, served over TLS on one port
 * (keystore stubs/server/localhost.p12, for localhost and 127.0.0.1). It keeps its data in memory
 * and computes every answer from what it was sent. Paths under control/ are not the backend's:
 * they let a test or a person play what the outside world does (a mail box, a feeder).
 *
 * Start: mvn -B test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test
 * (arguments: [port [keystore]]; default 8443 and stubs/server/localhost.p12).
 */
package backend;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.websocket.WsContext;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    public static final String KEYSTORE_PASSWORD = "backend";

    /** A user of the app, with what the backend keeps for it. */
    static class Account {
        final JSONObject user;
        String password;
        String token;
        String resetCode;
        final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
        final List<WsContext> sockets = new CopyOnWriteArrayList<>();
        /** The account's notifications (api/notifications/), newest last. */
        final List<JSONObject> notifications = new CopyOnWriteArrayList<>();

        Account(JSONObject user) {
            this.user = user;
        }

        int id() {
            return user.optInt("id");
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Account> accountsByEmail = new ConcurrentHashMap<>();
    final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    /** Mail that the backend would send, by recipient: read through control/mail/<email>. */
    final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Feeders by id, with the keys that model/Feeder.java reads; "owners" holds the user ids. */
    final Map<Integer, JSONObject> feeders = new ConcurrentHashMap<>();
    /** The network's failures set by control/drop, and their count, by Authorization header and path. */
    final Map<String, String> drops = new ConcurrentHashMap<>();
    final Map<String, Integer> dropped = new ConcurrentHashMap<>();
    private int nextUserId = 1;
    private int nextId = 1;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : "stubs/server/localhost.p12";
        new Backend().start(port, keystore);
    }

    public Javalin start(int port, String keystore) {
        Javalin app = Javalin.create(config -> config.jetty.addConnector((server, httpConfig) -> {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keystore);
            ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
            HttpConfiguration https = new HttpConfiguration(httpConfig);
            https.addCustomizer(new SecureRequestCustomizer(false));
            ServerConnector connector = new ServerConnector(server,
                    new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
            connector.setHost("localhost");
            connector.setPort(port);
            return connector;
        }));
        app.exception(JSONException.class, (e, ctx) -> ctx.status(400).result(JSONObject.quote(e.getMessage())));
        routes(app);
        app.start();
        System.out.println("Backend stand-in listening on https://localhost:" + port + "/");
        return app;
    }

    void routes(Javalin app) {
        app.post("/api/register/", this::register);
        app.post("/auth/", this::login);
        app.post("/password-reset/", this::passwordReset);
        app.post("/password-reset-confirm/", this::passwordResetConfirm);
        app.get("/api/user/", ctx -> json(ctx, account(ctx).user));
        app.patch("/api/user/", this::patchUser);
        app.post("/api/device/", this::addDevice);
        app.delete("/api/device/{token}", ctx -> {
            account(ctx).devices.remove(ctx.pathParam("token"));
            ctx.result("ok");
        });

        // The other areas of the API: one class each, registered here.
        new FeederApi(this).routes(app);
        new SocialApi(this).routes(app);
        new CatApi(this).routes(app);
        new PairingApi(this).routes(app);

        app.ws("/ws/user/{token}", ws -> {
            ws.onConnect(ctx -> {
                Account account = accountsByToken.get(ctx.pathParam("token"));
                if (account == null) {
                    ctx.closeSession(4001, "Invalid token.");
                } else {
                    ctx.enableAutomaticPings();
                    account.sockets.add(ctx);
                }
            });
            ws.onClose(ctx -> accountsByEmail.values().forEach(a -> a.sockets.remove(ctx)));
        });

        app.get("/control/mail/{email}", ctx -> ctx.result(mailbox.getOrDefault(ctx.pathParam("email"), "")));
        app.get("/control/sockets/{email}", ctx -> {
            Account account = accountsByEmail.get(ctx.pathParam("email"));
            ctx.result(String.valueOf(account == null ? 0 : account.sockets.size()));
        });
        app.post("/control/send/{email}", ctx -> {
            send(accountsByEmail.get(ctx.pathParam("email")), new JSONObject(ctx.body()));
            ctx.result("ok");
        });
        app.get("/control/account/{email}", ctx -> {
            Account account = accountsByEmail.get(ctx.pathParam("email"));
            json(ctx, new JSONObject().put("user", account.user)
                    .put("devices", new org.json.JSONArray(account.devices.values())));
        });
        // The network fails for the account's requests to the path of the body, from now on:
        // "close" ends the connection before any reply, "cut" once the reply's head is sent;
        // control/dropped answers how many of them have failed so.
        app.post("/control/drop/{mode}/{email}", ctx -> {
            drops.put(dropKey(ctx), ctx.pathParam("mode"));
            ctx.result("ok");
        });
        app.post("/control/dropped/{email}", ctx -> ctx.result(String.valueOf(dropped.getOrDefault(dropKey(ctx), 0))));
        app.before(ctx -> {
            String key = ctx.header("Authorization") + " " + ctx.path();
            String mode = drops.get(key);
            if (mode != null) {
                dropped.merge(key, 1, Integer::sum);
                if ("cut".equals(mode)) {
                    ctx.res().setContentType("application/json");
                    ctx.res().getOutputStream().write('[');
                    ctx.res().flushBuffer();
                }
                org.eclipse.jetty.server.Request.getBaseRequest(ctx.req()).getHttpChannel().abort(new java.io.IOException(mode));
                ctx.skipRemainingHandlers();
            }
        });
        // The session ends on the backend's side: the account's token is no longer known.
        app.post("/control/expire/{email}", ctx -> {
            accountsByToken.remove(accountsByEmail.get(ctx.pathParam("email")).token);
            ctx.result("ok");
        });
    }

    // Account

    synchronized void register(Context ctx) throws JSONException {
        JSONObject body = new JSONObject(ctx.body());
        String email = body.getString("email");
        if (accountsByEmail.containsKey(email)) {
            error(ctx, 400, "email", "A user with this e-mail already exists.");
            return;
        }
        JSONObject user = new JSONObject()
                .put("id", nextUserId++)
                .put("email", email)
                .put("date_of_birth", body.optString("date_of_birth"))
                .put("first_name", "")
                .put("last_name", "")
                .put("phone", "")
                .put("country", body.optString("country"))
                .put("gender", JSONObject.NULL)
                .put("language", body.optString("language"))
                .put("newsletter", body.optBoolean("newsletter"))
                .put("notifications_activated", true)
                .put("tos_version", body.optInt("tos_version"));
        Account account = new Account(user);
        account.password = body.getString("password");
        accountsByEmail.put(email, account);
        newToken(account);
        ctx.status(201);
        json(ctx, new JSONObject(user.toString()).put("token", account.token));
    }

    void login(Context ctx) throws JSONException {
        JSONObject body = new JSONObject(ctx.body());
        Account account = accountsByEmail.get(body.optString("username"));
        if (account == null || !account.password.equals(body.optString("password"))) {
            error(ctx, 400, "error", "Unable to log in with provided credentials.");
            return;
        }
        json(ctx, new JSONObject().put("authToken", account.token));
    }

    void passwordReset(Context ctx) throws JSONException {
        String email = ctx.formParam("username");
        Account account = email == null ? null : accountsByEmail.get(email);
        if (account == null) {
            error(ctx, 404, "error", "USER_DOESNOT_EXIST");
            return;
        }
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        account.resetCode = code.toString();
        mailbox.put(email, account.resetCode);
        System.out.println("Mail to " + email + ": your password reset code is " + account.resetCode);
        json(ctx, new JSONObject().put("status", "OK"));
    }

    void passwordResetConfirm(Context ctx) throws JSONException {
        JSONObject body = new JSONObject(ctx.body());
        Account account = accountsByEmail.get(body.optString("username"));
        if (account == null || account.resetCode == null || !account.resetCode.equals(body.optString("token"))) {
            error(ctx, 400, "error", "bad_token");
            return;
        }
        account.resetCode = null;
        account.password = body.getString("password");
        json(ctx, new JSONObject().put("status", "OK"));
    }

    void patchUser(Context ctx) throws JSONException {
        Account account = account(ctx);
        JSONObject body = new JSONObject(ctx.body());
        JSONObject change = body.optJSONObject("pwChange");
        if (change != null) {
            if (!account.password.equals(change.optString("pwCurrent"))) {
                error(ctx, 403, "error", "error_password");
                return;
            }
            account.password = change.getString("pwInput");
            accountsByToken.remove(account.token);
            newToken(account);
            ctx.contentType("application/json").result(JSONObject.quote(account.token));
            return;
        }
        for (String key : new String[]{"tos_version", "language", "first_name", "last_name", "phone", "country",
                "gender", "newsletter", "notifications_activated"}) {
            if (body.has(key)) {
                account.user.put(key, body.get(key));
            }
        }
        json(ctx, account.user);
    }

    void addDevice(Context ctx) throws JSONException {
        Account account = account(ctx);
        JSONObject body = new JSONObject(ctx.body());
        account.devices.put(body.getString("device_id"), body);
        ctx.status(201);
        json(ctx, body);
    }

    // Shared by the areas of the API

    /** A new id for a feeder, a cat, a plan, a notification... */
    synchronized int nextId() {
        return nextId++;
    }

    /** A feeder that has just been associated with the account: online, full, in scheduled food mode. */
    JSONObject newFeeder(Account owner, String productId) throws JSONException {
        int id = nextId();
        JSONObject feeder = new JSONObject()
                .put("id", id)
                .put("name", "Feeder " + id)
                .put("product_id", productId)
                .put("primary_owner", owner.id())
                .put("owners", new org.json.JSONArray().put(owner.id()))
                .put("led_status", 2)
                .put("color", "FFFFFF")
                .put("current_food_mode", 1)
                .put("current_water_mode", 1)
                .put("status", 2)
                .put("is_online", true)
                .put("temperature", 21)
                .put("max_food_level", 1100)
                .put("food_level", 1100)
                .put("food_plate_level", 0)
                .put("water_level", 6000)
                .put("plate", true)
                .put("filter_expiration", 0)
                .put("timezone", "UTC");
        feeders.put(id, feeder);
        return feeder;
    }

    /** The feeders that the account owns, by id. */
    List<JSONObject> feedersOf(Account account) throws JSONException {
        List<JSONObject> list = new java.util.ArrayList<>();
        for (JSONObject feeder : new java.util.TreeMap<>(feeders).values()) {
            org.json.JSONArray owners = feeder.getJSONArray("owners");
            for (int i = 0; i < owners.length(); i++) {
                if (owners.getInt(i) == account.id()) {
                    list.add(feeder);
                }
            }
        }
        return list;
    }

    /** The feeder of the path parameter "id" if the request's account owns it, else 404. */
    JSONObject feeder(Context ctx) throws JSONException {
        Account account = account(ctx);
        JSONObject feeder = feeders.get(Integer.parseInt(ctx.pathParam("id")));
        if (feeder == null || !feedersOf(account).contains(feeder)) {
            throw new io.javalin.http.NotFoundResponse("Not found.");
        }
        return feeder;
    }

    /** Adds a notification to the account's list and tells its open sockets (NEW_NOTIFICATION). */
    JSONObject notify(Account account, String code, JSONObject data) throws JSONException {
        JSONObject notification = new JSONObject()
                .put("id", nextId())
                .put("code", code)
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("title", code)
                .put("description", "")
                .put("data", data)
                .put("is_read", false);
        account.notifications.add(notification);
        send(account, new JSONObject().put("code", "NEW_NOTIFICATION").put("data", notification));
        return notification;
    }

    // Helpers

    /** The key of control/drop: the Authorization header of the account of the path, and the body's path. */
    String dropKey(Context ctx) {
        return "Token " + accountsByEmail.get(ctx.pathParam("email")).token + " " + ctx.body();
    }

    /** The account of the request's token, or 401. */
    Account account(Context ctx) {
        String header = ctx.header("Authorization");
        Account account = header == null ? null : accountsByToken.get(header.replaceFirst("^Token ", ""));
        if (account == null) {
            throw new UnauthorizedResponse("Invalid token.");
        }
        return account;
    }

    void newToken(Account account) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        account.token = token.toString();
        accountsByToken.put(account.token, account);
    }

    /** Sends a message on each WebSocket that the account has open. */
    static void send(Account account, JSONObject message) {
        if (account != null) {
            account.sockets.forEach(socket -> socket.send(message.toString()));
        }
    }

    static void json(Context ctx, Object json) {
        ctx.contentType("application/json").result(json.toString());
    }

    static void error(Context ctx, int status, String key, String message) throws JSONException {
        ctx.status(status);
        json(ctx, new JSONObject().put(key, message));
    }
}
