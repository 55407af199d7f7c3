/*
 * Wraps one Bluetooth LE GATT link to a meter and lets the shared Device machinery send and
 * receive over it. After init() supplies the context and device, open() starts a GATT connection
 * and service discovery. The callback binds the first service matching a row of UUIDS, enables
 * notifications on its notify characteristic and sets the state to connected. Incoming
 * notifications are fed to rb_, and sendPacket() writes to the bound write characteristic. stop()
 * marks STATE_CLOSE so the coming disconnect is not reported as an error, and close() releases the
 * GATT and clears every binding.
 */
package jp.co.dorsazo.KEW6305.device.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.UUID;

import jp.co.dorsazo.KEW6305.device.common.CommandRunnable;
import jp.co.dorsazo.KEW6305.device.common.Device;
import jp.co.dorsazo.KEW6305.repository.Repository;

public class LEDevice extends Device {
    private Context context;
    private BluetoothDevice dev;
    private BluetoothGatt connection;
    public static String NORDIC_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String NORDIC_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static String NORDIC_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static String NORDIC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static String ZEAL_SERVICE = "27adc9ca-35eb-465a-9154-b8ff9076f3e8";
    public static String ZEAL_NORTIFY = "27adc9cb-35eb-465a-9154-b8ff9076f3e8";
    public static String ZEAL_WRITE = "27adc9cc-35eb-465a-9154-b8ff9076f3e8";
    public static String ZEAL_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Each row is ordered service, notify characteristic, notification descriptor, write
     * characteristic; onServicesDiscovered reads them by index 0 to 3 and tries the rows in this
     * order.
     */
    private static final String[][] UUIDS = {
            {
                    ZEAL_SERVICE, ZEAL_NORTIFY, ZEAL_DESCRIPTOR, ZEAL_WRITE
            },
            {
                    NORDIC_SERVICE,NORDIC_NOTIFY,NORDIC_DESCRIPTOR,NORDIC_WRITE
            }
    };

    private BluetoothGattService activeService = null;
    private BluetoothGattCharacteristic activeWrite = null;
    private BluetoothGattCharacteristic activeRead = null;
    private final int STATE_DISCONNECTED = 0;
    private final int STATE_CONNECTING = 1;
    private final int STATE_CONNECTED = 2;
    private final int STATE_CLOSE = 3;
    /**
     * This stays STATE_NONE until open() runs. getState() reports STATE_DISCONNECTED whenever
     * connection is null, whatever this holds.
     */
    private int state = STATE_NONE;
    /**
     * Runs on the Bluetooth binder thread, so the fields it sets are read by the command thread
     * and callers at other times.
     */
    private final BluetoothGattCallback _callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // A link-level connect still reports only onConnecting; the device counts as connected
            // once onServicesDiscovered has bound the characteristics.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                onConnecting();
            } else if (BluetoothProfile.STATE_CONNECTING == newState) {
                onConnecting();
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                // Only a drop that stop() did not request raises onConnectErr; either way the
                // state returns to disconnected.
                if (STATE_CLOSE != state) {
                    state = STATE_DISCONNECTED;
                    onConnectErr();
                } else {
                    state = STATE_DISCONNECTED;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Discovery can be requested again from isStarted(), so once a service is bound, later
            // results are ignored and the active characteristics stay as they are; after stop()
            // too, so a late result does not bring the link back.
            if (null != activeService)
                return;

            List<BluetoothGattService> lstService = gatt.getServices();
            BluetoothGattService service = null;

            // Serviceを解析
            for (int i = 0; i < lstService.size(); i++) {
                service = lstService.get(i);
                for (String[] row : UUIDS) {
                    // Matches by substring on the service UUID's string form, which is lower case
                    // like the constants.
                    if (service.getUuid().toString().contains(row[0])) {
                        final BluetoothGattCharacteristic readCharacteristic =
                                service.getCharacteristic(UUID.fromString(row[1]));
                        // A missing notify characteristic or a refused notification skips to the
                        // next UUID row; nothing is bound for it.
                        if (null == readCharacteristic)
                            continue;
                        boolean success = gatt.setCharacteristicNotification(readCharacteristic, true);
                        if (!success)
                            continue;
                        final BluetoothGattDescriptor descriptor =
                                readCharacteristic.getDescriptor(UUID.fromString(row[2]));

                        // Writing ENABLE_NOTIFICATION_VALUE to this descriptor is what makes the
                        // peripheral send notifications; setCharacteristicNotification alone only
                        // routes them locally.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);

                        activeWrite = service.getCharacteristic(UUID.fromString(row[3]));
                        // The service is bound only if the write characteristic exists too;
                        // otherwise notifications stay enabled but activeService stays null and
                        // sendPacket drops data.
                        if (null != activeWrite) {

                            activeService = service;
                            activeRead = readCharacteristic;
                            connection = gatt;

                            state = STATE_CONNECTED;
                            onConnected();
                        }
                    }
                }

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification's bytes are queued for the command thread to read.
            rb_.put(characteristic.getValue(), 1000);
        }
    };


    private final String model;
    public LEDevice(Repository repo_,String name, String addr,Handler hdr,String model) {
        super(repo_,name, addr,hdr);
        this.model = model;
    }

    public void init(Context context, BluetoothDevice dev){
        this.context = context;
        this.dev = dev;
    }




    @Override
    public boolean open() {
        // Returns early while a GATT object exists, so repeated open() or start() calls don't
        // create a second connection.
        if(null != connection)
            return true;

        // autoConnect is false, so this is a direct connection attempt, not a background one.
        connection = dev.connectGatt(context, false, _callback);
        if(null == connection){
            onConnectErr();
            return false;
        }

        boolean success = connection.connect();
        if(!success){
            onConnectErr();
            return false;
        }

        state = STATE_CONNECTING;
        onConnecting();

        // Discovery is requested right away; isStarted() repeats the request until the state
        // reaches connected.
        connection.discoverServices();

        return true;
    }

    @Override
    public void start() {
        if(null == connection){
            if(!open())
                return ;
        }
        // The command thread is created once per session; close() clears thread_ and run_ so a
        // later start() makes new ones.
        if(null == thread_){
            rb_.reset();
            run_ = new CommandRunnable(this);
            thread_ = new Thread(run_);
            thread_.start();
        }
    }

    @Override
    public void stop() {
        if(null == connection)
            return ;

        if(null == run_)
            return ;

        // Only marks the state; the link stays up until close().
        state = STATE_CLOSE;
    }

    @Override
    public void close() {
        if(null == connection)
            return ;

        stop();

        if(null != run_) {
            run_ = null;
        }

        if(null != thread_) {
            thread_ = null;
        }

        // Clearing the GATT object and bindings lets a later open() connect afresh and lets
        // onServicesDiscovered bind again.
        connection.disconnect();
        connection.close();
        connection = null;

        activeService = null;
        activeWrite = null;
        activeRead = null;
    }

    @Override
    protected void isStarted() {
        if(null == connection)
            return ;
        // Each call while not connected asks for discovery again; once bound, later results are
        // ignored.
        if (STATE_CONNECTED != getState()) {
            connection.discoverServices();
        }
    }

    @Override
    public synchronized int getState() {
        if(null == connection)
            return STATE_DISCONNECTED;

        return state;
    }

    @Override
    public void sendPacket(byte[] cmd){
        // A local copy, so a close() on another thread between the check and the write doesn't
        // change which characteristic gets the value.
        BluetoothGattCharacteristic write = activeWrite;
        if(null == write)
            return ;
        if(null == activeService)
            return ;

        write.setValue(cmd);
        connection.writeCharacteristic(activeWrite);
    }

    @Override
    public String getDeviceName() {
        // Strips the model prefix and one separator character; for example, with model "ABC" and
        // name "ABC-12", substring(4) gives "#12". A name no longer than the model keeps its full
        // text.
        if(super.getDeviceName().contains(this.model) && this.model.length() < super.getDeviceName().length())
            return "#"+super.getDeviceName().substring(this.model.length() + 1);
        return "#"+super.getDeviceName();
    }
}
