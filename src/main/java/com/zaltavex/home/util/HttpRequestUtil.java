/*
 * Wraps Volley to send JSON-object, JSON-array, plain-string and multipart requests to paths under
 * one base URL, all through a single shared queue. The public methods pick a verb and usually
 * attach the stored user's token, then hand off to one of four private builders. Each builder sets
 * headers, a retry policy and callbacks that turn replies into strings for a RequestListener.
 * Errors reach onError with a body and status, or with the network error text and status 0 when no
 * reply came back. A 401 can instead go to goToLogin, which clears the stored user and opens the
 * welcome screen, and toMap and toList turn parsed JSON into nested maps and lists.
 */
package com.zaltavex.home.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.User;
import com.zaltavex.home.service.FeliwayFirebaseMessagingService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.hardill.volley.multipart.MultipartRequest;

public class HttpRequestUtil {

    /**
     * Every request URL is this prefix followed directly by the caller's path, with no separator
     * added.
     */
    private static final String baseUrl = FeliwayHome.baseUrl;
    /**
     * Serves both as the log tag and as the tag set on every queued request, so all of this
     * class's requests share one tag.
     */
    private static final String TAG = "FELIWAY_HOME";
    /**
     * Null until the first getQueue call; it is only read and written inside the synchronized
     * getQueue.
     */
    private static RequestQueue requestQueue;

    /**
     * DELETE goes through requestString, so the listener sees only "ok" on success and a fixed
     * failure text with status 0 on any error; a 401 never leads to login here.
     */
    public static void delete(Context ctx, String path, final RequestListener listener) {
        requestString(ctx, path, getCurrentToken(ctx), Request.Method.DELETE, listener);
    }

    /**
     * Sends the JSON body with the stored token; loginOnUnauthorized decides whether a 401 goes to
     * goToLogin or to the listener.
     */
    public static void patch(Context ctx, String path, JSONObject jsonObject, final RequestListener listener, boolean loginOnUnauthorized) {
        requestObject(ctx, path, getCurrentToken(ctx), Request.Method.PATCH, jsonObject, listener, loginOnUnauthorized);
    }

    public static void post(Context ctx, String path, JSONObject jsonObject, final RequestListener listener, boolean loginOnUnauthorized) {
        requestObject(ctx, path, getCurrentToken(ctx), Request.Method.POST, jsonObject, listener, loginOnUnauthorized);
    }

    public static void post(Context ctx, String path, HashMap<String, String> params, final RequestListener listener, boolean loginOnUnauthorized) {
        // The fields go out as multipart form parts with no file; loginOnUnauthorized is not
        // passed on, and requestObjectFile sends any 401 to login.
        requestObjectFile(ctx, path, getCurrentToken(ctx), Request.Method.POST, params, null, null, null, null, listener);
    }

    public static void get(Context ctx, String path, final RequestListener listener, boolean loginOnUnauthorized) {
        // An empty JSON object is passed as the body, so requestObject logs {} for every GET.
        requestObject(ctx, path, getCurrentToken(ctx), Request.Method.GET, new JSONObject(), listener, loginOnUnauthorized);
    }

    public static void post(Context ctx, String path, String token, JSONObject jsonObject, final RequestListener listener, boolean loginOnUnauthorized) {
        // These overloads use the caller's token instead of the stored user's; a null token sends
        // no Authorization header.
        requestObject(ctx, path, token, Request.Method.POST, jsonObject, listener, loginOnUnauthorized);
    }

    public static void get(Context ctx, String path, String token, final RequestListener listener, boolean loginOnUnauthorized) {
        requestObject(ctx, path, token, Request.Method.GET, new JSONObject(), listener, loginOnUnauthorized);
    }

    public static void getArray(Context ctx, String path, final RequestListener listener) {
        // Array requests always pass true, so a 401 on them always goes to login.
        requestArray(ctx, path, getCurrentToken(ctx), Request.Method.GET, new JSONArray(), listener, true);
    }
	public static void postArray(Context ctx, String path, JSONArray jsonArray, final RequestListener listener) {
        requestArray(ctx, path, getCurrentToken(ctx), Request.Method.POST, jsonArray, listener, true);
    }

    /**
     * Returns null when there is no stored user or its token is null or empty, which makes every
     * builder omit the Authorization header.
     */
    private static String getCurrentToken(Context ctx) {
        User user = UserUtil.getUser(ctx);
        if (user != null && user.getToken() != null && !user.getToken().isEmpty()) {
            return user.getToken();
        }
        return null;
    }

    public static void postImage(Context ctx, String path, HashMap<String, String> params, String url, byte[] byteArray, final RequestListener listener) {
        // Adds one file part named image with type image/jpeg and url as its file name; the part
        // is only added when url is non-empty.
        requestObjectFile(ctx, path, getCurrentToken(ctx), Request.Method.POST, params, "image", url, "image/jpeg", byteArray, listener);
    }

    public static void patchImage(Context ctx, String path, HashMap<String, String> params, String url, byte[] byteArray, final RequestListener listener) {
        requestObjectFile(ctx, path, getCurrentToken(ctx), Request.Method.PATCH, params, "image", url, "image/jpeg", byteArray, listener);
    }

    public static void deleteImage(Context ctx, String path, final RequestListener listener, boolean loginOnUnauthorized) {
        HashMap<String, String> params = new HashMap<>();
        // Clearing the image is a PATCH whose image form field is the empty string; the empty file
        // name below means no file part is added, so the null byte array is never used.
        params.put("image", "");
        requestObjectFile(ctx, path, getCurrentToken(ctx), Request.Method.PATCH, params, "image", "", "image/jpeg", null, listener);
    }

    /**
     * One queue for the whole app, started on first use and kept for the life of the process.
     */
    static synchronized RequestQueue getQueue(Context ctx) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Parsed replies reach onResponse as their toString text, and errors are sorted into three
     * cases: a non-object JSON reply, an HTTP error reply, or no reply at all.
     */
    private static void requestObject(final Context ctx, String path, String token, final int method, final JSONObject jsonObject, final RequestListener listener, final boolean loginOnUnauthorized) {
        RequestQueue queue = getQueue(ctx);

        Log.d(TAG, "Json sent : " + jsonObject.toString());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(method, baseUrl + path, jsonObject,
            response -> {
                Log.d(TAG, "Response : " + response.toString());
                listener.onResponse(response.toString());
            },
            error -> {
                // A non-object JSON reply fails parsing; wrap its value so callers still get a JSON object
                if (error.getCause() instanceof JSONException && error.getMessage().contains("Value ") && error.getMessage().contains(" of type")) {
                    // For a message such as Value ok of type java.lang.String cannot be converted
                    // to JSONObject, the text after "Value " (6 characters, hence +6) up to " of
                    // type" is ok, so the listener gets {"json":"ok"}.
                    listener.onResponse("{\"json\":\"" + error.getMessage().substring(error.getMessage().indexOf("Value ") + 6, error.getMessage().indexOf(" of type")) + "\"}");
                } else if (error.networkResponse != null) {
                    String body;
                    try {
                        // The body is decoded as UTF-8; the catch falls back to the platform
                        // default charset, though every Java platform supports UTF-8.
                        body = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        body = new String(error.networkResponse.data);
                    }
                    // A 404 is not logged but still reaches the listener with its body and status.
                    if (error.networkResponse.statusCode != 404) {
                        Log.d(TAG, "Error: " + body);
                    }
                    // When this branch runs goToLogin, the listener is never called, so a caller
                    // waiting on this request gets no callback.
                    if (error.networkResponse.statusCode == 401 && loginOnUnauthorized) {
                        goToLogin(ctx);
                    } else {
                        listener.onError(body, error.networkResponse.statusCode);
                    }
                } else {
                    // No networkResponse means no HTTP reply arrived, for example a timeout or no
                    // connection; status 0 marks that case for callers.
                    listener.onError(ctx.getString(R.string.error_network), 0);
                }
            }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers use the token captured when the request was built, so a token change
                // after queuing does not affect this request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                if (token != null) {
                    headers.put("Authorization", "Token " + token);
                }
                return headers;
            }
        };
        jsObjRequest.setTag(TAG);
        // Starts at 3000 ms with 2 retries; a multiplier of 1 adds the full timeout on each retry,
        // giving attempts of 3000, 6000 and 12000 ms before the error listener runs.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000,2,1f));
        queue.add(jsObjRequest);
    }

    /**
     * Follows the same flow as requestObject for JSON arrays, but without wrapping non-array
     * replies, and with a 404 reported differently.
     */
    private static void requestArray(final Context ctx, String path, String token, int method, JSONArray jsonArray, final RequestListener listener, final boolean loginOnUnauthorized) {
        RequestQueue queue = getQueue(ctx);
        Log.d(TAG, "Request Array : " + path);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(method, baseUrl + path, jsonArray,
                response -> {
                    Log.d(TAG, "Response : " + response.toString());
                    listener.onResponse(response.toString());
                },
                error -> {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            body = new String(error.networkResponse.data);
                        }
                        if (error.networkResponse.statusCode != 404) {
                            Log.d(TAG, "Error: " + body);
                        }
                        if (error.networkResponse.statusCode == 401 && loginOnUnauthorized) {
                            goToLogin(ctx);
                        } else {
                            if(error.networkResponse.statusCode != 404) {
                                listener.onError(body, error.networkResponse.statusCode);
                            } else {
                                // Only this builder sends a 404 to onError with a null body
                                // instead of the server's text, so callers must handle a null body
                                // here.
                                listener.onError(null, error.networkResponse.statusCode);
                            }
                        }
                    } else {
                        // With no network response, such as no connection, the listener gets the
                        // network error text with status 0.
                        Log.d(TAG, "Error: "+ String.valueOf(error));
                        listener.onError(ctx.getString(R.string.error_network), 0);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                if (token != null) {
                    headers.put("Authorization", "Token " + token);
                }
                return headers;
            }
        };

        jsArrayRequest.setTag(TAG);
        // Uses a fixed 50000 ms timeout for a single attempt: retry() throws, so a timeout or a 401
        // or 403 goes to the error listener.
        jsArrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        queue.add(jsArrayRequest);
    }

    /**
     * The response text is only logged; onResponse always gets "ok", and any failure gives onError
     * "fail : " plus the path with status 0, so callers cannot tell a 404 from a lost connection.
     */
    private static void requestString(final Context ctx, String path, String token, final int method, final RequestListener listener) {
        RequestQueue queue = getQueue(ctx);

        StringRequest stringRequest = new StringRequest(method, baseUrl + path,
            response -> {
                Log.d(TAG, "Response : " + response);
                listener.onResponse("ok");
            },
            error -> listener.onError("fail : " + path, 0)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                if (token != null) {
                    headers.put("Authorization", "Token " + token);
                }
                return headers;
            }
        };
        stringRequest.setTag(TAG);
        // Same single-attempt 50000 ms policy as requestArray, so any timeout or error goes
        // straight to the error listener.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Builds a multipart request from form fields and an optional file; unlike the other builders,
     * its header map is built once before queuing and carries no JSON Content-Type.
     */
    private static void requestObjectFile(final Context ctx, String path, String token, final int method, HashMap<String, String> params, String paramInputFile, String fileName, String mimeType, byte[] byteArray, final RequestListener listener) {
        RequestQueue queue = getQueue(ctx);

        // params must be non-null, since both this log line and the loop below dereference it.
        Log.d(TAG, "Map sent : " + params.toString());
        Log.d(TAG, "Image sent : " + fileName);

        HashMap<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("Authorization", "Token " + token);
        }
        MultipartRequest multiReq = new MultipartRequest(method, baseUrl + path, headers,
            response -> {
                // respString starts as the byte array's default toString text, which is kept only
                // if UTF-8 decoding throws.
                String respString = response.data.toString();
                try {
                    respString = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "Response : " + respString);
                listener.onResponse(respString);
            },
            error -> {
                if (error.networkResponse != null) {
                    String body;
                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        body = new String(error.networkResponse.data);
                    }
                    // Here every 401 goes to login with no flag to turn it off, and the listener
                    // is not called.
                    if (error.networkResponse.statusCode == 401) {
                        goToLogin(ctx);
                    } else {
                        listener.onError(body, error.networkResponse.statusCode);
                    }
                } else {
                    Log.d(TAG, "Error: "+ String.valueOf(error));
                    listener.onError(ctx.getString(R.string.error_network), 0);
                }
            });

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each key and value must be non-null, because toString is called on both.
            multiReq.addPart(new MultipartRequest.FormPart(entry.getKey().toString(), entry.getValue().toString()));
            System.out.println("Key: " + entry.getKey() + " & Value: " + entry.getValue());
        }
        // A null or empty fileName skips the file part, which is how deleteImage and the
        // field-only post send no file.
        if (fileName != null && !fileName.isEmpty()) {
            multiReq.addPart(new MultipartRequest.FilePart(paramInputFile, mimeType, fileName, byteArray));
        }

        // Uses the same fixed 50000 ms single-attempt policy as requestArray.
        multiReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        queue.add(multiReq);
    }

    /**
     * Recursively turns nested objects into maps and arrays into lists; other values, including
     * JSONObject.NULL, are stored as get returns them, and the HashMap does not keep key order.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Does the same conversion for arrays while keeping element order; an empty array gives an
     * empty list.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Called from Volley error callbacks, which a queue from Volley.newRequestQueue delivers on
     * the main thread, so starting an activity here happens on that thread.
     */
    private static void goToLogin(Context ctx) {
        UserUtil.removeUser(ctx);
        FeliwayFirebaseMessagingService.removeRegistrationToServer(ctx);
        WelcomeActivity.startActivity(ctx);
    }
}
