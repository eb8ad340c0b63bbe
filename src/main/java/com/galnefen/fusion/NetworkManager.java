/*
 * Follows the current Wi-Fi and cellular networks through two ConnectivityManager callbacks and
 * binds UDP sockets to one of them, so their traffic uses that transport. The context comes from
 * ContextProvider at construction. Each field holds the latest network reported for its transport,
 * or null once that network is lost; the availability checks and bind methods read these fields.
 */
package com.galnefen.fusion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;

public class NetworkManager {
    private  final String Tag = NativeImpl.Tag + "NetworkManager";
    private final ConnectivityManager cm;
    // Written by the callbacks on the system's thread, read by the service's loop on the main thread.
    private volatile Network wifiNetwork;
    private volatile Network cellularNetwork;
    /**
     * Kept so untrackNetworks can unregister the exact objects that were registered.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    private ConnectivityManager.NetworkCallback cellularCallback;

    public NetworkManager() {
        cm = (ConnectivityManager)ContextProvider.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void trackNetworks() {
        NetworkRequest wifiNetworkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        // The callback is assigned to the field as it is passed, so it is stored even if
        // registration throws.
        cm.registerNetworkCallback(wifiNetworkRequest, wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // A newer Wi-Fi network simply replaces the older one.
                wifiNetwork = network;
            }

            @Override
            public void onLost(Network network) {
                // Only the network currently held is cleared: if network A is replaced by B and A
                // is then lost, B stays.
                if (network.equals(wifiNetwork)) {
                    wifiNetwork = null;
                }
            }
        });
        NetworkRequest cellularNetworkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // Same scheme as Wi-Fi, kept in the cellular field.
        cm.registerNetworkCallback(cellularNetworkRequest, cellularCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                cellularNetwork = network;
            }

            @Override
            public void onLost(Network network) {
                if (network.equals(cellularNetwork)) {
                    cellularNetwork = null;
                }
            }
        });
    }

    /**
     * Unregisters the two callbacks of the last trackNetworks call.
     */
    public void untrackNetworks() {
        cm.unregisterNetworkCallback(wifiCallback);
        cm.unregisterNetworkCallback(cellularCallback);
    }

    /**
     * True while a Wi-Fi network has been reported and not since lost.
     */
    public boolean wifiNetworkAvliable() {
        return wifiNetwork != null;
    }

    public boolean CellularNetworkAvliable() {
        return cellularNetwork != null;
    }


    public void bindWifiNetwork(DatagramSocket socket) {
        // With no network, the socket is returned unbound and the caller gets no signal beyond the
        // log.
        if (wifiNetwork == null) {
            Log.d(Tag, "wifiNetowrk is null");
            return;
        }
        try {
            // Ties all traffic of this socket to the Wi-Fi network, whatever the default network
            // is; an IOException is logged and swallowed.
            wifiNetwork.bindSocket(socket);
        } catch (IOException e) {
            Log.d(Tag, "bindWifiNetwork failed", e);
        }
    }
    /**
     * Same as bindWifiNetwork, using the cellular network.
     */
    public void bindCellularNetwork(DatagramSocket socket) {
        if (cellularNetwork == null) {
            Log.d(Tag, "cellularNetwork is null");
            return;
        }
        try {
            cellularNetwork.bindSocket(socket);
        } catch (IOException e) {
            Log.d(Tag, "bindCellularNetwork failed", e);
        }
    }
}
