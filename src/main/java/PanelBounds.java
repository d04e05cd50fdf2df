/*
 * One outer band of a DecodeState: layoutToo gives the band up to splitSize with the lead corner
 * points; otherwise the band from splitOffset to the far edge with the trail points, so height 100
 * and splitOffset 70 leave 30.
 */
import java.awt.Point;
import java.awt.Rectangle;

// bounds of one side of a split DecodeState
class PanelBounds extends Rectangle {
	Point
		topLeft,
		topRight,
		bottomLeft,
		bottomRight;

	PanelBounds(DecodeState state, boolean layoutToo) {
		super(state.x, state.y, state.width, state.height);
		if (layoutToo) {
			topLeft = state.topLeft;
			topRight = state.leadStartInc;
			bottomLeft = state.leadStep;
			bottomRight = state.leadStepInc;

			if (!state.flipped) {
				height = state.splitSize;
			} else {
				width = state.splitSize;
			}
		} else {
			topLeft = state.trailStart;
			topRight = state.trailStartInc;
			bottomLeft = state.trailStep;
			bottomRight = state.trailStepInc;

			if (!state.flipped) {
				y += state.splitOffset;
				height -= state.splitOffset;
			} else {
				x += state.splitOffset;
				width -= state.splitOffset;
			}
		}
	}

}
