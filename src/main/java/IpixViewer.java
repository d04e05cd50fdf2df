import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

/**
 * The panorama viewer applet: loads the image file named by the URL parameter, projects it into
 * the applet and lets a SpinController turn the view
 */
public class IpixViewer extends Applet implements Runnable {
    /**
     * Loader of the panorama image
     */
    ImageLoader loader = null;
    ImageCanvas canvas = null;
    ProjectionRenderer renderer = null;
    SpinController spin = null;

    /**
     * Finished frame, drawn by paint
     */
    Image offscreen = null;

    /**
     * Set when the panorama cannot be shown
     */
    boolean failed = false;

    private Thread runner = null;

    /**
     * Open the image file named by the URL parameter, relative to the page
     */
    public void init() {
        try {
            // Any exception while building the URL or the loader leaves loader null and marks the
            // viewer failed. This includes an unparsable parameter.
            loader = new ImageLoader(new URL(getDocumentBase(), getParameter("URL")));
        } catch (Exception e) {
            failed = true;
        }
    }

    public void start() {
        runner = new Thread(this);
        runner.start();
    }

    /**
     * Stop the loader and end the viewer thread
     */
    public void stop() {
        // runner is cleared before the interrupt, so the loop in run ends even if tick swallows
        // the interrupt. The join means no tick runs after stop returns.
        Thread t = runner;
        runner = null;
        if (loader != null) {
            loader.stopWorker();
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Wait for the image, set up the view, then move it until stopped
     */
    public void run() {
        try {
            // failed is tested first because loader is null when init failed. The load state is
            // polled every 100 ms.
            while (!failed && loader.loadStatus == ImageLoader.STATUS_PENDING) {
                Thread.sleep(100);
            }
            if (failed || loader.loadStatus == ImageLoader.STATUS_FAILED) {
                failed = true;
            } else {
                // canvas, renderer and spin are built only after a complete load. Until then spin
                // is null, so the mouse and key handlers ignore events.
                canvas = new ImageCanvas(size());
                renderer = new ProjectionRenderer(loader, canvas);
                spin = new SpinController(this);
                refresh();
                // Ends once stop clears runner or interrupts the thread.
                while (runner == Thread.currentThread()) {
                    spin.tick();
                }
            }
        } catch (InterruptedException e) {
        } catch (IllegalArgumentException e) {
            // the source is neither square nor twice as tall as wide
            failed = true;
        }
        // Repaints once more so a failure shows its message.
        repaint();
    }

    /**
     * Get the current view
     * @return a copy of the view angles
     */
    ViewAngles getViewAngles() {
        return new ViewAngles(renderer.getState());
    }

    /**
     * Set the view, with the yaw wrapped and the pitch clamped
     * @param a the new view angles
     */
    void setViewAngles(ViewAngles a) {
        // Mutates the caller's object. A yaw of 4 becomes 4 - 2π (about -2.28), and a pitch of 2
        // becomes π/2.
        a.yaw = MathUtil.wrap(a.yaw, (float)-Math.PI, (float)Math.PI);
        a.pitch = MathUtil.clampFloat(a.pitch, (float)-Math.PI / 2, (float)Math.PI / 2);
        renderer.setState(a);
    }

    /**
     * Go back to the view that the file's header sets
     */
    void resetView() {
        setViewAngles(loader.copyTransformB());
    }

    /**
     * Render the current view into the offscreen image and ask for a repaint; the key handler
     * and the spin thread both call this, one at a time
     */
    synchronized void refresh() {
        renderer.render();
        // flush drops any cached reconstruction of canvas.image, so the drawImage below picks up
        // the pixels just rendered.
        canvas.image.flush();
        // Created once at the canvas size, and set before anything is drawn into it. That is why
        // readers wait for this method's lock.
        if (offscreen == null) {
            offscreen = createImage(canvas.size.width, canvas.size.height);
        }
        Graphics g = offscreen.getGraphics();
        g.drawImage(canvas.image, 0, 0, null);
        g.dispose();
        repaint();
    }

    /**
     * Skips the default background clear, so each frame replaces the last without blanking.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (failed) {
            g.drawString("The panorama cannot be shown", 10, 20);
        } else if (offscreen != null) {
            g.drawImage(offscreen, 0, 0, null);
        }
    }

    public boolean mouseDown(Event e, int x, int y) {
        if (spin != null) {
            spin.beginDrag(x, y);
        }
        return true;
    }

    public boolean mouseUp(Event e, int x, int y) {
        if (spin != null) {
            spin.onMouseUp(x, y);
        }
        return true;
    }

    /**
     * A drag is handled exactly like a move.
     */
    public boolean mouseDrag(Event e, int x, int y) {
        return mouseMove(e, x, y);
    }

    public boolean mouseMove(Event e, int x, int y) {
        if (spin != null) {
            spin.updateCursor(x, y);
        }
        return true;
    }

    public boolean keyDown(Event e, int key) {
        if (spin != null) {
            spin.handleKey(key);
        }
        return true;
    }

    public boolean keyUp(Event e, int key) {
        if (spin != null) {
            spin.onKeyRelease(key);
        }
        return true;
    }
}
