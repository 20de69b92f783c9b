/*
 * Holds a push message's id and numeric type, built either empty or from an id alone.
 */
package com.selmero.iot_libs.data.remote;

public final class PushMessageInfo {

    public String msgId;
    public int msgType;

    public PushMessageInfo() {
    }

    public PushMessageInfo(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public final String toString() {
        // The output shows only msgId; msgType is left out.
        return "PushMessageInfo{\n" +
                "msgId='" + msgId + '\'' + '\n' +
                '}';
    }
}
