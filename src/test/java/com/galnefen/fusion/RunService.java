/*
 * Runs the service once against a local FusionServer with an ANDROID_ID set. Cellular is up for
 * eight simulated seconds, then it is swapped for Wi-Fi for seven more. The run then stops the
 * server and prints every captured log line, followed by the state that a bound client reads.
 */
package com.galnefen.fusion;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The start: does the system's part (the server, an ANDROID_ID, the start command, networks coming
 * and going) and prints what the service did. Run with: mvn -q test -Dtest=RunService
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {
    @Test
    public void run() throws Exception {
        // Null nodes makes the server list itself as the single node named local, and the one
        // black-listed package gives the printed black_list setting a non-empty set.
        FusionServer server = new FusionServer(9000, null, "com.example.blocked");
        SampleVPNServiceTest.putAndroidId("run-service-device");
        SampleVPNService service = SampleVPNServiceTest.start();

        Network cellular = ShadowNetwork.newInstance(100);
        Network wifi = ShadowNetwork.newInstance(101);
        ConnectivityManager.NetworkCallback[] callbacks = SampleVPNServiceTest.networkCallbacks();
        callbacks[1].onAvailable(cellular);
        SampleVPNServiceTest.runLoops(8);
        // Cellular goes before Wi-Fi comes, so for a moment neither transport is available.
        callbacks[1].onLost(cellular);
        callbacks[0].onAvailable(wifi);
        SampleVPNServiceTest.runLoops(7);
        // The server stops before the state is read, so what gets printed is what the service
        // kept.
        server.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
        SampleVPNService bound = ((SampleVPNService.LocalBinder) service.onBind(new Intent())).getService();
        System.out.println("isAuth " + bound.isAuth() + ", isRouter " + bound.isRouter());
        System.out.println("tun " + bound.getTunIP() + "/" + bound.Mask() + ", dns " + bound.getDns());
        for (ServerListItem item : bound.getSrvList()) {
            System.out.println("server " + item.getName() + " " + item.getAddr() + ":" + item.getPort());
        }
        System.out.println("node " + bound.NodeName() + " " + bound.NodeAddr());
        System.out.println("black_list " + new ConfigManager(bound).getConfig("black_list", new HashSet<>()));
        System.out.println("devices reported " + server.devices);
    }
}
