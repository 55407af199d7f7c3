/*
 * Draws the vertical ruler: the value of each horizontal grid line, right-aligned in the margin
 * left of the plot area. A plotter sets the range through setRange before onDraw. While either
 * bound is NaN, every label reads ----.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DecimalFormat;

/**
 * 縦軸の目盛: 水平グリッド線の値を左の余白に表示する
 */
public class GraphVRuler extends GraphWdget {
	private float max_= Float.NaN;
	private float min_= Float.NaN;

	public GraphVRuler(GraphView owner) {
		super(owner);
	}

	public void setRange(float max, float min) {
		max_= max;
		min_= min;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect area= GraphPlotArea.getArea(getOwner());

		Paint p= new Paint();
		p.setAntiAlias(true);
		p.setTextSize(20f);
		p.setColor(Color.LTGRAY);
		p.setShadowLayer(1.2f, 1.2f, 1.20f, Color.BLACK);
		// 上端から下端まで VDEV 等分した各線の値
		float vDev= (float)area.height()/ GraphPlotArea.VDEV;
		DecimalFormat df= new DecimalFormat("0.###");
		for (int j= 0; j <= GraphPlotArea.VDEV; j++) {
			String s= "----";
			if (!Float.isNaN(max_)&& !Float.isNaN(min_)) {
				float v= max_- (max_- min_)* j/ GraphPlotArea.VDEV;
				s= df.format(v);
			}
			// ascent() is negative, so subtracting half of it lowers the baseline and centres the
			// text on its line.
			float y= area.top+ vDev* j- p.ascent()/ 2;
			canvas.drawText(s, area.left- p.measureText(s)- 4, y, p);
		}

		super.onDraw(canvas);
	}
}
