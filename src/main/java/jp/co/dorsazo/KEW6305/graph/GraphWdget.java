/*
 * Base of the parts drawn on a GraphView: each keeps its owner, and onDraw draws nothing.
 */
package jp.co.dorsazo.KEW6305.graph;

import android.graphics.Canvas;

/**
 * GraphView に描かれる部品の基底
 */
public class GraphWdget {
	private final GraphView owner_;

	public GraphWdget(GraphView owner) {
		owner_= owner;
	}

	public GraphView getOwner() {
		return owner_;
	}

	protected void onDraw(Canvas canvas) {
	}
}
