package com.selmero.iot_libs.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks the server's host name against its certificate, as the platform does.
 */
public class IotHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Delegates to the platform default, so it accepts exactly what HTTPS connections accept
        // by default.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
