/*
 * Tests of the main screen with no meter in range. The first checks the captions, the eight list
 * rows and their units, which buttons are on, and the location request. The second runs on a short
 * screen where the list must scroll. The third checks CheckPermission.isFileAccess with storage
 * granted, half denied, or refused before.
 */
package jp.co.dorsazo.KEW6305;

import android.Manifest;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends App {
	@Test
	public void opensTheMainScreenAndAsksForLocation() throws Exception {
		// Location is not granted, so opening the app asks for it, as the last check shows.
		open("none", false);
		assertEquals("TIME:", text(R.id.l_etimecaption));
		assertEquals("00000:00:00", text(R.id.l_etime));
		assertEquals("CH1", text(R.id.l_CH1));
		// row joins each row's texts with single spaces. Empty texts drop out, so with no reading
		// only labels, units and › remain.
		assertEquals("V f: Hz V ›", row(0));
		assertEquals("A In: A A ›", row(1));
		assertEquals("P W ›", row(2));
		assertEquals("Q var ›", row(3));
		assertEquals("S VA ›", row(4));
		assertEquals("PF ›", row(5));
		assertEquals("WP WP+ WP- Wh ›", row(6));
		assertEquals("WS WS+ WS- VAh ›", row(7));
		assertTrue(a.findViewById(R.id.b_search).isEnabled());
		// Start stays off until a search has found a meter.
		assertFalse(a.findViewById(R.id.tb_start).isEnabled());
		assertTrue(shown(R.id.tb_start));
		assertFalse(shown(R.id.tb_stop));
		assertTrue(shown(R.id.values));
		assertFalse(shown(R.id.graph));
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, asked.requestedPermissions);
	}

	/**
	 * A short screen, so the eight rows don't all fit.
	 */
	@Test
	@Config(qualifiers = "w480dp-h320dp-land-mdpi")
	public void onAShortScreenTheListScrollsToItsLastRowAndEachRowKeepsItsView() throws Exception {
		open("none", true);
		ListView lv = a.findViewById(R.id.listView1);
		// Fewer than eight children means not every row is laid out.
		assertTrue(lv.getChildCount() < 8);
		// asked again for a row it holds, with no view to recycle, as a measure pass may ask
		assertSame(lv.getChildAt(0), lv.getAdapter().getView(0, null, lv));
		// Scrolls four list heights in all; the last row, position 7, must then be visible.
		for (int i = 0; i < 8; i++) lv.scrollListBy(lv.getHeight() / 2);
		assertEquals(7, lv.getLastVisiblePosition());
		// Child indexes count from the first visible row, so PF at position 5 is child 5 minus the
		// first visible position.
		assertEquals("PF ›", row(5 - lv.getFirstVisiblePosition()));
		assertEquals("WS WS+ WS- VAh ›", row(lv.getChildCount() - 1));
	}

	@Test
	public void fileAccessIsGrantedOnlyWithBothPermissions() throws Exception {
		// Location is granted, so only the storage checks differ between cases.
		open("none", true);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(CheckPermission.PermissionResult.GRANTED, CheckPermission.isFileAccess(a));

		shadowOf(a.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With READ granted and WRITE denied, the result is APP_OP and only WRITE is requested.
		assertEquals(CheckPermission.PermissionResult.APP_OP, CheckPermission.isFileAccess(a));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(a).getLastRequestedPermission().requestedPermissions);

		// refused before: the rationale is due and DENIED comes back, READ is asked first
		shadowOf(a.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		assertEquals(CheckPermission.PermissionResult.DENIED, CheckPermission.isFileAccess(a));
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				shadowOf(a).getLastRequestedPermission().requestedPermissions);
	}
}
