package jp.co.dorsazo.KEW6305.repository;

/**
 * レコードを管理するinterface
 */
public interface IRecord {
	
	/**
	 * レコード内にある項目を返す
	 * @param colno		項目番号
	 * @return			項目
	 */
	public Object getItem(int colno);
	
	/**
	 * レコードの項目数を返す
	 * @return			項目数
	 */
	public int getColumnCount();
	
	/**
	 * 文字列データからレコードを生成し構成する
	 * @param line		文字列データ
	 * @return			true..成功 false..失敗
	 */
	public boolean parse(String line);
}
