/*
 * Keeps three JSON-array strings in SPFTool, one each for events, download results and upgrade
 * results. The save* methods rebuild a record as a JSONObject and add it with append, which
 * rewrites the whole array. reportAll first sends the events, then sends each download result and
 * each upgrade result on its own. After each send, it rewrites that array with only the records
 * that failed. Every method that changes a list is synchronized on the single instance. As a
 * result, a record saved during a report cannot be lost when the list is rewritten.
 */
package com.selmero.iot_libs.engine.report;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.DownParamInfo;
import com.selmero.iot_libs.data.local.EventTrackParamInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.UpgradeParamInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps behaviour events, download results and upgrade results (in the SharedPreferences, so
 * they outlive a restart) until the server has taken them; reportAll/reportPending send what is
 * kept, the events of the main product in one ReportBehaviorRequest, each result in its own
 * request. What could not be sent stays for the next time.
 */
public final class ReportManager extends RequestExecutor {

    /**
     * Preference keys of the stored lists; changing one leaves the records already kept under the
     * old key unread.
     */
    private static final String TAG = "ReportManager";
    private static final String KEY_EVENTS = "spf_report_pending_events";
    private static final String KEY_DOWNLOADS = "spf_report_pending_download_results";
    private static final String KEY_UPGRADES = "spf_report_pending_upgrade_results";

    private static ReportManager instance;

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    private ReportManager() {
    }

    /**
     * Sends what is kept, off the calling thread.
     */
    public static void report() {
        // Queues reportAll on the shared dispatcher, so the network requests run off the calling
        // thread.
        Dispatcher.getDispatcher().enqueue(new NamedRunnable("report task") {
            @Override
            protected void execute() {
                getInstance().reportAll();
            }
        });
    }

    /**
     * Keeps the event with its details code (none for event 0) and sends what is kept.
     */
    public void report(int eventCode, int detailsCode) {
        // Event code 0 is not stored, but the send of what is already kept still runs.
        if (eventCode != 0) {
            saveEvent(eventCode, detailsCode);
        }
        report();
    }

    /**
     * Keeps the event and sends what is kept.
     */
    public void triggerEvent(int eventCode) {
        // Stored with details code 0.
        saveEvent(eventCode);
        report();
    }

    /**
     * Stores the event without sending; it goes out with the next report.
     */
    public void addEvent(int eventCode) {
        saveEvent(eventCode);
    }

    public void saveEvent(int eventCode) {
        saveEvent(eventCode, 0);
    }

    public synchronized void saveEvent(int eventCode, int detailsCode) {
        String deltaId = null;
        try {
            // When there is no main product, or it has no version info yet, the event is kept with
            // an empty deltaID.
            OtaEntity main = DataManager.getInstance().getMainEntity();
            deltaId = main.getVersionInfo() == null ? null : main.getVersionInfo().deltaID;
        } catch (FotaException e) {
            Logger.warn(TAG, "saveEvent() no main product");
        }
        JSONObject o = new JSONObject();
        try {
            o.put("deltaID", deltaId == null ? "" : deltaId);
            o.put("eventCode", eventCode);
            o.put("detailsCode", detailsCode);
            // The time the event was saved, not the time it is sent.
            o.put("recordTime", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        append(KEY_EVENTS, o);
    }

    public synchronized void saveUpgradeResult(UpgradeParamInfo info) {
        JSONObject o = new JSONObject();
        try {
            o.put("productId", info.productId);
            o.put("mid", info.mid);
            o.put("deltaID", info.deltaID);
            o.put("updateStatus", info.updateStatus);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        append(KEY_UPGRADES, o);
    }

    /**
     * The status is stored as its decimal string, for example 2 becomes "2"; mid is taken from the
     * current parameters.
     */
    public void setUpgradeResult(String productId, int status, String deltaId) {
        saveUpgradeResult(new UpgradeParamInfo(productId, OtaAgentPolicy.getParamsController().getParams().mid,
                deltaId, String.valueOf(status)));
    }

    /**
     * Keeps the download result of the entity's version: code 0 is success, start and end in ms.
     */
    public synchronized void saveDownloadResult(OtaEntity entity, int code, long start, long end) {
        JSONObject o = new JSONObject();
        try {
            o.put("productId", entity.getProductInfo().productId);
            o.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
            // Without version info, the record keeps an empty deltaID and a downSize of 0.
            o.put("deltaID", entity.getVersionInfo() == null ? "" : entity.getVersionInfo().deltaID);
            o.put("downloadStatus", code);
            o.put("downStart", start);
            o.put("downEnd", end);
            o.put("downSize", entity.getVersionInfo() == null ? 0 : entity.getVersionInfo().fileSize);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        append(KEY_DOWNLOADS, o);
    }

    /**
     * Sends what is kept, once the network is back.
     */
    public void reportPending() {
        // Runs on the calling thread, unlike the static report().
        reportAll();
    }

    /**
     * Sends what is kept, on the calling thread.
     */
    public synchronized void reportAll() {
        // Events go first; if they fail, they stay kept while the results below are still tried.
        sendEvents();
        List<JSONObject> left = new ArrayList<>();
        for (JSONObject o : read(KEY_DOWNLOADS)) {
            ReportDownloadResultRequest request = new ReportDownloadResultRequest(o.optString("productId"),
                    OtaAgentPolicy.sCx, new CommonResponse());
            // Fields missing from a stored record come back from optString/optLong as "" or 0.
            request.setDownParamInfo(new DownParamInfo(o.optString("productId"), o.optString("mid"),
                    o.optString("deltaID"), o.optInt("downloadStatus"), o.optLong("downStart"),
                    o.optLong("downEnd"), o.optLong("downSize"), null));
            // Example: with 3 kept results where only the second fails, the list rewritten below
            // holds just that one.
            if (!sent(request)) {
                left.add(o);
            }
        }
        // Replaces the stored list as a whole, dropping every result that was accepted.
        write(KEY_DOWNLOADS, left);
        left = new ArrayList<>();
        for (JSONObject o : read(KEY_UPGRADES)) {
            ReportUpgradeResultRequest request = new ReportUpgradeResultRequest(o.optString("productId"),
                    OtaAgentPolicy.sCx, new CommonResponse());
            request.setUpgradeParamInfo(new UpgradeParamInfo(o.optString("productId"), o.optString("mid"),
                    o.optString("deltaID"), o.optString("updateStatus")));
            if (!sent(request)) {
                left.add(o);
            }
        }
        write(KEY_UPGRADES, left);
    }

    /**
     * How many events and results are kept unsent.
     */
    public synchronized int getPendingCount() {
        // Parses all three stored arrays on each call.
        return read(KEY_EVENTS).size() + read(KEY_DOWNLOADS).size() + read(KEY_UPGRADES).size();
    }

    private void sendEvents() {
        List<JSONObject> events = read(KEY_EVENTS);
        // Nothing is sent when there are no events.
        if (events.isEmpty()) {
            return;
        }
        String productId;
        try {
            productId = DataManager.getInstance().getMainEntity().getProductInfo().productId;
        } catch (FotaException e) {
            // Events stay kept while there is no main product, because they are sent under its
            // productId.
            return;
        }
        List<EventTrackParamInfo> infos = new ArrayList<>();
        for (JSONObject o : events) {
            infos.add(new EventTrackParamInfo(o.optString("deltaID"), o.optInt("eventCode"),
                    o.optInt("detailsCode"), o.optLong("recordTime")));
        }
        ReportBehaviorRequest request = new ReportBehaviorRequest(productId, OtaAgentPolicy.sCx, new CommonResponse());
        request.setEventTrackParamInfos(infos);
        // All events go in one request and are cleared together only if it succeeds, so a failure
        // resends all of them next time.
        if (sent(request)) {
            write(KEY_EVENTS, new ArrayList<JSONObject>());
        }
    }

    private boolean sent(com.selmero.iot_libs.engine.request.Request request) {
        // Runs the request synchronously; the cast assumes every request here answers with a
        // CommonResponse.
        CommonResponse response = (CommonResponse) execute(request);
        if (!response.isOK) {
            Logger.warn(TAG, "report kept, code " + response.errorCode);
        }
        return response.isOK;
    }

    /**
     * Read-modify-write of the whole stored array; callers hold the instance lock.
     */
    private void append(String key, JSONObject o) {
        List<JSONObject> list = read(key);
        list.add(o);
        write(key, list);
    }

    private List<JSONObject> read(String key) {
        List<JSONObject> list = new ArrayList<>();
        try {
            // An absent key reads as an empty array.
            JSONArray array = new JSONArray(SPFTool.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            // On a parse error, returns the records read before it, which may be none.
            Logger.error(TAG, e);
        }
        return list;
    }

    private void write(String key, List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject o : list) {
            array.put(o);
        }
        // Overwrites the stored array; an empty list stores "[]".
        SPFTool.putString(key, array.toString());
    }
}
