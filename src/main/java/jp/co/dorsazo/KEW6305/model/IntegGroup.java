/*
 * A list row showing two measured values, con and reg, under one caption and unit. createItemView
 * builds the row only when no recycled view is given: it caches the labels in fields, sizes their
 * fonts from the layout weights and fills in the captions. update then writes record values into
 * those cached labels. setCon and setReg must be called before the first createItemView, because
 * both captions are read there unchecked.
 */
package jp.co.dorsazo.KEW6305.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dorsazo.KEW6305.R;
import jp.co.dorsazo.KEW6305.repository.IRecord;

public class IntegGroup extends MeasListItem {

	private MeasItem con_;
	private MeasItem reg_;

	private TextView l_caption_;
	private TextView l_conCaption_;
	private TextView l_conValue_;
	private TextView l_conUnit_;
	private TextView l_regCaption_;
	private TextView l_regValue_;
	private TextView l_regUnit_;
	private TextView l_unit_;
	private TextView l_graph_;

	private String caption_;
	private String unit_;

	public IntegGroup( String caption, String unit ) {
		caption_ = caption;
		unit_ = unit;
	}
	public void setCon( MeasItem con ) { con_ = con; }
	public void setReg( MeasItem reg ) { reg_ = reg; }

	@Override
	public View createItemView( int position, View convertView, ViewGroup parent, LayoutInflater inflater ) {

		// A recycled view is returned as is and no label field is reassigned, so update writes to
		// the labels from this item's earlier inflate, or to none.
		View view = convertView;

		// convertViewがnullの時はレイアウトを生成する
		if ( view == null ) {
			view = inflater.inflate( R.layout.itgval, null );
			l_caption_ = (TextView)view.findViewById(R.id.l_cap0);
			l_conCaption_ = (TextView)view.findViewById(R.id.l_cap1);
			l_conValue_ = (TextView)view.findViewById(R.id.l_val1);
			l_conUnit_ = (TextView)view.findViewById(R.id.l_unit1);
			l_regCaption_ = (TextView)view.findViewById(R.id.l_cap2);
			l_regValue_ = (TextView)view.findViewById(R.id.l_val2);
			l_regUnit_ = (TextView)view.findViewById(R.id.l_unit2);
			l_unit_ = (TextView)view.findViewById(R.id.l_unit);
			l_graph_ = (TextView)view.findViewById(R.id.l_graph);

			// 総重量設定
			float weitotal = 0;
			weitotal += weight(l_caption_);
			weitotal += weight(l_conCaption_);
			weitotal += weight(l_regCaption_);
			weitotal += weight(l_conValue_);
			weitotal += weight(l_regValue_);
			weitotal += weight(l_conUnit_);
			weitotal += weight(l_regUnit_);
			weitotal += weight(l_unit_);
			weitotal += weight(l_graph_);

			optFont(l_caption_, weitotal, 0.75f);
			optFont(l_conCaption_, weitotal, 0.4f);
			optFont(l_regCaption_, weitotal, 0.4f);
			optFont(l_conValue_, weitotal, 0.75f);
			optFont(l_regValue_, weitotal, 0.75f);
			optFont(l_conUnit_, weitotal, 0.5f);
			optFont(l_regUnit_, weitotal, 0.5f);
			optFont(l_unit_, weitotal, 0.5f);
			optFont(l_graph_, weitotal, 1.0f);

			// キャプションと単位をあらかじめ設定
			l_caption_.setText(caption_);
			l_conCaption_.setText(con_.getCaption());
			l_regCaption_.setText(reg_.getCaption());
			// Values and units hold a single space until update supplies a record.
			l_conValue_.setText(" ");
			l_conUnit_.setText(" ");
			l_regValue_.setText(" ");
			l_regUnit_.setText(" ");
			l_unit_.setText(unit_);
		}
		return view;
	}
	// 中身更新
	@Override
	public void update( IRecord record ) {

		// A null record blanks the value and unit labels to a space. setTextNull and setMeasValue
		// skip labels that are still null, as before the first inflate.
		if ( record == null ) {
			setTextNull(l_conValue_);
			setTextNull(l_conUnit_);
			setTextNull(l_regValue_);
			setTextNull(l_regUnit_);
		}
		else {
			// Each set item reads its own column as a string, formats it to its carry digits and
			// writes the 1000-step prefix to its unit label.
			if ( con_ != null ) setMeasValue(l_conValue_, l_conUnit_, (String)record.getItem(con_.getColumnIndex()), con_.getCarry() );
			if ( reg_ != null ) setMeasValue(l_regValue_, l_regUnit_, (String)record.getItem(reg_.getColumnIndex()), reg_.getCarry() );
		}
	}
}
