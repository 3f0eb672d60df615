/*
 * Stand-in for the cat part of the app's backend server: api/cats/ (the account's cats, created
 * and changed by multipart forms with an optional photo, or by JSON for the tag), the photos at
 * the image URLs it hands out, each cat's meals (tracking) and their sums per period (aggregate).
 * The control path control/feeders/<id>/cat plays a cat with a tag eating and drinking at a
 * feeder: an unknown tag becomes a new cat (NEW_CAT message and notification), a known one has
 * its meal recorded (CAT_EVENT).
 */
package backend;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.NotFoundResponse;
import io.javalin.http.UploadedFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatApi {

    private final Backend backend;
    /** Cats by id, with the keys that model/Cat.java reads; "primary_owner" is the user id. */
    final Map<Integer, JSONObject> cats = new ConcurrentHashMap<>();
    /** The meals of each cat: {time (epoch s), food, water}. */
    final Map<Integer, List<JSONObject>> meals = new ConcurrentHashMap<>();
    /** The photos, by the file name of their URL. */
    final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public CatApi(Backend backend) {
        this.backend = backend;
    }

    void routes(Javalin app) {
        app.get("/api/cats/", ctx -> {
            JSONArray list = new JSONArray();
            int owner = backend.account(ctx).id();
            for (JSONObject cat : new TreeMap<>(cats).values()) {
                if (cat.getInt("primary_owner") == owner) {
                    list.put(cat);
                }
            }
            Backend.json(ctx, list);
        });
        app.post("/api/cats/", this::create);
        app.get("/api/cats/{id}/", ctx -> Backend.json(ctx, cat(ctx)));
        app.patch("/api/cats/{id}/", this::update);
        app.delete("/api/cats/{id}/", ctx -> {
            JSONObject cat = cat(ctx);
            cats.remove(cat.getInt("id"));
            meals.remove(cat.getInt("id"));
            ctx.status(204);
        });
        app.get("/api/cats/{id}/tracking", this::tracking);
        app.get("/api/cats/{id}/tracking/aggregate", this::aggregate);
        app.get("/media/cats/{file}", ctx -> {
            byte[] image = images.get(ctx.pathParam("file"));
            if (image == null) {
                throw new NotFoundResponse("Not found.");
            }
            ctx.contentType("image/jpeg").result(image);
        });

        app.post("/control/feeders/{id}/cat", this::eat);
    }

    void create(Context ctx) throws JSONException, IOException {
        Backend.Account account = backend.account(ctx);
        JSONObject cat = new JSONObject()
                .put("id", backend.nextId())
                .put("primary_owner", account.id())
                .put("name", "")
                .put("dob", JSONObject.NULL)
                .put("race", "BREED_UKN")
                .put("gender", "F")
                .put("sterilized", false)
                .put("weight", 0)
                .put("image", JSONObject.NULL)
                .put("tag", "")
                .put("is_new", false);
        set(ctx, account, cat);
        cats.put(cat.getInt("id"), cat);
        ctx.status(201);
        Backend.json(ctx, cat);
    }

    /** A multipart form with the fields (and "image": a photo, or "" to remove it), or JSON {tag}. */
    void update(Context ctx) throws JSONException, IOException {
        JSONObject cat = cat(ctx);
        Backend.Account account = backend.account(ctx);
        if (ctx.isMultipartFormData()) {
            set(ctx, account, cat);
        } else {
            setTag(account, cat, new JSONObject(ctx.body()).getString("tag"));
        }
        Backend.json(ctx, cat);
    }

    private void set(Context ctx, Backend.Account account, JSONObject cat) throws JSONException, IOException {
        for (String key : new String[]{"name", "dob", "race", "gender"}) {
            if (ctx.formParam(key) != null) {
                cat.put(key, ctx.formParam(key));
            }
        }
        if (ctx.formParam("weight") != null) {
            cat.put("weight", Math.round(Double.parseDouble(ctx.formParam("weight"))));
        }
        if (ctx.formParam("sterilized") != null) {
            cat.put("sterilized", Boolean.parseBoolean(ctx.formParam("sterilized")));
        }
        if (ctx.formParam("is_new") != null) {
            cat.put("is_new", Boolean.parseBoolean(ctx.formParam("is_new")));
        }
        if (ctx.formParam("tag") != null) {
            setTag(account, cat, ctx.formParam("tag"));
        }
        UploadedFile file = ctx.uploadedFile("image");
        if (file != null) {
            String name = cat.getInt("id") + "-" + backend.nextId() + ".jpg";
            images.put(name, file.content().readAllBytes());
            cat.put("image", ctx.scheme() + "://" + ctx.host() + "/media/cats/" + name);
        } else if ("".equals(ctx.formParam("image"))) {
            cat.put("image", JSONObject.NULL);
        }
    }

    /** A tag given to a cat leaves the new cat that the feeders met with it: its meals move over. */
    private void setTag(Backend.Account account, JSONObject cat, String tag) throws JSONException {
        cat.put("tag", tag);
        for (JSONObject other : cats.values()) {
            if (other != cat && !tag.isEmpty() && tag.equals(other.getString("tag"))
                    && other.getBoolean("is_new") && other.getInt("primary_owner") == account.id()) {
                cats.remove(other.getInt("id"));
                List<JSONObject> moved = meals.remove(other.getInt("id"));
                if (moved != null) {
                    mealsOf(cat.getInt("id")).addAll(moved);
                }
            }
        }
    }

    /** The cat of the path parameter "id" if the request's account owns it, else 404. */
    private JSONObject cat(Context ctx) throws JSONException {
        JSONObject cat = cats.get(Integer.parseInt(ctx.pathParam("id")));
        if (cat == null || cat.getInt("primary_owner") != backend.account(ctx).id()) {
            throw new NotFoundResponse("Not found.");
        }
        return cat;
    }

    private List<JSONObject> mealsOf(int catId) {
        return meals.computeIfAbsent(catId, id -> new CopyOnWriteArrayList<>());
    }

    /** The meals of the cat from "from" to "to" (UTC, yyyy-MM-ddTHH:mm:ss), oldest first. */
    void tracking(Context ctx) throws JSONException {
        JSONObject cat = cat(ctx);
        long from = epoch(ctx.queryParam("from"));
        long to = epoch(ctx.queryParam("to"));
        TreeMap<Long, JSONObject> list = new TreeMap<>();
        for (JSONObject meal : mealsOf(cat.getInt("id"))) {
            long time = meal.getLong("time");
            if (time >= from && time <= to) {
                list.put(time * 1000 + list.size(), meal);
            }
        }
        Backend.json(ctx, new JSONArray(list.values()));
    }

    /**
     * Without "period": one row for the whole range, with the sums and their average per day. With
     * "period" (day, week, month, year in the request's timezone): one row per period from the
     * one holding "from" to the one holding "to", each with its start, sums and average per day.
     */
    void aggregate(Context ctx) throws JSONException {
        JSONObject cat = cat(ctx);
        ZoneId zone = ZoneId.of(ctx.queryParamAsClass("timezone", String.class).getOrDefault("UTC"));
        long from = epoch(ctx.queryParam("from"));
        long to = epoch(ctx.queryParam("to"));
        List<JSONObject> catMeals = mealsOf(cat.getInt("id"));
        JSONArray rows = new JSONArray();
        String period = ctx.queryParam("period");
        if (period == null) {
            long days = Math.max(1, (to - from + 86399) / 86400);
            rows.put(row(catMeals, from, to, days));
        } else {
            ZonedDateTime start = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(from), zone)
                    .truncatedTo(ChronoUnit.DAYS);
            switch (period) {
                case "week":
                    start = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                    break;
                case "month":
                    start = start.withDayOfMonth(1);
                    break;
                case "year":
                    start = start.withDayOfYear(1);
                    break;
            }
            while (start.toEpochSecond() <= to) {
                ZonedDateTime end;
                switch (period) {
                    case "week":
                        end = start.plusWeeks(1);
                        break;
                    case "month":
                        end = start.plusMonths(1);
                        break;
                    case "year":
                        end = start.plusYears(1);
                        break;
                    default:
                        end = start.plusDays(1);
                        break;
                }
                long days = ChronoUnit.DAYS.between(start, end);
                rows.put(row(catMeals, start.toEpochSecond(), end.toEpochSecond() - 1, days));
                start = end;
            }
        }
        Backend.json(ctx, rows);
    }

    private static JSONObject row(List<JSONObject> catMeals, long from, long to, long days) throws JSONException {
        int food = 0;
        int water = 0;
        for (JSONObject meal : catMeals) {
            long time = meal.getLong("time");
            if (time >= from && time <= to) {
                food += meal.getInt("food");
                water += meal.getInt("water");
            }
        }
        return new JSONObject()
                .put("time", from)
                .put("sum_food", food)
                .put("sum_water", water)
                .put("average_food", Math.round((double) food / days))
                .put("average_water", Math.round((double) water / days));
    }

    private static long epoch(String utc) {
        return LocalDateTime.parse(utc).toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * A cat with the tag {tag, food, water[, time]} eats and drinks at the feeder: its meal is
     * recorded for the feeder's owner (at "time", epoch s, or now). A tag that none of the owner's
     * cats has becomes a new cat, announced by NEW_CAT with its id; a known one by CAT_EVENT.
     */
    void eat(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeders.get(Integer.parseInt(ctx.pathParam("id")));
        if (feeder == null) {
            throw new NotFoundResponse("Not found.");
        }
        Backend.Account account = null;
        for (Backend.Account a : backend.accountsByEmail.values()) {
            if (a.id() == feeder.getInt("primary_owner")) {
                account = a;
            }
        }
        JSONObject body = new JSONObject(ctx.body());
        String tag = body.getString("tag");
        JSONObject cat = null;
        for (JSONObject c : new TreeMap<>(cats).values()) {
            if (c.getInt("primary_owner") == account.id() && tag.equals(c.getString("tag"))) {
                cat = c;
            }
        }
        String code = "CAT_EVENT";
        if (cat == null) {
            code = "NEW_CAT";
            cat = new JSONObject()
                    .put("id", backend.nextId())
                    .put("primary_owner", account.id())
                    .put("name", "")
                    .put("dob", JSONObject.NULL)
                    .put("race", "BREED_UKN")
                    .put("gender", JSONObject.NULL)
                    .put("sterilized", false)
                    .put("weight", 0)
                    .put("image", JSONObject.NULL)
                    .put("tag", tag)
                    .put("is_new", true);
            cats.put(cat.getInt("id"), cat);
        }
        mealsOf(cat.getInt("id")).add(new JSONObject()
                .put("time", body.optLong("time", System.currentTimeMillis() / 1000))
                .put("food", body.optInt("food"))
                .put("water", body.optInt("water")));
        JSONObject data = new JSONObject().put("id", cat.getInt("id")).put("tag", tag);
        Backend.send(account, new JSONObject().put("code", code).put("data", data));
        if ("NEW_CAT".equals(code)) {
            backend.notify(account, code, data);
        }
        Backend.json(ctx, cat);
    }
}
