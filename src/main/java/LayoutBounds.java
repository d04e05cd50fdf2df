/*
 * Middle band of a DecodeState, between splitSize and splitOffset; with splitSize 20 and
 * splitOffset 70 it starts 20 in and spans 50. Its corner fields are references to the state's
 * front and rear Points, so changes through either are shared.
 */
import java.awt.Point;
import java.awt.Rectangle;

// middle band of a split DecodeState, between splitSize and splitOffset
class LayoutBounds extends Rectangle {
	Point
		topLeft,
		topRight,
		bottomLeft,
		bottomRight,
		midLeft,
		midRight,
		midTop,
		midBottom;

	LayoutBounds(DecodeState state) {
		super(state.x, state.y, state.width, state.height);
		topLeft = state.frontStart;
		topRight = state.frontStartInc;
		bottomLeft = state.frontStep;
		bottomRight = state.frontStepInc;
		midLeft = state.rearStart;
		midRight = state.rearStartInc;
		midTop = state.rearStep;
		midBottom = state.rearStepInc;

		if (!state.flipped) {
			y += state.splitSize;
			height = state.splitOffset - state.splitSize;
		} else {
			x += state.splitSize;
			width = state.splitOffset - state.splitSize;
		}
	}

}
