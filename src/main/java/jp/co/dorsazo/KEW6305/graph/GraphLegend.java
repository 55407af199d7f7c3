/*
 * Shows the latest value of each series in the selected category in a four-row legend table, with
 * a k/M/G/T suffix. setCategory stores the category and calls updateContents, which reads the last
 * repository record. Rows not used by the category are blanked.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.app.Activity;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.co.dorsazo.KEW6305.R;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesCategory;
import jp.co.dorsazo.KEW6305.repository.Repository;

public class GraphLegend {

	/**
	 * Binds one legend row's label, value and unit TextViews, looked up by resource id.
	 */
	private class Row {
		private final Activity parent_;
		private final TextView lbl, val, unt;
		Row(Activity parent, int label, int value, int unit) {
			this.parent_= parent;
			lbl= (TextView)parent.findViewById(label);
			val= (TextView)parent.findViewById(value);
			unt= (TextView)parent.findViewById(unit);
		}
		void setValue(String label, String value, String unit) {
			this.lbl.setText(label);
			this.val.setText(value);
			this.unt.setText(unit);
		}
	}
	
	private final Activity parent_;
	private TableLayout tb;
	private final Repository repo_;
	private Row[] rows_= new Row[4];
	private GraphSeriesCategory cat_;
	public GraphLegend(Activity parent, Repository repo) {
		parent_= parent;
		repo_= repo;
		rows_[0]= new Row(parent, R.id.lblCH1, R.id.valCH1, R.id.untCH1);
		rows_[1]= new Row(parent, R.id.lblCH2, R.id.valCH2, R.id.untCH2);
		rows_[2]= new Row(parent, R.id.lblCH3, R.id.valCH3, R.id.untCH3);
		rows_[3]= new Row(parent, R.id.lblCH4, R.id.valCH4, R.id.untCH4);
		tb= (TableLayout)parent.findViewById(R.id.tableLayout1);
	}
	public void updateContents() {
		int i;
		if (cat_!= null) {
			((TextView)parent_.findViewById(R.id.l_graphcaption)).setText(cat_.getCaption());
			int count= repo_.getRecordCount();
			if (0<count) {
				// The category's series count must not exceed the four rows in rows_.
				for (i= 0; i < cat_.getCount(); i++) {
					String display= "";
					String dispSuffix= "";
					String s= (String)repo_.getRecord(count- 1).getItem(cat_.getSeries(i).getColumnIndex());
					// Missing values, "----" values and "OL" values all show as "----" with no
					// suffix.
					if (null== s|| s.startsWith("----")) {
						display= "----";
					} else if (s.startsWith("OL")) {
						display= "----";
					} else {
						try { 
							String[] suffix= {" ", "k", "M", "G", "T",};
							double value= Double.parseDouble(s);
							String sign= value< 0 ? "-" : " ";
							int power= 0;
							double tmp= Math.abs(value);
							// Divides by 1000 until the magnitude is below 1000, stopping at the
							// last suffix "T" even if it is still larger.
							for (; power < suffix.length - 1; power++, tmp/= 1000) {
								if (tmp< 1000) { 
									break;
								}
							}
							double factor= Math.pow(10, 3);
							double rounded= Math.round(tmp* factor)/ factor;
							String rounded_s= Double.toString(rounded);
							// Padding short strings keeps substring(0, 5) in range. Example: 5
							// gives "5.0", which is padded and cut to "5.000". Example: 12345.678
							// becomes 12.346 with suffix "k", which is cut to "12.34".
							if (rounded_s.length()<= 4) { rounded_s+= "0000000000"; }
							display= sign + rounded_s.substring(0, 5);
							dispSuffix= suffix[power];
						} catch (NumberFormatException e) {
							display= "----";
						}
					}
					rows_[i].setValue(cat_.getSeries(i).getCaption()+ ":", display, dispSuffix+ cat_.getUnit());
				}
			} else {
				for (i= 0; i < cat_.getCount(); i++) {
					rows_[i].setValue(cat_.getSeries(i).getCaption()+ ":", "----", cat_.getUnit());
				}
			}
		} else {
			// With no category, i starts at 0, so the loop below blanks all four rows.
			i= 0;
		}
		// 使用しない行を空欄にする
		for (; i < rows_.length; i++) {
			rows_[i].setValue(" ", " ", " ");
		}
}
	public void setCategory(GraphSeriesCategory cat) {
		cat_= cat;
		updateContents();
	}
}
