/*
 * A graph series: caption plus the record column holding its values.
 */
package jp.co.dorsazo.KEW6305.graph.series;

public interface IGraphSeries {
	// キャプション
	public String getCaption();
	// レコードカラムインデックス
	public int getColumnIndex();
}
