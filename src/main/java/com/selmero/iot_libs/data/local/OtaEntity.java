/*
 * Bundles everything the library tracks for one product into a single mutable holder, which
 * DataManager keeps in a list and finds by the main-product flag or by product id. The setters
 * store the given reference without checks or copies. So DataManager, RegisterHelper and the
 * request classes all read and change the same DeviceInfo, RegisterInfo and VersionInfo objects.
 */
package com.selmero.iot_libs.data.local;

import com.selmero.iot_libs.data.remote.RegisterInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.interact.callback.UpdateInter;

/**
 * The state of one product: its device, product, register and version info, its policy, the
 * package file path and the download status (-1 checking, 0 checked, 1 downloading, 2 downloaded,
 * 3 failed, 4 cancelled).
 */
public class OtaEntity {

    /**
     * Public with no accessor, unlike every other field here, so it is read and assigned directly.
     */
    public UpdateInter updateInter;

    private DeviceInfo deviceInfo;
    /**
     * DataManager's lookups read productInfo.productId of every entity they hold without a null
     * check, so it must be set before the entity is added there.
     */
    private ProductInfo productInfo;
    /**
     * RequestSigner and UploadApkInfoRequest call isValid on this without a null check.
     */
    private RegisterInfo registerInfo;
    /**
     * Stays null until DataManager.setVersionInfo first fills it; getNeedDownloadEntity skips
     * entities where it is still null.
     */
    private VersionInfo versionInfo;
    private PolicyManager policyManager;
    private String filePath;
    /**
     * An int defaults to 0, so an entity whose status was never set reads as 0, "checked", under
     * the mapping above.
     */
    private int downloadStatus;
    /**
     * DataManager.getMainEntity returns the first entity in its list with this flag set.
     */
    private boolean mainProduct;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public RegisterInfo getRegisterInfo() {
        return registerInfo;
    }

    public void setRegisterInfo(RegisterInfo registerInfo) {
        this.registerInfo = registerInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public PolicyManager getPolicyManager() {
        return policyManager;
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isMainProduct() {
        return mainProduct;
    }

    public void setMainProduct(boolean mainProduct) {
        this.mainProduct = mainProduct;
    }
}
