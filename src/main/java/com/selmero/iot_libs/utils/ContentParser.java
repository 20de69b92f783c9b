package com.selmero.iot_libs.utils;

import com.selmero.iot_libs.data.remote.PolicyMapInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the update server's replies. Every reply is the JSON object
 * {"status": 1000, "msg": "...", "data": ...}; status 1000 is success, any other status is an
 * error code. The checkVersion data is
 * {"versionName", "versionAlias", "deltaID", "deltaUrl", "fileSize", "md5sum", "content" (the
 * default release note), "releaseNotes": {language tag: note}, "policy": [{"key_name",
 * "key_value", "key_message"}]}; no deltaID means no new version.
 */
public final class ContentParser {

    private static final String TAG = "ContentParser";

    public static final int STATUS_OK = 1000;

    private ContentParser() {
    }

    /**
     * The reply's status, or -1 when the text is no reply object.
     */
    public static int parseStatus(String content) {
        try {
            // A reply without a status also gives -1, so -1 covers both cases.
            return new JSONObject(content).optInt("status", -1);
        } catch (Exception e) {
            Logger.warn(TAG, "parseStatus() not a reply: " + content);
            return -1;
        }
    }

    /**
     * Fills target from a checkVersion reply (or its data object alone) and returns it.
     */
    public static VersionInfo parseVersionInfo(VersionInfo target, String content) {
        try {
            JSONObject root = new JSONObject(content);
            // Either the whole reply or its data object alone can be passed. Without a "data" key
            // the root is read as the data.
            JSONObject data = root.has("data") ? root.optJSONObject("data") : root;
            // A "data" that is not an object leaves target unchanged.
            if (data == null) {
                return target;
            }
            // A missing key gives null for these fields.
            target.versionName = data.optString("versionName", null);
            target.versionAlias = data.optString("versionAlias", null);
            target.deltaID = data.optString("deltaID", null);
            target.deltaUrl = data.optString("deltaUrl", null);
            // A missing or unreadable size reads as 0.
            target.fileSize = data.optLong("fileSize", 0L);
            target.md5sum = data.optString("md5sum", null);
            target.content = data.optString("content", null);
            JSONObject notes = data.optJSONObject("releaseNotes");
            if (notes != null) {
                Iterator<String> keys = notes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Notes are added to the map target already holds, so a repeated language tag
                    // overwrites the earlier note.
                    target.releaseNotes.put(key, notes.optString(key));
                }
            }
            JSONArray policy = data.optJSONArray("policy");
            if (policy != null) {
                for (int i = 0; i < policy.length(); i++) {
                    // A non-object entry throws here. The catch then stops reading, keeping the
                    // fields and policies read so far.
                    JSONObject item = policy.getJSONObject(i);
                    PolicyMapInfo info = new PolicyMapInfo();
                    info.key_name = item.optString("key_name");
                    info.key_value = item.optString("key_value");
                    info.key_message = item.optString("key_message");
                    // Keyed by key_name, so a repeated name keeps the last item.
                    target.policyHashMap.put(info.key_name, info);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        // target is always returned, partly filled when parsing stopped early.
        return target;
    }

    /**
     * The reply's data array, or null when it has none.
     */
    public static JSONArray parseDataArray(String content) {
        try {
            return new JSONObject(content).optJSONArray("data");
        } catch (Exception e) {
            // Text that is no JSON object gives null, the same as a reply without a data array.
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * The reply's data array as strings; empty when it has none.
     */
    public static List<String> parseStringList(String content) {
        List<String> list = new ArrayList<>();
        JSONArray array = parseDataArray(content);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each entry is turned into its string form; for example, 5 becomes "5".
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
