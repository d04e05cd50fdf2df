/*
 * Tests the viewer applet end to end by writing generated panorama files into a temporary page
 * directory. Each viewer is started as a browser would start it, through init and start. The tests
 * then poll the viewer's public fields and view angles until its background thread has loaded,
 * rendered or failed. Input goes through the AWT event queue and waits for the handler, so the
 * view can be checked right after a key or mouse event. Every viewer and frame is recorded so that
 * close can stop the threads and release the windows after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the page: each viewer gets its parameters from an AppletStub and sits in a Frame
 */
class ViewerTest {
    /**
     * Multiplies degrees into the radians that ViewAngles holds, e.g. 10 * DEG is about 0.1745.
     */
    static final float DEG = (float)Math.PI / 180;
    static final Color LEFT = Color.RED, RIGHT = Color.BLUE, MIDDLE = Color.YELLOW, BACK = Color.GREEN;

    /**
     * JUnit gives each test a fresh directory, so page.html as the document base makes the URL
     * parameter resolve to files written there.
     */
    @TempDir
    File dir;
    final List<Frame> frames = new ArrayList<>();
    final List<IpixViewer> viewers = new ArrayList<>();

    /**
     * Stops each viewer first, since stop interrupts and joins its thread, and only then disposes
     * the frames.
     */
    @AfterEach
    void close() {
        for (IpixViewer v : viewers) {
            v.stop();
        }
        for (Frame f : frames) {
            f.dispose();
        }
    }

    /**
     * A source of the given width: the front half is LEFT and RIGHT with a MIDDLE square at its
     * centre, and a tall source holds a BACK half below it
     */
    static BufferedImage source(int width, boolean tall) {
        // For width 96, LEFT covers x 0 to 47, RIGHT x 48 to 95, and MIDDLE x and y 24 to 71. The
        // BACK fill at y = width lies outside a square image, so only a tall source keeps it.
        BufferedImage image = new BufferedImage(width, tall ? width * 2 : width, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(BACK);
        g.fillRect(0, width, width, width);
        g.setColor(LEFT);
        g.fillRect(0, 0, width / 2, width);
        g.setColor(RIGHT);
        g.fillRect(width / 2, 0, width / 2, width);
        g.setColor(MIDDLE);
        g.fillRect(width / 4, width / 4, width / 2, width / 2);
        g.dispose();
        return image;
    }

    /**
     * Returns only after the first frame is fully drawn or the viewer has failed, so callers may
     * read offscreen or failed at once.
     */
    IpixViewer open(PanoramaFile file, String spin) throws Exception {
        file.write(dir, "pano.ipx");
        IpixViewer v = start("pano.ipx", spin);
        waitFor(() -> v.failed || v.offscreen != null);
        // refresh sets offscreen before it draws into it; its lock is free once the frame is drawn
        synchronized (v) { }
        return v;
    }

    /**
     * The stub answers only the URL and Spin parameters and gives null for all others. The null
     * layout and fixed bounds make the applet's size(), and so the canvas, 400 by 300.
     */
    IpixViewer start(String url, String spin) throws Exception {
        IpixViewer v = new IpixViewer();
        URL base = new File(dir, "page.html").toURI().toURL();
        v.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) {
                return name.equals("URL") ? url : name.equals("Spin") ? spin : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        Frame f = new Frame();
        frames.add(f);
        viewers.add(v);
        f.setLayout(null);
        f.add(v);
        v.setBounds(0, 0, 400, 300);
        f.setSize(400, 300);
        f.setVisible(true);
        v.init();
        v.start();
        return v;
    }

    /**
     * Polls every 20 ms and fails the test with "timed out" once 10 seconds have passed.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * invokeAndWait runs the dispatch on the event thread and returns only after the applet's
     * handler has finished.
     */
    static void send(IpixViewer v, AWTEvent e) throws Exception {
        EventQueue.invokeAndWait(() -> v.dispatchEvent(e));
    }

    static void mouse(IpixViewer v, int id, int x, int y) throws Exception {
        send(v, new MouseEvent(v, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void key(IpixViewer v, int id, int code, char c) throws Exception {
        send(v, new KeyEvent(v, id, System.currentTimeMillis(), 0, code, c));
    }

    static int shown(IpixViewer v, int x, int y) {
        return ((BufferedImage)v.offscreen).getRGB(x, y);
    }

    /**
     * loader.pixels is row-major, with size.width pixels per row.
     */
    static int pixel(IpixViewer v, int x, int y) {
        return v.loader.pixels[y * v.loader.size.width + x];
    }

    /**
     * Accepts a colour whose summed red, green and blue differences stay below 16, which allows
     * for JPEG's lossy colours.
     */
    static void assertNear(Color expected, int rgb) {
        Color c = new Color(rgb);
        assertTrue(Math.abs(expected.getRed() - c.getRed()) + Math.abs(expected.getGreen() - c.getGreen())
            + Math.abs(expected.getBlue() - c.getBlue()) < 16, c.toString());
    }

    static void assertView(ViewAngles expected, ViewAngles actual) {
        assertEquals(expected.yaw, actual.yaw, 1e-5);
        assertEquals(expected.pitch, actual.pitch, 1e-5);
        assertEquals(expected.zoom, actual.zoom, 1e-5);
    }

    @Test
    void opensPanoramaAtHeaderView() throws Exception {
        // With headerLength 459 the field at 448 is read as well. The two day values here are the
        // accepted ones that refusedSourcesShowFailure swaps.
        PanoramaFile file = new PanoramaFile(source(96, true)).view(10, 5, 2).day(417, 100000).day(448, 1);
        file.headerLength = 459;
        IpixViewer v = open(file, null);
        assertFalse(v.failed);
        assertView(new ViewAngles(10 * DEG, 5 * DEG, 2), v.getViewAngles());
        // The centre of the 400 by 300 view is expected to show source pixel (48, 48) exactly.
        assertEquals(pixel(v, 48, 48), shown(v, 200, 150));
    }

    @Test
    void refusedSourcesShowFailure() throws Exception {
        List<PanoramaFile> files = new ArrayList<>();
        PanoramaFile f = new PanoramaFile(source(96, true));
        f.magic = 25204;
        files.add(f);
        f = new PanoramaFile(source(96, true));
        f.crcDelta = 1;
        files.add(f);
        // Each file differs from the accepted default in one place: the magic, the CRC, a byte at
        // offset 0 or 6, the padded length at 24, or one of the two day fields.
        for (int[] field : new int[][] {{0, 7}, {0, 5}, {6, -116}, {6, -126}}) {
            f = new PanoramaFile(source(96, true));
            f.fields.put(field[0], (byte)field[1]);
            files.add(f);
        }
        f = new PanoramaFile(source(96, true));
        f.fields.putInt(24, 0);
        files.add(f);
        files.add(new PanoramaFile(source(96, true)).day(417, 1));
        f = new PanoramaFile(source(96, true)).day(448, 100000);
        f.headerLength = 459;
        files.add(f);
        // neither square nor twice as tall as wide
        files.add(new PanoramaFile(new BufferedImage(96, 80, BufferedImage.TYPE_INT_RGB)));
        for (PanoramaFile file : files) {
            IpixViewer v = open(file, null);
            assertTrue(v.failed);
            assertNull(v.offscreen);
        }
        // A null, an absent and an unparsable URL must each end with failed set.
        for (String url : new String[] {null, "missing.ipx", "bad:url"}) {
            IpixViewer v = start(url, null);
            waitFor(() -> v.failed);
        }
        BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        viewers.get(0).paint(page.getGraphics());
        // The page starts all black, so any other pixel shows that paint drew the failure text.
        assertTrue(Arrays.stream(page.getRGB(0, 0, 400, 300, null, 0, 400)).anyMatch(rgb -> rgb != 0xFF000000));
    }

    @Test
    void dragTurnsAndZooms() throws Exception {
        IpixViewer v = open(new PanoramaFile(source(96, true)), null);
        // A press right of the centre (200, 150) is expected to raise yaw, and a press near the
        // centre to raise zoom. After release the view must stay the same for 300 ms.
        mouse(v, MouseEvent.MOUSE_PRESSED, 350, 150);
        waitFor(() -> v.getViewAngles().yaw > 0.05f);
        mouse(v, MouseEvent.MOUSE_RELEASED, 350, 150);
        mouse(v, MouseEvent.MOUSE_PRESSED, 200, 130);
        waitFor(() -> v.getViewAngles().zoom > 1.1f);
        mouse(v, MouseEvent.MOUSE_RELEASED, 200, 130);
        ViewAngles released = v.getViewAngles();
        Thread.sleep(300);
        assertView(released, v.getViewAngles());
    }

    @Test
    void keysTurnZoomAndReset() throws Exception {
        IpixViewer v = open(new PanoramaFile(source(96, true)).view(-20, 10, 1), null);
        key(v, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        waitFor(() -> v.getViewAngles().yaw > -15 * DEG);
        key(v, KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        ViewAngles released = v.getViewAngles();
        Thread.sleep(300);
        assertView(released, v.getViewAngles());
        key(v, KeyEvent.KEY_PRESSED, KeyEvent.VK_PLUS, '+');
        waitFor(() -> v.getViewAngles().zoom > 1.1f);
        key(v, KeyEvent.KEY_RELEASED, KeyEvent.VK_PLUS, '+');
        // Asserted without waitFor, because the space key must restore the header view (-20°, 10°,
        // zoom 1) within the handler itself.
        key(v, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE, ' ');
        assertView(new ViewAngles(-20 * DEG, 10 * DEG, 1), v.getViewAngles());
    }

    @Test
    void viewAnglesWrapYawAndClampPitch() throws Exception {
        IpixViewer v = open(new PanoramaFile(source(96, true)), null);
        // Yaw 4 wraps by 2π to about -2.283, and pitch 2 is clamped to π/2. Likewise pitch -2
        // becomes -π/2 and yaw -4 becomes about 2.283.
        v.setViewAngles(new ViewAngles(4, 2, 1));
        assertView(new ViewAngles(4 - 2 * (float)Math.PI, (float)Math.PI / 2, 1), v.getViewAngles());
        v.setViewAngles(new ViewAngles(1, -2, 1));
        assertView(new ViewAngles(1, -(float)Math.PI / 2, 1), v.getViewAngles());
        v.setViewAngles(new ViewAngles(-4, 0, 1));
        assertView(new ViewAngles(2 * (float)Math.PI - 4, 0, 1), v.getViewAngles());
    }

    @Test
    void spinTurnsByItself() throws Exception {
        // Spin "on" is expected to change both yaw and pitch, and "flat" only yaw, so the pitch
        // stays at 10°.
        IpixViewer on = open(new PanoramaFile(source(96, true)).view(0, 10, 1), "on");
        waitFor(() -> on.getViewAngles().yaw > 0.05f && on.getViewAngles().pitch != 10 * DEG);
        IpixViewer flat = open(new PanoramaFile(source(96, true)).view(0, 10, 1), "flat");
        waitFor(() -> flat.getViewAngles().yaw > 0.05f);
        assertEquals(10 * DEG, flat.getViewAngles().pitch, 1e-6);
    }

    @Test
    void stopEndsSpin() throws Exception {
        IpixViewer v = open(new PanoramaFile(source(96, true)), "on");
        waitFor(() -> v.getViewAngles().yaw > 0.05f);
        // After stop has joined the thread, the angles must not move during the next 300 ms.
        v.stop();
        ViewAngles stopped = v.getViewAngles();
        Thread.sleep(300);
        assertView(stopped, v.getViewAngles());
    }

    @Test
    void otherSourceKindsRender() throws Exception {
        // a power-of-two width goes to TileRenderer
        IpixViewer tiled = open(new PanoramaFile(source(64, true)).view(0, 0, 2), null);
        assertNear(MIDDLE, shown(tiled, 200, 150));
        // Yaw π turns to the BACK half of the tall 64-wide source, and refresh is called directly
        // to render it.
        tiled.setViewAngles(new ViewAngles((float)Math.PI, 0, 2));
        tiled.refresh();
        assertNear(BACK, shown(tiled, 200, 150));

        // the back shows the front mirrored
        IpixViewer interlaced = open(new PanoramaFile(source(96, false)).flags(false, true).view(180, 0, 2), null);
        assertNear(RIGHT, shown(interlaced, 50, 150));
        assertNear(LEFT, shown(interlaced, 350, 150));
        assertNear(MIDDLE, shown(interlaced, 200, 150));

        // the back shows source pixel 0
        IpixViewer half = open(new PanoramaFile(source(96, false)).flags(false, false).view(180, 0, 2), null);
        for (int rgb : ((BufferedImage)half.offscreen).getRGB(0, 0, 400, 300, null, 0, 400)) {
            assertEquals(pixel(half, 0, 0), rgb);
        }
    }

    /**
     * Renders outside the applet, on a 320 by 240 canvas at yaw 60°, pitch 30° and zoom 1. The
     * result is returned as a TileRenderer, whose surface and scene the caller reads.
     */
    TileRenderer render(PanoramaFile file) throws Exception {
        ImageLoader loader = new ImageLoader(file.write(dir, "render.ipx").toURI().toURL());
        waitFor(() -> loader.loadStatus == ImageLoader.STATUS_COMPLETE);
        ImageCanvas canvas = new ImageCanvas(new Dimension(320, 240));
        ProjectionRenderer renderer = new ProjectionRenderer(loader, canvas);
        renderer.setState(new ViewAngles(60 * DEG, 30 * DEG, 1));
        renderer.render();
        return renderer;
    }

    /**
     * A one-half source floods the far side of the seam with source pixel 0 and maps the near
     * side as the interlaced file does
     */
    @Test
    void oneHalfStripFloodsOnlyTheRearPart() throws Exception {
        // A gradient, with red from x, green from y and blue from (x + y) % 256, makes the source
        // pixels differ, so a flooded pixel can be told from a mapped one.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, new Color(x * 255 / 300, y * 255 / 300, (x + y) % 256).getRGB());
            }
        }
        int[] mapped = render(new PanoramaFile(image).flags(false, true)).surface.pixels;
        TileRenderer oneHalf = render(new PanoramaFile(image).flags(false, false));
        int[] flooded = oneHalf.surface.pixels;
        // Every pixel that differs from the interlaced render must equal scene pixel 0, and at
        // least one must differ.
        int first = oneHalf.scene.pixels[0], floods = 0;
        for (int i = 0; i < flooded.length; i++) {
            if (flooded[i] != mapped[i]) {
                assertEquals(first, flooded[i], "pixel " + i);
                floods++;
            }
        }
        assertTrue(floods > 0);
    }
}
