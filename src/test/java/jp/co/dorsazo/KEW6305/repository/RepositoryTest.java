/*
 * Tests Repository and CSVRecord. The repository keeps only the newest records up to its capacity,
 * oldest first, and clear empties it. parse splits a line on commas and keeps empty fields.
 */
package jp.co.dorsazo.KEW6305.repository;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dorsazo.KEW6305.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
	@Test
	public void keepsTheNewest601RecordsOldestFirst() throws Exception {
		Repository repo = new Repository(CSVRecord.class, Constants.REC_NUM, new Handler(Looper.getMainLooper()));
		// 603 records numbered 0 to 602. The capacity is 601, so 0 and 1 are dropped: record 0
		// holds 2 and record 600 holds 602.
		for (int i = 0; i < 603; i++) repo.addRecord("d,t," + i);
		assertEquals(601, repo.getRecordCount());
		assertEquals("2", repo.getRecord(0).getItem(2));
		assertEquals("602", repo.getRecord(600).getItem(2));
		// Past the last record, getRecord returns null.
		assertNull(repo.getRecord(601));
		repo.clear();
		assertEquals(0, repo.getRecordCount());
		repo.addRecord("d,t,x");
		assertEquals("x", repo.getRecord(0).getItem(2));
	}

	@Test
	public void parseSplitsOnCommasAndKeepsEmptyFieldsInTheirColumns() {
		CSVRecord r = new CSVRecord();
		// A record that was never parsed has no columns, and getItem returns null.
		assertEquals(0, r.getColumnCount());
		assertNull(r.getItem(0));
		r.parse("2026/12/17,10:00:00,00000:00:01,----,OL");
		assertEquals(5, r.getColumnCount());
		assertEquals("00000:00:01", r.getItem(2));
		assertEquals("OL", r.getItem(4));
		assertNull(r.getItem(5));
		// Leading, inner and trailing empty fields each keep a column, giving five.
		r.parse(",a,,b,");
		assertEquals(5, r.getColumnCount());
		assertEquals("", r.getItem(0));
		assertEquals("b", r.getItem(3));
	}
}
