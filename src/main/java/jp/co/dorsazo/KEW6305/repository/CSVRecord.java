package jp.co.dorsazo.KEW6305.repository;

import java.util.StringTokenizer;

/**
 * CSV形式のレコードを管理するクラス
 */
public class CSVRecord implements IRecord {
	private String[] items_;

	/* (非 Javadoc)
	 * @see jp.co.dorsazo.KEW6305.repository.IRecord#getItem(int)
	 */
	@Override
	public Object getItem(int colno) {
		if (items_ == null || colno >= items_.length)
			return null;

		return items_[colno];
	}

	/* (非 Javadoc)
	 * @see jp.co.dorsazo.KEW6305.repository.IRecord#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return items_ == null ? 0 : items_.length;
	}

	/* (非 Javadoc)
	 * @see jp.co.dorsazo.KEW6305.repository.IRecord#parse(java.lang.String)
	 */
	@Override
	public boolean parse(String line) {
		// StringTokenizer merges adjacent commas and drops leading or trailing ones, so empty
		// fields vanish and later columns shift: "a,,b" yields 2 items.
		StringTokenizer st = new StringTokenizer(line, ",");
		this.items_ = new String[st.countTokens()];
		for (int i = 0; i < this.items_.length; i++)
			this.items_[i] = st.nextToken();
		return true;
	}
}
