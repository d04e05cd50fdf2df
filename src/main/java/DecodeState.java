/*
 * Holds a rectangle with corner points and start and step points that PanelBounds and LayoutBounds
 * read to cut it into three bands: up to splitSize, from splitSize to splitOffset, and from
 * splitOffset to the far edge, along y or, when flipped, along x.
 */
import java.awt.Point;
import java.awt.Rectangle;

/**
 *  rectangle split into bands at splitSize and splitOffset
 */
class DecodeState extends Rectangle {
	static final boolean ENABLED = true, DISABLED = false;

	/**
	 * Each FLAG is a single bit and each MASK ORs two of them, the suffix being their sum, for
	 * example MASK_40 is 32 | 8.
	 */
	static final int
		MODE_NONE = 0,
		MODE_ONE = 1,
		MODE_TWO = 2,
		FLAG_32 = 1 << 5,
		FLAG_16 = 1 << 4,
		FLAG_8 = 1 << 3,
		FLAG_4 = 1 << 2,
		MASK_48 = FLAG_32 | FLAG_16,
		MASK_40 = FLAG_32 | FLAG_8,
		MASK_36 = FLAG_32 | FLAG_4,
		MASK_24 = FLAG_16 | FLAG_8,
		MASK_20 = FLAG_16 | FLAG_4,
		MASK_12 = FLAG_8 | FLAG_4;

	IntPoint
		topLeft,
		topRight,
		bottomLeft;

	IntPoint
		bottomRight,
		entry,
		entryBack,
		entryAhead,
		exit,
		exitBack,
		exitAhead;

	Point
		leadStartInc = new Point(0, 0),
		frontStartInc = new Point(0, 0),
		rearStartInc = new Point(0, 0),
		trailStartInc = new Point(0, 0),
		frontStart = new Point(0, 0),
		rearStart = new Point(0, 0),
		trailStart = new Point(0, 0),
		leadStep = new Point(0, 0),
		frontStep = new Point(0, 0),
		rearStep = new Point(0, 0),
		trailStep = new Point(0, 0),
		leadStepInc = new Point(0, 0),
		frontStepInc = new Point(0, 0),
		rearStepInc = new Point(0, 0),
		trailStepInc = new Point(0, 0);

	// split positions, along y or along x when flipped
	int
		splitSize = 0,
		splitOffset = 0,
		splitFlag = 0;
	boolean flipped = false;

	DecodeState() {
		super(0, 0, 0, 0);

		if (ViewAngles.sentinel != 0) {
			ImageCanvas.enabled = !ImageCanvas.enabled;
		}
	}

}
