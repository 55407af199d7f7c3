package jp.co.dorsazo.KEW6305;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.dorsazo.KEW6305.stubs.Meter;
import jp.co.dorsazo.KEW6305.stubs.MeterShadows;
import jp.co.dorsazo.KEW6305.stubs.Start;

import static org.robolectric.Shadows.shadowOf;

/** The app opened as its user opens it, with the stand-in meters of stubs/ in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MeterShadows.Adapter.class, MeterShadows.Device.class, MeterShadows.Scanner.class,
		MeterShadows.Gatt.class }, qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class App {
	protected ActivityController<KEWSmart6305Activity> app;
	protected KEWSmart6305Activity a;
	protected List<Meter> meters;

	protected void open(String kinds, boolean grantLocation) throws Exception {
		meters = Meter.install(RuntimeEnvironment.getApplication(), kinds, "stubs/readings.csv",
				RuntimeEnvironment.getApplication().getString(R.string.DeviceName));
		if (grantLocation) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		app = Robolectric.buildActivity(KEWSmart6305Activity.class).setup();
		a = app.get();
		settle(100);
	}

	/** Leaves the app as its user does, so no link of this test outlives it. */
	@After
	public void leave() throws Exception {
		if (app != null && !a.isDestroyed()) app.pause().stop().destroy();
		settle(1500);
	}

	protected void settle(long ms) throws InterruptedException {
		Start.settle(ms);
	}

	protected ProgressDialog progress() {
		return Start.progress();
	}

	/** Taps a view and lets the app work until its dialog is gone; gives the dialog's message. */
	protected String tap(int id) throws InterruptedException {
		int before = ShadowDialog.getShownDialogs().size();
		a.findViewById(id).performClick();
		String message = null;
		for (int i = 0; i < 750; i++) {
			settle(20);
			// on a busy machine the dialog may come and go within one step
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int k = before; k < dialogs.size() && message == null; k++) {
				if (dialogs.get(k) instanceof ProgressDialog) message = shadowOf((ProgressDialog)dialogs.get(k)).getMessage().toString();
			}
			if (progress() == null && (message != null || i >= 5)) break;
		}
		return message;
	}

	protected void tapRow(int n) throws InterruptedException {
		ListView lv = a.findViewById(R.id.listView1);
		lv.performItemClick(lv.getChildAt(n), n, n);
		settle(1200);
	}

	/** The texts of list row n, side by side. */
	protected String row(int n) {
		ViewGroup g = (ViewGroup)((ListView)a.findViewById(R.id.listView1)).getChildAt(n);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) s.append(((TextView)g.getChildAt(i)).getText()).append(' ');
		return s.toString().trim().replaceAll("\\s+", " ");
	}

	protected String text(int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	protected boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
