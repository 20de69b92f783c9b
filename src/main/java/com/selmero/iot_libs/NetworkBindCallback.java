/*
 * Network callback for the builder: when a network becomes available, it binds the whole process
 * to that network, then unregisters itself. It does nothing while the builder's
 * ConnectivityManager is null.
 */
package com.selmero.iot_libs;

import android.net.ConnectivityManager;
import android.net.Network;

import com.selmero.log.Logger;

final class NetworkBindCallback extends ConnectivityManager.NetworkCallback {

	final OtaAgentPolicy.Builder builder;

	NetworkBindCallback(OtaAgentPolicy.Builder builder) {
		this.builder = builder;
	}

	@Override
	public final void onAvailable(Network network) {
		super.onAvailable(network);
		Logger.info("network", "切换可用？");
		if (builder.connectivityManager != null) {
			builder.connectivityManager.bindProcessToNetwork(network);
			builder.connectivityManager.unregisterNetworkCallback(this);
		}
	}

}
