/*
 * Stand-in for the backend's part in pairing a feeder: api/associate/ gives the user the feeder of
 * a serial once that feeder has been sent its home network (STA_CONFIG). Its control/feeder/ paths
 * play the feeders in the app's reach (FeederDevice): power one on, read what it was sent, power
 * it off.
 */
package backend;

import io.javalin.Javalin;
import io.javalin.http.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PairingApi {

    private final Backend backend;
    /** The feeders powered on, by serial. */
    private final Map<String, FeederDevice> devices = new ConcurrentHashMap<>();

    public PairingApi(Backend backend) {
        this.backend = backend;
    }

    void routes(Javalin app) {
        app.post("/api/associate/", this::associate);

        app.post("/control/feeder/", ctx -> {
            JSONObject body = new JSONObject(ctx.body());
            FeederDevice device = new FeederDevice(body.getJSONObject("DEVICE_INFO"), body.optJSONArray("NETWORKS"));
            FeederDevice previous = devices.put(device.serial(), device);
            if (previous != null) {
                previous.stop();
            }
            Backend.json(ctx, new JSONObject().put("url", device.url()));
        });
        app.get("/control/feeder/{serial}", ctx -> {
            FeederDevice device = devices.get(ctx.pathParam("serial"));
            JSONObject staConfig = device == null ? null : device.staConfig();
            Backend.json(ctx, new JSONObject().put("STA_CONFIG", staConfig == null ? JSONObject.NULL : staConfig));
        });
        app.delete("/control/feeder/{serial}", ctx -> {
            FeederDevice device = devices.remove(ctx.pathParam("serial"));
            if (device != null) {
                device.stop();
            }
            ctx.result("ok");
        });
    }

    /** The feeder joins the account only once it has its home network; the same serial answers the same feeder. */
    synchronized void associate(Context ctx) throws JSONException {
        Backend.Account account = backend.account(ctx);
        JSONObject body = new JSONObject(ctx.body());
        String serial = body.getString("product_id");
        FeederDevice device = devices.get(serial);
        if (device == null || device.staConfig() == null) {
            Backend.error(ctx, 404, "detail", "Feeder " + serial + " is not connected.");
            return;
        }
        for (JSONObject feeder : backend.feedersOf(account)) {
            if (serial.equals(feeder.getString("product_id"))) {
                Backend.json(ctx, feeder);
                return;
            }
        }
        JSONObject feeder = backend.newFeeder(account, serial).put("timezone", body.getString("timezone"));
        ctx.status(201);
        Backend.json(ctx, feeder);
    }
}
