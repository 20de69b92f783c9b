package com.selmero.iot_libs.utils;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {

    /**
     * An SSL context trusting the certificates of the BKS trust store in the app's assets, or null
     * when the asset is absent (the requests then go on without an SSL factory).
     */
    public static SSLContext getSslContext(String password, String assetName) throws Exception {
        InputStream in;
        // Only a missing asset gives null; a wrong password or a damaged store throws from load(),
        // and the stream is still closed.
        try {
            in = OtaAgentPolicy.sCx.getAssets().open(assetName);
        } catch (IOException e) {
            Logger.debug("SslUtils", "getSslContext() no trust store asset " + assetName);
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(in, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is presented; a null SecureRandom takes
            // the default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } finally {
            in.close();
        }
    }
}
