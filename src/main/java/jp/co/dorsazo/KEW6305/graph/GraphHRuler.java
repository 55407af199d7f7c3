/*
 * Draws date and time labels below the plot area for three records: index 0 at the left, 300 at
 * the centre and 600 at the right. These match the 600 horizontal steps GraphPlotter uses, so each
 * label sits under its record's x position. Placeholders are shown for records that do not exist
 * yet.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.co.dorsazo.KEW6305.repository.Repository;

public class GraphHRuler extends GraphWdget {
	public GraphHRuler(GraphView owner) {
		super(owner);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		GraphView owner= getOwner();
		Repository repo= owner.getRepository();
		int count= repo.getRecordCount();
		String noDate= "----/--/--";
		String leftDate= count>0 ? (String)repo.getRecord(0).getItem(0) : noDate;
		String noTime= "--:--:--";
		String leftTime= count>0 ? (String)repo.getRecord(0).getItem(1) : noTime;
		// 300 < count means index 300 exists, so at least 301 records are needed; the right label
		// likewise needs 601.
		String centerDate= 300<count ? (String)repo.getRecord(300).getItem(0) : noDate;
		String centerTime= 300<count ? (String)repo.getRecord(300).getItem(1) : noTime;
		String rightDate= 600<count ? (String)repo.getRecord(600).getItem(0) : noDate;
		String rightTime= 600<count ? (String)repo.getRecord(600).getItem(1) : noTime;

		Rect area= GraphPlotArea.getArea(owner);

		Paint p= new Paint();
		p.setAntiAlias(true);
		p.setTextSize(24f);
		p.setColor(Color.LTGRAY);
		p.setShadowLayer(1.2f, 1.2f, 1.20f, Color.BLACK);
		// ascent() is negative, so bottom - ascent puts the date one text line below the area, and
		// subtracting it twice puts the time on a second line.
		canvas.drawText(leftDate, area.left, area.bottom- p.ascent(), p);
		canvas.drawText(leftTime, area.left, area.bottom- p.ascent()*2, p);
		// Centred by placing the text half of the leftover width from area.left; the right labels
		// end exactly at area.right.
		canvas.drawText(centerDate, area.left+ (area.width()-p.measureText(centerDate))/2, area.bottom- p.ascent(), p);
		canvas.drawText(centerTime, area.left+ (area.width()-p.measureText(centerTime))/2, area.bottom- p.ascent()*2, p);
		canvas.drawText(rightDate, area.right- p.measureText(rightDate), area.bottom- p.ascent(), p);
		canvas.drawText(rightTime, area.right- p.measureText(rightTime), area.bottom- p.ascent()*2, p);

		super.onDraw(canvas);
	}
}
