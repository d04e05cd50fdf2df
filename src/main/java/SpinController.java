import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Class that controls the "spin" mode of the panorama viewer applet. Moves the
 * view from mouse or keyboard input and animates the view when spinning
 */
class SpinController {
    final private static int MIN_TICK_MS = 50;
    final private static int SPIN_RAMP_MS = 500;
    final private static float EDGE_FRACTION = 0.18f;
    final private static float MIN_ANGLE_STEP = .001f;

    final private static int STATE_IDLE = 0;
    final private static int STATE_DRAG = 1;
    final private static int STATE_KEY = 2;
    final private static int STATE_SPIN = 3;

    private float spinDirection;
    private float latitudeLimit;
    private boolean flat;
    private int state;
    private IpixViewer viewer;
    private long stateStartTime;
    private static boolean isMacOrLegacyWindows = false;
    static {
        // Reading os.name throws if the property is absent, because equalsIgnoreCase is called on
        // null.
        String osName = System.getProperty("os.name");
        isMacOrLegacyWindows = (osName.equalsIgnoreCase("Mac OS") ||
            osName.equalsIgnoreCase("Windows 3.1"));
    }

    private Rectangle hotZone = new Rectangle(0, 0, 0, 0);
    private Point center = new Point(0, 0);
    private Point cursor = new Point(0, 0);
    private Point dragOrigin = new Point(0, 0);

    /**
     * Last key pressed
     */
    private int keyCode = 0;
    /**
     * Key that drives the movement while held
     */
    private int pendingKey = 0;

    /**
     * Parent frame that holds the viewer (for setting the cursor mainly)
     */
    private Frame frame = null;

    /**
     * Last set cursor type
     */
    private int cursorType = 0;

    /**
     * Running average of frame rendering times, in microseconds
     */
    private long averageFrameMicros = 1000L * 33;

    /**
     * Last frame rendering time, in microseconds
     */
    private long lastFrameMicros = 0;

    /**
     * Instantiate and initialize the spin controller
     * @param vIn the viewer to control
     */
    SpinController(IpixViewer vIn) {
        viewer = vIn;
        String param = viewer.getParameter("Spin");
        if (param != null) {
            if (param.equalsIgnoreCase("on")) {
                setState(STATE_SPIN);
            }
            if (param.equalsIgnoreCase("flat")) {
                flat = true;
                setState(STATE_SPIN);
            }
        }
        // This sets the vertical spin rate and direction; resize may flip its sign.
        spinDirection = 1.1f;
        resize(viewer.size());

        // Find the frame that (indirectly) contains this viewer
        Component c = viewer.getParent();
        // The frame is left null when no Frame ancestor exists, so updateCursor would then throw.
        while (c != null) {
            if (c instanceof Frame) {
                frame = (Frame)c;
                break;
            }
            c = c.getParent();
        }
    }

    /**
       * Handle a mouse button release
       * @param x the horizontal view coordinate when the user releases the mouse button
       * @param y the vertical view coordinate when the user releases the mouse button
       */
    void onMouseUp(int x, int y) {
        updateCursor(x, y);
        setState(STATE_IDLE);
    }

    /**
       * Track the pointer position and update the cursor shape
       * @param x the horizontal view coordinate of the pointer
       * @param y the vertical view coordinate of the pointer
       */
    void updateCursor(int x, int y) {
        Rectangle bounds = viewer.bounds();
        cursor.x = MathUtil.clampInt(x, bounds.x, bounds.x + bounds.width);
        cursor.y = MathUtil.clampInt(y, bounds.y, bounds.y + bounds.height);
        // While dragging, the cursor shape follows where the drag began, not where the pointer is
        // now.
        Point test = (getState() == STATE_DRAG) ? dragOrigin : cursor;
        int cursorType = Frame.MOVE_CURSOR;
        if (hotZone.inside(test.x, test.y)) {
            // This tests the raw y and not the clamped cursor.y.
            cursorType = (y <= center.y) ? Frame.NE_RESIZE_CURSOR : Frame.SE_RESIZE_CURSOR;
        }
        if (this.cursorType != cursorType) {
            frame.setCursor(this.cursorType = cursorType);
        }
    }

    /**
     * Update the viewer, then sleep to pace the frames
     * @throws InterruptedException thrown from Thread's sleep
     */
    public void tick() throws InterruptedException {
        long frameStart = System.currentTimeMillis();
        boolean updated = updateOrientation();
        long frameEnd = System.currentTimeMillis();

        if (updated) {
            // Running average over about 50 frames, ignoring outliers
            long frameMicros = Math.max(frameEnd - frameStart, 10) * 1000;
            if ((frameMicros < averageFrameMicros * 2) ||
                 (frameMicros < lastFrameMicros * 2)) {
                // Exponential average with a weight of 1/50, for example (10000 + 49 * 33000) / 50
                // = 32540.
                averageFrameMicros = (frameMicros + (50 - 1) * averageFrameMicros) / 50;
            }
            lastFrameMicros = frameMicros;
        }

        if (isMacOrLegacyWindows || (getState() == STATE_IDLE)) {
            // This sleeps to make each tick at least 50 ms long, and always at least 1 ms.
            Thread.sleep(Math.max(MIN_TICK_MS - (frameEnd - frameStart), 1));
        } else {
            Thread.sleep(0);
        }
    }

    /**
       * Advance the orientation of the viewer according to the current state
       * @return <code>true</code> if the orientation was updated (and the viewer needs to refresh)
       */
    protected boolean updateOrientation() {
        // In loader status 2, wait up to two seconds while idle or spinning
        if (viewer.loader.loadStatus == ImageLoader.STATUS_PARTIAL) {
            try {
                int tries = 0;
                // Polls every 100 ms, at most 20 times, for about two seconds; a key press or drag
                // ends the wait early.
                while ((getState() == STATE_IDLE) || (getState() == STATE_SPIN)) {
                    Thread.sleep(100);
                    if (++tries >= 20) {
                        break;
                    }
                }
            } catch (InterruptedException ex) {}
            if (getState() == STATE_IDLE) {
                viewer.refresh();
            }
        }

        // Ask the viewer for the user's orientation and modify it
        ViewAngles a = viewer.getViewAngles();
        switch (getState()) {
        case STATE_IDLE:
            return false;
        case STATE_DRAG:
            /*
             Inside the central hot zone, zoom in when the pointer is above the
             center and out when below; elsewhere turn toward the pointer
             */
            if (hotZone.inside(dragOrigin.x, dragOrigin.y)) {
                if (cursor.y <= center.y) {
                    // Zoom changes on a log scale, so repeated steps change it by a constant
                    // ratio.
                    a.zoom = (float)Math.exp(Math.log(a.zoom) + spinSpeed() / 2);
                } else {
                    a.zoom = (float)Math.exp(Math.log(a.zoom) - spinSpeed() / 2);
                }
            } else {
                float dx = cursor.x - center.x;
                float dy = cursor.y - center.y;
                float angle = (float)Math.atan2(dy, dx);
                // Offsets are normalized to -1..1 and squared with their sign, so speed grows
                // quadratically toward the edges.
                float offsetX = dx / center.x;
                float offsetY = dy / center.y;
                float yaw = (offsetX * Math.abs(offsetX) * .16f);
                float pitch = (offsetY * Math.abs(offsetY) * .16f);
                float absCos = (float)Math.cos(angle);
                if (absCos < MIN_ANGLE_STEP && absCos > -MIN_ANGLE_STEP) {
                    yaw = 0;
                }
                float absSin = (float)Math.sin(angle);
                if (absSin < MIN_ANGLE_STEP && absSin > -MIN_ANGLE_STEP) {
                    pitch = 0;
                }
                // Normalize the speed to the camera zoom and slightly to framerate
                float speed = a.zoom * Math.max(1, 240 * 1000.0f / averageFrameMicros);
                a.yaw += (yaw / speed);
                a.pitch += (-pitch / speed);
            }
            break;
        case STATE_KEY:
            // Keyboard-driven movement while the key is held
            switch (pendingKey) {
                case 54: // 6
                case 75: // K
                case 107: // k
                case 1007: // Arrow right
                    a.yaw += spinSpeed();
                    break;
                case 52: // 4
                case 74: // J
                case 106: // j
                case 1006: // Arrow left
                    a.yaw -= spinSpeed();
                    break;
                case 50: // 2
                case 73: // I
                case 105: // i
                case 1005: // Arrow down
                    a.pitch -= spinSpeed();
                    break;
                case 56: // 8
                case 77: // M
                case 109: // m
                case 1004: // Arrow up
                    a.pitch += spinSpeed();
                    break;
                case 49: // 1
                    a.yaw -= spinSpeed();
                    a.pitch -= spinSpeed();
                    break;
                case 57: // 9
                    a.yaw += spinSpeed();
                    a.pitch += spinSpeed();
                    break;
                case 55: // 7
                    a.yaw -= spinSpeed();
                    a.pitch += spinSpeed();
                    break;
                case 51: // 3
                    a.yaw += spinSpeed();
                    a.pitch -= spinSpeed();
                    break;
                case (int)'z': // z
                case (int)'Z': // Z
                case 45: // -
                    a.zoom = (float)Math.exp(Math.log(a.zoom) - spinSpeed() / 2);
                    break;
                case (int)'x': // x
                case (int)'X': // X
                case 43: // +
                    a.zoom = (float)Math.exp(Math.log(a.zoom) + spinSpeed() / 2);
                    break;
                default:
                    return false;
            }
            break;
        case STATE_SPIN:
            // The spin step scales with frame time and is capped at 0.01 rad once frames take 240
            // ms or more.
            float speed = 0.01f * Math.min(1.0f, (averageFrameMicros / (200 * 1200.0f)));
            a.yaw += speed;
            if (!flat) {
                if (Math.abs(a.pitch) > latitudeLimit) {
                    a.pitch += spinDirection * speed;
                } else {
                    // Pitch follows a sine in latitude, and the direction reverses past the pole
                    // of the arcsine.
                    double radian = Math.asin(a.pitch / latitudeLimit) + spinDirection * speed;
                    if (Math.abs(radian) > (Math.PI / 2)) {
                        spinDirection *= -1;
                    }
                    a.pitch = (float)Math.sin(radian) * latitudeLimit;
                }
            }
            break;
        }

        // Let the viewer know of the result
        viewer.setViewAngles(a);
        viewer.refresh();
        return true;
    }

    /**
       * Handle a key release
       * @param key the keycode for key released
       */
    void onKeyRelease(int key) {
        keyCode = key;
        if (getState() != STATE_KEY) {
            return;
        }
        // Only releasing the key that started the movement stops it.
        if (pendingKey == key) {
            setState(STATE_IDLE);
        }
    }

    /**
       * Gets the speed multiplier for angle travel
       * @return the speed (in radians)
       */
    protected float spinSpeed() {
        long diff = System.currentTimeMillis() - stateStartTime;
        float speed;

        // For the first 500 ms the step stays at 1 degree, then grows as time squared, up to a
        // limit of 20.
        if (diff < SPIN_RAMP_MS) {
            speed = 1;
        } else {
            // Accelerate with the time held, up to a limit
            speed = (diff * diff / (SPIN_RAMP_MS * 500.0f));
            speed = Math.min(speed, 20);
        }

        // Degrees to radians, doubled
        speed = speed * (float)Math.PI / 180;
        speed *= 2;
        // Doubled and scaled by frame time, capped once frames take 120 ms or more; at 33 ms the
        // factor is 0.275.
        return speed * Math.min(1.0f, (float)averageFrameMicros / (200 * 600));
    }

    /**
       * Handle the mouse button depress event
       * @param x the horizontal coordinate of the initial click
       * @param y the vertical coordinate of the initial click
       */
    void beginDrag(int x, int y) {
        updateCursor(x, y);
        // A press during a drag or key movement neither restarts the drag nor moves its origin.
        if ((getState() != STATE_DRAG) && (getState() != STATE_KEY)) {
            dragOrigin.x = x;
            dragOrigin.y = y;
            setState(STATE_DRAG);
        }
    }

    /**
     * Update the control zones in the view
     * @param dim the view size, in pixels
     */
    protected void resize(Dimension dim) {
        center.x = dim.width / 2;
        center.y = dim.height / 2;
        // The hot zone is meant to sit around the center and span 18% of each dimension.
        hotZone.x = (int)(center.x * (1.0f - EDGE_FRACTION));
        hotZone.y = (int)(center.y * (1.0f - EDGE_FRACTION));
        hotZone.width = (int)(dim.width * EDGE_FRACTION);
        hotZone.height = (int)(dim.height * EDGE_FRACTION);
        ViewAngles a = viewer.getViewAngles();
        // Spin pitch is kept within this limit, so the view edge stays about inside the pole.
        latitudeLimit = (float)(Math.PI / 2) -
            (float)Math.atan2((float)center.y, a.zoom * viewer.loader.scaleFactor);
        if (a.pitch > latitudeLimit) {
            spinDirection = -Math.abs(spinDirection);
        } else if (a.pitch < -latitudeLimit) {
            spinDirection = Math.abs(spinDirection);
        }
    }

    /**
       * Change the state of the controller
       * @param state the new state value
       */
    protected void setState(int state) {
        this.state = state;
        // Every state change restarts the ramp used by spinSpeed.
        stateStartTime = System.currentTimeMillis();
    }

    /**
       * Get the current state of the controller: idle, dragged, key-driven or spinning
       * @return  the current state value
       */
    int getState() {
        return state;
    }

    /**
     * Handle a key pressed
     * @param key the key code for key held down
     */
    void handleKey(int key) {
        keyCode = key;
        if ((getState() == STATE_DRAG) || (getState() == STATE_KEY)) {
            return;
        }
        // Space resets the view at once and does not enter the key state.
        if (keyCode == ' ') {
            viewer.resetView();
            viewer.refresh();
        } else {
            pendingKey = key;
            setState(STATE_KEY);
        }
    }
}
