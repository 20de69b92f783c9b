/*
 * Holds one policy entry as public name, value and message strings that callers set directly.
 */
package com.selmero.iot_libs.data.remote;

public class PolicyMapInfo {

    public String key_name;
    public String key_value;
    public String key_message;

    @Override
    public String toString() {
        // Prints each field on its own quoted line.
        return "PolicyMapInfo{\n" +
                "key_name='" + key_name + '\'' + '\n' +
                "key_value='" + key_value + '\'' + '\n' +
                "key_message='" + key_message + '\'' + '\n' +
                '}';
    }

}
