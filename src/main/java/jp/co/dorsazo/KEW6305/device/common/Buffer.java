/*
 * Fixed-size byte ring buffer in which synchronized single-byte put and get guard the indexes and
 * the count. The array versions loop over those methods without holding the lock, so a producer
 * and a consumer can interleave between bytes.
 */
package jp.co.dorsazo.KEW6305.device.common;

public class Buffer {
    private byte[] buf_;
    private int r_ = 0;
    private int w_ = 0;
    /**
     * Count of stored bytes; it tells a full buffer from an empty one when r_ equals w_.
     */
    private int n_ = 0;

    Buffer(int size) {
        buf_ = new byte[size];
        reset();
    }

    public synchronized void reset() {
        r_ = w_ = n_ = 0;
    }

    public int put(byte[] bytes, int millis) {
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Spins until there is room in the ring buffer
            while( !put(bytes[i]) ) {}
            ++n;
        }
        return n;
    }

    synchronized boolean put(byte b) {
        if (n_ < buf_.length) {
            buf_[w_] = b;
            w_ = (w_+1)%buf_.length;
            ++n_;
            return true;
        }
        return false;
    }

    /**
     * Blocks until bytes is full and returns its length. With millis below zero it waits without
     * limit; otherwise it returns -1 once the deadline passes, and any bytes already taken stay
     * consumed.
     */
    public int get(byte[] bytes, int millis) {
        long limit = 0;
        if (0 <= millis) {
            limit = System.currentTimeMillis() + millis;
        }
        int n = 0;
        for(int i = 0; i<bytes.length; ) {
            int c = get();
            if (0 <= c) {
                bytes[i++] = (byte) c;
                ++n;
                continue;
            }
            if (0 < limit && limit < System.currentTimeMillis()) {
                return -1;
            }
        }
        return n;
    }

    synchronized int get() {
        int b = -1;
        if (0 < n_) {
            // Masking to 0-255 keeps a stored 0xFF distinct from the -1 empty result.
            b = buf_[r_] & 0xFF;
            r_ = (r_+1)%buf_.length;
            --n_;
        }
        return b;
    }
}
