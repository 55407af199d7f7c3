package jp.co.dorsazo.KEW6305.graph.series;

/**
 * Immutable series: a caption plus the record column its values are read from.
 */
public class GraphSeries implements IGraphSeries {

	private final String caption_;
	private final int idx_;

	/**
	 * コンストラクタ
	 * @param caption_ キャプション
	 * @param idx_ レコードのカラムインデックス
	 */
	public GraphSeries( String caption_, int idx_ ) {
		this.caption_ = caption_;
		this.idx_ = idx_;
	}

	// キャプション
	@Override
	public String getCaption() { return caption_; }
	// レコードカラムインデックス
	@Override
	public int getColumnIndex() { return idx_; }
}
