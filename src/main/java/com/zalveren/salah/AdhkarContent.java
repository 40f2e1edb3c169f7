/*
 * Loads adhkar categories from JSON, preferring a copy cached in the app's files directory and
 * falling back to the asset bundled with the app. data() parses the cache first and uses the asset
 * only when the cache is missing, too short or can't be parsed. items() walks the parsed "cats"
 * array for one category, and pick() chooses one of those items from a bucket number. refresh()
 * downloads a remote copy and overwrites the cache file that data() reads. Nothing is held in
 * memory, so every lookup re-reads and re-parses the file.
 */
package com.zalveren.salah;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local adhkar data (assets/adhkar.json, or a refreshed cached copy).
 *  Lookups take the numeric category id as listed in the JSON's "cats"
 *  array. */
public final class AdhkarContent {

    private AdhkarContent() {}

    private static final String TAG = "AdhkarContent";
    /**
     * The bundled asset and the cache file in getFilesDir() share this name, so refresh() writes
     * exactly the file readCache() looks for.
     */
    private static final String FILE = "adhkar.json";

    // Category ids in the adhkar file.
    public static final int CAT_MORNING_EVENING = 27;
    public static final int CAT_SLEEP = 28;
    public static final int CAT_TASBEEH = 130;

    /**
     * Returns the whole asset as text, or logs and returns null when it can't be opened or read;
     * reading stops when read() returns 0 or -1.
     */
    private static String readAsset(Context ctx) {
        try (InputStream in = ctx.getAssets().open(FILE)) {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.w(TAG, "asset read failed", t);
            return null;
        }
    }

    private static String readCache(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            // A missing file, or one under 500 bytes, counts as no cache, so data() falls back to
            // the asset.
            if (!f.exists() || f.length() < 500) return null;
            byte[] buf = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int off = 0, n;
                // read() may return fewer bytes than asked for, so the loop runs until the buffer
                // is full or the stream ends with -1.
                while (off < buf.length
                        && (n = in.read(buf, off, buf.length - off)) >= 0) {
                    off += n;
                }
            }
            return new String(buf, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Null text, or text that isn't a JSON object, yields null, so callers only need a null check.
     */
    private static JSONObject parse(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The newest valid local copy: refreshed cache if present, else the
     *  copy bundled with the app. */
    public static JSONObject data(Context ctx) {
        JSONObject d = parse(readCache(ctx));
        return d != null ? d : parse(readAsset(ctx));
    }

    /** Items of one category as {text, repeat}. Empty list when missing. */
    public static List<String[]> items(Context ctx, int catId) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONObject root = data(ctx);
            if (root == null) return out;
            JSONArray cats = root.optJSONArray("cats");
            if (cats == null) return out;
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                // Only the first category with a matching "id" is used; an entry without "id"
                // reads as -1.
                if (c == null || c.optInt("id", -1) != catId) continue;
                JSONArray its = c.optJSONArray("items");
                // If the matching category has no "items" array, this returns an empty list and
                // searches no further.
                if (its == null) return out;
                for (int j = 0; j < its.length(); j++) {
                    JSONObject it = its.optJSONObject(j);
                    if (it == null) continue;
                    String t = it.optString("t", "").trim();
                    if (t.isEmpty()) continue;
                    // The repeat count comes from "r", defaults to 1 when absent, and is stored as
                    // a string beside the trimmed text.
                    out.add(new String[]{t, String.valueOf(it.optInt("r", 1))});
                }
                return out;
            }
        } catch (Throwable t) {
            // On an exception, the items collected so far are returned.
            Log.w(TAG, "items failed", t);
        }
        return out;
    }

    /** Deterministic pick: same category + same bucket always shows the
     *  same item. */
    public static String[] pick(Context ctx, int catId, long bucket) {
        return pick(ctx, catId, bucket, 0);
    }

    /** {@code variant} (taken mod 2) offsets the pick so two different
     *  items can be shown for the same bucket. */
    public static String[] pick(Context ctx, int catId, long bucket,
                                int variant) {
        List<String[]> list = items(ctx, catId);
        if (list.isEmpty()) return null;
        // Rotate through the items one bucket at a time; variant 1 takes the next item, so every
        // item comes up for either variant.
        long key = bucket + Math.floorMod(variant, 2);
        int idx = (int) Math.floorMod(key, (long) list.size());
        return list.get(idx);
    }

    public static final String REMOTE_URL =
            "https://adhkar-data.example/data/adhkar.json";

    /** Update the local cache from the remote copy; failures are only
     *  logged. */
    public static void refresh(Context ctx) {
        HttpURLConnection c = null;
        try {
            // A fresh timestamp query makes every request URL distinct, so a response stored for
            // an earlier URL is not reused.
            c = (HttpURLConnection) new URL(REMOTE_URL
                    + "?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "SalahApp/1.5.11");
            // Any status other than 200 leaves the existing cache untouched.
            if (c.getResponseCode() != 200) return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
            }
            // The body is decoded once, whole, so a character split across two reads stays intact.
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            JSONObject d = parse(body);
            // Only a body that parses as an object with a "cats" array replaces the cache, and the
            // file is then overwritten in full.
            if (d == null || d.optJSONArray("cats") == null) return;
            try (FileOutputStream out =
                     new FileOutputStream(
                         new File(ctx.getFilesDir(), FILE))) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            Log.w(TAG, "refresh failed", t);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
