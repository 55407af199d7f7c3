/*
 * Tests MeasListItem.setMeasValue, which writes a reading into a value view and its SI prefix into
 * a unit view. It runs through a subclass whose abstract methods do nothing. A second test checks
 * that a group with an extra value can be updated before its view exists.
 */
package jp.co.dorsazo.KEW6305.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dorsazo.KEW6305.repository.CSVRecord;
import jp.co.dorsazo.KEW6305.repository.IRecord;

import static org.junit.Assert.assertEquals;

/** How a list row shows a reading: setMeasValue. */
@RunWith(RobolectricTestRunner.class)
public class MeasValueTest {
	private final TextView value = new TextView(RuntimeEnvironment.getApplication());
	private final TextView unit = new TextView(RuntimeEnvironment.getApplication());
	private final MeasListItem item = new MeasListItem() {
		@Override public View createItemView(int position, View view, ViewGroup parent, LayoutInflater inflater) { return null; }
		@Override public void update(IRecord record) {}
	};

	/**
	 * Writes data with the given carry and returns value|unit.
	 */
	private String shown(String data, int carry) {
		item.setMeasValue(value, unit, data, carry);
		return value.getText() + "|" + unit.getText();
	}

	@Test
	public void formatsWithSiPrefixesAndPassesMarksThrough() {
		assertEquals(" 101.6| ", shown("101.678", 4));
		assertEquals(" 5.000| ", shown("5", 4));
		// 12345.678 becomes 12.34, with k in the unit view.
		assertEquals(" 12.34|k", shown("12345.678", 4));
		assertEquals(" 1.235|M", shown("1234567", 4));
		assertEquals("-1.199|k", shown("-1198.7", 4));
		assertEquals(" 1.23858|k", shown("1238.58", 6));
		assertEquals(" 0.00012| ", shown("0.00012", 6));
		assertEquals("----| ", shown("----", 4));
		assertEquals("OL| ", shown("OL", 4));
		// 12a is not a number, so ----. ---- and OL themselves pass through unchanged.
		assertEquals("----| ", shown("12a", 4));
		// a record without the column
		assertEquals("----| ", shown(null, 4));
	}

	@Test
	public void aRowWithAnExtraValueTakesARecordBeforeItsViewIsBuilt() {
		MeasGroup g = new MeasGroup("V", "V");
		g.setEx("f:", new MeasItem("f", 3, 4), "Hz");
		CSVRecord r = new CSVRecord();
		r.parse("2026/12/17,10:00:00,00000:00:01,49.98");
		// The test passes if update does not throw while no view is built.
		g.update(r);
	}
}
