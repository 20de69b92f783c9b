package com.selmero.iot_libs.engine;

import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.PolicyMapInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.utils.ContentParser;
import com.selmero.iot_libs.utils.FileUtil;
import com.selmero.iot_libs.utils.SPFTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the products' entities and keeps their state in step with the database and preferences.
 */
public class DataManager {

    private static final String TAG = "DataManager";
    private static final String SP_PRODUCT_ID = "sp_main_product_id";
    private static final String SP_PRODUCT_SECRET = "sp_main_product_secret";
    /** reason code when no entity matches */
    private static final int NO_ENTITY = 201;

    private static DataManager instance;

    /**
     * A copy-on-write list lets the lookups below iterate while another thread adds an entity,
     * without a ConcurrentModificationException. Each loop sees the list as it was when that loop
     * began.
     */
    private final List<OtaEntity> entities = new CopyOnWriteArrayList<>();

    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    private DataManager() {
    }

    /**
     * Nothing checks for duplicates. When two entities share a product id, or both are main, every
     * lookup returns the one added first.
     */
    public void addOtaEntity(OtaEntity entity) {
        entities.add(entity);
    }

    /**
     * This is the live list, not a copy. Anything added through it is seen by every lookup here.
     */
    public List<OtaEntity> getOtaEntities() {
        return entities;
    }

    public OtaEntity getMainEntity() throws FotaException {
        for (OtaEntity entity : entities) {
            if (entity.isMainProduct()) {
                return entity;
            }
        }
        throw new FotaException(NO_ENTITY, new Throwable("no main product"));
    }

    public OtaEntity getEntityByProduct(String productId) throws FotaException {
        for (OtaEntity entity : entities) {
            // A null or empty productId never matches, even an entity whose own id is empty. It
            // always ends in the NO_ENTITY exception. getPolicy does not have this guard.
            if (!TextUtils.isEmpty(productId) && TextUtils.equals(productId, entity.getProductInfo().productId)) {
                return entity;
            }
        }
        throw new FotaException(NO_ENTITY, new Throwable("no product " + productId));
    }

    /**
     * The entities that have a new version (a deltaID) to download.
     */
    public List<OtaEntity> getNeedDownloadEntity() {
        List<OtaEntity> list = new ArrayList<>();
        for (OtaEntity entity : entities) {
            VersionInfo versionInfo = entity.getVersionInfo();
            // A null VersionInfo means the product has not been checked. A version counts as new
            // only with a non-empty deltaID.
            if (versionInfo != null && !TextUtils.isEmpty(versionInfo.deltaID)) {
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * The policy of the product; a main product that has no id yet answers to its empty id.
     */
    public PolicyManager getPolicy(String productId) {
        for (OtaEntity entity : entities) {
            if (TextUtils.equals(productId, entity.getProductInfo().productId)) {
                return entity.getPolicyManager();
            }
        }
        Logger.warn(TAG, "getPolicy() no product " + productId);
        return null;
    }

    public String getProductIdFromSP() {
        // The empty string is returned when nothing has been stored yet.
        return SPFTool.getString(SP_PRODUCT_ID, "");
    }

    public String getProductSecretFromSP() {
        return SPFTool.getString(SP_PRODUCT_SECRET, "");
    }

    public void setProductIdAndSecret(String productId, String productSecret) {
        SPFTool.putString(SP_PRODUCT_ID, productId);
        SPFTool.putString(SP_PRODUCT_SECRET, productSecret);
    }

    /**
     * Ties the main entity to a product id it has got after commit: its register info, and the
     * device key the product belongs to when none is stored yet.
     */
    public void relevantMainProductId(String productId) {
        try {
            OtaEntity entity = getMainEntity();
            entity.getRegisterInfo().restore(productId);
            // An existing device key is never replaced. The entity's key is only stored for a
            // product that has none.
            if (TextUtils.isEmpty(ParamsDBManager.getInstance().getDeviceKey(productId))) {
                ParamsDBManager.getInstance().saveDeviceKey(productId, entity.getDeviceInfo().getDeviceKey());
            }
        } catch (FotaException e) {
            Logger.warn(TAG, "relevantMainProductId() no main product");
        }
    }

    /**
     * Parses the server's version reply into the entity and saves it with the version the device
     * had at the check.
     */
    public void setVersionInfo(OtaEntity entity, String versionData) {
        // parsed into the entity's own object, which the screens and parsers hold
        VersionInfo versionInfo = entity.getVersionInfo() == null ? new VersionInfo() : entity.getVersionInfo();
        // Both are cleared before parsing. Notes and policies from an earlier reply must not
        // survive a reply that leaves them out.
        versionInfo.releaseNotes.clear();
        versionInfo.policyHashMap.clear();
        ContentParser.parseVersionInfo(versionInfo, versionData);
        // The device's current version is recorded at check time. It is saved with the raw reply
        // under the product id.
        versionInfo.oldVersionName = entity.getDeviceInfo().version;
        entity.setVersionInfo(versionInfo);
        ParamsDBManager.getInstance().saveVersionData(entity.getProductInfo().productId, versionInfo.oldVersionName, versionData);
    }

    public void setDownloadStatus(String productId, int status) {
        try {
            getEntityByProduct(productId).setDownloadStatus(status);
        } catch (FotaException e) {
            Logger.warn(TAG, "setDownloadStatus() no product " + productId);
        }
        // The status is saved to the database even when no entity has this product id.
        ParamsDBManager.getInstance().saveDownloadStatus(productId, status);
    }

    /**
     * A server policy entry "download_path" moves the entity's package file there.
     */
    public void setDownloadPathFromPolicy(OtaEntity entity) {
        VersionInfo versionInfo = entity.getVersionInfo();
        PolicyMapInfo info = versionInfo == null ? null : versionInfo.policyHashMap.get("download_path");
        if (info == null || TextUtils.isEmpty(info.key_value)) {
            return;
        }
        File file = new File(info.key_value);
        // A bare file name has no parent folder and is ignored. So is a folder that cannot be
        // created. In both cases the entity keeps its earlier path.
        if (file.getParentFile() != null && FileUtil.createOrExistsDir(file.getParentFile().getAbsolutePath())) {
            Logger.info(TAG, "setDownloadPathFromPolicy() " + info.key_value);
            entity.setFilePath(info.key_value);
        }
    }

    /**
     * Push is used when the main product's setting mqttStatus is 1.
     */
    public boolean shouldUsePush() {
        return mqttSwitchIsOpen();
    }

    public boolean mqttSwitchIsOpen() {
        try {
            // Any value other than 1, or no main product at all, means off.
            return getMainEntity().getProductInfo().getMqttStatus() == 1;
        } catch (FotaException e) {
            return false;
        }
    }
}
