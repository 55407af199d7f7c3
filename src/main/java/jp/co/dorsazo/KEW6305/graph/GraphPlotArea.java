/*
 * Computes the plot rectangle by insetting fixed margins from the graph view's bounds, and draws
 * it as a black field with a 10 by 10 grid. GraphHRuler and GraphPlotter call getArea as well, so
 * they share this rectangle.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.co.dorsazo.KEW6305.KEWSmart6305Activity;

public class GraphPlotArea extends GraphWdget {
    static final int MARGIN_LEFT  = 64;
    static final int MARGIN_RIGHT = 8;
    static final int MARGIN_TOP   = 8;
    static final int MARGIN_BOTTOM= 48;
    static final int HDEV= 10; //水平方向の分割数
    static final int VDEV= 10; //垂直方向の分割数
    protected GraphPlotArea(GraphView owner) {
		super(owner);
	}
    static Rect getArea(GraphView v) {
    	Rect ret= null;
        // Outside OS_2x the top-left corner comes from getX/getY, which include any view
        // translation; under OS_2x it comes from getLeft/getTop. Right and bottom always come from
        // getRight/getBottom.
        if (KEWSmart6305Activity.getOS()!= KEWSmart6305Activity.OS_2x) {
            ret = new Rect(
            				(int)v.getX()+ MARGIN_LEFT, (int)v.getY()+ MARGIN_TOP, 
            				v.getRight()- MARGIN_RIGHT, v.getBottom()- MARGIN_BOTTOM);
        } else {
        	ret = new Rect(
            		v.getLeft()+ MARGIN_LEFT, v.getTop()+ MARGIN_TOP, 
            		v.getRight()- MARGIN_RIGHT, v.getBottom()- MARGIN_BOTTOM);
        }
        return ret;

    }
	@Override
	protected void onDraw(Canvas canvas) {
        Rect area= getArea(getOwner());

        float x, y;
        float hDev= (float)area.width()/ HDEV;
        float vDev= (float)area.height()/ VDEV;

        Paint p= new Paint();
        p.setAntiAlias(true);

        p.setColor(Color.BLACK);
        canvas.drawRect(area, p);

        p.setColor(Color.rgb(0x44, 0x44, 0x44));
        p.setStrokeWidth(1.0f);

        x= area.left+ hDev;
        // i runs from 1 to 9, giving nine interior vertical lines; the area's edges are not drawn.
        for (int i= 1; i < HDEV; i++, x+= hDev) {
            canvas.drawLine(x, area.top, x, area.bottom, p);
        }
        y= area.top+ vDev;
        // j runs from 0 to 8, giving nine interior horizontal lines starting one division below
        // the top.
        for (int j= 0; j < (VDEV- 1); j++, y+= vDev) {
            canvas.drawLine(area.left, y, area.right, y, p); 
        }

        super.onDraw(canvas);
	}
}
