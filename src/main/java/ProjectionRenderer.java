import java.awt.Dimension;

/**
 * Class that fills in a panel of the canvas with pixels corresponding to a
 * projection of the panorama onto the plane
 */
class ProjectionRenderer extends TileRenderer {
    // Set when the inherited renderer handles this image instead
    protected boolean fallback = false;

    /**
       * {@inheritDoc}
       */
    protected boolean computeScale(Dimension imageSize) {
        fallback = TileRenderer.isPowerOfTwo(imageSize.width);
        if (fallback) {
            return super.computeScale(imageSize);
        }
        // Source coordinates are fixed point with 12 fractional bits, so one source pixel step is
        // 1 << 12, or 4096.
        xStep = (1 << FRACTION_BITS);
        yStep = (1 << FRACTION_BITS);
        // Largest valid x in fixed point; a 513-pixel-wide image gives (513 - 1) << 12 = 2097152.
        xScale = (imageSize.width-1)<<FRACTION_BITS;
        // The y limit reuses the width-based limit, so rows are checked against the width and not
        // the height.
        yScale = xScale;
        return true;
    }

    /**
     * Create a projection renderer for a source image onto the specified canvas
     * @param sourceIn the image to scan for pixels
     * @param targetIn the canvas to receive the updated pixels
     */
    ProjectionRenderer(ImageLoader sourceIn, ImageCanvas targetIn) {
        super(sourceIn, targetIn);
        computeScale(sourceIn.size);
    }

    /**
     * Prepare for rendering an image
     * @return <code>true</code> if the initial setup is successful
     */
    boolean prepare() { return true; }

    /**
     * Fill in a span of the canvas with pixels scaled from the origin image into the current view
     * with no geometric deformation (other than flat perspective)
     * @param span the span to fill, relative to the canvas
     * @param popIn flag to indicate the peephole pop-in mode
     */
  void fillSpan(PanelBounds span, boolean popIn) {
    // Images whose width is a power of two are rendered entirely by the inherited code.
    if (fallback == true) {
      super.fillSpan(span, popIn);
      return;
    }
    int x, y;
    int table;
    int index, hole;
    // Offset of the span's first pixel in the row-major canvas buffer.
    index = span.y*surface.size.width+span.x;
    if (scene.isComplete() || scene.isPartial() || popIn) {
      // Both halves are packed into one pixel array, and the hole offset selects the second half.
      hole = ((popIn && scene.isComplete()) ?
              (scene.size.width*scene.size.height)/2 : 0);
      for (int j=0;j<span.height;j++) {
        x = span.topLeft.x;
        y = span.topLeft.y;
        table = index;
        for (int i=0;i<span.width;i++) {
          int dotRep = 0;
          // Masking the sign bit makes the test fail for very large negative coordinates, which
          // then fall back to source pixel 0.
          if (((y&0x7fffffff) <= yScale) && ((x&0x7fffffff) <= xScale))
            dotRep = hole + (y>>>FRACTION_BITS)*scene.size.width + (x>>>FRACTION_BITS);
          surface.pixels[table++] = scene.pixels[dotRep];
          // bottomLeft holds the per-pixel increment of the source position along a row.
          x += span.bottomLeft.x;
          y += span.bottomLeft.y;
        }
        // topRight and bottomRight hold the per-row increments of the row start and of the
        // per-pixel step, which lets the mapping change across rows.
        span.topLeft.x += span.topRight.x;
        span.topLeft.y += span.topRight.y;
        span.bottomLeft.x += span.bottomRight.x;
        span.bottomLeft.y += span.bottomRight.y;
        index += surface.size.width;
      }
    } else {
      // With no image data yet, the span is flooded with the first source pixel.
      for (int j=0;j<span.height;j++) {
        table = index;
        for (int i=0;i<span.width;i++)
          surface.pixels[table++] = scene.pixels[0];
        index += surface.size.width;
      }
    }
  }

    /**
     * Fill in a strip of the canvas with pixels scaled from the origin image into the current view
     * with no geometric deformation other than flat perspective
     * @param strip the span to fill, relative to the canvas
     * @param switchPop <code>true</code> if the pop in / pop out action has changed
     */
  void fillStrip(LayoutBounds strip, boolean switchPop) {
    if (fallback == true) {
      super.fillStrip(strip, switchPop);
      return;
    }
    int line, first, last;
    int split, span;
    int tableRear, tableFront, table;
    int x, y;
    int count;
    int hole = 0;
    int step, advance;
    boolean fillFront = false, fillRear = false;
    // tableFront is where the first line starts, and tableRear is where that line ends on the
    // canvas.
    tableFront = strip.y*surface.size.width + strip.x;
    tableRear = !vertical ? tableFront + strip.width - 1 :
                            tableFront + (strip.height - 1)*surface.size.width;
    if (scene.isComplete()) {
      hole = (scene.size.width*scene.size.height)/2;
    } else
      if (!scene.isPartial()) {
        // With no data yet, only one part of each line is flooded, and switchPop chooses which
        // part.
        fillFront = !switchPop;
        fillRear = switchPop;
      }
    // Source offsets for the front and the rear part of each line
    int front = switchPop ? hole : 0;
    int back = switchPop ? 0 : hole;
    // Lines run along rows when the strip is horizontal and along columns when it is vertical.
    first = !vertical ? strip.y : strip.x;
    last = first + (!vertical ? strip.height : strip.width);
    // step moves within a line, and advance moves from one line to the next.
    step = !vertical ? 1 : surface.size.width;
    advance = !vertical ? surface.size.width : 1;
    int dotRep;
    for (line = first; line < last; line++) {
      x = strip.topLeft.x;
      y = strip.topLeft.y;
      table = tableFront;
      // Number of pixels of this line that belong to the front part
      split = !vertical ? MathUtil.clampInt(rowLimits[line] - strip.x, 0, strip.width) :
                          MathUtil.clampInt(colLimits[line] - strip.y, 0, strip.height);
      if (fillFront) {
        for (count = 0; count < split; count++) {
          surface.pixels[table] = scene.pixels[0];
          table += step;
        }
      } else {
        for (count = 0; count < split; count++) {
          dotRep = 0;
          if (((y&0x7fffffff) <= yScale) && ((x&0x7fffffff) <= xScale))
            dotRep = front + (y>>>FRACTION_BITS)*scene.size.width + (x>>>FRACTION_BITS);
          surface.pixels[table] = scene.pixels[dotRep];
          table += step;
          x += strip.bottomLeft.x;
          y += strip.bottomLeft.y;
        }
      }

      // The rear part is drawn backwards from the end of the line
      x = strip.midLeft.x;
      y = strip.midLeft.y;
      table = tableRear;
      // The rear loop covers the indices from span down to split, so the two parts of a line
      // together cover it exactly once.
      span = !vertical ? strip.width - 1 : strip.height - 1;
      if (fillRear) {
        for (count = span; count >= split; count--) {
          surface.pixels[table] = scene.pixels[0];
          table -= step;
        }
      } else
      for (count = span; count >= split; count--) {
        dotRep = 0;
        if (((y&0x7fffffff) <= yScale) && ((x&0x7fffffff) <= xScale))
          dotRep = back + (y>>>FRACTION_BITS)*scene.size.width + (x>>>FRACTION_BITS);
        surface.pixels[table] = scene.pixels[dotRep];
        table -= step;
        // midTop is subtracted because the rear part is walked backwards.
        x -= strip.midTop.x;
        y -= strip.midTop.y;
      }

      // The incremental source mapping is advanced for the next line, and the strip's points are
      // changed in place.
      strip.topLeft.x += strip.topRight.x;
      strip.topLeft.y += strip.topRight.y;
      strip.midLeft.x += strip.midRight.x;
      strip.midLeft.y += strip.midRight.y;
      strip.bottomLeft.x += strip.bottomRight.x;
      strip.bottomLeft.y += strip.bottomRight.y;
      strip.midTop.x += strip.midBottom.x;
      strip.midTop.y += strip.midBottom.y;
      tableFront += advance;
      tableRear += advance;
    }
  }
}
