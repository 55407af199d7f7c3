package jp.co.dorsazo.KEW6305.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;

import jp.co.dorsazo.KEW6305.KEWSmart6305Activity;
import jp.co.dorsazo.KEW6305.repository.IRecord;

/**
 * Base for a list row that builds its view once and then refreshes the values from an IRecord.
 */
public abstract class MeasListItem {

	private Object tag_;

	/**
	 * リニアレイアウトのウェイト取得
	 * @param view 対象ビュー
	 * @return ウェイト
	 */
	protected final float weight( TextView view ) {
		// Throws ClassCastException if the view's layout params are not LinearLayout.LayoutParams.
		return ((LinearLayout.LayoutParams)view.getLayoutParams()).weight;
	}
	/**
	 * フォント最適化
	 * @param view 対象ビュー
	 * @param wtotal 総ウェイト
	 * @param font フォントサイズ
	 */
	protected final void optFont( TextView view, float wtotal, float font ) {
		KEWSmart6305Activity.optFont( view, wtotal, font );
	}

	/**
	 * VFDに合わせたフォーマット
	 * @param data レコードのデータ
	 * @param cut 桁落とし
	 * @return VFDの表記
	 */
	protected final String format( String data, int cut ) {
		if ( data.startsWith("--") ) {
			return data;
		}
		// とりあえず仮
		return "123.4";
	}
	/**
	 * 計測値の設定
	 * @param vtv 値表示
	 * @param utv 単位表示
	 * @param data レコードのデータ
	 * @param carry 表示桁数
	 */
	protected final void setMeasValue( TextView vtv, TextView utv, String data, int carry ) {

		DecimalFormat df;

		Locale.setDefault(Locale.JAPAN);

		df = new DecimalFormat("######.############");

		// A record without this column shows "----", as the graph does.
		if ( data == null )
			data = "----";
		String value = data;
		String unit = " ";

		// 通信エラーか上限オーバーの場合はするーして設定
		if ( data.startsWith("--") || data.startsWith("OL") ) {
		}
		else {
			try {
				String pfx[] = { " ", "k", "M", "G", "T" };

				// Any text Double.parseDouble rejects is shown as "----" with a blank unit.
				double num = Double.parseDouble(data);
				if ( num < 0 )
					value = "-";
				else
					value = " ";
				num = Math.abs(num);

				// 1000単位で接頭辞を決定
				int i = 0;
				// Divides by 1000 until the value is below 1000 or the prefix is T, and i ends as the
				// prefix index.
				// For example, 12345.678 becomes 12.345678 with "k".
				for ( ; i < pfx.length - 1; i++, num/=1000 ) {
					if ( num < 1000 )
						break;
				}

				// Worked example with carry 4: mag is 1000, so 12.345678 rounds to 12.346. That is
				// then cut to 5 characters, "12.34", giving value " 12.34" and unit "k".
				double mag = Math.pow( 10, carry-1 );

				data = Double.toString(Math.round(num*mag)/mag);
				// 指数考慮
				if ( data.contains("E-") )
					data = df.format(Math.round(num*mag)/mag);
				// 桁数に満たない場合は0で埋める
				if ( data.length() <= carry )
					data += "0000000000";
				data = data.substring(0, carry+1);
				value += data;
				unit = pfx[i];
			}
			catch ( NumberFormatException e ) {
				value = "----";
			}
		}
		// 設定
		if ( vtv != null ) vtv.setText(value);
		if ( utv != null ) utv.setText(unit);
	}
	/**
	 * タグを設定する
	 * @param tag タグ
	 */
	public void setTag( Object tag ) { tag_ = tag; }
	/**
	 * タグを返す
	 * @return タグ
	 */
	public Object getTag() { return tag_; }

	/**
	 * Null-safe so that update() can run before createItemView has looked up the views.
	 */
	protected void setTextNull( TextView view ) {
		if ( view != null )
			view.setText(" ");
	}

	public abstract View createItemView( int position, View view, ViewGroup parent, LayoutInflater inflater );
	public abstract void update( IRecord record );
}
