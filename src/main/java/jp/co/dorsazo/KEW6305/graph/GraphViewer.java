/*
 * Builds the graph screen. It puts a GraphView first in the graph layout and a legend on the same
 * repository. setActive hands the category to the provider, then gives the provider's current
 * category to both view and legend. update refreshes the legend text and redraws the graph.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.app.Activity;
import android.widget.LinearLayout;

import jp.co.dorsazo.KEW6305.R;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesCategory;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesProvider;
import jp.co.dorsazo.KEW6305.repository.Repository;

/**
 * グラフ画面: main.xml の graph 領域にグラフと凡例を置く
 */
public class GraphViewer {
	private final GraphSeriesProvider provider_;
	private final GraphView view_;
	private final GraphLegend legend_;

	public GraphViewer(Activity activity, GraphSeriesProvider provider, Repository repo) {
		provider_= provider;
		view_= new GraphView(activity, repo);
		LinearLayout area= (LinearLayout)activity.findViewById(R.id.graph);
		// Width 0 with weight 1 lets the graph take the layout's spare width.
		area.addView(view_, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		legend_= new GraphLegend(activity, repo);
	}

	public void setActive(GraphSeriesCategory cat) {
		provider_.current(cat);
		view_.setCategory(provider_.current());
		legend_.setCategory(provider_.current());
	}

	public void update() {
		legend_.updateContents();
		view_.invalidate();
	}
}
