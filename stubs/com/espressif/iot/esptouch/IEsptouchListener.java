// Working replacement for part of Espressif's ESP-Touch library (no registry here serves it):
// told of each device as soon as it answers.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
