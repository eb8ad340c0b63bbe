/*
 * Robolectric tests of SampleVPNService against a local FusionServer on port 9000. Each test
 * starts the service, advances its timed work with runLoops, and checks what it kept from the
 * /auth, /route and /black_list replies, what it reported to /devinfo, how its tunnel socket
 * follows network callbacks, and what stops on destroy. The static helpers are shared with
 * RunService and NetworkManagerTest.
 */
package com.galnefen.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class SampleVPNServiceTest {
    /**
     * Stopped after each test so that the next test can bind port 9000 again.
     */
    private FusionServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the service as Android does. */
    static SampleVPNService start() {
        // The VpnService action intent and startCommand with flags 0 and start id 1 mimic the
        // system starting the service, with create() running before the start command as on a
        // device.
        return Robolectric.buildService(SampleVPNService.class, new Intent("android.net.VpnService"))
                .create().startCommand(0, 1).get();
    }

    static void putAndroidId(String id) {
        // It must be written before start, because the tests expect /auth to be refused when it is
        // missing.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the service's loops for that many simulated seconds, giving their request threads real time. */
    static void runLoops(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // For example, runLoops(2) advances two simulated seconds and takes about one real
            // second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
        }
    }

    /** The callbacks that NetworkManager registered, in its order: Wi-Fi, then cellular. */
    static ConnectivityManager.NetworkCallback[] networkCallbacks() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sorting by class name gives an order that does not depend on how the callbacks are
        // stored, and the Wi-Fi callback class must sort before the cellular one for indexes 0 and
        // 1 to mean what the tests assume.
        return shadowOf(cm).getNetworkCallbacks().stream()
                .sorted(Comparator.comparing(callback -> callback.getClass().getName()))
                .toArray(ConnectivityManager.NetworkCallback[]::new);
    }

    private static FusionServer twoNodes() throws Exception {
        return new FusionServer(9000, new String[][] {{"first", "127.0.0.1", "9000"}, {"second", "127.0.0.1", "9001"}});
    }

    @Test
    public void startInitialisesEngineTracksNetworksAndReachesServer() throws Exception {
        server = new FusionServer(9000, null);
        putAndroidId("device-1");
        SampleVPNService service = start();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("ImplInit")));
        // Starting alone registers both network callbacks.
        assertEquals(2, networkCallbacks().length);
        runLoops(2);
        // After two steps the tun address and the server list are already filled from the server's
        // replies.
        assertNotNull(service.getTunIP());
        assertNotNull(service.getSrvList());
    }

    @Test
    public void authKeepsWhatServerHandedToTheDevice() throws Exception {
        server = new FusionServer(9000, null);
        putAndroidId("device-1");
        SampleVPNService service = start();
        runLoops(2);
        // Asking /auth again with the same ID returns the same address, because the server keeps
        // one per ID, so this reply matches what the service got.
        JSONObject handed = new JSONObject(PostUtils.auth("{\"AndroidID\":\"device-1\"}"));
        assertEquals(handed.getString("tunip"), service.getTunIP());
        assertEquals(handed.getInt("mask"), service.Mask());
        assertEquals(handed.getString("dns"), service.getDns());
    }

    @Test
    public void authWithoutAndroidIdIsRefused() throws Exception {
        server = new FusionServer(9000, null);
        // Without putAndroidId the test expects /auth to refuse, leaving the tun address null and
        // isAuth false.
        SampleVPNService service = start();
        runLoops(2);
        assertNull(service.getTunIP());
        assertFalse(service.isAuth());
    }

    @Test
    public void routeChoosesFirstNodeWithoutSavedOne() throws Exception {
        server = twoNodes();
        SampleVPNService service = start();
        runLoops(2);
        // With no saved node the first listed node is chosen, and its address reads as ip:port.
        assertTrue(service.isRouter());
        assertEquals(2, service.getSrvList().size());
        assertEquals("first", service.NodeName());
        assertEquals("127.0.0.1:9000", service.NodeAddr());
    }

    @Test
    public void routeChoosesSavedNode() throws Exception {
        server = twoNodes();
        ConfigManager cm = new ConfigManager(RuntimeEnvironment.getApplication());
        // All three node settings are saved before start, so the route reply picks the saved
        // second node instead of the first.
        cm.saveConfig("node_name", "second");
        cm.saveConfig("node_addr", "127.0.0.1");
        cm.saveIntConfig("node_port", 9001);
        SampleVPNService service = start();
        runLoops(2);
        assertEquals("second", service.NodeName());
        assertEquals("127.0.0.1:9001", service.NodeAddr());
    }

    @Test
    public void emptyServerListLeavesNoNode() throws Exception {
        // An empty node array, unlike null, makes /route return an empty srvlist, so the service
        // reports no router and an empty node name.
        server = new FusionServer(9000, new String[0][]);
        SampleVPNService service = start();
        runLoops(2);
        assertFalse(service.isRouter());
        assertEquals("", service.NodeName());
    }

    @Test
    public void blackListIsSaved() throws Exception {
        // Two black-listed packages come back in the /black_list reply, and the service saves them
        // as a string set under black_list.
        server = new FusionServer(9000, null, "com.example.blocked", "com.example.other");
        SampleVPNService service = start();
        runLoops(2);
        assertEquals(Set.of("com.example.blocked", "com.example.other"),
                new ConfigManager(service).getConfig("black_list", new HashSet<>()));
    }

    @Test
    public void deviceIsReportedToChosenNode() throws Exception {
        server = new FusionServer(9000, null);
        putAndroidId("device-1");
        SampleVPNService service = start();
        // Seven steps give the device report time to arrive, and the test then reads the newest
        // report received.
        runLoops(7);
        JSONObject device = new JSONObject(server.devices.get(server.devices.size() - 1));
        assertEquals(service.getTunIP(), device.getString("tunip"));
        // The reported name is the manufacturer and the model joined by one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("name"));
    }

    @Test
    public void setNodeChoosesSavesAndKeepsNode() throws Exception {
        server = twoNodes();
        SampleVPNService service = start();
        // setNode is called before any loop runs, so the route reply that comes later must not
        // replace the chosen node.
        service.setNode("second", "127.0.0.1", 9001);
        runLoops(2);
        assertEquals("second", service.NodeName());
        assertEquals("127.0.0.1:9001", service.NodeAddr());
        ConfigManager cm = new ConfigManager(service);
        assertEquals("second", cm.getConfig("node_name", ""));
        assertEquals("127.0.0.1", cm.getConfig("node_addr", ""));
        assertEquals(9001, cm.getIntConfig("node_port", 0));
        // A report arrives even though the chosen node lists port 9001, since reports use the
        // server's port.
        assertFalse(server.devices.isEmpty());
    }

    @Test
    public void boundClientGetsRunningService() {
        SampleVPNService service = start();
        // onBind returns a LocalBinder whose getService gives the very instance that was started.
        assertSame(service, ((SampleVPNService.LocalBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void stoppedServerLeavesStateAsItWas() throws Exception {
        server = new FusionServer(9000, null);
        putAndroidId("device-1");
        SampleVPNService service = start();
        runLoops(2);
        String tunip = service.getTunIP();
        server.stop();
        // Nulling the field keeps stopServer from stopping the server a second time.
        server = null;
        // Each PostUtils call now fails to connect and returns null, which is what the service
        // gets during the next six steps.
        assertNull(PostUtils.auth("{\"AndroidID\":\"device-1\"}"));
        assertNull(PostUtils.route("{}"));
        assertNull(PostUtils.black_list("{}"));
        assertNull(PostUtils.ReportDevInfo("127.0.0.1", "{}"));
        runLoops(6);
        // Failed requests leave the earlier tun address, router flag and node as they were.
        assertEquals(tunip, service.getTunIP());
        assertTrue(service.isRouter());
        assertEquals("local", service.NodeName());
    }

    @Test
    public void tunnelSocketFollowsNetworksCellularFirst() throws Exception {
        // No server is started, because this test only watches where the tunnel socket is bound.
        start();
        Network cellular = ShadowNetwork.newInstance(100);
        Network wifi = ShadowNetwork.newInstance(101);
        ConnectivityManager.NetworkCallback[] callbacks = networkCallbacks();
        callbacks[1].onAvailable(cellular);
        runLoops(1);
        assertEquals(1, shadowOf(cellular).boundSocketCount());
        callbacks[0].onAvailable(wifi);
        runLoops(1);
        // Wi-Fi arriving while cellular is up binds nothing to Wi-Fi, since cellular keeps the
        // tunnel.
        assertEquals(0, shadowOf(wifi).boundSocketCount());
        callbacks[1].onLost(cellular);
        runLoops(1);
        // Only after cellular is lost does the tunnel move to Wi-Fi.
        assertEquals(1, shadowOf(wifi).boundSocketCount());
    }

    @Test
    public void destroyStopsLoopsNetworkTrackingAndTunnelSocket() throws Exception {
        SampleVPNService service = start();
        networkCallbacks()[1].onAvailable(ShadowNetwork.newInstance(100));
        runLoops(1);
        service.onDestroy();
        // onDestroy unregisters both callbacks and, with a cellular network up, logs a DelTunnel
        // cell line.
        assertEquals(0, networkCallbacks().length);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("DelTunnel cell")));
        // Running what is already queued and then clearing the log means the check below sees only
        // output produced after destroy.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        runLoops(6);
        // No log line tagged with NativeImpl.Tag's prefix during six more steps means the loops
        // have stopped.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.tag.startsWith(NativeImpl.Tag)));
    }
}
