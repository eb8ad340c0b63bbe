/*
 * Wraps a native library behind one lazily created shared instance, whose public methods log their
 * arguments and forward to private native methods, turning integer status codes into booleans
 * where zero counts as success. Callback methods log incoming text or collect addresses into a
 * list that ListInterface installs before running the native enumeration, so addresses added
 * through onListInterfaceCallBack during that call end up in the list it returns.
 */
package com.galnefen.fusion;

import android.util.Log;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class NativeImpl {
    public static String Tag;
    static {
        // Runs once, at class initialisation, before any native method can be reached; if the
        // library cannot be loaded, the class fails to initialise.
        System.loadLibrary("nativeimpl");

        Tag = "Galnefen";
    }
    /**
     * Holder is loaded only on the first getInstance call, and class initialisation guarantees
     * exactly one instance across threads.
     */
    private static class Holder {
        private final static NativeImpl instance = new NativeImpl();
    }
    private NativeImpl() {
    }
    public static NativeImpl getInstance() {
        return Holder.instance;
    }

    public void onLogCallBack(int level, String msg) {
        Log.d(Tag, msg);
    }
    public void OnRecvCallBack(String ifname, int len, String tips, byte[] data, int length) {
    }
    public void onMessageCallBack(int event, String data) {
        Log.d(Tag, data);
    }
    /**
     * Replaced on each ListInterface call; the callback appends to whichever list is current.
     */
    private List<String> _ipList = new ArrayList<>();
    public void onListInterfaceCallBack(String ifname, String ipAddress) {
        _ipList.add(ipAddress);
    }

    public boolean Init(String data) {
        Formatter formatter = new Formatter();
        int ret = ImplInit(data);
        formatter.format("ImplInit ret %d", ret);
        Log.d(Tag, formatter.toString());
        // Any nonzero native result, negative or positive, gives false.
        return ret == 0;
    }
    public List<String> ListInterface() {
        List<String> ipList = new ArrayList<>();
        _ipList = ipList;
        // The native String result is ignored; the addresses arrive only through
        // onListInterfaceCallBack.
        ImplListInterface();
        return ipList;
    }
    public String Authentication(String data) {
        return ImplAuthentication(data);
    }
    public String GetServerList(String data) {
        return ImplGetServerList(data);
    }
    public void setServer(String ip, int port) {
        ImplSetServerAddress(ip, port);
    }

    public int AddTunnel(int fd, String ifname) {
        Formatter formatter = new Formatter();
        formatter.format("AddTunnel %s %d\n", ifname, fd);
        Log.d(Tag, formatter.toString());

        return ImplAddTunnel(fd, ifname);
    }
    public int DelTunnel(int fd, String ifname) {
        Formatter formatter = new Formatter();
        formatter.format("DelTunnel %s %d\n", ifname, fd);
        Log.d(Tag, formatter.toString());

        // The interface name is only logged; the native call receives the descriptor alone.
        return ImplDelTunnel(fd);
    }
    public int SetTunFd(int fd, String ifname) {
        Formatter formatter = new Formatter();
        formatter.format("SetTunFd  %s %d\n", ifname, fd);
        Log.d(Tag, formatter.toString());

        return ImplSetTunFd(fd, ifname);
    }
    public boolean isSupportBindDevice() {
        int support = ImplIsSupportBindDevice();
        // Zero from native means supported, so 1 or -1 both give false.
        return support == 0;
    }
    public String GetIpAddr(String ifname) {
        return ImplGetAddr(ifname);
    }

    // Hex dump of at most the first 32 of the length valid bytes, eight per line
    public String toHexString(byte[] in, int length) {
        Formatter formatter = new Formatter();
        int maxshow = 32;
        formatter.format("length %d maxshow %d\n", length, maxshow);

        // Bounded by both length and the array size, so a length larger than the array stops at
        // its end.
        for (int i = 0; i < length && i < in.length; i++) {
            byte b = in[i];
            // The test uses the value before decrementing: bytes 1 to 32 pass with maxshow
            // dropping to 0, and the 33rd breaks.
            if (maxshow-- <= 0) {
                break;
            }
            formatter.format("%02X ", b);
            // maxshow reaches 24, 16, 8 and 0 after bytes 8, 16, 24 and 32; for length 10 that
            // gives 8 bytes, a newline, then 2 bytes with no trailing newline.
            if (maxshow % 8 == 0) {
                formatter.format("\n");
            }
        }
        return formatter.toString();
    }

    /**
     * The native return code is discarded.
     */
    private void Destroy() {
        ImplDestroy();
    }

    private native int ImplInit(String data);
    private native String ImplListInterface();
    private native String ImplAuthentication(String param);
    private native int ImplSetServerAddress(String address, int port);
    private native String ImplGetServerList(String param);

    private native int ImplAddTunnel(int fd, String desc);
    private native int ImplDelTunnel(int fd);
    private native int ImplSetTunFd(int fd, String desc);
    private native String ImplGetAddr(String ifname);

    private native int ImplIsSupportBindDevice();
    private native int ImplDestroy();
}
