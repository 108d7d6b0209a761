// Stand-in for an ESP device (hardware, not rebuilt) that answers EsptouchTask: it listens on
// 127.0.0.1 at the esptouch.port setting [7001], keeps the SSID, BSSID and password of the last
// request it read, and answers each one with its own BSSID and IP.
package com.espressif.iot.esptouch;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EspDeviceStandIn implements Closeable {
    public volatile String ssid;
    public volatile String apBssid;
    public volatile String password;

    private final DatagramSocket socket;
    private final byte[] answer = new byte[EsptouchTask.ANSWER_LENGTH];

    /** Starts answering at once, as the device with the given 6 BSSID bytes. */
    public EspDeviceStandIn(byte[] bssid) throws IOException {
        socket = new DatagramSocket(Integer.getInteger("esptouch.port", 7001), InetAddress.getLoopbackAddress());
        System.arraycopy(bssid, 0, answer, 0, 6);
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, answer, 6, 4);
        Thread listener = new Thread(this::answerRequests, "EspDeviceStandIn");
        listener.setDaemon(true);
        listener.start();
    }

    private void answerRequests() {
        DatagramPacket request = new DatagramPacket(new byte[256], 256);
        while (!socket.isClosed()) {
            try {
                socket.receive(request);
                byte[] data = Arrays.copyOf(request.getData(), request.getLength());
                int ssidLength = data[0] & 0xff;
                int passwordAt = 2 + ssidLength + 6;
                ssid = new String(data, 1, ssidLength, StandardCharsets.UTF_8);
                apBssid = EsptouchTask.bssidString(Arrays.copyOfRange(data, 1 + ssidLength, passwordAt - 1));
                password = new String(data, passwordAt, data[passwordAt - 1] & 0xff, StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // Closed, or a request that is not of this format: nothing is answered.
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
