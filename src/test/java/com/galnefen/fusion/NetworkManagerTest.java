/*
 * Tests NetworkManager by calling the callbacks it registered with ConnectivityManager directly,
 * using Robolectric shadow networks, to check which transport counts as available and which
 * sockets get bound to a network.
 */
package com.galnefen.fusion;

import static com.galnefen.fusion.SampleVPNServiceTest.networkCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    @Test
    public void tracksNewestNetworkOfEachTransport() {
        NetworkManager nm = new NetworkManager();
        nm.trackNetworks();
        ConnectivityManager.NetworkCallback[] callbacks = networkCallbacks();
        // trackNetworks must register exactly two callbacks.
        assertEquals(2, callbacks.length);
        Network olderWifi = ShadowNetwork.newInstance(1);
        Network newerWifi = ShadowNetwork.newInstance(2);
        Network cellular = ShadowNetwork.newInstance(3);

        callbacks[0].onAvailable(olderWifi);
        callbacks[0].onAvailable(newerWifi);
        callbacks[1].onAvailable(cellular);
        assertTrue(nm.wifiNetworkAvliable());
        assertTrue(nm.CellularNetworkAvliable());
        // Losing the older Wi-Fi network must leave Wi-Fi available, because the newer one, made
        // available last, is still up.
        callbacks[0].onLost(olderWifi);
        assertTrue(nm.wifiNetworkAvliable());
        // Availability goes false only when the newest network of each transport is lost.
        callbacks[0].onLost(newerWifi);
        callbacks[1].onLost(cellular);
        assertFalse(nm.wifiNetworkAvliable());
        assertFalse(nm.CellularNetworkAvliable());
    }

    @Test
    public void bindsSocketToTrackedNetworkOnly() throws Exception {
        NetworkManager nm = new NetworkManager();
        nm.trackNetworks();
        Network wifi = ShadowNetwork.newInstance(1);
        Network cellular = ShadowNetwork.newInstance(2);
        try (DatagramSocket before = new DatagramSocket(); DatagramSocket after = new DatagramSocket()) {
            // Binding before any network is known must leave the socket unbound, and the asserts
            // below check that it stays unbound after networks arrive.
            nm.bindWifiNetwork(before);
            nm.bindCellularNetwork(before);
            networkCallbacks()[0].onAvailable(wifi);
            networkCallbacks()[1].onAvailable(cellular);
            nm.bindWifiNetwork(after);
            nm.bindCellularNetwork(after);
            assertFalse(shadowOf(wifi).isSocketBound(before));
            assertFalse(shadowOf(cellular).isSocketBound(before));
            // Only the socket that was bound after onAvailable ends up on each network.
            assertTrue(shadowOf(wifi).isSocketBound(after));
            assertTrue(shadowOf(cellular).isSocketBound(after));
        }
    }
}
