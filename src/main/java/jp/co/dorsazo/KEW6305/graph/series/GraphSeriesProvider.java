/*
 * Keeps an ordered list of groups of graph categories plus a cursor made of a group index and a
 * category index. Every getter and move resolves the current category through that cursor. Group
 * moves wrap around the list and return to the group's first category. Category moves wrap within
 * the current group. Groups must be added before reset, current or any move: on an empty list get
 * throws, and the modulo steps divide by zero.
 */
package jp.co.dorsazo.KEW6305.graph.series;

import java.util.ArrayList;

public class GraphSeriesProvider {

	private final ArrayList<GraphSeriesGroup> grplst_ = new ArrayList<GraphSeriesGroup>();
	private int actgrp_ = 0;
	private int actcat_ = 0;

	/**
	 * リセット
	 * @return 初期カテゴリ
	 */
	public GraphSeriesCategory reset() {
		actgrp_ = 0;
		actcat_ = 0;
		return grplst_.get(actgrp_).getCategory(actcat_);
	}

	/**
	 * グループの追加
	 * @param grp グループ
	 */
	public void add( GraphSeriesGroup grp ) {
		grplst_.add(grp);
	}

	/**
	 * カレントカテゴリーを取得する
	 * @return カレントカテゴリー
	 */
	public GraphSeriesCategory current() {
		return grplst_.get(actgrp_).getCategory(actcat_);
	}
	/**
	 * カレントカテゴリーを指定する
	 * @param cat カテゴリー
	 * @return 見つかった場合true
	 */
	public boolean current( GraphSeriesCategory cat ) {
		boolean found = false;
		for ( int gi = 0; gi < grplst_.size(); gi++ ) {
			GraphSeriesCategory[] cats = grplst_.get(gi).getCategory();
			for ( int ci = 0; ci < cats.length; ci++ ) {
				// Categories are matched by identity, not equals. The break leaves only the inner
				// loop, so a category held by several groups ends on the last one.
				if ( cat == cats[ci] ) {
					actgrp_ = gi;
					actcat_ = ci;
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * 前のグループ
	 * @return カテゴリ
	 */
	public GraphSeriesCategory prevGroup() {
		// Adding size-1 keeps the dividend non-negative: with 3 groups, index 0 becomes (0+2)%3 =
		// 2.
		actgrp_ = ( actgrp_ + grplst_.size() - 1 ) % grplst_.size();
		actcat_ = 0;
		return grplst_.get(actgrp_).getCategory(actcat_);
	}
	/**
	 * 次のグループ
	 * @return カテゴリ
	 */
	public GraphSeriesCategory nextGroup() {
		actgrp_ = ( actgrp_ + 1 ) % grplst_.size();
		actcat_ = 0;
		return grplst_.get(actgrp_).getCategory(actcat_);
	}
	/**
	 * 前のカテゴリ
	 * @return カテゴリ
	 */
	public GraphSeriesCategory prevCategory() {
		actcat_ = ( actcat_ + grplst_.get(actgrp_).getCount() - 1 ) % grplst_.get(actgrp_).getCount();
		return grplst_.get(actgrp_).getCategory(actcat_);
	}
	/**
	 * 次のカテゴリ
	 * @return カテゴリ
	 */
	public GraphSeriesCategory nextCategory() {
		// With 4 categories, index 3 wraps to (3+1)%4 = 0.
		actcat_ = ( actcat_ + 1 ) % grplst_.get(actgrp_).getCount();
		return grplst_.get(actgrp_).getCategory(actcat_);
	}

	/**
	 * カテゴリのキャプションを返す
	 * @return カテゴリのキャプション
	 */
	public String getCaption() {
		return grplst_.get(actgrp_).getCategory(actcat_).getCaption();
	}

	public GraphSeriesGroup[] getGroup() { return grplst_.toArray(new GraphSeriesGroup[0]); }
	public GraphSeriesCategory[] getCategory() { return grplst_.get(actgrp_).getCategory(); }
}
