package jp.co.dorsazo.KEW6305.device.common;

import android.util.Log;

/**
 * Drives one measurement session on a worker thread. It waits out the connecting state, discards
 * stale packets and repeats the link command until the reply echoes it. It then requests a
 * measurement about once a second and stores each reply text through the device. If the connection
 * drops at any stage it ends via Finish, which raises isEnd and posts the stopped message; after
 * the polling loop it sends the unlink command first.
 */
public class CommandRunnable implements Runnable {
    private final Device target;
    private final int timeout = 3000;

    public CommandRunnable(Device target) {
        this.target = target;
    }

    /**
     * Volatile because it is set on the worker thread and read through isFinish from other
     * threads.
     */
    private volatile boolean isEnd = false;

    public boolean isFinish() {
        return isEnd;
    }

    private void Finish() {
        isEnd = true;
        if (target != null) target.onStoped();
    }

    @Override
    public void run() {
        while(Device.STATE_CONNECTING == target.getState()) {
            if (target == null) Finish();
            target.isStarted();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (Device.STATE_CONNECTED != target.getState()) {
            Finish();
            return;
        }
        // Drain any pending packets
        byte[] dat = target.receivePacket(1000);
        while(null != dat)
        {
            if (Device.STATE_CONNECTED != target.getState()) {
                Finish();
                return;
            }
            dat = target.receivePacket(1000);
        }
        while(false == link())
        {
            if(Device.STATE_CONNECTED != target.getState()) {
                Finish();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        while(Device.STATE_CONNECTED == target.getState())
        {
            try {
                long start = System.currentTimeMillis();
                // Discards leftovers so that the next reply read belongs to this request.
                byte[] b = target.receivePacket(10);
                while(null != b) {
                    b = target.receivePacket(10);
                }

                String data = getMeas();
                if (null != data) {
                    target.store(data);
                    // Poll roughly once per second
                    long wait = 1000 - (System.currentTimeMillis() - start);
                    // For example, a request taking 300 ms leaves a 700 ms sleep, and one taking
                    // over a second skips the sleep.
                    if (0 < wait) Thread.sleep(wait);
                } else {
                    // No sleep on this path, so a failed request is retried at once.
                    Log.e(getClass().getSimpleName(), "データ NULL");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        unlink();
        Finish();
    }

    private boolean link()
    {
        boolean ret = false;
        target.send("10", new byte[]{});
        byte[] response = target.receivePacket(timeout);
        try {
            // Bytes 4-5 of a frame with a two-digit length are the echoed command; a null or short
            // reply throws and counts as a failed link.
            ret = new String(response, 4, 2).equals("10");
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    private void unlink()
    {
        target.send("11", new byte[]{});
        target.receivePacket(timeout);
    }

    private String getMeasHeader()
    {
        target.send("H3", new byte[]{});
        target.receivePacket(timeout);
        return null;
    }

    private String getMeas()
    {
        target.send("H4", "00000:00:0000000".getBytes());
        byte[] response = target.receivePacket(timeout);
        if (null != response && 10 < response.length) {
            try {
                // Drops eight leading bytes and the trailing checksum pair and ETX; a 20-byte
                // reply yields 9 characters starting at index 8.
                return new String(response, 8, response.length - 11);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
