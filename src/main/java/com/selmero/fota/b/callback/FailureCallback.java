/*
 * Declares one callback for each update stage that can fail (check, update and download), each
 * receiving the reason as text.
 */
package com.selmero.fota.b.callback;

/*
升级各阶段失败的回调

checkFailed(String)    updateFailed(String)    downloadFailed(String)
String为失败原因
 */
public interface FailureCallback {
    void checkFailed(String reason);

    void updateFailed(String reason);

    void downloadFailed(String reason);
}
