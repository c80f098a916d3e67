/*
 * Holds one candidate link and formats it as name, interface and local-to-remote IPv4 addresses,
 * noting when Network is null.
 */
package com.elvaria.app;

import android.net.Network;

import java.net.Inet4Address;

/**
 * 一条候选链路：名称、接口、本机地址、对端地址以及系统传入的 Network。
 */
public record Route(String name, String iface, Inet4Address local, Inet4Address remote, Network network) {
    @Override public String toString() {
        return name + " · " + iface + " " + local.getHostAddress() + " → "
            + remote.getHostAddress() + (network == null ? " · 无 Network 对象" : " · " + network);
    }
}
