/** Float point x and y */
class FloatPoint {
	float
		fx,
		fy;

	/**
	 * Stores the coordinates as given, without rounding.
	 */
	FloatPoint(float x, float y) {
		fx = x;
		fy = y;
	}

}
