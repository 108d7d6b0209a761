// Working replacement for Espressif's ESP-Touch library task (no registry here serves it), written
// from this app's callers, with a plain UDP format of its own. It sends the access point's SSID,
// BSSID and password again and again until the devices answer, each with its BSSID and IP, to the
// port the task listens on. Settings (system properties, defaults in brackets):
// esptouch.broadcast.address [255.255.255.255] and esptouch.multicast.address [234.1.1.1], where it
// sends; esptouch.port [7001], the devices' port; esptouch.timeout [58000], in milliseconds.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    /** An answer: the device's 6 BSSID bytes, then its 4 IPv4 bytes. */
    static final int ANSWER_LENGTH = 10;

    private static final int RESEND_INTERVAL_MS = 100;

    private final byte[] packet;
    private boolean broadcast = true;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        // Packet: SSID length, SSID, 6 BSSID bytes, password length, password.
        packet = new byte[apSsid.length + apBssid.length + apPassword.length + 2];
        packet[0] = (byte) apSsid.length;
        System.arraycopy(apSsid, 0, packet, 1, apSsid.length);
        System.arraycopy(apBssid, 0, packet, 1 + apSsid.length, apBssid.length);
        packet[1 + apSsid.length + apBssid.length] = (byte) apPassword.length;
        System.arraycopy(apPassword, 0, packet, 2 + apSsid.length + apBssid.length, apPassword.length);
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket running = socket;
        if (running != null) {
            running.close();
        }
    }

    /**
     * One successful result per device that answered, up to expectTaskResultCount (0 or less: all
     * that answer in time); else one unsuccessful result, or one cancelled result after
     * interrupt().
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000);
        try (DatagramSocket udp = new DatagramSocket()) {
            socket = udp;
            udp.setBroadcast(broadcast);
            udp.setSoTimeout(RESEND_INTERVAL_MS);
            InetAddress target = InetAddress.getByName(broadcast
                    ? System.getProperty("esptouch.broadcast.address", "255.255.255.255")
                    : System.getProperty("esptouch.multicast.address", "234.1.1.1"));
            DatagramPacket request = new DatagramPacket(packet, packet.length, target,
                    Integer.getInteger("esptouch.port", 7001));
            DatagramPacket answer = new DatagramPacket(new byte[ANSWER_LENGTH + 1], ANSWER_LENGTH + 1);
            while (!interrupted && System.currentTimeMillis() < deadline
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                udp.send(request);
                try {
                    udp.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() != ANSWER_LENGTH) {
                    continue;
                }
                byte[] data = answer.getData();
                Result device = new Result(true, false, bssidString(data),
                        InetAddress.getByAddress(Arrays.copyOfRange(data, 6, ANSWER_LENGTH)));
                if (results.stream().noneMatch(r -> r.getBssid().equals(device.getBssid()))) {
                    results.add(device);
                    if (listener != null) {
                        listener.onEsptouchResultAdded(device);
                    }
                }
            }
        } catch (IOException e) {
            // A closed socket after interrupt(), or a network that cannot be reached: the result
            // below tells which.
        } finally {
            socket = null;
        }
        if (interrupted) {
            return Collections.singletonList(new Result(false, true, null, null));
        }
        if (results.isEmpty()) {
            return Collections.singletonList(new Result(false, false, null, null));
        }
        return results;
    }

    /** The first 6 bytes as "aa:bb:cc:dd:ee:ff". */
    static String bssidString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(i == 0 ? "" : ":").append(String.format("%02x", bytes[i] & 0xff));
        }
        return text.toString();
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String toString() {
            return "EsptouchResult[suc=" + suc + ", cancelled=" + cancelled + ", bssid=" + bssid
                    + ", ip=" + (address == null ? null : address.getHostAddress()) + "]";
        }
    }
}
