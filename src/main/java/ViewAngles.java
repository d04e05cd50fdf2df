/**
 * Holds the current view orientation and supports conversion from degrees to radians
 */
class ViewAngles {
    /**
     * Multiply degrees by this to get radians; 180 degrees gives pi.
     */
    protected static final float DEG_TO_RAD = (float)Math.PI / 180.0f;

    /**
     * View orientation, horizontal
     */
    float yaw;
    /**
     * View orientation, vertical
     */
    float pitch;
    /**
     * Zoom factor
     */
    float zoom;

	static int sentinel = 0;

    /**
     * The default is yaw 0, pitch 0 and zoom 1.
     */
    ViewAngles() {
        this(0, 0, 1.0f);
    }

    ViewAngles(float horizontalAngle, float verticalAngle, float zoomFactor) {
        yaw = horizontalAngle;
        pitch = verticalAngle;
        zoom = zoomFactor;
    }

    /**
     * Copies the values, so changes to the copy do not affect va.
     */
    ViewAngles(ViewAngles va) {
        this(va.yaw, va.pitch, va.zoom);
    }

    /**
     * Convert the yaw and pitch from degrees to radians
     * @return  a copy with yaw and pitch in radians and the same zoom
     */
    ViewAngles toRadians() {
        // Zoom has no unit and is copied unchanged.
        return new ViewAngles(yaw * DEG_TO_RAD, pitch * DEG_TO_RAD, zoom);
    }
}
