/*
 * Shows measurement list items, building each row view once and caching it in backup so later
 * calls hand back the same view. When a cached position is requested along with a recycled view,
 * update() pushes the repository's newest record into every item. New rows get the minimum height
 * passed in and alternating backgrounds.
 */
package jp.co.dorsazo.KEW6305;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import jp.co.dorsazo.KEW6305.model.MeasListItem;
import jp.co.dorsazo.KEW6305.repository.IRecord;
import jp.co.dorsazo.KEW6305.repository.Repository;

public class MeasArrayAdapter extends ArrayAdapter<MeasListItem> {
    private final LayoutInflater inflater_;
    private final Repository repo_;
    private int rowIndex_ = 0;
    private int rowHeight_;

    /**
     * Holds views in the order they were first built; the index matches the position only while
     * positions are first requested in ascending order.
     */
    private ArrayList<View> backup;

    // コンストラクタ
    public MeasArrayAdapter(Context context, LayoutInflater inflater, Repository repo, int height) {
        //context: このアダプタを利用するActivity
        super(context, 0);
        this.inflater_ = inflater;
        this.repo_ = repo;
        this.rowHeight_ = height;
        this.backup = new ArrayList<View>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position already built gets its own view back, whether or not a view is offered for
        // recycling; a recycled view also refreshes every item from the newest record.
        View v = (position < this.backup.size()) ? this.backup.get(position) : null;
        if(null != v && null != convertView) {
            update();
        }
        if (null == v ) {
            // 指定された位置にviewを作成
            v = this.getItem(position).createItemView(position, v, parent, this.inflater_);
            v.setMinimumHeight(this.rowHeight_);
            // 奇数行、偶数行で色を変える
            int color = (1 == position % 2) ? R.drawable.listbg1 : R.drawable.listbg0;
            v.setBackground(this.getContext().getDrawable(color));
            this.backup.add(v);
        }
        return v;
    }

    public void update() {
        int ecnt = repo_.getRecordCount();
        // With no records, rec is null and each item's update receives null.
        IRecord rec = (ecnt > 0) ? repo_.getRecord(ecnt - 1) : null;
        int cnt = getCount();
        for (int i = 0; i < cnt; i++) {
            MeasListItem item = getItem(i);
            item.update(rec);
        }
    }
}
