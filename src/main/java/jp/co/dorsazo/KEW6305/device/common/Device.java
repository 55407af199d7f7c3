package jp.co.dorsazo.KEW6305.device.common;

import android.icu.text.MessageFormat;
import android.os.Handler;
import android.util.Log;

import java.math.BigInteger;

import jp.co.dorsazo.KEW6305.repository.Repository;

/**
 * Base for a connected instrument: subclasses provide the transport, the state and sendPacket,
 * while this class frames commands in send and parses replies from rb_ in receivePacket. A frame
 * is STX, a type digit choosing a two- or four-digit hex length, the body, two hex checksum digits
 * and ETX. The length counts every byte between STX and ETX. Lifecycle hooks post Handler messages
 * carrying this device, and store hands measurement text to the repository, with CommandRunnable
 * chaining send and receivePacket into a session.
 */
public abstract class Device {
    protected static final byte STX = 0x02;
    protected static final byte ETX = 0x03;

    /**
     * receivePacket reads replies from here; onConnected clears it, so bytes left from an earlier
     * connection are dropped.
     */
    protected final Buffer rb_ = new Buffer(4096);

    private final Repository repo_;
    private final String name_, addr_;
    private final Handler hdr_;

    protected Thread thread_;
    protected CommandRunnable run_;

    public Device(Repository repo, String name, String addr, Handler hdr) {
        repo_ = repo;
        name_ = name;
        addr_ = addr;
        hdr_ = hdr;
    }

    public String getDeviceName() {
        return name_;
    }
    public String getAddress() {
        return addr_;
    }
    protected void store(String dat) {
        repo_.addRecord(dat);
    }
    public static final int MSG_CONNECTING = 0x10;
    public static final int MSG_CONNECTED = 0x11;
    public static final int MSG_ERR_CONN = 0x12;
    public static final int MSG_STOPED = 0x13;
    protected void onConnecting() {
        hdr_.obtainMessage(MSG_CONNECTING, this).sendToTarget();
    }
    protected void onConnected() {
        hdr_.obtainMessage(MSG_CONNECTED, this).sendToTarget();
        rb_.reset();
    }
    protected void onConnectErr() {
        hdr_.obtainMessage(MSG_ERR_CONN, this).sendToTarget();
    }
    protected void onStoped() {
        hdr_.obtainMessage(MSG_STOPED, this).sendToTarget();
    }

    public static final int STATE_NONE = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    @Override
    public boolean equals(Object t) {
        if (null == t) return false;
        // Two devices match only if they are the same concrete class and share an address; the
        // name is ignored.
        if (t.getClass() != this.getClass()) return false;
        return ((Device)t).getAddress().equals(this.getAddress());
    }

    public abstract boolean open();
    public abstract void start();
    public abstract void close();
    public abstract void stop();
    public abstract int getState();
    protected abstract void sendPacket(byte[] buffer);
    protected abstract void isStarted();

    /**
     * Scans byte by byte for STX, discarding anything else, then reads the type, length and body,
     * each read waiting up to timeout ms. It returns the whole frame, including STX and ETX, when
     * the checksum matches, and null otherwise. A timeout also yields null, and the bytes read so
     * far are already gone, so the next call resynchronises on the next STX.
     */
    public byte[] receivePacket(int timeout) {
        byte[] bpk = new byte[1];
        while(true) {
            int n = rb_.get(bpk, timeout);
            if (0 < n) {
                if (STX == bpk[0]) {
                    byte[] tppk = new byte[1];
                    n = rb_.get(tppk, timeout);
                    if (n < 0){
                        Log.e("ERROR", "tppk = n < 0");
                        return null;
                    }
                    // '1' means a 4-digit length field, '0' a 2-digit one
                    byte[] lenpk;
                    if ('1' == tppk[0]) {
                        lenpk = new byte[4];
                    } else if ('0' == tppk[0]) {
                        lenpk = new byte[2];
                    } else {
                        Log.e(getClass().getSimpleName(), MessageFormat.format("tppk={0}", tppk[0]));
                        return null;
                    }

                    n = rb_.get(lenpk, timeout);
                    if ( n < 0 ) {
                        Log.e("ERROR", "lenpk = n < 0");
                        return null;
                    }
                    int len = 0;
                    // Hex digits accumulate four bits at a time, so "1A" gives 0x1A = 26.
                    for (int i = 0; i < lenpk.length; ++i) {
                        len <<= 4;
                        len += todec(lenpk[i]);
                    }
                    byte[] wk;
                    try {
                        // The body is len minus the type and length digits: with "1A" it is 26 - 3
                        // = 23 bytes, including the two checksum digits. A len that is too small
                        // makes the size negative, which the catch turns into null.
                        wk = new byte[len - (lenpk.length + 1)];
                        n = rb_.get(wk, timeout);
                        if ( n < 0) {
                            Log.e("ERROR", "wk = n < 0");
                            for(int i = 0; i < wk.length; ++i) {
                                if (0 == wk[i]) {
                                    Log.e("ERROR", "idx=" + i + ",last=" + wk[i-1]);
                                    break;
                                }
                            }
                            return null;
                        }
                    } catch (Exception ex) {
                        Log.e(getClass().getSimpleName(), ex.getLocalizedMessage());
                        Log.e(getClass().getSimpleName(), MessageFormat.format("lenpk={0}", new BigInteger(1, lenpk).toString(16)));
                        return null;
                    }

                    // len plus STX and ETX, the same size the sender built.
                    byte[] buf = new byte[len + 2];
                    int k = 0;
                    // Byte addition wraps modulo 256, matching the sum computed in send.
                    byte cs = 0;
                    buf[k++] = STX;
                    cs += buf[k++] = tppk[0];
                    for (int i = 0; i < lenpk.length; ++i) {
                        buf[k++] = lenpk[i];
                        cs += lenpk[i];
                    }
                    // The last two payload bytes hold the checksum itself
                    for (int i = 0; i < wk.length; ++i) {
                        buf[k++] = wk[i];
                        if (i < wk.length - 2)
                            cs += wk[i];
                    }
                    byte[] bb = new byte[1];
                    n = rb_.get(bb, timeout);
                    if (n < 0){
                        Log.e("ERROR", "etx = n < 0");
                        return null;
                    }
                    buf[k++] = bb[0];

                    // For a sum of 248, cs is -8 as a byte, yet the masks still give the digits F
                    // and 8.
                    byte csuml = tohex((cs >> 4) & 0xF);
                    byte csumr = tohex(cs & 0xF);
                    // k now points past the terminator, so k-3 and k-2 are the received checksum
                    // digits.
                    if (buf[k - 3] != csuml || buf[k - 2] != csumr) {
                        String msg = new String(buf);
                        Log.e(getClass().getSimpleName(), msg);
                        Log.e(getClass().getSimpleName(), String.format("CSUM : %x%x != %x%x", buf[k-3], buf[k-2], csuml, csumr));
                        return null;
                    } else {
                        String msg = new String(buf);
                        Log.d(getClass().getSimpleName(), msg);
                    }
                    return buf;
                } else {
                    continue;
                }
            } else if ( 0 > n ) {
                return null;
            }
            if (STATE_CONNECTED != getState()) return null;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a frame around a two-character command and its payload, then hands it to sendPacket.
     * For the empty link command "10", len is 9 and the length field is 7, written "07". The
     * checksum over '0','0','7','1','0' is 248, written "F8".
     */
    public void send(String command, byte[] bytes)
    {
        int CHECKSUM_MSG_COTILL = 2;
        byte[] buf = null;
        int len = bytes.length + 6 + CHECKSUM_MSG_COTILL + 1;
        // The 4-digit length field takes two bytes more.
        if (len - CHECKSUM_MSG_COTILL >= 0xFF) len += 2;

        buf = new byte[len];
        int i = 0;
        byte cs = 0;
        buf[i++] = STX;
        // The check uses len after any growth: a 248-byte payload gives a field of 257, so type
        // '1' and length digits "0101".
        if (len - CHECKSUM_MSG_COTILL < 0xFF) {
            buf[i++] = '0';
        } else {
            buf[i++] = '1';
            buf[i++] = tohex((len - CHECKSUM_MSG_COTILL) >> 12 & 0xF);
            buf[i++] = tohex((len - CHECKSUM_MSG_COTILL) >> 8 & 0xF);
        }

        buf[i++] = tohex((len - CHECKSUM_MSG_COTILL) >> 4 & 0xF);
        buf[i++] = tohex((len - CHECKSUM_MSG_COTILL) & 0xF);

        {
            // Only the first two characters of command are sent, and a shorter command throws.
            buf[i++] = (byte) command.charAt(0);
            buf[i++] = (byte) command.charAt(1);
        }
        for (byte b : bytes) {
            buf[i++] = b;
        }
        // Starts at 1 so STX is left out, covering the type, length, command and payload, as
        // receivePacket checks.
        for (int t = 1; t < i; ++t)
            cs += buf[t];

        buf[i++] = tohex((cs >> 4) & 0xF);
        buf[i++] = tohex(cs & 0xF);
        buf[i] = ETX;

        sendPacket(buf);
    }

    /**
     * v must be 0-15; every caller masks it to a nibble first.
     */
    private byte tohex(int v) {
        return (byte) "0123456789ABCDEF".charAt(v);
    }
    /**
     * Maps hex digits of either case to 0-15.
     */
    private static int todec(byte byte1) {
        if ('0' <= byte1 && byte1 <= '9') {
            return byte1 - '0';
        }
        if ('a' <= byte1 && byte1 <= 'z') {
            return byte1 - 'a' + 10;
        }
        if ('A' <= byte1 && byte1 <= 'Z') {
            return byte1 - 'A' + 10;
        }
        return byte1;
    }
}
