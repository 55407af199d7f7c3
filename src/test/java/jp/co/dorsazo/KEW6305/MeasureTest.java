/*
 * Measurement tests with a classic (SPP) and an LE meter in range. The usual path is search, pick
 * a meter in the spinner, start, wait for readings, stop. Each run checks the screen, the toasts
 * and the commands the meter received. Other tests cover restarting, picking a meter, and ending
 * the LE link after a late service discovery or when the app is left.
 */
package jp.co.dorsazo.KEW6305;

import android.bluetooth.BluetoothGatt;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import jp.co.dorsazo.KEW6305.graph.GraphView;
import jp.co.dorsazo.KEW6305.repository.Repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeasureTest extends App {
	/**
	 * Selects meter n in the device spinner and gives the app time to act on it.
	 */
	private void pick(int n) throws Exception {
		((Spinner)a.findViewById(R.id.b_device)).setSelection(n);
		settle(300);
	}

	/**
	 * The screen's repository, reached through the GraphView at index 0 of the graph layout.
	 */
	private Repository repository() {
		return ((GraphView)((LinearLayout)a.findViewById(R.id.graph)).getChildAt(0)).getRepository();
	}

	/** Starts, sees two or more readings on the screen, stops; gives the meter's commands. */
	private List<String> measure(int meter, String name) throws Exception {
		pick(meter);
		// tap returns the progress dialog's message while connecting.
		assertEquals(a.getString(R.string.bt_connecting), tap(R.id.tb_start));
		assertEquals(name + " connected", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(R.id.tb_stop));
		assertFalse(shown(R.id.tb_start));
		assertFalse(a.findViewById(R.id.b_search).isEnabled());
		int from = repository().getRecordCount();
		// Waits at most 40 × 250 ms = 10 s for two new records.
		for (int i = 0; i < 40 && repository().getRecordCount() < from + 2; i++) settle(250);
		String time = text(R.id.l_etime);
		int line = Integer.parseInt(time.substring(time.length() - 2));
		assertTrue(time, line >= 1);
		String[] rec = Files.readAllLines(Paths.get("stubs/readings.csv")).get(line).split(",");
		// Row 0 must begin with the first five characters of that line's fields 3 and 4.
		assertTrue(row(0), row(0).startsWith("V " + rec[3].substring(0, 5) + " " + rec[4].substring(0, 5)));
		// Power shows one digit, a point and three decimals, with the k prefix.
		assertTrue(row(2), row(2).matches("P \\d\\.\\d{3} k .* W ›"));

		assertEquals(a.getString(R.string.bt_disconnecting), tap(R.id.tb_stop));
		assertEquals(a.getString(R.string.bt_disconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(R.id.tb_start));
		assertFalse(shown(R.id.tb_stop));
		assertTrue(a.findViewById(R.id.b_search).isEnabled());
		List<String> commands = meters.get(meter).commands;
		// Start sends 10 and then H4; stop ends with 11.
		assertEquals("10", commands.get(0));
		assertEquals("H4", commands.get(1));
		assertEquals("11", commands.get(commands.size() - 1));
		return commands;
	}

	@Test
	public void measuresOverSpp() throws Exception {
		open("both", true);
		tap(R.id.b_search);
		measure(0, "#0012");
	}

	@Test
	public void measuresOverLe() throws Exception {
		open("both", true);
		tap(R.id.b_search);
		measure(1, "#0034");
	}

	@Test
	public void startingAgainKeepsTheReadingsOfTheSameMeterOnly() throws Exception {
		open("both", true);
		tap(R.id.b_search);
		measure(0, "#0012");
		// Count after one run; starting the same meter again must add to it.
		int first = repository().getRecordCount();
		measure(0, "#0012");
		int again = repository().getRecordCount();
		assertTrue(first + " then " + again, again > first);
		pick(1);
		tap(R.id.tb_start);
		// Starting the other meter leaves fewer records than after the first run.
		assertTrue(repository().getRecordCount() < first);
		tap(R.id.tb_stop);
	}

	@Test
	public void startOpensThePickedMeterEvenWhenTheSpinnerMeasuresTheOthers() throws Exception {
		open("both", true);
		tap(R.id.b_search);
		pick(0);
		// measured to fit its widest meter, as a spinner that wraps its content is
		((Spinner)a.findViewById(R.id.b_device)).measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		tap(R.id.tb_start);
		// The toast names #0012, the meter at position 0 that was picked.
		assertEquals("#0012 connected", ShadowToast.getTextOfLatestToast());
		tap(R.id.tb_stop);
	}

	/** The LE meter alone in range, found, started and read once. */
	private void measuringOverLe() throws Exception {
		open("le", true);
		tap(R.id.b_search);
		tap(R.id.tb_start);
		// Waits up to 10 s for the first record.
		for (int i = 0; i < 40 && repository().getRecordCount() < 1; i++) settle(250);
	}

	@Test
	public void aLateServiceDiscoveryAfterStopDoesNotBringTheLinkBack() throws Exception {
		measuringOverLe();
		// The first GATT link the app opened to the LE meter.
		BluetoothGatt gatt = shadowOf(meters.get(0).device).getBluetoothGatts().get(0);
		a.findViewById(R.id.tb_stop).performClick();
		// Delivers service discovery after stop was clicked, as a late answer from the radio
		// would.
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		for (int i = 0; i < 40 && shown(R.id.tb_stop); i++) settle(250);
		settle(2000);
		List<String> commands = meters.get(0).commands;
		// The last command is still 11, so no new start went out.
		assertEquals("11", commands.get(commands.size() - 1));
		assertTrue(shown(R.id.tb_start));
	}

	@Test
	public void leavingTheAppStopsTheMeasurementAndClosesTheLink() throws Exception {
		measuringOverLe();
		// Only pause and stop: destroy comes after the checks, so the link must close without it.
		app.pause().stop();
		for (int i = 0; i < 40 && shown(R.id.tb_stop); i++) settle(250);
		assertEquals(a.getString(R.string.bt_disconnect), ShadowToast.getTextOfLatestToast());
		List<String> commands = meters.get(0).commands;
		assertEquals("11", commands.get(commands.size() - 1));
		BluetoothGatt gatt = shadowOf(meters.get(0).device).getBluetoothGatts().get(0);
		assertTrue(((ShadowBluetoothGatt)Shadow.extract(gatt)).isClosed());
		app.destroy();
	}
}
