package jp.co.dorsazo.KEW6305.graph.series;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Ordered list of series shown together under one image, caption and unit. Series keep the order
 * of add(), and duplicates are kept.
 */
public class GraphSeriesCategory {

	/**
	 * Values for type_. The three-argument constructor uses GRAPHTYPE_NORMAL.
	 */
	public final static int GRAPHTYPE_NORMAL = 0;
	public final static int GRAPHTYPE_ORG1   = 1;

	private final String caption_;
	private final String unit_;
	private final ArrayList<IGraphSeries> sers_ = new ArrayList<IGraphSeries>();
	private final Bitmap image_;
	private final int type_;

	/**
	 * コンストラクタ
	 * @param image_ ビットマップ(カテゴリ)
	 * @param caption_ キャプション(カテゴリ)
	 * @param unit_ 単位
	 * @param type_ グラフタイプ
	 */
	public GraphSeriesCategory( Bitmap image_, String caption_, String unit_, int type_ ) {
		this.type_ = type_;
		this.image_ = image_;
		this.caption_ = caption_;
		this.unit_ = unit_;
	}
	/**
	 * コンストラクタ
	 * @param image_ ビットマップ(カテゴリ)
	 * @param caption_ キャプション(カテゴリ)
	 * @param unit_ 単位
	 */
	public GraphSeriesCategory( Bitmap image_, String caption_, String unit_ ) {
		this( image_, caption_, unit_, GRAPHTYPE_NORMAL );
	}
	/**
	 * 系列のカテゴリへの追加
	 * @param ser 系列
	 */
	public void add( IGraphSeries ser ) {
		sers_.add( ser );
	}
	/**
	 * 系列の数を返す
	 */
	public int getCount() {
		return sers_.size();
	}
	/**
	 * 系列の取得
	 * @param idx インデックス
	 * @return 系列実装クラス
	 */
	public IGraphSeries getSeries( int idx ) {
		// Throws IndexOutOfBoundsException unless 0 <= idx < getCount().
		return sers_.get(idx);
	}
	// ビットマップ(カテゴリ)
	public Bitmap getImage() { return image_; }
	// キャプション(カテゴリ)
	public String getCaption() { return caption_; }
	// 単位
	public String getUnit() { return unit_; }
	// グラフタイプ
	public int getType() { return type_; }
}
