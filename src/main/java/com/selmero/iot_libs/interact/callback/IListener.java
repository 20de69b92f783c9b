/*
 * Marker interface with no methods, extended by status listeners.
 */
package com.selmero.iot_libs.interact.callback;

public interface IListener  {
}
