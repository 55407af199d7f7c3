/*
 * STAND-IN start, not part of the app: opens KEWSmart6305Activity under Robolectric with the
 * stand-in meters in range and plays the user's taps from the command line (stubs/start). After
 * each tap it prints what the screen shows; at the end it writes a screenshot of the window.
 * CI's test run leaves it out.
 */
package jp.co.dorsazo.KEW6305.stubs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.dorsazo.KEW6305.KEWSmart6305Activity;
import jp.co.dorsazo.KEW6305.R;
import jp.co.dorsazo.KEW6305.device.common.Device;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MeterShadows.Adapter.class, MeterShadows.Device.class, MeterShadows.Scanner.class,
		MeterShadows.Gatt.class }, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private KEWSmart6305Activity a;
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		String taps = System.getProperty("taps", "");
		Meter.install(RuntimeEnvironment.getApplication(), System.getProperty("meters", "both"),
				System.getProperty("readings", "stubs/readings.csv"),
				RuntimeEnvironment.getApplication().getString(R.string.DeviceName));
		ActivityController<KEWSmart6305Activity> c = Robolectric.buildActivity(KEWSmart6305Activity.class).setup();
		a = c.get();
		if (shadowOf(a).getLastRequestedPermission() != null) {
			// the user grants fine location at the prompt
			shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		settle(500);
		show("open");
		for (String tap : taps.split(";")) {
			tap = tap.trim();
			if (tap.isEmpty()) continue;
			String[] w = tap.split("\\s+");
			switch (w[0]) {
				case "search": a.findViewById(R.id.b_search).performClick(); break;
				case "start": a.findViewById(R.id.tb_start).performClick(); break;
				case "stop": a.findViewById(R.id.tb_stop).performClick(); break;
				case "return": a.findViewById(R.id.ll_return).performClick(); break;
				case "pick": ((Spinner)a.findViewById(R.id.b_device)).setSelection(Integer.parseInt(w[1])); break;
				case "row": {
					ListView lv = a.findViewById(R.id.listView1);
					int n = Integer.parseInt(w[1]);
					lv.performItemClick(lv.getChildAt(n - lv.getFirstVisiblePosition()), n, n);
					break;
				}
				case "wait": settle((long)(Double.parseDouble(w[1]) * 1000)); break;
				default: System.out.println("?? unknown tap: " + tap); continue;
			}
			settle(150);
			if (progress() != null) {
				// a dialog stays up while the app works: search, connect, disconnect
				show(tap);
				for (int i = 0; i < 200 && progress() != null; i++) settle(100);
			}
			settle(1350);
			show(tap);
		}
		String shot = System.getProperty("shot", "target/screen.png");
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(shot)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + shot);
		c.pause().stop().destroy();
	}

	/** Real time passes for the app's threads and the main looper's clock alike. */
	public static void settle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The progress dialog on the screen, if any. */
	public static ProgressDialog progress() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing() ? (ProgressDialog)d : null;
	}

	private void show(String tap) {
		System.out.println("=== " + tap);
		lines(a.getWindow().getDecorView());
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
		}
		ProgressDialog d = progress();
		if (d != null) System.out.println("dialog: " + shadowOf(d).getMessage());
		Spinner sp = a.findViewById(R.id.b_device);
		StringBuilder s = new StringBuilder("meters:");
		for (int i = 0; i < sp.getCount(); i++) {
			Device dev = (Device)sp.getItemAtPosition(i);
			s.append(i == sp.getSelectedItemPosition() ? " [" : " ").append(i).append(": ")
					.append(dev.getDeviceName()).append(' ').append(dev.getAddress()).append(i == sp.getSelectedItemPosition() ? "]" : "");
		}
		System.out.println(s);
		System.out.println("buttons: " + button(R.id.b_search, "search") + button(R.id.tb_start, "start") + button(R.id.tb_stop, "stop"));
	}

	private String button(int id, String name) {
		View v = a.findViewById(id);
		return v.isShown() ? name + (v.isEnabled() ? "(enabled) " : "(disabled) ") : "";
	}

	/** One line for each group of texts side by side. */
	private void lines(View v) {
		if (!(v instanceof ViewGroup) || !v.isShown()) return;
		ViewGroup g = (ViewGroup)v;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof TextView && c.isShown()) s.append(((TextView)c).getText()).append(' ');
		}
		if (s.toString().trim().length() > 0) System.out.println("  " + s.toString().trim().replaceAll("\\s+", " "));
		for (int i = 0; i < g.getChildCount(); i++) lines(g.getChildAt(i));
	}
}
