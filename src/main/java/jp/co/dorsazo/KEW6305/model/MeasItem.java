package jp.co.dorsazo.KEW6305.model;

import jp.co.dorsazo.KEW6305.graph.series.IGraphSeries;

/**
 * Series that also holds how many digits setMeasValue shows for its value.
 */
public class MeasItem implements IGraphSeries {

	private final String caption_;
	private final int idx_;
	/**
	 * setMeasValue keeps carry+1 characters of the number, the decimal point included.
	 */
	private final int carry_;
	
	/**
	 * コンストラクタ
	 * @param caption_ キャプション
	 * @param idx_ レコードのカラムインデックス
	 * @param carry_ 桁数
	 */
	public MeasItem( String caption_, int idx_, int carry_ ) {

		this.caption_ = caption_;
		this.idx_ = idx_;
		this.carry_ = carry_;
	}
	// 桁数
	public int getCarry() { return carry_; }
	// キャプション
	@Override
	public String getCaption() { return caption_; }
	// レコードカラムインデックス
	@Override
	public int getColumnIndex() { return idx_; }
}
