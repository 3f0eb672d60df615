/*
 * Stand-in for the backend's feeder API (api/catspads/ and below) and for the feeders behind it:
 * a feeder's state changes with what the app sends (drops move food from the stock to the bowl,
 * calibrations answer on the user's WebSocket), and its plans and distributions are kept and
 * summed. The control/catspads/ paths play what only the device or its owner's pairing could
 * cause: a new feeder for a user, a stock level, going offline.
 */
package backend;

import io.javalin.Javalin;
import io.javalin.http.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FeederApi {

    /** The wait after a water drop before the next one, in ms. */
    static final long WATER_WAIT = 60000;
    /** What the bowl holds, in g. */
    static final int BOWL = 15;
    /** How long a feeder takes to act on a calibration command and answer on the socket, in ms. */
    static final long DEVICE_DELAY = 1000;
    private final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor();

    private final Backend backend;
    /** By feeder id: its scheduled food plans, on-demand plans, water plan, distributions. */
    private final Map<Integer, JSONArray> foodScheduled = new ConcurrentHashMap<>();
    private final Map<Integer, JSONArray> foodOnDemand = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> waterScheduled = new ConcurrentHashMap<>();
    private final Map<Integer, List<JSONObject>> distributions = new ConcurrentHashMap<>();
    /** By feeder id: when the last water drop happened (ms). */
    private final Map<Integer, Long> waterDrops = new ConcurrentHashMap<>();
    /** The feeders whose stock calibration has started and not yet been saved. */
    private final Map<Integer, Boolean> stockCalibrations = new ConcurrentHashMap<>();

    public FeederApi(Backend backend) {
        this.backend = backend;
    }

    void routes(Javalin app) {
        app.get("/api/catspads/", ctx -> Backend.json(ctx, new JSONArray(backend.feedersOf(backend.account(ctx)))));
        app.get("/api/catspads/{id}/", this::get);
        app.patch("/api/catspads/{id}/", this::patch);
        app.delete("/api/catspads/{id}/", this::delete);
        app.post("/api/catspads/{id}/drop/", this::drop);
        app.post("/api/catspads/{id}/drop_water/", this::dropWater);
        app.post("/api/catspads/{id}/calibrate/", this::calibrate);
        app.post("/api/catspads/{id}/calibrate_stock/", this::calibrateStock);
        app.get("/api/catspads/{id}/fp_scheduled/", ctx -> Backend.json(ctx,
                foodScheduled.getOrDefault(backend.feeder(ctx).getInt("id"), new JSONArray())));
        app.post("/api/catspads/{id}/fp_scheduled/", ctx -> plans(ctx, foodScheduled));
        app.post("/api/catspads/{id}/fp_demand/", ctx -> plans(ctx, foodOnDemand));
        app.post("/api/catspads/{id}/wp_scheduled/", this::waterPlan);
        app.get("/api/catspads/{id}/distribution", this::distribution);
        app.get("/api/catspads/{id}/distribution/aggregate", this::aggregate);
        app.post("/api/catspads/{id}/confirm_battery_maintenance/", this::confirmBatteryMaintenance);

        app.post("/control/catspads/{email}", this::associate);
        app.get("/control/catspads/of/{email}", ctx -> Backend.json(ctx,
                new JSONArray(backend.feedersOf(backend.accountsByEmail.get(ctx.pathParam("email"))))));
        app.get("/control/catspads/{id}/", ctx -> Backend.json(ctx, backend.feeders.get(Integer.parseInt(ctx.pathParam("id")))));
        app.get("/control/catspads/{id}/wp_scheduled/", ctx -> Backend.json(ctx,
                waterScheduled.getOrDefault(Integer.parseInt(ctx.pathParam("id")), new JSONObject())));
        app.get("/control/catspads/{id}/fp_demand/", ctx -> Backend.json(ctx,
                foodOnDemand.getOrDefault(Integer.parseInt(ctx.pathParam("id")), new JSONArray())));
        app.post("/control/catspads/{id}/distribution", this::distributed);
        app.patch("/control/catspads/{id}/", this::device);
    }

    void get(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        // While the stock is being calibrated, the app pokes the feeder with a GET and waits for
        // the stock level it measures.
        if (stockCalibrations.containsKey(feeder.getInt("id"))) {
            later(ctx, feeder, null);
        }
        Backend.json(ctx, feeder);
    }

    void patch(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        JSONObject body = new JSONObject(ctx.body());
        for (String key : new String[]{"name", "led_status", "color", "current_food_mode", "current_water_mode",
                "filter_expiration", "max_food_level"}) {
            if (body.has(key)) {
                feeder.put(key, body.get(key));
            }
        }
        if (body.has("max_food_level")) {
            stockCalibrations.remove(feeder.getInt("id"));
        }
        Backend.json(ctx, feeder);
    }

    void delete(Context ctx) throws JSONException {
        int id = backend.feeder(ctx).getInt("id");
        backend.feeders.remove(id);
        Backend.json(ctx, new JSONObject().put("id", id));
    }

    /** The amount goes from the stock to the bowl and is recorded; the feeder sends its levels. */
    void drop(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        int amount = new JSONObject(ctx.body()).getInt("amount");
        feeder.put("food_plate_level", feeder.getInt("food_plate_level") + amount);
        feeder.put("food_level", Math.max(0, feeder.getInt("food_level") - amount));
        JSONObject distribution = record(feeder, amount, System.currentTimeMillis() / 1000);
        status(ctx, feeder);
        Backend.json(ctx, distribution);
    }

    /** A distribution of the amount at the time (epoch s), in the feeder's log. */
    private JSONObject record(JSONObject feeder, int amount, long time) throws JSONException {
        JSONObject distribution = new JSONObject()
                .put("time", time)
                .put("food", amount)
                .put("status", 0)
                .put("food_mode", feeder.getInt("current_food_mode"));
        distributions.computeIfAbsent(feeder.getInt("id"), id -> new CopyOnWriteArrayList<>()).add(distribution);
        return distribution;
    }

    /** A water drop starts a wait; a drop during it gets the seconds left back. */
    void dropWater(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        long now = System.currentTimeMillis();
        Long last = waterDrops.get(feeder.getInt("id"));
        if (last != null && now - last < WATER_WAIT) {
            Backend.json(ctx.status(400), new JSONObject().put("time_remaining", (WATER_WAIT - (now - last)) / 1000.0));
            return;
        }
        waterDrops.put(feeder.getInt("id"), now);
        Backend.json(ctx, new JSONObject().put("time_remaining", WATER_WAIT / 1000.0));
    }

    /** The bowl, found empty, becomes the zero of the plate; the feeder sends the level it reads. */
    void calibrate(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        feeder.put("food_plate_level", 0);
        later(ctx, feeder, null);
        Backend.json(ctx, feeder);
    }

    void calibrateStock(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        stockCalibrations.put(feeder.getInt("id"), true);
        if (feeder.getInt("status") != 2) {
            Backend.json(ctx, new JSONObject().put("catspad", feeder.getInt("id")));
            return;
        }
        later(ctx, feeder, new JSONObject().put("code", "CALIB_STOCK_RESULT")
                .put("data", new JSONObject().put("catspad", feeder.getInt("id"))));
        Backend.json(ctx, new JSONObject().put("catspad", feeder.getInt("id")));
    }

    /** A full replacement of the feeder's plans: each gets an id, and the list is answered. */
    void plans(Context ctx, Map<Integer, JSONArray> store) throws JSONException {
        int id = backend.feeder(ctx).getInt("id");
        JSONArray body = new JSONArray(ctx.body());
        JSONArray plans = new JSONArray();
        for (int i = 0; i < body.length(); i++) {
            JSONObject plan = body.getJSONObject(i).put("id", backend.nextId()).put("catspad", id);
            if (store == foodScheduled && !plan.has("name")) {
                plan.put("name", "");
            }
            plans.put(plan);
        }
        store.put(id, plans);
        Backend.json(ctx, plans);
    }

    void waterPlan(Context ctx) throws JSONException {
        int id = backend.feeder(ctx).getInt("id");
        JSONObject plan = new JSONObject(ctx.body()).put("catspad", id);
        waterScheduled.put(id, plan);
        Backend.json(ctx, plan);
    }

    /** The distributions recorded between from and to (UTC). */
    void distribution(Context ctx) throws JSONException, ParseException {
        long from = seconds(ctx.queryParam("from"));
        long to = seconds(ctx.queryParam("to"));
        JSONArray list = new JSONArray();
        for (JSONObject distribution : distributionsOf(ctx)) {
            if (distribution.getLong("time") >= from && distribution.getLong("time") <= to) {
                list.put(distribution);
            }
        }
        Backend.json(ctx, list);
    }

    /**
     * The food distributed between from and to (UTC): one sum for the whole range, or one per day,
     * week or month of it when a period is asked; each with its average per day.
     */
    void aggregate(Context ctx) throws JSONException, ParseException {
        long from = seconds(ctx.queryParam("from"));
        long to = seconds(ctx.queryParam("to"));
        String period = ctx.queryParam("period");
        JSONArray list = new JSONArray();
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.setTimeInMillis(from * 1000);
        while (start.getTimeInMillis() / 1000 < to || list.length() == 0) {
            Calendar end = (Calendar) start.clone();
            if ("day".equals(period)) {
                end.add(Calendar.DAY_OF_MONTH, 1);
            } else if ("week".equals(period)) {
                end.add(Calendar.WEEK_OF_YEAR, 1);
            } else if ("month".equals(period)) {
                end.add(Calendar.MONTH, 1);
            } else if ("year".equals(period)) {
                end.add(Calendar.YEAR, 1);
            } else {
                end.setTimeInMillis(to * 1000);
            }
            long bucketStart = start.getTimeInMillis() / 1000;
            long bucketEnd = Math.min(end.getTimeInMillis() / 1000, to);
            int sum = 0;
            for (JSONObject distribution : distributionsOf(ctx)) {
                long time = distribution.getLong("time");
                if (time >= bucketStart && time < bucketEnd) {
                    sum += distribution.getInt("food");
                }
            }
            // Whole days, a daylight-saving hour more or less included.
            long days = Math.max(1, Math.round((bucketEnd - bucketStart) / 86400.0));
            list.put(new JSONObject()
                    .put("time", bucketStart)
                    .put("sum_food", sum)
                    .put("average_food", Math.round((double) sum / days)));
            start = end;
        }
        Backend.json(ctx, list);
    }

    void confirmBatteryMaintenance(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeder(ctx);
        feeder.put("battery_maintenance_confirmed", System.currentTimeMillis() / 1000);
        Backend.json(ctx, feeder);
    }

    // Control: what the device or the pairing does

    /** Associates a new feeder with the user of the e-mail (what pairing ends in). */
    void associate(Context ctx) throws JSONException {
        Backend.Account account = backend.accountsByEmail.get(ctx.pathParam("email"));
        if (account == null) {
            throw new io.javalin.http.NotFoundResponse("No such user.");
        }
        JSONObject body = ctx.body().isEmpty() ? new JSONObject() : new JSONObject(ctx.body());
        JSONObject feeder = backend.newFeeder(account, body.optString("product_id", "SN" + backend.nextId()));
        Backend.json(ctx, feeder);
    }

    /** A meal the feeder gave by itself, by its plans: {food, time (epoch s)}, logged as a drop is. */
    void distributed(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeders.get(Integer.parseInt(ctx.pathParam("id")));
        if (feeder == null) {
            throw new io.javalin.http.NotFoundResponse("No such feeder.");
        }
        JSONObject body = new JSONObject(ctx.body());
        Backend.json(ctx, record(feeder, body.getInt("food"), body.getLong("time")));
    }

    /** The feeder's own state: its stock level, status, online flag, bowl, water. */
    void device(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeders.get(Integer.parseInt(ctx.pathParam("id")));
        if (feeder == null) {
            throw new io.javalin.http.NotFoundResponse("No such feeder.");
        }
        JSONObject body = new JSONObject(ctx.body());
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            feeder.put(key, body.get(key));
        }
        Backend.json(ctx, feeder);
    }

    // Helpers

    /**
     * The feeder's answer to a calibration command, DEVICE_DELAY later (the message, or its STATUS
     * when null), if it is online then.
     */
    private void later(Context ctx, JSONObject feeder, JSONObject message) throws JSONException {
        Backend.Account account = backend.account(ctx);
        device.schedule(() -> {
            try {
                if (feeder.getInt("status") == 2) {
                    Backend.send(account, message != null ? message : status(feeder));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, DEVICE_DELAY, TimeUnit.MILLISECONDS);
    }

    /** The feeder's levels, as it sends them on its owners' sockets; an offline feeder sends nothing. */
    private void status(Context ctx, JSONObject feeder) throws JSONException {
        if (feeder.getInt("status") != 2) {
            return;
        }
        Backend.send(backend.account(ctx), status(feeder));
    }

    /** The STATUS message of the feeder's levels, as the feeder sends it. */
    static JSONObject status(JSONObject feeder) throws JSONException {
        JSONObject data = new JSONObject()
                .put("catspad", feeder.getInt("id"))
                .put("TEMP", feeder.optInt("temperature"))
                .put("FLVL", feeder.optInt("food_level"))
                .put("FLPVL", feeder.optInt("food_plate_level"))
                .put("WLVL", feeder.optInt("water_level"))
                .put("LED", new JSONObject().put("LED_INT", feeder.getInt("led_status")).put("LED_COLOR", feeder.getString("color")))
                .put("PLATE", feeder.optBoolean("plate"));
        return new JSONObject().put("code", "STATUS").put("data", data);
    }

    private List<JSONObject> distributionsOf(Context ctx) throws JSONException {
        return distributions.getOrDefault(backend.feeder(ctx).getInt("id"), List.of());
    }

    /** Seconds since the epoch of a yyyy-MM-dd'T'HH:mm:ss time in UTC. */
    private static long seconds(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime() / 1000;
    }
}
