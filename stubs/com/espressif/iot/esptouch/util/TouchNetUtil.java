// Working replacement for part of Espressif's ESP-Touch library (no registry here serves it),
// written from this app's callers: a BSSID such as "aa:bb:cc:dd:ee:ff" as its bytes.
package com.espressif.iot.esptouch.util;

public class TouchNetUtil {
    /**
     * One byte for each hex group between colons; null when a group is not hex. The callers
     * turn away a result that is not 6 bytes.
     */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] groups = bssid.split(":");
        byte[] bytes = new byte[groups.length];
        for (int i = 0; i < groups.length; i++) {
            if (!groups[i].matches("[0-9a-fA-F]{1,2}")) {
                return null;
            }
            bytes[i] = (byte) Integer.parseInt(groups[i], 16);
        }
        return bytes;
    }
}
