// Working replacement for part of Espressif's ESP-Touch library (no registry here serves it),
// written from this app's callers: a string's bytes as they are sent.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
