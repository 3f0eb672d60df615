/*
 * Stand-in for a feeder while it is being paired: the WebSocket server that the feeder serves on
 * its own Wi-Fi access point (ws://192.168.4.1:61190 on the device), here plain WebSocket on
 * 127.0.0.1 at a free port. It answers {"DEVICE_INFO":0} with its info, {"SCAN_NETWORKS":0} with
 * the home networks it was given (not at all while it has none, still scanning), and keeps the
 * home network of {"STA_CONFIG":{...}}.
 */
package backend;

import io.javalin.Javalin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeederDevice {

    private final JSONObject info;
    private final Javalin server;
    /** The home network that the app sent (SSID and PWD), null until then. */
    private volatile JSONObject staConfig;

    /** Powers the feeder on: its access point serves the WebSocket from now on. */
    FeederDevice(JSONObject info, JSONArray networks) {
        this.info = info;
        server = Javalin.create();
        server.ws("/", ws -> ws.onMessage(ctx -> {
            JSONObject message = new JSONObject(ctx.message());
            if (message.has("DEVICE_INFO")) {
                ctx.send(new JSONObject().put("DEVICE_INFO", info).toString());
            } else if (message.has("SCAN_NETWORKS") && networks != null) {
                ctx.send(new JSONObject().put("NETWORKS", new JSONObject()
                        .put("LIST", networks)
                        .put("TOTAL", networks.length())).toString());
            } else if (message.has("STA_CONFIG")) {
                staConfig = message.getJSONObject("STA_CONFIG");
                System.out.println("Feeder " + serial() + " joins " + staConfig.optString("SSID"));
            }
        }));
        server.start("127.0.0.1", 0);
    }

    String serial() throws JSONException {
        return info.getString("serial");
    }

    /** The address of the feeder's WebSocket, as the app's setting Url.PAIRING_URL takes it. */
    String url() {
        return "ws://127.0.0.1:" + server.port();
    }

    JSONObject staConfig() {
        return staConfig;
    }

    /** Powers the feeder off: its access point and the open WebSocket go away. */
    void stop() {
        server.stop();
    }
}
