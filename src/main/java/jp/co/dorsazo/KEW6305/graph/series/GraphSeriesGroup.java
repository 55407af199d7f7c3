package jp.co.dorsazo.KEW6305.graph.series;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Ordered set of categories under one image and caption. Index order is the order add() was called
 * in.
 */
public class GraphSeriesGroup {

	private final ArrayList<GraphSeriesCategory> cats_ = new ArrayList<GraphSeriesCategory>();
	private final Bitmap image_;
	private final String caption_;

	/**
	 * コンストラクタ
	 * @param image_ ビットマップ(グループ)
	 * @param caption_ キャプション(グループ)
	 */
	public GraphSeriesGroup( Bitmap image_, String caption_ ) {
		this.image_ = image_;
		this.caption_ = caption_;
	}
	/**
	 * カテゴリ数を返す
	 * @return カテゴリ数
	 */
	public int getCount() {
		return cats_.size();
	}
	/**
	 * カテゴリをグループに追加する
	 * @param cat カテゴリ
	 */
	public void add( GraphSeriesCategory cat ) {
		cats_.add( cat );
	}
	/**
	 * カテゴリを取得する
	 * @param idx カテゴリインデックス
	 * @return カテゴリ
	 */
	public GraphSeriesCategory getCategory( int idx ) {
		// Throws IndexOutOfBoundsException unless 0 <= idx < getCount().
		return cats_.get(idx);
	}
	/**
	 * カテゴリ配列を取得する
	 * @return カテゴリ配列
	 */
	public GraphSeriesCategory[] getCategory() {
		// Returns a new array on every call, so changing the array does not change the group.
		return cats_.toArray(new GraphSeriesCategory[0]);
	}
	// ビットマップ(グループ)
	public Bitmap getImage() { return image_; }
	// キャプション(グループ)
	public String getCaption() { return caption_; }
}
