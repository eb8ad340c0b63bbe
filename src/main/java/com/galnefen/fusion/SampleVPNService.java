/*
 * Runs an Android VPN service that authenticates the device with a server, fetches a node list,
 * builds the tun interface and hands that descriptor and per-network UDP socket descriptors to the
 * native layer through NativeImpl. Each start command stops the previous run and posts three
 * self-repeating tasks on the main looper: an auth poll, a route and blacklist poll, and a
 * one-second network check. The polls run PostUtils calls on new threads and post each reply, as a
 * "value" string in a Bundle, to a Handler on the main looper, which parses the JSON and updates
 * the shared fields. Bound clients reach the instance through LocalBinder to read this state and
 * to pick a node with setNode.
 */
package com.galnefen.fusion;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleVPNService extends VpnService {
    private static final String TAG = NativeImpl.Tag + "SampleVPNService ";
    /**
     * Recreated by customBuildVPN on every start and filled in stages: setNode and authresp set
     * the session name, and authresp adds apps, address, MTU, DNS and route before calling
     * establish.
     */
    VpnService.Builder _builder;

    /**
     * Once true, the auth loop stops starting new auth requests; it is set from whether establish
     * returned an interface and cleared by any failed or unparsable auth reply.
     */
    private boolean _authed = false;
    /**
     * True only when the last successful route reply listed at least one server.
     */
    private boolean _route = false;
    private boolean _connect = false;
    private String _NodeName = "";
    private String _NodeAddr = "";
    /**
     * Filled from the auth reply; _mask is the prefix length given to addAddress, for example 24
     * for a /24 tun address.
     */
    private String _dns;
    private int _mask;

    List<ServerListItem> _serverlist;

    public boolean isAuth() {
        return _authed;
    }
    public boolean isRouter() {
        return _route;
    }

    public boolean isConnected() {
        return _connect;
    }
    private String _tunip;
    private int _mtu;
    public String getTunIP() {
        return _tunip;
    }
    public String getDns() {
        return _dns;
    }
    public int Mask() {
        return _mask;
    }

    /**
     * The integer descriptors of the current cellular and Wi-Fi tunnel sockets, kept so the same
     * value can be passed to DelTunnel after the socket object is closed.
     */
    private int _cell_sock_fd;
    private int _wifi_sock_fd;

    /**
     * Host only, while _NodeAddr joins host and port; routerequest uses this value as the target
     * of the device report.
     */
    private String _NodeIP = "";
    public void setNode(String name, String addr, int port) {
        _NodeName = name;
        Formatter formatter = new Formatter();
        formatter.format("%s:%d", addr, port);
        _NodeAddr = formatter.toString();
        _NodeIP = addr;
        NativeImpl.getInstance().setServer(addr, port);
        _builder.setSession(name);
        ConfigManager cm = new ConfigManager(this);
        cm.saveIntConfig("node_port", port);
        cm.saveConfig("node_addr", addr);
        cm.saveConfig("node_name", name);
    }
    public String NodeName() {
        return _NodeName;
    }
    public String NodeAddr() {
        return _NodeAddr;
    }

    /**
     * Null until the first successful route reply; each such reply replaces the list with a new
     * one.
     */
    List<ServerListItem> getSrvList() {
        return _serverlist;
    }


    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public SampleVPNService getService() {
            return SampleVPNService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles the auth reply on the main thread. A reply without "succeed": true leaves _authed
     * false, so the auth loop retries within five seconds; an exception from parsing or from the
     * builder does the same.
     */
    Handler authresp = new Handler(Looper.getMainLooper(), msg -> {
        Bundle bundle = msg.getData();
        String respone = bundle.getString("value");
        try {
            JSONObject jsonObject = new JSONObject(respone);
            boolean succeed = jsonObject.optBoolean("succeed");
            if (!succeed) {
                _authed = false;
                return true;
            }
            // Missing keys fall back to null for tunip and dns and 0 for mask and mtu; those
            // values reach the builder, whose exception is caught below.
            String tunip = jsonObject.optString("tunip", null);
            int mask = jsonObject.optInt("mask", 0);
            int mtu = jsonObject.optInt("mtu", 0);
            String dns = jsonObject.optString("dns", null);

            Log.d(TAG, "JSON Result：tunip:" + tunip + " mask:" + mask + " mtu:" + mtu + " dns:" + dns);
            _tunip = tunip;
            _mtu = mtu;
            _mask = mask;
            _dns = dns;

            ConfigManager cm = new ConfigManager(SampleVPNService.this);
            String whole_vpn = cm.getConfig("whole_vpn", "false");
            // The flag is stored as a string, so only the exact text "false" restricts the VPN to
            // the saved allowed apps.
            if (whole_vpn.equals("false")) {
                Set<String> allowed = cm.getConfig("allowed", new HashSet<>());
                _builder.setSession(getString(R.string.vpn_session));
                for (String name : allowed) {
                    Log.d(TAG, name);
                    _builder.addAllowedApplication(name);
                }
                // An empty allowed set still gets one fixed package name, because a builder with
                // no allowed applications would route every app through the VPN.
                if (allowed.isEmpty()) {
                    _builder.addAllowedApplication("com.example.refuse.vpn");
                }
            }
            _builder.addAddress(tunip, mask);
            _builder.setMtu(_mtu);
            _builder.addDnsServer(dns);
            _builder.addRoute("0.0.0.0", 0);

            Formatter formatter_vpn = new Formatter();
            formatter_vpn.format("ip:%s:%d mtu %d dns %s ", tunip, mask, mtu, dns);
            Log.d(TAG, formatter_vpn.toString());

            // establish returns null when the app has not been prepared or permission was revoked;
            // detachFd then hands ownership of the descriptor to native code, so the
            // ParcelFileDescriptor no longer closes it.
            ParcelFileDescriptor vpnInterface = _builder.establish();

            if (vpnInterface != null) {
                int fd = vpnInterface.detachFd();
                NativeImpl.getInstance().SetTunFd(fd,  "tun");
            }
            _authed = vpnInterface != null;
        } catch (Exception e) {
            Log.d(TAG, "VPN Failed Or Verify Failed", e);
            _authed = false;
        }
        return true;
    });

    Handler routeresp = new Handler(Looper.getMainLooper(), msg -> {
        Bundle bundle = msg.getData();
        String respone = bundle.getString("value");
        try {
            JSONObject jsonObject = new JSONObject(respone);
            boolean succeed = jsonObject.optBoolean("succeed");
            if (succeed) {
                JSONArray srvList = jsonObject.getJSONArray("srvlist");
                List<ServerListItem> srvlist = new ArrayList<>();
                for (int i = 0; i < srvList.length(); i++) {
                    JSONObject server = srvList.getJSONObject(i);
                    String name = server.getString("name");
                    String ip = server.getString("ip");
                    int port = server.getInt("port");
                    srvlist.add(new ServerListItem(name, ip, port));
                }
                _serverlist = srvlist;
                _route = !_serverlist.isEmpty();

                // A node already chosen by setNode or an earlier reply is kept; the list is still
                // refreshed above.
                if (!_NodeName.isEmpty()) {
                    return false;
                }
                ConfigManager cm = new ConfigManager(SampleVPNService.this);
                // Defaults apply when nothing was saved by setNode.
                int port = cm.getIntConfig("node_port", 9000);
                String addr = cm.getConfig("node_addr", "0.0.0.0");
                String name = cm.getConfig("node_name", "UNKNOW");
                Formatter formatter = new Formatter();
                formatter.format("used config name = %s addr= %s port=%d\n", name, addr, port);
                Log.d(TAG, formatter.toString());
                for (ServerListItem item : _serverlist) {
                    if (item.getName().equals(name) && item.getAddr().equals(addr) && item.getPort() == port) {
                        _NodeName = item.getName();
                        formatter = new Formatter();
                        formatter.format("%s:%d", addr, port);
                        _NodeAddr = formatter.toString();
                        _NodeIP = addr;
                        formatter = new Formatter();
                        formatter.format("%s:%s:%d", name, addr, port);
                        Log.d(TAG, formatter.toString());
                        NativeImpl.getInstance().setServer(addr, port);
                        return true;
                    }
                }
                formatter = new Formatter();
                formatter.format("not match name = %s addr= %s port=%d\n", name, addr, port);
                Log.d(TAG, formatter.toString());
                // Setting _NodeName here means the fallback runs once; later replies take the
                // early return above.
                if (!_serverlist.isEmpty()) {
                    _NodeName = _serverlist.get(0).getName();
                    formatter = new Formatter();
                    formatter.format("%s:%d", _serverlist.get(0).getAddr(), _serverlist.get(0).getPort());
                    _NodeAddr = formatter.toString();
                    _NodeIP = _serverlist.get(0).getAddr();
                    formatter = new Formatter();
                    formatter.format("%s:%s:%d", _serverlist.get(0).getName(), _serverlist.get(0).getAddr(), _serverlist.get(0).getPort());
                    Log.d(TAG, formatter.toString());
                    NativeImpl.getInstance().setServer(_serverlist.get(0).getAddr(), _serverlist.get(0).getPort());
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "getroute", e);
        }
        return false;
    });

    /**
     * Handles the blacklist reply: on "success" it replaces the saved "black_list" set with the
     * names under data.list, with duplicates collapsed by the HashSet. A missing "data" object
     * throws inside the try and is only logged.
     */
    Handler blacklist = new Handler(Looper.getMainLooper(), msg -> {
        Bundle bundle = msg.getData();
        String respone = bundle.getString("value");
        try {
            JSONObject jsonObject = new JSONObject(respone);
            boolean succeed = jsonObject.optBoolean("success");
            if (!succeed) {
                return true;
            }
            JSONArray blacklist = jsonObject.optJSONObject("data").getJSONArray("list");
            Set<String> sets = new HashSet<>();
            for (int i = 0; i < blacklist.length(); i++) {
                String name = blacklist.getString(i);
                sets.add(name);
            }
            ConfigManager cm = new ConfigManager(SampleVPNService.this);
            cm.saveConfig("black_list", sets);
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        return true;
    });

    /**
     * Runs on a worker thread started by the auth loop. It sends the device's ANDROID_ID to the
     * auth endpoint and then requests the route list, so a first start gets both replies without
     * waiting for the route loop.
     */
    Runnable authrequest = new Runnable() {
        @Override
        public void run() {
            String ID = Settings.Secure.getString(SampleVPNService.this.getContentResolver(), Settings.Secure.ANDROID_ID);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("AndroidID", ID);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            String respone = PostUtils.auth(jsonObject.toString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", respone);
            msg.setData(data);
            authresp.sendMessage(msg);
            respone = PostUtils.route("{}");
            msg = new Message();
            data = new Bundle();
            data.putString("value", respone);
            msg.setData(data);
            routeresp.sendMessage(msg);
        }
    };

    /**
     * Runs on a worker thread every five seconds: route list, then blacklist, then a device
     * report. The report embeds _tunip and manufacturer plus model; before auth succeeds _tunip is
     * null and String.format writes it as the text "null".
     */
    Runnable routerequest = new Runnable() {
        @Override
        public void run() {
            String respone = PostUtils.route("{}");
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", respone);
            msg.setData(data);
            routeresp.sendMessage(msg);
            respone = PostUtils.black_list("{}");
            msg = new Message();
            data = new Bundle();
            data.putString("value", respone);
            msg.setData(data);
            blacklist.sendMessage(msg);
            String jsonStr = String.format(
                    "{\"tunip\":\"%s\",\"name\":\"%s\",\"mac\":\"01:02:03:04:05:06\"}",
                    _tunip,
                    Build.MANUFACTURER+ " " + Build.MODEL
            );
            // _NodeIP stays empty until a route response or setNode picks a node.
            PostUtils.ReportDevInfo(_NodeIP, jsonStr);
        }
    };

    /**
     * Reads the private impl, fd and descriptor fields by reflection to get the socket's integer
     * descriptor; any failure, such as a field not present on this runtime, returns -1, which
     * callers treat as no usable descriptor.
     */
    public static int getSocketFd(DatagramSocket socket) {
        try {
            // 获取DatagramSocket类中的impl字段
            Field implField = DatagramSocket.class.getDeclaredField("impl");
            // 设置可以访问和修改私有字段
            implField.setAccessible(true);
            // 获取impl字段的值
            Object impl = implField.get(socket);
            // 获取DatagramSocketImpl类中的fd字段
            Field fdField = DatagramSocketImpl.class.getDeclaredField("fd");
            // 设置可以访问和修改私有字段
            fdField.setAccessible(true);
            // 获取fd字段的值
            FileDescriptor fd = (FileDescriptor) fdField.get(impl);
            // 获取FileDescriptor类中的descriptor字段
            Field fdIntField = FileDescriptor.class.getDeclaredField("descriptor");
            // 设置可以访问和修改私有字段
            fdIntField.setAccessible(true);
            // 获取descriptor字段的值
            return fdIntField.getInt(fd);
        } catch (Exception e) {
            Log.d(TAG, "Error", e);
            return -1;
        }
    }

    private boolean _isSupportBindDevice;
    private NetworkManager _networkmanager;
    private DatagramSocket _clientSocket_cell;
    private DatagramSocket _clientsocket_direct;
    private DatagramSocket _clientSocket_wifi;
    private boolean _wifiAvliable;
    private boolean _celluarAvaliable;
    /**
     * All repeating tasks share this handler, so stopVPN can cancel every loop with one
     * removeCallbacksAndMessages(null) call.
     */
    private final Handler _loophandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the three loops, each first running after 100 ms and then rescheduling itself. The
     * network calls run on new threads because this handler runs on the main thread, and their
     * replies come back through the Handlers above.
     */
    public void customBuildVPN() {
        _builder = new VpnService.Builder();
        _loophandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Checked on each tick, so auth requests stop once a tun interface is
                        // established; the tick keeps rescheduling either way.
                        if (!_authed) {
                            Thread thread = new Thread(authrequest);
                            thread.start();
                        }
                        _loophandler.postDelayed(this, 5000);
                    }
                },
                100
        );

        _loophandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Unlike auth, this loop never stops on its own; it keeps the server list,
                        // blacklist and device report refreshed every five seconds.
                        Thread thread = new Thread(routerequest);
                        thread.start();
                        _loophandler.postDelayed(this, 5000);
                    }
                },
                100
        );
        _loophandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Cellular is preferred: while it is available any Wi-Fi tunnel is torn
                        // down and only a cellular socket is kept. When cellular drops, its socket
                        // is closed and Wi-Fi is opened in the same tick if available, so a switch
                        // takes at most about one second.
                        if (_networkmanager.CellularNetworkAvliable()) {
                            if (_wifiAvliable) {
                                _wifiAvliable = false;
                                if (_clientSocket_wifi != null) {
                                    _clientSocket_wifi.close();
                                    delProtected(_wifi_sock_fd);
                                    Log.d(NativeImpl.Tag, "DelTunnel for wifiwifiwifiwf");
                                    NativeImpl.getInstance().DelTunnel( _wifi_sock_fd,"wifi");
                                }
                            }
                            // The flag is set before the socket is created and cleared again if
                            // that fails, so the next tick retries.
                            if (!_celluarAvaliable) {
                                _celluarAvaliable = true;
                                try {
                                    // A no-argument DatagramSocket is already bound to a local
                                    // port, so its descriptor exists before getSocketFd reads it.
                                    _clientSocket_cell = new DatagramSocket();
                                    _networkmanager.bindCellularNetwork(_clientSocket_cell);
                                    int fd = getSocketFd(_clientSocket_cell);
                                    if (fd >= 0) {
                                        _cell_sock_fd = fd;
                                        // The socket is protected before native code uses it, so
                                        // its packets leave through the physical network instead
                                        // of re-entering the tun interface.
                                        addProtected(_cell_sock_fd);
                                        Log.d(NativeImpl.Tag, "AddTunnel for cell");
                                        NativeImpl.getInstance().AddTunnel(fd, "cell");
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "Error", e);
                                    _celluarAvaliable = false;
                                }
                            }
                        } else {
                            if (_celluarAvaliable) {
                                _celluarAvaliable = false;
                                if (_clientSocket_cell != null) {
                                    _clientSocket_cell.close();
                                    delProtected(_cell_sock_fd);
                                    Log.d(NativeImpl.Tag, "DelTunnel for cell");
                                    NativeImpl.getInstance().DelTunnel(_cell_sock_fd,"cell");
                                }
                            }
                            if (_networkmanager.wifiNetworkAvliable()) {
                                if (!_wifiAvliable) {
                                    _wifiAvliable = true;
                                    try {
                                        _clientSocket_wifi = new DatagramSocket();
                                        _networkmanager.bindWifiNetwork(_clientSocket_wifi);
                                        int fd = getSocketFd(_clientSocket_wifi);
                                        if (fd >= 0) {
                                            _wifi_sock_fd = fd;
                                            addProtected(_wifi_sock_fd);
                                            Log.d(NativeImpl.Tag, "AddTunnel for wifiwifiwifiwf");
                                            NativeImpl.getInstance().AddTunnel(fd, "wifi");
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "Error", e);
                                        _wifiAvliable = false;
                                    }
                                }
                            } else {
                                if (_wifiAvliable) {
                                    _wifiAvliable = false;
                                    if (_clientSocket_wifi != null) {
                                        _clientSocket_wifi.close();
                                        delProtected(_wifi_sock_fd);
                                        Log.d(NativeImpl.Tag, "DelTunnel for wifiwifiwifiwf");
                                        NativeImpl.getInstance().DelTunnel( _wifi_sock_fd,"wifi");
                                    }
                                }
                            }
                        }
                        // One-second period, shorter than the five-second request loops, so
                        // network changes are noticed quickly.
                        _loophandler.postDelayed(this, 1000);
                    }
                },
                100
        );
    }

    /**
     * Sets up a tunnel with a fixed address, MTU, DNS server and route instead of values from an
     * auth reply, using one unbound socket registered with native code under the "cell" label.
     */
    public void buildVPNDirect() {
        try {
            _clientsocket_direct = new DatagramSocket();
            int fd = getSocketFd(_clientsocket_direct);
            // Unlike the network loop, this requires a descriptor greater than zero.
            if (fd > 0) {
                NativeImpl.getInstance().AddTunnel(fd, "cell");
                ConfigManager cm = new ConfigManager(this);
                Set<String> allowed = cm.getConfig("allowed", new HashSet<>());
                _builder = new VpnService.Builder();
                _builder.setSession(getString(R.string.vpn_name));
                for (String name : allowed) {
                    Log.d("Acme Allowed", name);
                    // A package name that cannot be added is logged and skipped, so the remaining
                    // apps are still added.
                    try {
                        _builder.addAllowedApplication(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(TAG, "error", e);
                    }
                }
                // Protection happens before establish, so the tunnel socket is already excluded
                // when the VPN starts capturing traffic.
                protect(fd);
                _builder.addAddress("172.21.26.99", 24);
                _builder.setMtu(1300);
                _builder.addDnsServer("100.100.2.136");
                _builder.addRoute("0.0.0.0", 0);

                ParcelFileDescriptor vpnInterface = _builder.establish();
                if (vpnInterface != null) {
                    int tunfd = vpnInterface.detachFd();
                    Formatter formatter = new Formatter();
                    formatter.format("vpnInterface tunfd=%d fd=%d\n", tunfd, fd);
                    Log.d(TAG, formatter.toString());
                    NativeImpl.getInstance().SetTunFd(tunfd, "tun");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error", e);
        }
    }

    /**
     * Each start command stops what the one before started, then re-initialises native code and the
     * network tracker and starts a new set of loops. START_STICKY asks the system to restart the
     * service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        Log.d(TAG, "SampleVPNService onStartCommand");
        // Stopping first keeps repeated start commands from stacking duplicate loops and sockets.
        stopVPN();

        NativeImpl.getInstance().Init(NativeImpl.Tag + "JNI");
        _networkmanager = new NetworkManager();
        _networkmanager.trackNetworks();

        // Cleared so the first network tick opens fresh sockets instead of assuming old ones are
        // live.
        _wifiAvliable = false;
        _celluarAvaliable = false;
        _isSupportBindDevice = NativeImpl.getInstance().isSupportBindDevice();
        Formatter formatter = new Formatter();
        formatter.format("_isSupportBindDevice %b \n", _isSupportBindDevice);
        Log.d(TAG, formatter.toString());

        customBuildVPN();
        return START_STICKY;
    }
    /**
     * protect keeps this socket's traffic outside the VPN; without it tunnel packets sent by
     * native code would loop back into the tun interface.
     */
    public void addProtected(int fd) {
        protect(fd);
    }
    public void delProtected(int fd) {
    }

    /**
     * Stops the loops and network tracking of the last start command and closes its tunnel sockets.
     */
    private void stopVPN() {
        _loophandler.removeCallbacksAndMessages(null);
        if (_networkmanager != null) {
            _networkmanager.untrackNetworks();
        }
        // Only sockets marked open by their flag are closed and removed from native code;
        // onStartCommand clears the flags afterwards.
        if (_celluarAvaliable && _clientSocket_cell != null) {
            _clientSocket_cell.close();
            delProtected(_cell_sock_fd);
            NativeImpl.getInstance().DelTunnel(_cell_sock_fd, "cell");
        }
        if (_wifiAvliable && _clientSocket_wifi != null) {
            _clientSocket_wifi.close();
            delProtected(_wifi_sock_fd);
            NativeImpl.getInstance().DelTunnel(_wifi_sock_fd, "wifi");
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "SampleVPN interface destroy");
        // Stopping before super.onDestroy cancels the loops so no task posts work for a destroyed
        // service.
        stopVPN();
        super.onDestroy();
    }
}
