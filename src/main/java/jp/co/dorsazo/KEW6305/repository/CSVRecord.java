package jp.co.dorsazo.KEW6305.repository;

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
		// Empty fields stay as empty items, so each value keeps its column: "a,,b" yields 3 items.
		this.items_ = line.split(",", -1);
		return true;
	}
}
