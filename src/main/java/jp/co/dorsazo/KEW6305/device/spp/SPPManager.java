/*
 * Finds paired classic Bluetooth devices whose names start with Name_, runs OS discovery and
 * passes each one seen to the listener as an SPPDevice. detect builds the candidate list devs_,
 * starts the run thread and registers receiver_ for found, started and finished broadcasts. run
 * starts discovery and then waits while isDiscovering_ is true. receiver_ and cancel clear that
 * flag to end the wait early, and run then calls the listener's Finish. cancel unregisters the
 * receiver, so it should follow a detect that returned true.
 */
package jp.co.dorsazo.KEW6305.device.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import jp.co.dorsazo.KEW6305.device.common.BTManager;
import jp.co.dorsazo.KEW6305.device.common.ManagerEventListener;
import jp.co.dorsazo.KEW6305.repository.Repository;

/**
 * SPP通信によりKEW6305端末を検出するクラス.<br>
 */
public class SPPManager implements BTManager, Closeable {

    private BluetoothAdapter adpt_;
    private ManagerEventListener li_;
    private Handler hdr_;
    private Repository repo_;
    private String Name_; // SPP デバイス名
    private Thread thread; // 検出待機スレッド
    /**
     * Written by run, receiver_ and cancel, and read by run's second wait loop; clearing it is how
     * the receiver or cancel ends that loop.
     */
    private boolean isDiscovering_;
    private String status_;
    /**
     * Deadline for whichever of run's two loops is active; each loop sets it 10 seconds ahead
     * before looping.
     */
    private Calendar finish;
    /**
     * Paired candidates collected by detect; receiver_ ignores found devices outside this list,
     * and its size is the number of accepted devices that ends the wait.
     */
    private List<BluetoothDevice> devs_;
    /**
     * Number of candidates the listener has accepted since the last detect.
     */
    private int devCount;

    /**
     * コンストラクタ.<br>
     * @param hdr_ ハンドラ
     * @param repo_ 測定結果格納オブジェクト
     * @param li_ リスナオブジェクト（通知対象）
     * @param Name_ SPP デバイス名
     */
    public SPPManager(Handler hdr_, Repository repo_, ManagerEventListener li_, String Name_) {
        this.hdr_= hdr_;
        this.repo_= repo_;
        this.li_= li_;
        this.Name_= Name_;
        this.isDiscovering_= false;
        this.status_= BluetoothAdapter.ACTION_DISCOVERY_FINISHED; 
        this.adpt_= BluetoothAdapter.getDefaultAdapter();
        this.devs_= new ArrayList<BluetoothDevice>();
    }

    /** 
     * 初期化（定期検出）.<br>
     * @param context コンテキスト
     * @return 成否
     */
    @Override
    public boolean detect(Context context) {
        
        if (null == adpt_) {
            // BluetoothアダプタがないAndroidは対象外
            return false;
        }
        
        if (!adpt_.isEnabled()) {
            // BluetoothアダプタがOFFであるAndroidは対象外
            return false;
        }

        // Stops any discovery already running, so the candidate scan and the new run start from an
        // idle adapter.
        if (adpt_.isDiscovering()) {
            // 検出中なら停止
            adpt_.cancelDiscovery();
        }

        IntentFilter filter= new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        
        // Drops candidates from an earlier detect so devCount and devs_.size() describe only this
        // pass.
        devs_.clear();
        Set<BluetoothDevice> list= adpt_.getBondedDevices();
        for (BluetoothDevice dev: list) {
            if (null == dev.getName()) {
                continue;
            }
            // Only classic (BR/EDR) devices can be SPP targets; LE-only and dual-mode devices are
            // skipped.
            if (dev.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                continue;
            }
            if (dev.getName().startsWith(Name_)) {
                devs_.add(dev);
            }
        }
        // With no paired candidate, it returns before any thread starts or receiver is registered,
        // so no Finish is sent.
        if (devs_.size() <= 0) {
            return false;
        }
        
        devCount= 0;
        // run does the startDiscovery calls and the timed wait off the caller's thread, so detect
        // returns at once.
        thread= new Thread(this.run);
        thread.start();

        // Broadcasts reach receiver_ on the main thread from here until cancel unregisters it.
        context.registerReceiver(receiver_, filter);

        return true;
    }
    
    /** 
     * 停止（定期検出中の場合は停止）.<br>
     * @param context コンテキスト
     * @return 成否
     */
    @Override
    public boolean cancel(Context context) {
        
        if (null == adpt_) {
            // Bluetoothアダプタがない場合は何もしない
            return true;
        }
        
        if (!adpt_.isEnabled()) {
            // BluetoothアダプタがOFFであるAndroidは何もしない
            return true;
        }

        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; the catch still stops discovery.
            context.unregisterReceiver(receiver_);
            // When cancelDiscovery succeeds the flag becomes false, which also ends run's wait
            // loop and leads to its Finish call.
            isDiscovering_= !adpt_.cancelDiscovery();
        } catch (Exception e) {
            adpt_.cancelDiscovery();
        }

        Log.d(getClass().getSimpleName(), "SPPManager - cancel");
        return true;
    }
    
    
    /**
     * 検出状態判定.<br>
     * @return 検出状態（検出中でTrue）
     */
    @Override
    public boolean isDiscovering() {
        
        if (null == adpt_) {
            // BluetoothアダプタがないAndroidは対象外
            return false;
        }
        
        if (!adpt_.isEnabled()) {
            // BluetoothアダプタがOFFであるAndroidは対象外
            return false;
        }

        // Reports the internal flag, which run and receiver_ manage, rather than the adapter's own
        // discovery state.
        return isDiscovering_;
    }

    /**
     * 検出デバイスタイプ.<br>
     * @return デバイスタイプ
     */
    @Override
    public int Type() {
        return 1;
    }

    /** 自動クローズ */
    @Override
    public void close() throws IOException {
        // 検出リスナーのFinish通知
        try {
            // Exceptions from the listener's Finish are swallowed so close never fails because of
            // the listener.
            if (null != li_) {
                li_.Finish(this);
            }
        } catch (Exception e) {
            
        }        
    }

    /** 検出イベントレシーバ */
    private final BroadcastReceiver receiver_= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action= intent.getAction();
    
                Log.d(getClass().getSimpleName(), action);
                Log.d(getClass().getSimpleName(), MessageFormat.format("isDiscovering = {0}",adpt_.isDiscovering()));
    
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    BluetoothDevice device= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == li_) {
                        // リスナーが存在しないときは何もしない
                        return;  
                    }
                    if (null == device) {
                        // デバイス取得失敗時は何もしない
                        return;  
                    }
                    if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        // クラシック以外のデバイスは無視する
                        return;  
                    }
                    if (null == device.getName()) {
                        return;  
                    }
                    if (!device.getName().startsWith(Name_)) {
                        return;  
                    }
                    // BluetoothDevice equality compares hardware addresses, so a found device
                    // matches its paired entry by address.
                    if (!devs_.contains(device)) {
                        // ペアリング済みリストにないときは対象外とする
                        return;  
                    }
                                    
                    // 検出リスナーのDeviceReceive通知
                    SPPDevice target= new SPPDevice(repo_, device.getName(), device.getAddress(), hdr_, Name_);
                    // devCount grows only when the listener accepts the device. When it reaches
                    // the number of bonded candidates, clearing isDiscovering_ ends the wait loop
                    // in run, which sends the one Finish.
                    if (li_.DeviceReceive(target)) {
                        devCount+= 1;
                        // Example: with two candidates, the second accepted device makes devCount
                        // 2, 2 <= 2 holds and the flag is cleared.
                        if (devs_.size() <= devCount) {
                            // 検出ループ完了時のみ自動でFinish判定を行う.
                            isDiscovering_= false;
                        }
                    }
                    
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // OSの検出終了時、検出中であれば待機ループを終える (Finish通知は run から)
                    if (!adpt_.isDiscovering() && isDiscovering_ && null != li_) {
                        // Only ends the wait when run has set the flag, so a finished broadcast
                        // before discovery started has no effect.
                        isDiscovering_= false;
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
            }
        }
    }; 

    /** 時間測定用スレッド */
    private final Runnable run= new Runnable() {
        public void run() {

            //BluetoothアダプタがONなのでOSの検出状態をチェックして待機する
            finish= Calendar.getInstance(); // 時間取得処理は事前に実施
            // First phase: calls startDiscovery every 0.5 seconds until the adapter reports
            // discovering, for at most about 10 seconds (roughly 20 attempts).
            finish.add(Calendar.MILLISECOND, 10000);  // 10秒間
            while(!adpt_.isDiscovering()) {
                try {
                    adpt_.startDiscovery();
                    Thread.sleep(500);  // 0.5秒待機
                } catch (Exception e) {
                }
                if (Calendar.getInstance().after(finish)) {
                    break;
                }

            }

            finish= Calendar.getInstance();
            // The flag is set from the adapter state only after the start loop, so receiver_
            // cannot clear it before discovery is known to have begun.
            isDiscovering_= adpt_.isDiscovering();
            if (!isDiscovering_) {
                // OSの検出が開始できなかった場合は検出リスナーのFinish通知
                if (null != li_) {
                    li_.Finish(SPPManager.this);
                }
                return;
            }
            
            // 検出完了を待つ
            finish= Calendar.getInstance(); // 時間取得処理は事前に実施
            finish.add(Calendar.MILLISECOND, 10000);  // 10秒間
            // Leaves the loop when receiver_ or cancel clears the flag, when thread is null, or
            // after 10 seconds, whichever happens first.
            while(isDiscovering_ && thread!= null) {
                try {
                    Thread.sleep(100);  // 10分の1秒待機
                } catch (Exception e) {
                }

                if (Calendar.getInstance().after(finish)) {
                    break;
                }
            }

            // 検出リスナーのFinish通知
            if (null != li_) {
                li_.Finish(SPPManager.this);
            }

        }
    };

}
