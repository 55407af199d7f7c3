/*
 * Scans for Bluetooth LE devices whose advertised name starts with the given prefix and hands each
 * one to the listener as an LEDevice. detect() starts the scan together with a watchdog thread
 * that waits up to Timeout milliseconds and then calls Finish on the listener. cancel() stops the
 * scan and clears the flag and thread reference the watchdog polls, which ends it without calling
 * Finish.
 */
package jp.co.dorsazo.KEW6305.device.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import jp.co.dorsazo.KEW6305.device.common.BTManager;
import jp.co.dorsazo.KEW6305.device.common.ManagerEventListener;
import jp.co.dorsazo.KEW6305.repository.Repository;

public class LEManager implements BTManager {
    private BluetoothAdapter adpt_;
    private Context c_;

    private boolean isDiscovering_;
    private ManagerEventListener li_;
    private Repository repo_;
    private Handler hdr_;
    private String Name_;
    private Thread thread_;
    /**
     * Scan window in milliseconds used by the watchdog thread.
     */
    private final int Timeout = 3000;

    public LEManager(Context c, Handler h, Repository r, ManagerEventListener l,String Name){
        c_ = c;
        hdr_ = h;
        repo_ = r;
        li_ = l;
        Name_ = Name;
        isDiscovering_ = false;
        adpt_ = BluetoothAdapter.getDefaultAdapter();
    }

    private ScanCallback _calllback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice dev = result.getDevice();
            if(null == li_)
                return ;
            if(null == dev)
                return ;
            if(null == dev.getName())
                return ;


            // Only pure LE devices pass; dual-mode or classic devices are skipped.
            if(dev.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                return ;
            if(!dev.getName().startsWith(Name_))
                return ;

            // The prefix is passed as the model, so getDeviceName() later drops it from the
            // displayed name; each matching scan result, even for a device seen before, is wrapped
            // and delivered again.
            LEDevice d = new LEDevice(repo_,dev.getName(),dev.getAddress(),hdr_,Name_);
            d.init(c_,dev);

            li_.DeviceReceive(d);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MILLISECOND, Timeout);
                // Busy-waits until cancel() clears the flag or thread_, or until Timeout has
                // passed.
                while (isDiscovering_) {
                    if(null == thread_)
                        break;
                    Calendar cal_now = Calendar.getInstance();
                    if (true == cal_now.after(cal))
                        break;
                }

                // Finish is sent only when the wait ended by timeout or thread_ going null, not
                // after cancel(); the scan and the flag are left running, and isDiscovering()
                // keeps returning true until cancel().
                if(true == isDiscovering_) {
                    if (null != li_)
                        li_.Finish(LEManager.this);
                }
            }catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean detect(Context c_) {
        BluetoothAdapter adpt = adpt_;
        if(null == adpt)
            return false;
        if(false == adpt.isEnabled())
            return false;
        // The feature check uses the context given to the constructor.
        if(false == this.c_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return false;
        BluetoothLeScanner scanner = adpt_.getBluetoothLeScanner();
        if(null == scanner)
            return false;
        // Stopping first clears any scan still registered with this callback before a new one
        // starts.
        scanner.stopScan(_calllback);
        scanner.startScan(_calllback);
        isDiscovering_ = true;
        // Each call starts a new watchdog; an earlier one keeps waiting on the same shared flag
        // and deadline of its own.
        thread_ = new Thread(runnable);
        thread_.start();
        return true;
    }

    @Override
    public boolean cancel(Context c_) {
        BluetoothAdapter adpt = adpt_;
        // When the adapter is missing or off, LE is unsupported or no scanner exists, there is
        // nothing to stop and success is reported.
        if(null == adpt)
            return true;
        if(false == adpt.isEnabled())
            return true;
        if(false == this.c_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return true;
        BluetoothLeScanner scanner = adpt_.getBluetoothLeScanner();
        if(null == scanner)
            return true;
        scanner.stopScan(_calllback);
        isDiscovering_ = false;
        thread_ = null;
        Log.d(getClass().getSimpleName(),"LEManager - cancel");
        return true;
    }

    @Override
    public boolean isDiscovering() {
        BluetoothAdapter adpt = adpt_;
        // Reports true in the same cases in which detect() would refuse to start.
        if(null == adpt)
            return true;
        if(false == adpt.isEnabled())
            return true;
        if(false == this.c_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return true;

        return isDiscovering_;
    }

    @Override
    public int Type() {
        return 2;
    }
}
