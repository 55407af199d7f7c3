/*
 * Tests of the search button. Both meters are found once each and listed in the spinner, and the
 * search then ends by itself. Finding none leaves start off. Bluetooth off asks to turn it on, and
 * missing location permission asks for it.
 */
package jp.co.dorsazo.KEW6305;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.co.dorsazo.KEW6305.device.common.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends App {
	/**
	 * Name and address of spinner item i, read from its Device.
	 */
	private String meter(int i) {
		Device d = (Device)((Spinner)a.findViewById(R.id.b_device)).getItemAtPosition(i);
		return d.getDeviceName() + " " + d.getAddress();
	}

	@Test
	public void findsClassicAndLeMetersOnceAndStops() throws Exception {
		open("both", true);
		// tap returns the progress dialog's message while detecting.
		assertEquals(a.getString(R.string.bt_detecting), tap(R.id.b_search));
		assertEquals("2 meter(s) found", ShadowToast.getTextOfLatestToast());
		Spinner sp = a.findViewById(R.id.b_device);
		assertEquals(2, sp.getCount());
		assertEquals("#0012 00:1B:DC:06:30:12", meter(0));
		assertEquals("#0034 E4:5F:01:06:30:34", meter(1));
		assertTrue(a.findViewById(R.id.tb_start).isEnabled());
		// the search is over: nothing starts it again
		int toasts = ShadowToast.shownToastCount();
		// For 12 s no new toast appears, and the adapter is no longer discovering.
		settle(12000);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(2, sp.getCount());
	}

	@Test
	public void findsNone() throws Exception {
		open("none", true);
		tap(R.id.b_search);
		assertEquals(a.getString(R.string.bt_notfound), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((Spinner)a.findViewById(R.id.b_device)).getCount());
		assertFalse(a.findViewById(R.id.tb_start).isEnabled());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() throws Exception {
		open("both", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		tap(R.id.b_search);
		// The app asks the system to turn Bluetooth on instead of searching, so no progress dialog
		// is up.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		assertNull(progress());
	}

	@Test
	public void locationNotGrantedAsksForIt() throws Exception {
		open("both", false);
		// Clears earlier toasts, so the latest one comes from this tap.
		ShadowToast.reset();
		tap(R.id.b_search);
		assertEquals(a.getString(R.string.loc_support), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				shadowOf(a).getLastRequestedPermission().requestedPermissions);
		// No search ran, so the spinner stays empty.
		assertEquals(0, ((Spinner)a.findViewById(R.id.b_device)).getCount());
	}
}
