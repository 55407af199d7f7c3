/*
 * Plots every series of the current category as a coloured polyline in the plot area, using one
 * horizontal step per record. onDraw picks between two modes. ORG1 maps each value into a fixed
 * -1..1 range. Normal mode scales to the data's own rounded range and passes that range to the
 * vertical ruler. drawLines maps values to pixels, marks "OL" values with a cross at the top and
 * leaves gaps for missing values.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesCategory;
import jp.co.dorsazo.KEW6305.graph.series.IGraphSeries;
import jp.co.dorsazo.KEW6305.repository.Repository;

public class GraphPlotter extends GraphWdget {
	/**
	 * 600 steps across the area width, so record 600 falls on the right edge.
	 */
	static int HDIV= 10*60;

	protected GraphPlotter(GraphView owner, GraphVRuler vruler) {
		super(owner);
		vruler_= vruler;
	}
	private final GraphVRuler vruler_;

	private void onDrawNormal(Canvas canvas) {
		int i, j;
		GraphView owner= getOwner();
		GraphSeriesCategory cat= owner.getCategory();
		Repository repo= owner.getRepository();
		int count= repo.getRecordCount();
		float[][] values= new float[cat.getCount()][count];
		float maxV= -Float.MAX_VALUE, minV= Float.MAX_VALUE;
		for (i= 0; i < cat.getCount(); i++) {
			IGraphSeries series= cat.getSeries(i);
			for (j= 0; j < count; j++) {
				String s= (String)repo.getRecord(j).getItem(series.getColumnIndex());
				// Missing values become NaN, which breaks the line, and "OL" becomes
				// Float.MAX_VALUE, which draws as a top cross; neither changes the min/max.
				if (null== s|| s.startsWith("----")) {
					values[i][j]= Float.NaN;
				} else if (s.startsWith("OL")) {
					values[i][j]= Float.MAX_VALUE;
				} else {
					try { 
						values[i][j]= Float.parseFloat(s);
						maxV= maxV< values[i][j]? values[i][j]: maxV;
						minV= values[i][j]< minV? values[i][j]: minV;
					} catch (NumberFormatException e) {
						values[i][j]= Float.NaN;
					}
				}
			}
		}
		float maxR= maxV, minR= minV;
		// maxV < minV holds only when no value parsed, so the ruler gets a NaN range.
		if (maxV< minV) {
			vruler_.setRange(Float.NaN, Float.NaN);
		} else {
			// Adds 20% headroom and rounds away from zero. The range then starts at 0 when all
			// values are positive, ends at 0 when all are negative, and otherwise is symmetric.
			// Example: max 8 and min -3 give 9.7 and -3.7, and the final range is 9.7 to -9.7.
			maxR= roundup((float)(maxV* 1.2));
			minR= roundup((float)(minV* 1.2));
			if (0<= minR) {
				minR= 0f;
			} else if (maxR<= 0) {
				maxR= 0f;
			} else if (maxR< -minR) {
				maxR= -minR;
			} else {
				minR= -maxR;
			}
			vruler_.setRange(maxR, minR);
		}
		Paint p= new Paint();
		p.setAntiAlias(true);
        p.setStrokeWidth(3.0f);
		// Four colours, so the category may hold at most four series.
		int[] colors= {Color.RED, Color.BLUE, Color.WHITE, Color.YELLOW};
		for (i= 0; i < cat.getCount(); i++) {
			p.setColor(colors[i]);
			drawLines(canvas, values[i], maxR, minR, p);
		}
	}

	private void onDrawORG1(Canvas canvas) {
        GraphView owner= getOwner();
        GraphSeriesCategory cat= owner.getCategory();
        Repository repo= owner.getRepository();
        int count= repo.getRecordCount();
        float[][] values= new float[cat.getCount()][count];

        for (int i= 0; i < cat.getCount(); i++) {
            IGraphSeries series= cat.getSeries(i);
            for (int j= 0; j < count; j++) {
                String s= (String)repo.getRecord(j).getItem(series.getColumnIndex());
                if (null== s|| s.startsWith("----")) {
                    values[i][j]= Float.NaN;
                } else if (s.startsWith("OL")) {
                    values[i][j]= Float.NaN;
                } else {
                    try {
                        float t= Float.parseFloat(s);
                        // ゲージ中心を0とする
                        t= 0> t ? Math.abs(t)- 1 : 1- t;
                        if ((t< -1f)|| (1< t)) {
                            values[i][j]= Float.NaN;
                        } else {
                            values[i][j]= t;
                        }
                    } catch (NumberFormatException e) {
                        values[i][j]= Float.NaN;
                    }
                }
            }
        }

        Paint p= new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(3.0f);

        int[] colors= {Color.RED, Color.BLUE, Color.WHITE, Color.YELLOW};
        for (int i= 0; i < cat.getCount(); i++) {
            p.setColor(colors[i]);
            drawLines(canvas, values[i], 1, -1f, p);
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {

        GraphView owner= getOwner();
        GraphSeriesCategory cat= owner.getCategory();

        if (GraphSeriesCategory.GRAPHTYPE_ORG1== cat.getType()) {
            onDrawORG1(canvas);
        } else {
            onDrawNormal(canvas);
        }
    }

    /**
     * Scales |value|*1000 down by tens until it is at most 100, then adds 0.5 and rounds. The
     * result therefore always rises, even for whole numbers. Example: 9.6 becomes 9600, then 960,
     * then 96 with divisor 0.1; round(96.5) gives 97, so the result is 9.7. A value of 0 gives
     * 0.001, so an all-zero series still gets a nonzero range.
     */
    private float roundup(float value) {

        int sign= 0<= value ? 1 : -1;
        float result= value* 1000f* sign;
        float divisor= 0.001f;
        while (100f< result) {
            result/= 10;
            divisor*= 10;
        }
        result= Math.round(result+ 0.5);
        return result* sign* divisor;
    }

    private void drawLines(Canvas canvas, float[] values, float max, float min, Paint p) {

        Rect area= GraphPlotArea.getArea(getOwner());

        float hDev= (float)area.width()/ HDIV;
        // vDev is value units per pixel, and y is measured upward from the bottom. Example: with a
        // height of 400 and a range of 9.7 to -9.7, a value of 0 lands 200 pixels up, in the
        // middle.
        float vDev= (max- min)/ area.height();
        float x= 0f;
        Point tail= null, head= null;

		// A single sample is drawn as a point (or a cross) at the left edge, because no segment
		// can be formed.
		if (1== values.length) {
			if (Float.MAX_VALUE== values[0]) {
				head= new Point(area.left + (int)x, area.top);
				canvas.drawLine(head.x-2, head.y-2, head.x+2, head.y+2, p);
				canvas.drawLine(head.x-2, head.y+2, head.x+2, head.y-2, p);
			} else if (!Float.isNaN(values[0])) {
				float y= (values[0] - min)/vDev;
				head= new Point(area.left + (int)x, area.bottom - (int)y);
			} else {
				head= null;
			}
			if (null!= head) { canvas.drawPoint(head.x, head.y, p); }
			return; 
		}

        for (int i = 0; i < values.length; i++, x+= hDev) {
			if (Float.MAX_VALUE== values[i]) {
				head= new Point(area.left + (int)x, area.top);
				canvas.drawLine(head.x-2, head.y-2, head.x+2, head.y+2, p);
				canvas.drawLine(head.x-2, head.y+2, head.x+2, head.y-2, p);
			} else if (!Float.isNaN(values[i])) {
                float y= (values[i] - min)/vDev;
				head= new Point(area.left + (int)x, area.bottom - (int)y);
			} else {
				head= null;
			}
			// A segment is drawn only between two consecutive plotted samples; a NaN on either
			// side leaves a gap.
			if ((null!= tail)&& (null!= head)) {
                canvas.drawLine(tail.x, tail.y, head.x, head.y, p);
            }
			tail= head; // NULLの場合も含め前回値として保持
        }
    }
}
