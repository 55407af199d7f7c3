/*
 * A list row for one quantity: a sum value, three channel values and an optional extra value with
 * its own caption and unit. createItemView inflates the row only when no recycled view is given,
 * caching every label in fields, sizing fonts from the summed layout weights and writing the row
 * caption and unit. update then fills values from a record through setMeasValue. Each of the five
 * items is optional, and update skips the labels of any item left unset.
 */
package jp.co.dorsazo.KEW6305.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dorsazo.KEW6305.R;
import jp.co.dorsazo.KEW6305.repository.IRecord;

public class MeasGroup extends MeasListItem {

	private MeasItem ch1_;
	private MeasItem ch2_;
	private MeasItem ch3_;
	private MeasItem ex_;
	private MeasItem sum_;

	private TextView l_caption_;
	private TextView l_exCaption_;
	private TextView l_sumValue_;
	private TextView l_sumUnit_;
	private TextView l_1chValue_;
	private TextView l_1chUnit_;
	private TextView l_2chValue_;
	private TextView l_2chUnit_;
	private TextView l_3chValue_;
	private TextView l_3chUnit_;
	private TextView l_exValue_;
	private TextView l_exUnit_;
	private TextView l_unit_;
	private TextView l_graph_;

	/**
	 * The extra caption and unit default to empty and change only through setEx, which sets
	 * caption, item and unit together.
	 */
	private String captionex_ = "";
	private String unitex_ = "";

	private String caption_;
	private String unit_;

	public MeasGroup( String caption, String unit ) {
		caption_ = caption;
		unit_ = unit;
	}

	public void setSum( MeasItem sum ) { sum_ = sum; }
	public void set1CH( MeasItem ch1 ) { ch1_ = ch1; }
	public void set2CH( MeasItem ch2 ) { ch2_ = ch2; }
	public void set3CH( MeasItem ch3 ) { ch3_ = ch3; }
	public void setEx( String caption, MeasItem ex, String unit ) { captionex_ = caption; ex_ = ex; unitex_ = unit; }

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {

		// A recycled view is returned as is and no label field is reassigned, so update writes to
		// the labels from this item's earlier inflate, or to none.
		View view = convertView;

		// convertViewがnullの時はレイアウトを生成する
		if ( view == null ) {
			view = inflater.inflate( R.layout.mesval, null );
			l_caption_ = (TextView)view.findViewById(R.id.l_cap0);
			l_sumValue_ = (TextView)view.findViewById(R.id.l_val0);
			l_sumUnit_ = (TextView)view.findViewById(R.id.l_unit0);
			l_1chValue_ = (TextView)view.findViewById(R.id.l_val1);
			l_1chUnit_ = (TextView)view.findViewById(R.id.l_unit1);
			l_2chValue_ = (TextView)view.findViewById(R.id.l_val2);
			l_2chUnit_ = (TextView)view.findViewById(R.id.l_unit2);
			l_3chValue_ = (TextView)view.findViewById(R.id.l_val3);
			l_3chUnit_ = (TextView)view.findViewById(R.id.l_unit3);
			l_unit_ = (TextView)view.findViewById(R.id.l_unit);
			l_exCaption_ = (TextView)view.findViewById(R.id.l_cap4);
			l_exValue_ = (TextView)view.findViewById(R.id.l_val4);
			l_exUnit_ = (TextView)view.findViewById(R.id.l_unit4);
			l_graph_ = (TextView)view.findViewById(R.id.l_graph);

			// 総重量設定
			float weitotal = 0;
			weitotal += weight(l_caption_);
			weitotal += weight(l_exCaption_);
			weitotal += weight(l_sumValue_);
			weitotal += weight(l_1chValue_);
			weitotal += weight(l_2chValue_);
			weitotal += weight(l_3chValue_);
			weitotal += weight(l_exValue_);
			weitotal += weight(l_unit_);
			weitotal += weight(l_sumUnit_);
			weitotal += weight(l_1chUnit_);
			weitotal += weight(l_2chUnit_);
			weitotal += weight(l_3chUnit_);
			weitotal += weight(l_exUnit_);
			weitotal += weight(l_graph_);

			optFont(l_caption_, weitotal, 1.0f);
			optFont(l_exCaption_, weitotal, 0.5f);
			optFont(l_sumValue_, weitotal, 1.0f);
			optFont(l_1chValue_, weitotal, 0.75f);
			optFont(l_2chValue_, weitotal, 0.75f);
			optFont(l_3chValue_, weitotal, 0.75f);
			optFont(l_exValue_, weitotal, 0.75f);
			optFont(l_unit_, weitotal, 0.75f);
			optFont(l_sumUnit_, weitotal, 0.75f);
			optFont(l_1chUnit_, weitotal, 0.50f);
			optFont(l_2chUnit_, weitotal, 0.50f);
			optFont(l_3chUnit_, weitotal, 0.50f);
			optFont(l_exUnit_, weitotal, 0.50f);
			optFont(l_graph_, weitotal, 1.0f);

			// キャプションと単位をあらかじめ設定
			l_caption_.setText(caption_);
			l_unit_.setText(unit_);
			l_sumValue_.setText("");
			l_sumUnit_.setText("");
			l_1chValue_.setText("");
			l_1chUnit_.setText("");
			l_2chValue_.setText("");
			l_2chUnit_.setText("");
			l_3chValue_.setText("");
			l_3chUnit_.setText("");
			l_exValue_.setText("");
			// 設定されなければ固定は非表示とする
			if ( ex_ == null ) {
				l_exCaption_.setText("");
				l_exUnit_.setText("");
			}
			else {
				l_exCaption_.setText(captionex_);
				l_exUnit_.setText(" "+unitex_);
			}

		}
		return view;
	}
	// 中身更新
	@Override
	public void update( IRecord record ) {

		if ( record == null ) {
			setTextNull(l_sumValue_);
			setTextNull(l_sumUnit_);
			setTextNull(l_1chValue_);
			setTextNull(l_1chUnit_);
			setTextNull(l_2chValue_);
			setTextNull(l_2chUnit_);
			setTextNull(l_3chValue_);
			setTextNull(l_3chUnit_);
			setTextNull(l_exValue_);
			// On a null record the extra unit is reset to a space plus unitex_ even without an
			// extra item; in that case unitex_ is empty and a single space shows.
			if ( l_exUnit_ != null ) l_exUnit_.setText(" "+unitex_);
		}
		else {
			// Each set item reads its column as a string, rounds it to its carry digits and writes
			// the value plus a 1000-step prefix.
			if ( sum_ != null ) setMeasValue(l_sumValue_, l_sumUnit_, (String)record.getItem(sum_.getColumnIndex()), sum_.getCarry() );
			if ( ch1_ != null ) setMeasValue(l_1chValue_, l_1chUnit_, (String)record.getItem(ch1_.getColumnIndex()), ch1_.getCarry() );
			if ( ch2_ != null ) setMeasValue(l_2chValue_, l_2chUnit_, (String)record.getItem(ch2_.getColumnIndex()), ch2_.getCarry() );
			if ( ch3_ != null ) setMeasValue(l_3chValue_, l_3chUnit_, (String)record.getItem(ch3_.getColumnIndex()), ch3_.getCarry() );
			if ( ex_ != null ) {
				setMeasValue(l_exValue_, l_exUnit_, (String)record.getItem(ex_.getColumnIndex()), ex_.getCarry() );
				// setMeasValue leaves only the prefix in the unit label, so unitex_ is appended
				// after it. A value of 12345 with unitex_ "V" reads "kV", while error or overload
				// data keeps the space and reads " V".
				if ( l_exUnit_ != null ) l_exUnit_.setText(l_exUnit_.getText()+unitex_);
			}
		}
	}
}
