package jp.co.dorsazo.KEW6305.repository;

import android.os.Handler;

/**
 * レコードのデータベースクラス
 */
public class Repository {
	public static final int MSG_UPDATE		= 1;

	private final Handler	hdr_;
	private int				n_;
	private int				w_;
	private IRecord[] recs_;

	/**
	 * コンストラクタ
	 * @param rec_class		レコードのクラス
	 * @param n				レコード数
	 * @param hdr			ハンドラオブジェクト
	 */
	public Repository(Class<?> rec_class, int n, Handler hdr) throws InstantiationException, IllegalAccessException {
		hdr_ = hdr;
		recs_ = new IRecord[n];
		for (int i = 0; i < n; i++) {
			recs_[i] = (IRecord)(rec_class.newInstance());
		}
		clear();
	}
	
	/**
	 * 格納しているレコードを削除して、初期化する
	 */
	public synchronized void clear() {
		n_ = 0;
		w_ = 0;
	}
	
	/**
	 * レコードを追加する
	 * @param line		文字列レコード
	 */
	public synchronized void addRecord(String line) {
		// A line the record cannot parse is not stored.
		if (!recs_[w_].parse(line))
			return;
		// Wrapping to slot 0 means a full buffer overwrites its oldest record.
		w_ = (w_ + 1) % recs_.length;
		if (n_ < recs_.length)
			n_++;
		
		hdr_.obtainMessage(MSG_UPDATE).sendToTarget();
	}
	
	/**
	 * 格納しているレコードの個数を返す
	 * @return		格納しているレコードの個数
	 */
	public synchronized int getRecordCount() {
		return n_;
	}
	
	/**
	 * 指定したインデックスにあるレコードを返す
	 * @param idx	インデックス
	 * @return		レコード
	 */
	public synchronized IRecord getRecord(int idx) {
		// Index 0 is always the oldest record. Once the buffer is full, the oldest sits at w_:
		// with capacity 3, four adds leave w_ at 1, so idx 0 reads slot 1.
		if (n_ <= idx)
			return null;
		else
			return recs_[recs_.length == n_ ? (w_ + idx) % recs_.length : idx];
	}

}
