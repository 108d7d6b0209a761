// Working replacement for part of Espressif's ESP-Touch library (no registry here serves it):
// one outcome of a provisioning run.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    InetAddress getInetAddress();

    boolean isCancelled();
}
