/*
 * Immutable record of one server entry, holding its name, address and port, which are set once in
 * the constructor and only read afterwards.
 */
package com.galnefen.fusion;

public class ServerListItem {
    private final String name;
    private final String addr;
    private final int port;

    public ServerListItem(String name, String addr, int port) {
        this.name = name;
        this.addr = addr;
        this.port = port;
    }

    public String getName() {
        return name;
    }
    public String getAddr() {
        return addr;
    }
    public int getPort() {
        return port;
    }
}
