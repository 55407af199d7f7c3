/*
 * STAND-IN, not part of the app: the phone's radio around the stand-in Meter, as Robolectric
 * shadows. Discovery broadcasts what a real radio sends, the LE scan reports LE meters on the main
 * thread, an RFCOMM socket and a GATT link reach the meter they were opened to.
 */
package jp.co.dorsazo.KEW6305.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;


public class MeterShadows {
	/** How long a classic discovery runs, in milliseconds. */
	static final int DISCOVERY_MS = 1200;

	/** When a classic discovery finds the meters in range, in milliseconds. */
	static final int FOUND_MS = 300;

	/** How long connecting to a meter takes, in milliseconds. */
	static final int CONNECT_MS = 400;

	private static void later(int ms, Runnable r) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				return;
			}
			r.run();
		}, "radio");
		t.setDaemon(true);
		t.start();
	}

	private static void broadcast(String action, BluetoothDevice device) {
		Intent i = new Intent(action);
		if (device != null) i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		@Override
		protected boolean startDiscovery() {
			if (isDiscovering()) return true;
			super.startDiscovery();
			// the radio answers a while after it is asked, as over the air
			later(FOUND_MS, () -> {
				if (!isDiscovering()) return;
				broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
				for (Meter m : Meter.inRange.values()) {
					if (m.classic) broadcast(BluetoothDevice.ACTION_FOUND, m.device);
				}
			});
			later(DISCOVERY_MS, () -> {
				if (isDiscovering()) {
					cancelDiscovery();
					broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
				}
			});
			return true;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject private BluetoothDevice real;

		/** A radio that is off makes no socket. */
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
			BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
			Meter m = Meter.inRange.get(real.getAddress());
			if (m != null && m.classic) {
				m.serve(s);
				// connecting takes a while, as over the air
				shadowOf(s).blockConnect();
				later(CONNECT_MS, () -> shadowOf(s).unblockConnect());
			}
			return s;
		}
	}

	@Implements(BluetoothLeScanner.class)
	public static class Scanner extends ShadowBluetoothLeScanner {
		@Implementation
		@Override
		protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
			super.startScan(filters, settings, callback);
			for (Meter m : Meter.inRange.values()) {
				if (m.classic) continue;
				new Handler(Looper.getMainLooper()).post(() -> {
					if (getScanCallbacks().contains(callback)) {
						callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(m.device, null, -60, 0));
					}
				});
			}
		}
	}

	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		@RealObject private BluetoothGatt real;

		private boolean discovering;
		/** The meter this link reached; it stays with the link. */
		private Meter meter;

		/** The meter's service is reported a while later, on the radio's thread; a closed link reports nothing. */
		@Implementation
		@Override
		protected synchronized boolean discoverServices() {
			if (meter == null) {
				Meter m = Meter.inRange.get(real.getDevice().getAddress());
				if (m == null || m.classic) return false;
				BluetoothGattService s = m.service();
				for (BluetoothGattCharacteristic c : s.getCharacteristics()) allowCharacteristicNotification(c);
				addDiscoverableService(s);
				meter = m;
			}
			if (discovering || isClosed()) return false;
			discovering = true;
			later(CONNECT_MS, () -> {
				synchronized (this) {
					discovering = false;
					if (!isClosed()) super.discoverServices();
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			boolean ok = !isClosed() && super.writeCharacteristic(characteristic);
			if (ok && meter != null) meter.written(real, getGattCallback(), characteristic.getValue());
			return ok;
		}
	}
}
