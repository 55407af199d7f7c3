/*
 * Serves as the device spinner's adapter and drives Bluetooth search, connect and disconnect from
 * the activity's buttons. detect() cancels running searches, closes any active device, empties the
 * list and asks the SPP and LE managers in turn to detect. Each found device arrives through
 * DeviceReceive into items_, and each manager's Finish starts the next one until all have run.
 * Detected then copies items_ into the adapter and opens the spinner. Drawing the selected row
 * sets actdev_, which start() opens and cancel() stops, while DeviceHandler turns messages into
 * dialogs, toasts and button changes; the static prgdlg_ holds the one dialog shown at a time.
 */
package jp.co.dorsazo.KEW6305.device;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorsazo.KEW6305.CheckPermission;
import jp.co.dorsazo.KEW6305.KEWSmart6305Activity;
import jp.co.dorsazo.KEW6305.R;
import jp.co.dorsazo.KEW6305.device.common.BTManager;
import jp.co.dorsazo.KEW6305.device.common.Device;
import jp.co.dorsazo.KEW6305.device.common.ManagerEventListener;
import jp.co.dorsazo.KEW6305.device.le.LEManager;
import jp.co.dorsazo.KEW6305.device.spp.SPPManager;
import jp.co.dorsazo.KEW6305.repository.Repository;

/**
 * デバイスマネージャー
 */
public class DeviceManager
        extends ArrayAdapter<Device>
        implements ManagerEventListener {
    ///デバイスの検索開始
    public static final int MSG_DETECTING = 0x20;
    ///デバイスの検出成功
    public static final int MSG_DETECTED  = 0x21;
    ///デバイスの検出失敗
    public static final int MSG_NOTFOUND  = 0x22;
    ///デバイスと接続解除中
    public static final int MSG_DISCONNECTING = 0x23;
    ///デバイスと接続解除完了
    public static final int MSG_DISCONNECTED = 0x24;
    ///BT/LE 未対応
    public static final int MSG_NOSUPPORT = 0x2F;

    /** デバイスアイテム一覧 */
    private final ArrayList<Device> items_ = new ArrayList<Device>();
    /** レイアウトインフレータ */
    private final LayoutInflater inflater_;

    /** 検出後のイベントハンドラ */
    private final DeviceHandler deviceHandler;

    /** アクティビティコンテキスト */
    private final Activity context_;
    /** プログレスダイアログ */
    private static ProgressDialog prgdlg_ = null;

    /** 測定モードのデータベース */
    private final Repository repo_;
    /** 測定開始ボタン */
    private final ImageButton startButton_;
    /** 接続解除ボタン */
    private final ImageButton stopButton_;
    /** デバイス選択スピナー */
    private final Spinner spnr_;
    /** 検索ボタン */
    private final ImageButton searchButton_;

    /** 前回の接続デバイスアドレス */
    private String actdev0_ = "";
    /** 現在の接続デバイス */
    private Device actdev_ = null;

    /** Bluetooth マネージャーのリスト */
    private final List<BTManager> bt_ = new ArrayList<BTManager>();
    /** 処理中のデバイス検索index */
    private int btidx_ = 0;

    /**
     * Constructor
     * @param context 親アクティビティ
     * @param repo 測定モードのデータベース
     * @param handler ハンドラ（未使用）
     */
    public DeviceManager(KEWSmart6305Activity context, Repository repo, Handler handler) {
        // Resource id 0 is passed because getView and getDropDownView inflate their own layouts.
        super(context, 0);
        this.context_ = context;
        this.repo_ = repo;
        this.inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 検出後のイベントハンドラの設定
        deviceHandler = new DeviceHandler(context);
        // 測定開始ボタン設定
        startButton_ = (ImageButton)context.findViewById(R.id.tb_start);
        startButton_.setEnabled(false);
        startButton_.setVisibility(View.VISIBLE);
        startButton_.setOnClickListener((v) -> start() );
        // 接続解除ボタン設定
        stopButton_ = (ImageButton)context.findViewById(R.id.tb_stop);
        stopButton_.setEnabled(false);
        stopButton_.setVisibility(View.GONE);
        stopButton_.setOnClickListener((v) -> cancel() );

        // デバイス選択スピナー設定
        spnr_ = (Spinner)context.findViewById(R.id.b_device);
        // The spinner draws its rows through this adapter, so its getView calls are what set
        // actdev_ and enable the buttons.
        spnr_.setAdapter(this);
        spnr_.setEnabled(true);

        // 検索ボタン設定
        searchButton_ = (ImageButton)context.findViewById(R.id.b_search);
        searchButton_.setEnabled(true);
        searchButton_.setVisibility(View.VISIBLE);
        searchButton_.setOnClickListener((v) -> detect() );

        // サポートデバイスリストに登録
        bt_.add(new SPPManager(deviceHandler, repo, this, context.getString(R.string.DeviceName)));
        bt_.add(new LEManager(context, deviceHandler, repo, this, context.getString(R.string.DeviceName)));

        // The result is ignored; the call is made for its side effect of asking to enable
        // Bluetooth or for location permission at startup.
        hasBluetooth();
    }

    /**
     * Bluetoothデバイスの検出
     */
    public void detect() {
        if (! hasBluetooth() ) {
            return;
        }
        // Restarts the manager rotation at the first manager, which detects() and Finish both
        // advance.
        btidx_ = 0;
        // 検索キャンセル
        for( BTManager mgr: bt_ ) {
            mgr.cancel(context_);
        }
        startButton_.setEnabled(false);
        stopButton_.setEnabled(false);

        // すでにデバイスが接続されているなら、解除
        if (null != actdev_) {
            // The device is stopped before it is closed and forgotten, so a new search always
            // begins with no active device.
            actdev_.stop();
            actdev_.close();
            actdev_ = null;
            // つないでいるデバイスのないボタン状態に
            startButton_.setVisibility(View.VISIBLE);
            stopButton_.setVisibility(View.GONE);
        }

        // デバイスリストのクリア
        clear();
        items_.clear();
        // Shows the searching dialog through the handler; the loop that follows calls detects()
        // until one manager accepts the request.
        deviceHandler.obtainMessage(MSG_DETECTING).sendToTarget();
        while(!detects());
    }

    /**
     * Starts detection on the manager at btidx_ and advances the index, wrapping to 0 once past
     * the end. With two managers, a call at index 0 tries SPP and leaves 1; a refusal then tries
     * LE and leaves 2, and the next call wraps back to SPP. After an accepted request, btidx_
     * points at the manager Finish should start next.
     */
    private boolean detects() {
        if (btidx_ >= bt_.size()) {
            btidx_ = 0;
        }
        return bt_.get(btidx_++).detect(context_);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Device item = this.getItem(position);
        // A recycled convertView is rebound; otherwise the device layout is inflated.
        if (null == v ) {
            v = inflater_.inflate(R.layout.device, null);
        }

        ((TextView)v.findViewById(R.id.l_serial)).setText(item.getDeviceName());
        ((TextView)v.findViewById(R.id.l_address)).setText(item.getAddress());
        // The device the spinner draws as its selection becomes the active one, so the spinner
        // selection decides what start opens; rows drawn only to measure the spinner do not.
        if (position == spnr_.getSelectedItemPosition())
            this.actdev_ = item;
        // Drawing any row, selected or not, enables both the start and stop buttons.
        this.startButton_.setEnabled(true);
        this.stopButton_.setEnabled(true);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the devicelist layout and, unlike getView, never change actdev_.
        Device item = getItem(position);
        View v = convertView;
        if (null == v) {
            v = inflater_.inflate(R.layout.devicelist, null);
        }
        ((TextView)v.findViewById(R.id.l_devlst_serial)).setText(item.getDeviceName());
        ((TextView)v.findViewById(R.id.l_devlst_address)).setText(item.getAddress());
        return v;
    }

    /**
     * デバイスとの測定データの受信開始
     */
    private void start() {
        if (! hasBluetooth() ) {
            return;
        }

        // Running searches are cancelled before a connection is attempted.
        for( BTManager mgr: bt_ ) {
            mgr.cancel(context_);
        }

        // OPENできるようになるまでは、スタートボタンは使用不可
        this.startButton_.setEnabled(false);
        // Search and the spinner stay locked while connected; disconneted() re-enables them.
        this.searchButton_.setEnabled(false);
        this.spnr_.setEnabled(false);

        // 前回と同じアドレスなら、メモリクリアしない
        if(!actdev_.getAddress().contains(actdev0_)) {
            // The stored measurements are kept only when the chosen device's address contains the
            // previously connected address saved by disconneted(); otherwise the repository is
            // cleared before the new device opens.
            repo_.clear();
        }

        // デバイスオープン
        if(!actdev_.open()) {
            // When open fails, cancel() runs instead of start, so the buttons are disabled and the
            // device is stopped.
            cancel();
            return;
        }
        // 受信開始
        actdev_.start();
    }

    /**
     * デバイスとの測定データの受信停止（デバイス切断）
     */
    public void cancel() {
        // Searches are cancelled even when no device is active; the rest only runs when one is.
        for( BTManager mgr: bt_ ) {
            mgr.cancel(context_);
        }

        if (null == actdev_) {
            return;
        }
        if (null != stopButton_) {
            stopButton_.setEnabled(false);
        }
        if (null != startButton_) {
            startButton_.setEnabled(false);
        }
        // Any earlier dialog is removed first, because ShowPrgdlg overwrites prgdlg_ without
        // dismissing the old one.
        ClearPrgdlg();
        // The disconnecting dialog appears only when the device is not disconnected.
        if (actdev_.getState() != Device.STATE_DISCONNECTED) {
            ShowPrgdlg(context_.getString(R.string.DeviceName), context_.getString(R.string.bt_disconnecting));
        }
        // This only asks the device to stop; the buttons and the saved address are restored later
        // in disconneted(), when the handler receives MSG_STOPED or MSG_DISCONNECTED.
        actdev_.stop();
    }

    /**
     * デバイスとの接続完了
     */
    private void connected() {
        // Swaps the start button for the stop button once the handler receives MSG_CONNECTED.
        stopButton_.setVisibility(View.VISIBLE);
        startButton_.setVisibility(View.GONE);
        stopButton_.setEnabled(true);
    }

    /**
     * Closes the device but keeps actdev_, saves its address in actdev0_ for the next start()
     * comparison, and restores the buttons and spinner for a new search or connection.
     */
    private void disconneted() {
        actdev_.close();
        ClearPrgdlg();
        startButton_.setVisibility(View.VISIBLE);
        stopButton_.setVisibility(View.GONE);
        searchButton_.setEnabled(true);
        spnr_.setEnabled(true);
        if (null == actdev_) {
            actdev0_ = null;
        } else {
            if (null == actdev_.getAddress()) {
                actdev0_ = null;
            } else {
                actdev0_ = actdev_.getAddress();
            }
        }
        startButton_.setEnabled(true);
        Toast.makeText(context_, context_.getString(R.string.bt_disconnect), Toast.LENGTH_SHORT).show();
    }

    /**
     * リソースの解放
     */
    public void dispose() {
        // Discovery and manager searches are cancelled only when a default adapter exists; the
        // active device is closed either way.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
            for( BTManager mgr: bt_ ) {
                mgr.cancel( context_ );
            }
        }
        if (null != actdev_) {
            actdev_.close();
            actdev_ = null;
        }
    }

    private boolean isLocation() {
        // Reports whether fine location permission is granted; hasBluetooth requires it before any
        // search or connection.
        int rslt = PermissionChecker.checkSelfPermission(
                context_,
                Manifest.permission.ACCESS_FINE_LOCATION
        );
        return (rslt == PermissionChecker.PERMISSION_GRANTED);
    }

    private boolean hasBluetooth() {
        boolean  rslt = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns true only when the device has both classic and LE Bluetooth, an adapter exists
        // and is enabled, and fine location is granted. A missing or disabled adapter starts the
        // enable request with request code 1, and missing location shows a toast and asks for the
        // permission. Lacking either feature returns false with nothing shown.
        if(context_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
           context_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (null == adapter) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context_.startActivityForResult(intent, 1);
            } else {
                if (!adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    context_.startActivityForResult(intent, 1);
                } else {
                    if(!isLocation()) {
                        Toast.makeText(context_, R.string.loc_support, Toast.LENGTH_LONG).show();
                        CheckPermission.isPermission(context_,Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        rslt = true;
                    }
                }
            }
        }
        return rslt;
    }

    /***
     * デバイス検出時のイベント
     * @param dev 検出したデバイス
     */
    @Override
    public boolean DeviceReceive(Device dev) {
        // A device already in items_, as judged by equals, is refused and false is returned, so a
        // device reported twice appears once.
        if (items_.contains(dev)) {
            return false;
        }
        // Found devices wait in items_ and are not shown in the spinner until Detected copies
        // them.
        items_.add(dev);
        startButton_.setEnabled(true);
        return true;
    }

    /***
     * マネージャーのデバイス検出完了時のイベント
     */
    @Override
    public void Finish(BTManager source) {
        // Stops the manager that finished, then starts the one at btidx_. With two managers,
        // detect() leaves btidx_ at 1 after starting SPP; SPP's Finish starts LE and leaves 2;
        // LE's Finish sees 2 >= 2, resets the index and posts Detected to the handler's thread.
        source.cancel(context_);
        if (btidx_ < bt_.size()) {
            bt_.get(btidx_++).detect(context_);
        } else {
            btidx_ = 0;
            deviceHandler.post(() -> { Detected(); });
        }
    }

    /**
     * 検出完了時の処理
     */
    private void Detected() {
        // On results, the adapter is refilled from items_, a count toast is sent, and the spinner
        // is opened so the user can pick a device; an empty result only sends MSG_NOTFOUND.
        if (items_.size() > 0) {
            clear();
            for (Device dev : items_) {
                add(dev);
            }
            deviceHandler.obtainMessage(MSG_DETECTED).sendToTarget();
            spnr_.performClick();
        } else {
            deviceHandler.obtainMessage(MSG_NOTFOUND).sendToTarget();
        }
    }

    /**
     * プログレスダイアログの解放
     */
    private void ClearPrgdlg() {
        if (null != prgdlg_) {
            // 表示中の間キャンセルを繰り返す
            while (prgdlg_.isShowing()) {
                prgdlg_.cancel();
            }
            prgdlg_.dismiss();
            prgdlg_ = null;
        }
    }

    /**
     * プログレスダイアログの表示
     * @param title ダイアログタイトル
     * @param msg メッセージ
     */
    private void ShowPrgdlg(String title, String msg) {
        if (null == context_) {
            return;
        }

        // A dialog is shown only while the activity is alive; it cannot be cancelled by the user,
        // so only ClearPrgdlg removes it.
        if (!context_.isDestroyed() && !context_.isFinishing()) {
            ProgressDialog dlg = new ProgressDialog(context_);
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setTitle(title);
            dlg.setMessage(msg);
            dlg.setCancelable(false);
            dlg.show();
            prgdlg_ = dlg;
        }
    }

    /**
     * ハンドラ
     */
    private class DeviceHandler extends Handler {
        /**
         * A weak reference keeps the handler from holding the activity; messages that arrive after
         * it is collected are dropped.
         */
        private final WeakReference<KEWSmart6305Activity> refActivity;
        public DeviceHandler(KEWSmart6305Activity activity) {
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // An exception in any case is caught and discarded, so that message produces no
            // further UI change.
            try {
                KEWSmart6305Activity activity = refActivity.get();
                if (null == activity) {
                    return;
                }
                String title;
                String text;

                switch (msg.what) {
                    // 指定されたデバイスと接続開始
                    case Device.MSG_CONNECTING:
                        ClearPrgdlg();
                        // The connecting dialog is skipped if the device already reports it is
                        // connected.
                        if (actdev_.getState() != Device.STATE_CONNECTED) {
                            title = activity.getString(R.string.DeviceName);
                            text = activity.getString(R.string.bt_connecting);
                            ShowPrgdlg(title, text);
                        }
                        break;
                    // デバイスと接続完了
                    case Device.MSG_CONNECTED:
                        ClearPrgdlg();
                        // For this message, msg.obj must be the connected Device, whose name goes
                        // into the toast.
                        text = activity.getString(R.string.bt_connected, ((Device) msg.obj).getDeviceName());
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        connected();
                        break;
                    // デバイスとの接続中断
                    case Device.MSG_ERR_CONN:
                        text = activity.getString(R.string.bt_connecterr);
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        // After a connection error, cancel() stops the device and shows the
                        // disconnecting dialog if the device is not yet disconnected.
                        cancel();
                        break;
                    // デバイスとの接続解除
                    case Device.MSG_STOPED:
                        disconneted();
                        break;
                    // デバイスとの接続解除中
                    case DeviceManager.MSG_DISCONNECTING:
                        ClearPrgdlg();
                        // Like cancel(), this shows the disconnecting dialog only while the device
                        // is not disconnected.
                        if (actdev_.getState() != Device.STATE_DISCONNECTED) {
                            title = activity.getString(R.string.bt_disconnecting);
                            text = activity.getString(R.string.bt_disconnecting);
                            ShowPrgdlg(title, text);
                        }
                        break;
                    // デバイスとの接続解除完了
                    case DeviceManager.MSG_DISCONNECTED:
                        ClearPrgdlg();
                        text = activity.getString(R.string.bt_disconnect);
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        disconneted();
                        break;
                    // デバイスの検出処理開始
                    case DeviceManager.MSG_DETECTING:
                        title = activity.getString(R.string.bt_search_title);
                        text = activity.getString(R.string.bt_detecting);
                        ClearPrgdlg();
                        ShowPrgdlg(title, text);
                        break;
                    // デバイスの検出成功
                    case DeviceManager.MSG_DETECTED:
                        ClearPrgdlg();
                        // getCount() reflects the devices that Detected added just before it sent
                        // this message.
                        text = activity.getString(R.string.bt_detected, getCount());
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        break;
                    // デバイスの検出失敗
                    case DeviceManager.MSG_NOTFOUND:
                        ClearPrgdlg();
                        text = activity.getString(R.string.bt_notfound);
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        break;
                    case DeviceManager.MSG_NOSUPPORT:
                        text = activity.getString(R.string.bt_nosupport);
                        Toast.makeText(context_, text, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
            }
        }
    }
}
