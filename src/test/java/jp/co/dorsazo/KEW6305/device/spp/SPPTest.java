/*
 * Tests SPPDevice and SPPManager directly, with the classic meter installed before each test. A
 * link opened but not started closes to STATE_DISCONNECTED. With the adapter off, the link reports
 * MSG_ERR_CONN and ends in STATE_NONE. A cancelled search stops discovering. Messages from the
 * code under test reach the handler, which records each code in said.
 */
package jp.co.dorsazo.KEW6305.device.spp;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dorsazo.KEW6305.device.common.BTManager;
import jp.co.dorsazo.KEW6305.device.common.Device;
import jp.co.dorsazo.KEW6305.device.common.ManagerEventListener;
import jp.co.dorsazo.KEW6305.stubs.Meter;
import jp.co.dorsazo.KEW6305.stubs.MeterShadows;
import jp.co.dorsazo.KEW6305.stubs.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic link and search, with the stand-in classic meter in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MeterShadows.Adapter.class, MeterShadows.Device.class })
public class SPPTest {
	// Every message code the handler received, in arrival order.
	private final List<Integer> said = new ArrayList<>();
	// Bound to the main looper, so said fills only as that looper handles messages.
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			said.add(m.what);
		}
	};

	@Before
	public void inRange() throws Exception {
		// Puts the classic meter in range, under the same name filter that meter() passes to
		// SPPDevice.
		Meter.install(RuntimeEnvironment.getApplication(), "classic", "stubs/readings.csv", "KEW6305");
	}

	private SPPDevice meter() {
		return new SPPDevice(null, "KEW6305_0012", "00:1B:DC:06:30:12", handler, "KEW6305");
	}

	@Test
	public void closingALinkThatWasOpenedButNotStartedReleasesIt() throws Exception {
		SPPDevice d = meter();
		d.open();
		// Polls up to 50 × 100 ms for the link to connect.
		for (int i = 0; i < 50 && d.getState() != Device.STATE_CONNECTED; i++) Start.settle(100);
		assertEquals(Device.STATE_CONNECTED, d.getState());
		d.close();
		assertEquals(Device.STATE_DISCONNECTED, d.getState());
	}

	@Test
	public void aSocketThatCannotBeMadeIsReportedAsAConnectError() throws Exception {
		// With the adapter off, the socket cannot be made.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		SPPDevice d = meter();
		d.open();
		// Waits up to 2 s for MSG_ERR_CONN to arrive.
		for (int i = 0; i < 20 && !said.contains(Device.MSG_ERR_CONN); i++) Start.settle(100);
		assertTrue(said.toString(), said.contains(Device.MSG_ERR_CONN));
		assertEquals(Device.STATE_NONE, d.getState());
	}

	@Test
	public void aCancelledSearchIsNoLongerDiscovering() throws Exception {
		// The listener returns false for each device and does nothing on Finish.
		SPPManager m = new SPPManager(handler, null, new ManagerEventListener() {
			@Override public boolean DeviceReceive(Device dev) { return false; }
			@Override public void Finish(BTManager source) {}
		}, "KEW6305");
		assertTrue(m.detect(RuntimeEnvironment.getApplication()));
		// the search waits for the radio's broadcasts; none is handled until the cancel
		for (int i = 0; i < 100 && !m.isDiscovering(); i++) Thread.sleep(20);
		assertTrue(m.isDiscovering());
		m.cancel(RuntimeEnvironment.getApplication());
		// cancel must clear the discovering flag at once, with no broadcast handled.
		assertFalse(m.isDiscovering());
	}
}
