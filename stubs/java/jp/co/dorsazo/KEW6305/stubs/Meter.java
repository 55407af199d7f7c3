/*
 * STAND-IN, not part of the app: a power meter played under Robolectric, since no machine here
 * has a real one. Each Meter is one device in range of the phone, classic (SPP over RFCOMM) or
 * LE (GATT with the ZEAL service). It answers the app's frames as Device.send and
 * Device.receivePacket frame them: "10" and "11" are echoed, "H4" gets the next line of the
 * readings file. MeterShadows plays the phone's radio around it.
 */
package jp.co.dorsazo.KEW6305.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.dorsazo.KEW6305.device.le.LEDevice;

import static org.robolectric.Shadows.shadowOf;

public class Meter {
	static final byte STX = 0x02, ETX = 0x03;
	/** Meters in range, by address. */
	static final Map<String, Meter> inRange = new LinkedHashMap<>();

	public final BluetoothDevice device;
	final boolean classic;
	private final List<String> readings;
	private int next = 0;
	/** Every command the meter was sent, in order. */
	public final List<String> commands = new ArrayList<>();

	private Meter(BluetoothDevice device, boolean classic, List<String> readings) {
		this.device = device;
		this.classic = classic;
		this.readings = readings;
	}

	/**
	 * Turns the phone's Bluetooth on with its classic and LE features and puts meters in range:
	 * kinds is none, classic, le or both. A classic meter is bonded, as the app expects.
	 */
	public static List<Meter> install(Context app, String kinds, String readingsFile, String name) throws IOException {
		inRange.clear();
		List<String> lines = new ArrayList<>();
		for (String l : Files.readAllLines(Paths.get(readingsFile), StandardCharsets.UTF_8)) {
			if (!l.trim().isEmpty()) lines.add(l.trim());
		}
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		List<Meter> meters = new ArrayList<>();
		if (kinds.equals("classic") || kinds.equals("both")) {
			Meter m = add(adapter, "00:1B:DC:06:30:12", name + "_0012", BluetoothDevice.DEVICE_TYPE_CLASSIC, lines);
			bonded.add(m.device);
			meters.add(m);
		}
		if (kinds.equals("le") || kinds.equals("both")) {
			meters.add(add(adapter, "E4:5F:01:06:30:34", name + "_0034", BluetoothDevice.DEVICE_TYPE_LE, lines));
		}
		shadowOf(adapter).setBondedDevices(bonded);
		return meters;
	}

	private static Meter add(BluetoothAdapter adapter, String address, String name, int type, List<String> lines) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		shadowOf(d).setType(type);
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		Meter m = new Meter(d, type == BluetoothDevice.DEVICE_TYPE_CLASSIC, lines);
		inRange.put(address, m);
		return m;
	}

	/** The answer to one frame from the app, or null for a frame the meter does not know. */
	synchronized byte[] answer(byte[] frame) {
		String cmd = new String(frame, StandardCharsets.US_ASCII);
		int at = frame[1] == '1' ? 6 : 4;
		String command = cmd.substring(at, at + 2);
		commands.add(command);
		switch (command) {
			case "10":
			case "11":
				return frame(command, "");
			case "H4":
				String line = readings.get(next);
				next = (next + 1) % readings.size();
				return frame(command, line);
			default:
				return null;
		}
	}

	/** STX, type and length (2 hex digits, or 4 for data), command, data, checksum, ETX. */
	static byte[] frame(String command, String data) {
		boolean wide = !data.isEmpty();
		int len = 1 + (wide ? 4 : 2) + 2 + data.length() + 2;
		String body = (wide ? "1" + String.format("%04X", len) : "0" + String.format("%02X", len)) + command + data;
		int cs = 0;
		for (byte b : body.getBytes(StandardCharsets.US_ASCII)) cs += b;
		String all = (char)STX + body + String.format("%02X", cs & 0xFF) + (char)ETX;
		return all.getBytes(StandardCharsets.US_ASCII);
	}

	/** Collects bytes up to each ETX and hands back the answers. */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	synchronized List<byte[]> receive(byte[] bytes) {
		List<byte[]> out = new ArrayList<>();
		for (byte b : bytes) {
			if (b == STX) pending.reset();
			pending.write(b);
			if (b == ETX) {
				byte[] a = answer(pending.toByteArray());
				pending.reset();
				if (a != null) out.add(a);
			}
		}
		return out;
	}

	/** SPP: serves one RFCOMM socket's streams until the app's side goes away. */
	void serve(BluetoothSocket socket) {
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		Thread t = new Thread(() -> {
			byte[] buf = new byte[256];
			try {
				int n;
				while ((n = fromApp.read(buf)) > 0) {
					byte[] got = new byte[n];
					System.arraycopy(buf, 0, got, 0, n);
					for (byte[] a : receive(got)) {
						toApp.write(a);
						toApp.flush();
					}
				}
			} catch (IOException e) {
				// the app closed its side
			}
		}, "meter-spp");
		t.setDaemon(true);
		t.start();
	}

	/** LE: the meter's GATT service, one of the two the app knows. */
	BluetoothGattService service() {
		BluetoothGattService s = new BluetoothGattService(UUID.fromString(LEDevice.ZEAL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(LEDevice.ZEAL_NORTIFY),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(LEDevice.ZEAL_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(notify);
		s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(LEDevice.ZEAL_WRITE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		return s;
	}

	/** LE: answers what was written with notifications of at most 20 bytes each. */
	void written(BluetoothGatt gatt, BluetoothGattCallback callback, byte[] bytes) {
		List<byte[]> answers = receive(bytes);
		BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString(LEDevice.ZEAL_SERVICE))
				.getCharacteristic(UUID.fromString(LEDevice.ZEAL_NORTIFY));
		Thread t = new Thread(() -> {
			for (byte[] a : answers) {
				for (int i = 0; i < a.length; i += 20) {
					byte[] chunk = new byte[Math.min(20, a.length - i)];
					System.arraycopy(a, i, chunk, 0, chunk.length);
					synchronized (notify) {
						notify.setValue(chunk);
						callback.onCharacteristicChanged(gatt, notify);
					}
				}
			}
		}, "meter-le");
		t.setDaemon(true);
		t.start();
	}
}
