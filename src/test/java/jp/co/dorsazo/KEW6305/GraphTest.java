/*
 * Tests of the graph screen, in four parts. Tapping a list row shows the graph and legend. New
 * records update the legend, and the return bar brings back the list. The vertical ruler's labels
 * are read off the canvas to check the range rules, and the legend's SI prefixes and missing-value
 * marks are checked.
 */
package jp.co.dorsazo.KEW6305;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import jp.co.dorsazo.KEW6305.graph.GraphLegend;
import jp.co.dorsazo.KEW6305.graph.GraphView;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeries;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesCategory;
import jp.co.dorsazo.KEW6305.repository.CSVRecord;
import jp.co.dorsazo.KEW6305.repository.Repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LEGACY mode lets ShadowLegacyCanvas record the text drawn, which ruler reads back.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GraphTest extends App {
	/**
	 * The screen's repository is reached through the GraphView that GraphViewer puts at index 0 of
	 * the graph layout.
	 */
	private Repository repository() {
		return ((GraphView)((LinearLayout)a.findViewById(R.id.graph)).getChildAt(0)).getRepository();
	}

	/**
	 * Joins label, value and unit of legend channel n (0 to 3) with |, so one check covers all
	 * three.
	 */
	private String legend(int n) {
		int[][] ids = { { R.id.lblCH1, R.id.valCH1, R.id.untCH1 }, { R.id.lblCH2, R.id.valCH2, R.id.untCH2 },
				{ R.id.lblCH3, R.id.valCH3, R.id.untCH3 }, { R.id.lblCH4, R.id.valCH4, R.id.untCH4 } };
		return text(ids[n][0]) + "|" + text(ids[n][1]) + "|" + text(ids[n][2]);
	}

	@Test
	public void rowTapShowsTheGraphAndTheReturnBarTheList() throws Exception {
		open("none", true);
		List<String> lines = Files.readAllLines(Paths.get("stubs/readings.csv"));
		// Records go straight into the repository, with no meter connected.
		for (int i = 0; i < 3; i++) repository().addRecord(lines.get(i));
		settle(100);
		// Row 1 is the current row. Row 5, tapped later, is power factor.
		tapRow(1);
		assertTrue(shown(R.id.graph));
		assertFalse(shown(R.id.values));
		assertEquals(a.getString(R.string.Current), text(R.id.l_graphcaption));
		// the newest record's A1 is over range
		assertEquals("A1:|----|A", legend(0));
		assertEquals("A2:| 11.95| A", legend(1));
		assertEquals("In:| 0.517| A", legend(3));
		// The newest record now has A1 in range, so ---- gives way to a number.
		repository().addRecord(lines.get(3));
		settle(100);
		assertEquals("A1:| 12.30| A", legend(0));

		a.findViewById(R.id.ll_return).performClick();
		settle(1200);
		assertTrue(shown(R.id.values));
		assertFalse(shown(R.id.graph));
		// The time label shows the fourth record's elapsed time.
		assertEquals("00000:00:03", text(R.id.l_etime));

		tapRow(5);
		assertEquals(a.getString(R.string.PowerFactor), text(R.id.l_graphcaption));
		// Power factor has no unit, so the unit text is empty after the value.
		assertEquals("PF:| 0.960| ", legend(3));
	}

	/** The vertical ruler's labels, top to bottom, as the graph draws them. */
	private String ruler(GraphSeriesCategory cat, String... values) throws Exception {
		// A repository and view of their own, so only the given values are plotted. Each value
		// becomes the fourth field of a record.
		Repository repo = new Repository(CSVRecord.class, Constants.REC_NUM, new Handler(Looper.getMainLooper()));
		for (String v : values) repo.addRecord("2026/12/17,10:00:00,00000:00:00," + v);
		GraphView view = new GraphView(a, repo);
		view.setCategory(cat);
		// The view needs a size before draw runs onDraw.
		view.layout(0, 0, 700, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		StringBuilder s = new StringBuilder();
		// The first eleven texts drawn are read as the labels, top to bottom, in the order the
		// ruler's loop draws them.
		for (int i = 0; i <= 10; i++) s.append(drawn.getDrawnTextEvent(i).text).append(' ');
		return s.toString().trim();
	}

	@Test
	public void plotterRangeRules() throws Exception {
		open("none", true);
		GraphSeriesCategory cat = new GraphSeriesCategory(null, "V", "V");
		cat.add(new GraphSeries("V1", 3));
		// 1.2 times the data rounded outward; zero kept in range; mixed signs symmetric
		assertEquals("3.9 3.51 3.12 2.73 2.34 1.95 1.56 1.17 0.78 0.39 0", ruler(cat, "3.2", "1.0"));
		assertEquals("0 -0.39 -0.78 -1.17 -1.56 -1.95 -2.34 -2.73 -3.12 -3.51 -3.9", ruler(cat, "-3.2", "-1.0"));
		// With mixed signs, 3.2 sets 3.9 on both sides, giving a step of 0.78. OL takes no part in
		// the range.
		assertEquals("3.9 3.12 2.34 1.56 0.78 0 -0.78 -1.56 -2.34 -3.12 -3.9", ruler(cat, "3.2", "-1.1", "OL"));
		// No number among the values means no range, so every label is ----.
		assertEquals("---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----", ruler(cat, "----", "OL"));
		// the PF gauge sets no range: no numbers of another category
		GraphSeriesCategory pf = new GraphSeriesCategory(null, "PF", "", GraphSeriesCategory.GRAPHTYPE_ORG1);
		pf.add(new GraphSeries("PF", 3));
		assertEquals("---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----", ruler(pf, "0.95", "-0.5"));
	}

	@Test
	public void legendPrefixesAndMissingValues() throws Exception {
		open("none", true);
		// The legend has its own repository but writes into the activity's legend views, which
		// legend(n) reads.
		Repository repo = new Repository(CSVRecord.class, Constants.REC_NUM, new Handler(Looper.getMainLooper()));
		GraphSeriesCategory cat = new GraphSeriesCategory(null, "Active Power", "W");
		for (int i = 0; i < 4; i++) cat.add(new GraphSeries("P" + i, 3 + i));
		GraphLegend legend = new GraphLegend(a, repo);
		legend.setCategory(cat);
		// With no record yet, every value is ---- beside the bare unit.
		assertEquals("P0:|----|W", legend(0));
		repo.addRecord("2026/12/17,10:00:00,00000:00:00,12345.678,-1234567,----,OL");
		legend.updateContents();
		// 12345.678 W shows as 12.34 kW: the prefix moves into the unit text. -1234567 becomes
		// -1.235 MW.
		assertEquals("P0:| 12.34|kW", legend(0));
		assertEquals("P1:|-1.235|MW", legend(1));
		// Both ---- and OL show as ---- in the legend.
		assertEquals("P2:|----|W", legend(2));
		assertEquals("P3:|----|W", legend(3));
		repo.addRecord("2026/12/17,10:00:00,00000:00:00,5,0.25,x,999.9999");
		legend.updateContents();
		assertEquals("P0:| 5.000| W", legend(0));
		assertEquals("P1:| 0.250| W", legend(1));
		// x is not a number, so the value is ----.
		assertEquals("P2:|----|W", legend(2));
		// 999.9999 shows as 1000. with no prefix.
		assertEquals("P3:| 1000.| W", legend(3));
	}
}
