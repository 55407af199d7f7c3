/*
 * A View that draws the current category by calling each widget's onDraw in a fixed order: plot
 * area, plotter, vertical ruler, horizontal ruler. The plotter gets the same ruler object, so a
 * range it sets is in place when the ruler draws next. Without a category, nothing but the View's
 * own drawing happens.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesCategory;
import jp.co.dorsazo.KEW6305.repository.Repository;

/**
 * グラフ描画ビュー: 描画領域, プロッタ, 縦軸, 横軸の順に描く
 */
public class GraphView extends View {
	private final Repository repo_;
	private GraphSeriesCategory cat_;
	private final GraphVRuler vruler_;
	private final GraphWdget[] widgets_;

	public GraphView(Context context, Repository repo) {
		super(context);
		repo_= repo;
		vruler_= new GraphVRuler(this);
		widgets_= new GraphWdget[] {
				new GraphPlotArea(this), new GraphPlotter(this, vruler_), vruler_, new GraphHRuler(this) };
	}

	public Repository getRepository() {
		return repo_;
	}

	public GraphSeriesCategory getCategory() {
		return cat_;
	}

	public void setCategory(GraphSeriesCategory cat) {
		cat_= cat;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// cat_ stays null until setCategory is called.
		if (cat_== null) {
			return;
		}
		// 範囲を設定しないプロッタ(ORG1)で前のカテゴリの目盛が残らないように
		vruler_.setRange(Float.NaN, Float.NaN);
		for (GraphWdget w : widgets_) {
			w.onDraw(canvas);
		}
	}
}
