/*
 * Fetches tracking aggregates for a cat or distribution aggregates for a feeder from the server,
 * caches them through PrefsUtil and answers through a listener. The single-value lookups (7-day
 * and today) return a cached aggregate when it has food and its timestamp prefix matches the
 * requested window, and otherwise request the range and store the first element of the response.
 * The list lookups always make a request: with a cached series it starts at the latest cached
 * entry, and with none it looks back ten days, weeks or months; the response is saved, read back
 * from preferences and trimmed to the requested range. Cat and feeder variants differ in endpoint,
 * cache keys and the timezone parameter, which only the cat variants send.
 */
package com.zaltavex.home.util;

import android.content.Context;
import android.util.Log;

import com.zaltavex.home.listener.AggregateListListener;
import com.zaltavex.home.listener.AggregateListener;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.network.Url;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregateUtil {


    /**
     * Converts both local bounds to UTC, then answers from the cached 7-day aggregate for this cat
     * or requests the range. The cache is reused only when it exists, has a positive food sum and
     * its formatted timestamp shares its first ten characters with fromUTC.
     */
    public static void getAggregate7(final Context context, final int catId, final String from, final String to, final String timezone, final AggregateListener listener) {

        final String fromUTC = DateUtil.localToUTC(from);
        final String toUTC = DateUtil.localToUTC(to);

        //check if the value exists in Prefs
        Aggregate aggFromPrefs = PrefsUtil.getAggregate7ForCatId(context, catId);
        // A cached aggregate whose food sum is zero or less counts as missing and is always
        // fetched again.
        if(aggFromPrefs != null && aggFromPrefs.getSumFood() > 0){
            //existing value
            //check if the dates match
            String prefTimestamp = DateUtil.secondsToBigFormat(aggFromPrefs.getTime());
            // The 7-day cache is matched on the start of the window, fromUTC, whereas the today
            // lookup compares a longer prefix with the end of the window.
            if(prefTimestamp.length() > 10 && toUTC.length() > 10 && prefTimestamp.substring(0,10).equals(fromUTC.substring(0,10))){
                listener.onGet(aggFromPrefs);
                Log.d("FELIWAY_HOME","Already saved : "+prefTimestamp.substring(0,10));
                //agg for today already saved!
                return;
            }
        }

        // Both bounds go to the server in UTC, and the caller's timezone string is passed through
        // unchanged.
        final String url = Url.CATS_URL + catId + "/tracking/aggregate?from=" + fromUTC + "&to=" + toUTC + "&timezone=" + timezone;
        HttpRequestUtil.getArray(context, url, new RequestListener() {
            @Override
            public void onResponse(String result) {
                Log.d("***Aggregate7***", url);
                Log.d("***Aggregate7***", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Only the first element of the response array is used; an empty array gives
                    // onGet(null) and leaves any cached value untouched.
                    if (jsonArray.length() > 0) {
                        JSONObject jsonAggregate = jsonArray.getJSONObject(0);
                        Aggregate agg = new Aggregate(jsonAggregate);
                        PrefsUtil.saveCatAggregate7(context, catId, agg);

                        // The listener gets the aggregate read back from preferences after saving,
                        // the same value a later cache hit would return.
                        listener.onGet(PrefsUtil.getAggregate7ForCatId(context, catId));
                    } else {
                        listener.onGet(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not a valid JSON array of aggregates reaches the listener
                    // as onError with the parse message, and nothing is cached.
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error, int code) {
                // Only the error text is passed on; the status code is dropped.
                listener.onError(error);
            }
        });
    }


    /**
     * Same flow as the cat 7-day lookup but with the today cache, and freshness is judged by the
     * first sixteen characters of the cached timestamp against toUTC, a longer prefix than the ten
     * used for the 7-day value. A request whose end differs from the cached timestamp within those
     * sixteen characters misses the cache and goes to the server.
     */
    public static void getAggregateToday(final Context context, final int catId, final String from, final String to,final String timezone, final AggregateListener listener) {

        final String toUTC = DateUtil.localToUTC(to);
        final String fromUTC = DateUtil.localToUTC(from);

        //check if the value exists in Prefs
        Aggregate aggFromPrefs = PrefsUtil.getAggregateTodayForCatId(context, catId);
        if(aggFromPrefs != null && aggFromPrefs.getSumFood() > 0){
            //existing value
            //check if the dates match
            String prefTimestamp = DateUtil.secondsToBigFormat(aggFromPrefs.getTime());
            // Both strings must be longer than sixteen characters; a shorter one skips the cache
            // instead of failing in substring.
            if(prefTimestamp.length() > 16 && toUTC.length() > 16 && prefTimestamp.substring(0,16).equals(toUTC.substring(0,16))){
                listener.onGet(aggFromPrefs);
                Log.d("FELIWAY_HOME","Already saved : "+prefTimestamp.substring(0,16));
                //agg for today already saved!
                return;
            }
        }

        final String url = Url.CATS_URL + catId + "/tracking/aggregate?from=" + fromUTC + "&to=" + toUTC + "&timezone="+timezone;
        HttpRequestUtil.getArray(context, url, new RequestListener() {
            @Override
            public void onResponse(String result) {
                Log.d("***AggregateToday***", url);
                Log.d("***AggregateToday***", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        JSONObject jsonAggregate = jsonArray.getJSONObject(0);
                        Aggregate agg = new Aggregate(jsonAggregate);
                        // Stored under the today key for this cat, separate from the 7-day entry.
                        PrefsUtil.saveCatAggregateToday(context, catId, agg);

                        listener.onGet(PrefsUtil.getAggregateTodayForCatId(context, catId));
                    } else {
                        listener.onGet(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error, int code) {
                listener.onError(error);
            }
        });
    }


    /**
     * Returns the aggregates of one period size whose times, in epoch seconds, lie between from
     * and to. Every call makes a request, in one of two ways: from the latest cached entry up to
     * to when the cache for this cat and mode holds entries, or over a default lookback up to
     * today when it does not. Either way the response is saved with savePetAggregateList, read
     * back and filtered by getBetween.
     */
    public static void getAggregateList(final Context context, final int catId, final int from, final int to, final int mode,final String timezone, final AggregateListListener listener) {

        final List<Aggregate> listFromPrefs = PrefsUtil.getAggregateListForCatIdForMode(context, catId, mode);
        String period;
        // Maps mode to the period query value: 0 sends day, 1 week, 2 month, and 3 or any other
        // value year.
        switch (mode) {
            case 0:
                period = "day";
                break;
            case 1:
                period = "week";
                break;
            case 2:
                period = "month";
                break;
            default:
                period = "year";
                break;
        }

        //if pref are filled, check when aggregates have been created.
        if(listFromPrefs != null && !listFromPrefs.isEmpty()) {
            //find most recent
            Aggregate mostRecent = getMostRecent(listFromPrefs);
            Log.d("FELIWAY_HOME","Saved until : "+DateUtil.secondsToBigFormat(mostRecent.getTime()));
            //get data from future
            final String url = Url.CATS_URL + catId + "/tracking/aggregate?from=" + DateUtil.localToUTC(DateUtil.secondsToBigFormat(mostRecent.getTime())) + "&to=" + DateUtil.localToUTC(DateUtil.secondsToBigFormat(to)) + "&timezone=" + timezone + "&period=" + period;
            // The request runs from the time of the latest cached entry to the requested end, each
            // converted from epoch seconds to the local format and then to UTC; the requested
            // start from is used only when filtering.
            HttpRequestUtil.getArray(context, url, new RequestListener() {
                @Override
                public void onResponse(final String result) {
                    Log.d("***AggregateList+***", url);
                    Log.d("***AggregateList***", result);
                    try {
                        final List<Aggregate> listAgg = new ArrayList<Aggregate>();
                        JSONArray json = new JSONArray(result);
                        listAgg.clear();
                        // Each array element becomes an Aggregate in response order; one malformed
                        // element sends the whole response to onError and nothing is saved.
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonAggregate = json.getJSONObject(i);
                            listAgg.add(new Aggregate(jsonAggregate));
                        }
                        //save agg to prefs
                        PrefsUtil.savePetAggregateList(context, catId, mode, listAgg);

                        // The listener gets what preferences hold after the save, narrowed by
                        // getBetween, so the result reflects whatever savePetAggregateList stored
                        // rather than the raw response alone.
                        final List<Aggregate> listFromPrefsToReturn = PrefsUtil.getAggregateListForCatIdForMode(context, catId, mode);
                        listener.onGetList(getBetween(listFromPrefsToReturn, from, to));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String error, int code) {
                    listener.onError(error);
                }
            });
        } else {
            //no data : normal process
            String fromS = DateUtil.secondsToBigFormat(from);

            // For day, week and month the start becomes ten units before now regardless of from,
            // so mode 1 asks for the last ten weeks; only the year mode keeps the caller's from as
            // the start.
            switch (mode) {
                case 0:
                    fromS = DateUtil.getDaysAgoBigFormat(10);
                    break;
                case 1:
                    fromS = DateUtil.getWeeksAgoBigFormat(10);
                    break;
                case 2:
                    fromS = DateUtil.getMonthsAgoBigFormat(10);
                    break;
            }

            // In this path the request ends today rather than at to; to still bounds the filtered
            // result.
            final String url = Url.CATS_URL + catId + "/tracking/aggregate?from=" + DateUtil.localToUTC(fromS) + "&to=" + DateUtil.localToUTC(DateUtil.getTodayBigFormat()) + "&timezone=" + timezone + "&period=" + period;
            HttpRequestUtil.getArray(context, url, new RequestListener() {
                @Override
                public void onResponse(final String result) {
                    try {
                        final List<Aggregate> listAgg = new ArrayList<Aggregate>();
                        JSONArray json = new JSONArray(result);
                        listAgg.clear();
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonAggregate = json.getJSONObject(i);
                            listAgg.add(new Aggregate(jsonAggregate));
                        }
                        //save agg to prefs
                        PrefsUtil.savePetAggregateList(context, catId, mode, listAgg);

                        final List<Aggregate> listFromPrefsToReturn = PrefsUtil.getAggregateListForCatIdForMode(context, catId, mode);
                        listener.onGetList(getBetween(listFromPrefsToReturn, from, to));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String error, int code) {
                    listener.onError(error);
                }
            });
        }
    }


    /**
     * Feeder counterpart of the cat 7-day lookup with the same cache rule on the ten-character
     * prefix of fromUTC, but it reads and writes the feeder 7-day entry and queries the
     * distribution endpoint without a timezone parameter.
     */
    public static void getAggregate7(final Context context, final int feederId, final String from, final String to, final AggregateListener listener) {

        final String fromUTC = DateUtil.localToUTC(from);
        final String toUTC = DateUtil.localToUTC(to);

        //check if the value exists in Prefs
        Aggregate aggFromPrefs = PrefsUtil.getAggregate7ForFeederId(context, feederId);
        if(aggFromPrefs != null && aggFromPrefs.getSumFood() > 0){
            //existing value
            //check if the dates match
            String prefTimestamp = DateUtil.secondsToBigFormat(aggFromPrefs.getTime());
            if(prefTimestamp.length() > 10 && toUTC.length() > 10 && prefTimestamp.substring(0,10).equals(fromUTC.substring(0,10))){
                listener.onGet(aggFromPrefs);
                Log.d("FELIWAY_HOME","Already saved : "+prefTimestamp.substring(0,10));
                //agg for today already saved!
                return;
            }
        }

        final String url = Url.FEEDERS_URL + feederId + "/distribution/aggregate?from=" + fromUTC + "&to=" + toUTC;
        HttpRequestUtil.getArray(context, url, new RequestListener() {
            @Override
            public void onResponse(String result) {
                Log.d("***Aggregate7***", url);
                Log.d("***Aggregate7***", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        JSONObject jsonAggregate = jsonArray.getJSONObject(0);
                        Aggregate agg = new Aggregate(jsonAggregate);
                        // Saved through the feeder-specific PrefsUtil methods, separate from the
                        // cat aggregates.
                        PrefsUtil.saveFeederAggregate7(context, feederId, agg);

                        listener.onGet(PrefsUtil.getAggregate7ForFeederId(context, feederId));
                    } else {
                        listener.onGet(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error, int code) {
                listener.onError(error);
            }
        });
    }


    /**
     * Feeder counterpart of the cat today lookup: the cached value is reused when its timestamp
     * shares its first sixteen characters with toUTC; otherwise the distribution endpoint is
     * queried without a timezone and the first array element is saved as the feeder's today
     * aggregate.
     */
    public static void getAggregateToday(final Context context, final int feederId, final String from, final String to, final AggregateListener listener) {

        final String toUTC = DateUtil.localToUTC(to);
        final String fromUTC = DateUtil.localToUTC(from);

        //check if the value exists in Prefs
        Aggregate aggFromPrefs = PrefsUtil.getAggregateTodayForFeederId(context, feederId);
        if(aggFromPrefs != null && aggFromPrefs.getSumFood() > 0){
            //existing value
            //check if the dates match
            String prefTimestamp = DateUtil.secondsToBigFormat(aggFromPrefs.getTime());
            if(prefTimestamp.length() > 16 && toUTC.length() > 16 && prefTimestamp.substring(0,16).equals(toUTC.substring(0,16))){
                listener.onGet(aggFromPrefs);
                Log.d("FELIWAY_HOME","Already saved : "+prefTimestamp.substring(0,16));
                //agg for today already saved!
                return;
            }
        }

        final String url = Url.FEEDERS_URL + feederId + "/distribution/aggregate?from=" + fromUTC + "&to=" + toUTC;
        HttpRequestUtil.getArray(context, url, new RequestListener() {
            @Override
            public void onResponse(String result) {
                Log.d("***AggregateToday***", url);
                Log.d("***AggregateToday***", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        JSONObject jsonAggregate = jsonArray.getJSONObject(0);
                        Aggregate agg = new Aggregate(jsonAggregate);
                        PrefsUtil.saveFeederAggregateToday(context, feederId, agg);

                        listener.onGet(PrefsUtil.getAggregateTodayForFeederId(context, feederId));
                    } else {
                        // An empty response gives onGet(null) and keeps any older cached value.
                        listener.onGet(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error, int code) {
                listener.onError(error);
            }
        });
    }


    /**
     * Feeder version of the list lookup with the same mode mapping, the same two request paths and
     * the same inclusive filtering; it uses the feeder list cache and sends no timezone.
     */
    public static void getAggregateList(final Context context, final int feederId, final int from, final int to, final int mode, final AggregateListListener listener) {

        final List<Aggregate> listFromPrefs = PrefsUtil.getAggregateListForFeederIdForMode(context, feederId, mode);
        String period;
        switch (mode) {
            case 0:
                period = "day";
                break;
            case 1:
                period = "week";
                break;
            case 2:
                period = "month";
                break;
            default:
                period = "year";
                break;
        }

        //if pref are filled, check when aggregates have been created.
        if(listFromPrefs != null && !listFromPrefs.isEmpty()) {
            //find most recent
            Aggregate mostRecent = getMostRecent(listFromPrefs);
            Log.d("FELIWAY_HOME","Saved until : "+DateUtil.secondsToBigFormat(mostRecent.getTime()));
            //get data from future
            final String url = Url.FEEDERS_URL + feederId + "/distribution/aggregate?from=" + DateUtil.localToUTC(DateUtil.secondsToBigFormat(mostRecent.getTime())) + "&to=" + DateUtil.localToUTC(DateUtil.secondsToBigFormat(to)) + "&period=" + period;
            HttpRequestUtil.getArray(context, url, new RequestListener() {
                @Override
                public void onResponse(final String result) {
                    Log.d("***AggregateList+***", url);
                    Log.d("***AggregateList***", result);
                    try {
                        final List<Aggregate> listAgg = new ArrayList<Aggregate>();
                        JSONArray json = new JSONArray(result);
                        listAgg.clear();
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonAggregate = json.getJSONObject(i);
                            listAgg.add(new Aggregate(jsonAggregate));
                        }
                        //save agg to prefs
                        PrefsUtil.saveFeederAggregateList(context, feederId, mode, listAgg);

                        // Read back after saving so the filter runs on the stored list.
                        final List<Aggregate> listFromPrefsToReturn = PrefsUtil.getAggregateListForFeederIdForMode(context, feederId, mode);
                        listener.onGetList(getBetween(listFromPrefsToReturn, from, to));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String error, int code) {
                    listener.onError(error);
                }
            });
        } else {
            //no data : normal process
            String fromS = DateUtil.secondsToBigFormat(from);

            // Modes 0 to 2 look back ten days, weeks or months from now; any other mode keeps from
            // as the start.
            switch (mode) {
                case 0:
                    fromS = DateUtil.getDaysAgoBigFormat(10);
                    break;
                case 1:
                    fromS = DateUtil.getWeeksAgoBigFormat(10);
                    break;
                case 2:
                    fromS = DateUtil.getMonthsAgoBigFormat(10);
                    break;
            }

            // The request ends today; to is applied only by getBetween.
            final String url = Url.FEEDERS_URL + feederId + "/distribution/aggregate?from=" + DateUtil.localToUTC(fromS) + "&to=" + DateUtil.localToUTC(DateUtil.getTodayBigFormat()) + "&period=" + period;
            HttpRequestUtil.getArray(context, url, new RequestListener() {
                @Override
                public void onResponse(final String result) {
                    try {
                        final List<Aggregate> listAgg = new ArrayList<Aggregate>();
                        JSONArray json = new JSONArray(result);
                        listAgg.clear();
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonAggregate = json.getJSONObject(i);
                            listAgg.add(new Aggregate(jsonAggregate));
                        }
                        //save agg to prefs
                        PrefsUtil.saveFeederAggregateList(context, feederId, mode, listAgg);

                        final List<Aggregate> listFromPrefsToReturn = PrefsUtil.getAggregateListForFeederIdForMode(context, feederId, mode);
                        listener.onGetList(getBetween(listFromPrefsToReturn, from, to));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String error, int code) {
                    listener.onError(error);
                }
            });
        }
    }



    /**
     * Returns the entry with the smallest time, keeping the first one in list order on ties, or
     * null for an empty list.
     */
    private static Aggregate getOldest(List<Aggregate> list) {
        Aggregate oldestEntry = null;
        for (Aggregate entry : list) {
            if (oldestEntry == null) {
                oldestEntry = entry;
            } else {
                if (entry.getTime() < oldestEntry.getTime()) {
                    oldestEntry = entry;
                }
            }
        }
        return oldestEntry;
    }


    /**
     * Returns the entry with the largest time, keeping the first one in list order on ties, or
     * null for an empty list; both callers check that the list is not empty first.
     */
    private static Aggregate getMostRecent(List<Aggregate> list) {
        Aggregate mostRecentEntry = null;
        for (Aggregate entry : list) {
            if (mostRecentEntry == null) {
                mostRecentEntry = entry;
            } else {
                if (entry.getTime() > mostRecentEntry.getTime()) {
                    mostRecentEntry = entry;
                }
            }
        }
        return mostRecentEntry;
    }


    /**
     * Keeps entries whose time lies within from and to, both ends included, in list order. With
     * from 100 and to 200, times 100 and 200 stay while 99 and 201 are dropped.
     */
    private static List<Aggregate> getBetween(List<Aggregate> list, int from, int to) {
        final List<Aggregate> listToReturn = new ArrayList<>();
        for (Aggregate agg : list) {
            if (agg.getTime() <= to && agg.getTime() >= from) {
                listToReturn.add(agg);
            }
        }
        return listToReturn;
    }
}
