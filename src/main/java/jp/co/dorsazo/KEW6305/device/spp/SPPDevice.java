/*
 * Connects to a meter over a classic Bluetooth RFCOMM socket using the Serial Port Profile UUID
 * and feeds received bytes to the shared Device machinery. open() calls connect(), which starts a
 * ConnectThread; after the socket connects, connected() hands it to a ConnectedThread that polls
 * the input stream into rb_ and carries writes from sendPacket(). The state field moves through
 * connecting, connected, disconnecting and disconnected under the instance lock. stop() only
 * changes the state, and close() ends the command thread references and calls disconnect(), which
 * cancels both socket threads.
 */
package jp.co.dorsazo.KEW6305.device.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.UUID;

import jp.co.dorsazo.KEW6305.device.common.CommandRunnable;
import jp.co.dorsazo.KEW6305.device.common.Device;
import jp.co.dorsazo.KEW6305.repository.Repository;

public class SPPDevice extends Device {
    private static final String TAG = "SPPDevice";

    private final BluetoothAdapter btadpt;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private ConnectedThread connectedThread;
    private ConnectThread connectThread;



    private final String model;
    /**
     * The states are STATE_NONE for initial or failed, then STATE_DISCONNECTED, STATE_CONNECTING,
     * STATE_CONNECTED, and STATE_DISCONNECTING after stop().
     */
    private int state = STATE_NONE;

    public SPPDevice(Repository repo_,String name, String addr,Handler hdr,String model) {
        super(repo_,name, addr,hdr);
        this.btadpt = BluetoothAdapter.getDefaultAdapter();
        this.model = model;
    }

    @Override
    public String getDeviceName() {
        if(super.getDeviceName().contains(this.model) && this.model.length() < super.getDeviceName().length())
            return "#"+super.getDeviceName().substring(this.model.length() + 1);
        return "#"+super.getDeviceName();
    }

    @Override
    public boolean open() {
        BluetoothDevice b = btadpt.getRemoteDevice(getAddress());
        connect(b);
        // The attempt runs on a separate thread, so success or failure reaches the caller only
        // through onConnected or onConnectErr; the return value is always true.
        return true;
    }

    @Override
    public void start() {
        if(null == thread_){
            rb_.reset();
            run_ = new CommandRunnable(this);
            thread_ = new Thread(run_);
            thread_.start();
        }
    }

    @Override
    public void stop() {
        if(null == connectedThread)
            return ;

        // Read errors are reported only while connected, so this keeps the socket close from
        // raising onConnectErr.
        state = STATE_DISCONNECTING;
    }

    @Override
    public void close() {
        stop();

        // disconnect() runs if start() created a runnable or open() left a connection or an attempt.
        if(null == run_ && null == connectThread && null == connectedThread)
            return ;

        if(null != run_) {
            run_ = null;
        }

        if(null != thread_) {
            thread_ = null;
        }

        disconnect();
    }

    @Override
    protected void isStarted() {}

    @Override
    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }




    private synchronized void connect(BluetoothDevice device) {
        // A previous attempt is cancelled only while the state is connecting; any open link is
        // closed in either case.
        if (STATE_CONNECTING == state) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
        onConnecting();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket btsoc_;
        private final BluetoothDevice btdev_;

        public ConnectThread(BluetoothDevice device) {
            btdev_ = device;
            BluetoothSocket tmp = null;

            try {
                // On API levels above 10 the socket is created without requiring an authenticated
                // link key; older levels only have the secure variant.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                } else {
                    tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
                }
            } catch (IOException e) {
                // On failure btsoc_ stays null and the state becomes STATE_NONE; run() then reports
                // the connect error.
                setState(STATE_NONE);
            }
            btsoc_ = tmp;
        }

        @Override
        public void run() {
            setName("ConnectThread");

            // An ongoing device inquiry slows or breaks an RFCOMM connect, so it is cancelled
            // first.
            while(btadpt.isDiscovering()) {
                btadpt.cancelDiscovery();
            }

            try {
                if (null == btsoc_)
                    throw new IOException("no socket");
                btsoc_.connect();
            } catch (IOException e) {
                cancel();
                setState(STATE_NONE);
                onConnectErr();

                return ;
            }

            // connectThread is cleared under the lock before connected() runs, because connected()
            // cancels any non-null connectThread, and that would close this socket.
            synchronized (SPPDevice.this) {
                connectThread = null;
            }

            connected(btsoc_, btdev_);
        }

        public void cancel() {
            try {
                if (null != btsoc_)
                    btsoc_.close();
            } catch (IOException e1) {
                setState(STATE_DISCONNECTED);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final InputStream in_;
        private final OutputStream out_;
        private final BluetoothSocket btsoc_;

        /**
         * True only when both streams were obtained; cancel() sets it false to end the read loop
         * and refuse writes.
         */
        private boolean sts;

        ConnectedThread(BluetoothSocket socket) {

            btsoc_ = socket;
            sts = false;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();

                sts = true;
            } catch (IOException e) {

            }

            in_ = tmpIn;
            out_ = tmpOut;
        }

        @Override
        public void run() {
            int readlen = 0;
            byte[] get_buffer = new byte[5120];

            while (sts) {
                try {
                    // Polls available() without blocking, so the loop spins until data arrives or
                    // the flag is cleared.
                    if(in_.available() <= 0)
                        continue;
                    readlen = in_.read(get_buffer);

                    rb_.put(decode(get_buffer,readlen),-1);
                    continue;
                } catch (SocketTimeoutException e) {
                    // Errors are reported only while connected; after stop() or disconnect() they
                    // end the thread silently.
                    if (STATE_CONNECTED == SPPDevice.this.getState())
                        onConnectErr();
                } catch (IOException e) {
                    if (STATE_CONNECTED == SPPDevice.this.getState())
                        onConnectErr();
                } catch (Exception e) {
                    if (STATE_CONNECTED == SPPDevice.this.getState())
                        onConnectErr();
                }
                // Any exception, including a read returning -1 where new byte[-1] throws in
                // decode, ends the read loop.
                break;
            }
        }

        public void write(byte[] buffer) {
            if(!sts)
                return ;
            try {
                out_.write(buffer);
            } catch (IOException e) {
                // A write failure reports onConnectErr whatever the current state is.
                onConnectErr();
            }
        }

        public void cancel() {
            try {
                // The flag is cleared before the socket closes, so the read loop exits even if
                // closing fails.
                sts = false;

                if (null != btsoc_)
                    btsoc_.close();

            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        /**
         * Copies the first len bytes into a new array; for example, a 7-byte read yields a 7-byte
         * array, not the 5120-byte buffer.
         */
        private byte[] decode(byte[] buf, int len) {
            byte[] ret = new byte[len];
            for(int i = 0,j = 0;i<len;i++,j++){
                ret[i] = buf[j];
            }
            return ret;
        }
    }

    private synchronized void connected(BluetoothSocket socket,
                                        BluetoothDevice device) {


        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // The state becomes connected only after the reader starts, so errors it sees before then
        // are not reported.
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        setState(STATE_CONNECTED);
        onConnected();
    }

    public synchronized void disconnect() {
        try {
            // The one-second pause runs while holding the instance lock, so getState(),
            // sendPacket() and connect() block for that time.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(STATE_DISCONNECTED);
    }

    @Override
    public void sendPacket(byte[] cmd){
        ConnectedThread r;
        synchronized (this) {
            // STATE_DISCONNECTING (after stop()) still sends, so CommandRunnable's unlink reaches
            // the meter.
            if (STATE_CONNECTED != state && STATE_DISCONNECTING != state)
                return;

            r = connectedThread;
        }

        // Writes outside the lock so a slow socket write doesn't hold up state changes.
        r.write(cmd);
    }

}
