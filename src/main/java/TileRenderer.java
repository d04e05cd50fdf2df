/*
 * Draws a source image onto a canvas through a projection by working in square screen tiles: only
 * tile corners and split-line crossings are projected, and the pixels in between are interpolated
 * with 12-bit fixed-point source coordinates. The constructor binds the source and the canvas and
 * sizes the tile grid. render then calls computeSlopes, processCorners, buildEdges, fixTileFlags,
 * computeTileGradients and drawTiles in that order, and each step reads what the earlier ones
 * stored in the shared tiles, corners, rowLimits and colLimits arrays. One straight split line,
 * taken from the projector's plane terms, divides the screen. Tiles it misses are filled from one
 * side, and tiles it crosses get separate gradients on each side of it.
 */
import java.awt.Dimension;
import java.awt.Point;

class TileRenderer
{
    static final boolean ENABLED =
        !false;

    static final boolean DISABLED =
        !true;

    /**
     * Fractional bits in the fixed-point source coordinates, so one source pixel along x is 1 <<
     * 12 = 4096 units.
     */
    protected static final int FRACTION_BITS =
        12;

    /**
     * Value written into rowLimits and colLimits when the split line falls past the screen edge,
     * negated when it falls before 0; it is also the slope magnitude used when the view-axis term
     * is zero.
     */
    protected static final int OUT_OF_RANGE =
        10000;

    /**
     * Base-two log of tileSize, set by resize and never above 4; divisions by the tile size are
     * done as right shifts by this value.
     */
    protected int shift;

    /**
     * Side of a square tile in screen pixels, equal to 1 << shift; alignUp depends on it being a
     * power of two.
     */
    protected int tileSize;

    /**
     * Target canvas; its pixels array is written row by row with a stride of size.width.
     */
    protected ImageCanvas surface;

    /**
     * Source image; render only draws when its width is a power of two, and its pixels are indexed
     * through the xScale and yScale masks.
     */
    protected ImageLoader scene;

    /**
     * Maps screen positions to source locations and supplies the plane terms that define the split
     * line.
     */
    protected Projector projector =
        new Projector();

    /**
     * Tile counts come from the canvas size rounded up by alignUp, so the last row and column may
     * hold clipped tiles.
     */
    protected int tileRows =
        0;

    protected int tileCols =
        0;

    /**
     * Grid of (tileCols + 1) × (tileRows + 1) tile corners in row-major order; neighbouring tiles
     * hold the same IntPoint objects, so processCorners transforms each shared corner once.
     */
    protected IntPoint[] corners =
        null;

    /**
     * Row-major tiles: the tile at column tx and row ty is at ty * tileCols + tx.
     */
    protected DecodeState[] tiles =
        null;

    /**
     * For each screen column up to and including the aligned width, the row where the split line
     * crosses it, or ±OUT_OF_RANGE when that row is off screen.
     */
    protected int[] colLimits =
        null;

    /**
     * For each screen row up to and including the aligned height, the column where the split line
     * crosses it, or ±OUT_OF_RANGE when that column is off screen.
     */
    protected int[] rowLimits =
        null;

    /**
     * True when the split line's slope is negative; it changes which crossing slot buildEdges
     * writes and which point computeTileGradients uses as trailStart.
     */
    protected boolean flipX =
        true;

    /**
     * True when the split line's absolute slope is at most 1; it transposes tile corners in
     * computeTileGradients and makes fillStrip walk columns instead of rows.
     */
    protected boolean vertical =
        true;

    /**
     * Mask that keeps the integer x bits of a fixed-point source coordinate within width - 1, so x
     * wraps around the source width.
     */
    protected int xScale =
        0;

    /**
     * The x mask shifted left by log2 of the source width, so the kept y bits already equal row ×
     * width once shifted back down.
     */
    protected int yScale =
        0;

    /**
     * Fixed-point units per source pixel along x, 4096.
     */
    protected int xStep =
        0;

    /**
     * Units per source row, 4096 << log2(width), which folds the row stride into y before masking.
     */
    protected int yStep =
        0;

    /**
     * Records where the split line crosses tile borders. The first loop visits each horizontal
     * tile boundary, reads the crossing column from rowLimits, and marks the tile below with bit
     * 32 and the tile above with bit 16. The second loop visits each vertical boundary through
     * colLimits and marks the tile to the right with bit 8 and the tile to the left with bit 4. A
     * tile crossed on two edges ends up with 48, 12, 36, 24, 20 or 40. rowLimits and colLimits
     * must already hold this frame's values from computeSlopes.
     */
    protected void buildEdges()
    {
        // Only the flags are reset here; the entry and exit fields keep earlier values until a
        // crossing overwrites them.
        for (int k = 0;k < (this.tileCols * this.tileRows);k++)
        {
            this.tiles[k].splitFlag = 0;
            this.tiles[k].flipped = this.vertical;
        }
        // These equal the last valid indexes of rowLimits and colLimits as long as the canvas size
        // matches the one passed to resize.
        int searchLimit = this.alignUp(this.surface.size.height);
        int widthLimit = this.alignUp(this.surface.size.width);
        for (int y = 0;y <= searchLimit;y += this.tileSize)
        {
            // The screen column goes in index and the screen row in size; transformPoint later
            // writes source coordinates into x and y.
            IntPoint point = new IntPoint(this.rowLimits[y], y, 0, 0);
            IntPoint back = new IntPoint(point);
            IntPoint ahead = new IntPoint(point);
            // Crossings left or right of the aligned screen are skipped; the ±OUT_OF_RANGE clamps
            // land here whenever the screen is narrower than 10000 pixels.
            if ((point.index >= widthLimit)
                || (point.index < 0))
                continue;
            if (this.vertical)
            {
                // back and ahead are the crossing point moved one tile along the traversal
                // axis. After transformation they supply the source coordinates used for the
                // gradients on either side of the split.
                back.size -= this.tileSize;
                ahead.size += this.tileSize;
            }
            else
            {
                back.index -= this.tileSize;
                ahead.index += this.tileSize;
                // With ViewAngles.sentinel nonzero both axes are offset, so back and ahead move
                // diagonally.
                if (ViewAngles.sentinel != 0)
                {
                    back.size -= this.tileSize;
                    ahead.size += this.tileSize;
                }
            }
            // transformPoint writes only x and y, so index and size still give the screen position
            // used for the tile index below.
            this.transformPoint(point);
            this.transformPoint(back);
            this.transformPoint(ahead);
            // Example: with tileSize 16 (shift 4), a crossing at column 37 on boundary row 48
            // gives tx 2 and ty 3.
            int tx = point.index >> this.shift;
            int ty = point.size >> this.shift;
            // The boundary at the aligned bottom edge has no tile below it (ty equals tileRows),
            // and row 0 has no tile above it, hence the two guards.
            if (ty < this.tileRows)
            {
                int k = (ty * this.tileCols) + tx;
                // Bit 32 marks a crossing on this tile's top edge.
                this.tiles[k].splitFlag |= 32;
                // With vertical and flipX both set, the top-edge crossing is stored as exit;
                // otherwise it is stored as entry, and also as exit when sentinel is nonzero.
                if (this.vertical && this.flipX)
                {
                    this.tiles[k].exit = point;
                    this.tiles[k].exitBack = back;
                    this.tiles[k].exitAhead = ahead;
                }
                else
                {
                    this.tiles[k].entry = point;
                    this.tiles[k].entryBack = back;
                    this.tiles[k].entryAhead = ahead;
                    if (ViewAngles.sentinel != 0)
                    {
                        this.tiles[k].exit = point;
                        this.tiles[k].exitBack = back;
                        this.tiles[k].exitAhead = ahead;
                    }
                }
            }
            if (ty > 0)
            {
                int k = ((ty - 1) * this.tileCols) + tx;
                // Bit 16 marks a crossing on the bottom edge of the tile above the boundary.
                this.tiles[k].splitFlag |= 16;
                if (this.vertical && this.flipX)
                {
                    this.tiles[k].entry = point;
                    this.tiles[k].entryBack = back;
                    this.tiles[k].entryAhead = ahead;
                }
                else
                {
                    this.tiles[k].exit = point;
                    this.tiles[k].exitBack = back;
                    this.tiles[k].exitAhead = ahead;
                    if (ViewAngles.sentinel != 0)
                    {
                        this.tiles[k].entry = point;
                        this.tiles[k].entryBack = back;
                        this.tiles[k].entryAhead = ahead;
                    }
                }
            }
        }
        for (int x = 0;x <= widthLimit;x += this.tileSize)
        {
            // Column pass: the crossing row comes from colLimits at each vertical tile boundary.
            IntPoint point = new IntPoint(x, this.colLimits[x], 0, 0);
            IntPoint back = new IntPoint(point);
            IntPoint ahead = new IntPoint(point);
            // The same off-screen skip, tested against the aligned height.
            if ((point.size >= searchLimit)
                || (point.size < 0))
                continue;
            if (this.vertical)
            {
                back.size -= this.tileSize;
                ahead.size += this.tileSize;
            }
            else
            {
                back.index -= this.tileSize;
                ahead.index += this.tileSize;
                if (ViewAngles.sentinel != 0)
                {
                    back.size -= this.tileSize;
                    ahead.size += this.tileSize;
                }
            }
            this.transformPoint(point);
            this.transformPoint(back);
            this.transformPoint(ahead);
            int tx = point.index >> this.shift;
            int ty = point.size >> this.shift;
            // The boundary at the aligned right edge has no tile to its right, and column 0 has no
            // tile to its left.
            if (tx < this.tileCols)
            {
                int k = (ty * this.tileCols) + tx;
                // Bit 8 marks a crossing on this tile's left edge; bit 4 below marks the right
                // edge of the tile to the left.
                this.tiles[k].splitFlag |= 8;
                // Unlike the row pass, vertical alone selects entry here; only horizontal
                // traversal with flipX stores the left-edge crossing as exit.
                if (this.vertical || !this.flipX)
                {
                    this.tiles[k].entry = point;
                    this.tiles[k].entryBack = back;
                    this.tiles[k].entryAhead = ahead;
                    if (ViewAngles.sentinel != 0)
                    {
                        this.tiles[k].exit = point;
                        this.tiles[k].exitBack = back;
                        this.tiles[k].exitAhead = ahead;
                    }
                }
                else
                {
                    this.tiles[k].exit = point;
                    this.tiles[k].exitBack = back;
                    this.tiles[k].exitAhead = ahead;
                }
            }
            if (tx > 0)
            {
                int k = (ty * this.tileCols) + tx - 1;
                this.tiles[k].splitFlag |= 4;
                if (this.vertical || !this.flipX)
                {
                    this.tiles[k].exit = point;
                    this.tiles[k].exitBack = back;
                    this.tiles[k].exitAhead = ahead;
                    if (ViewAngles.sentinel != 0)
                    {
                        this.tiles[k].entry = point;
                        this.tiles[k].entryBack = back;
                        this.tiles[k].entryAhead = ahead;
                    }
                }
                else
                {
                    this.tiles[k].entry = point;
                    this.tiles[k].entryBack = back;
                    this.tiles[k].entryAhead = ahead;
                }
            }
        }
    }

    /**
     * Chooses the tile size from the canvas area and builds the corner and tile grids. Example
     * 320×200: 64000 / 75 ≈ 853, log2 ≈ 9.74, half ≈ 4.87, ceiling 5, capped to shift 4 and
     * tileSize 16. Aligned to 320×208, that gives 20 × 13 tiles and 21 × 14 corners. Both return
     * paths give true.
     */
    protected boolean resize(Dimension size)
    {
        // The tile side is sqrt(area / 75) rounded up to a power of two, which aims at about 75
        // tiles until the cap at shift 4 takes over.
        this.shift = Math.min((int)Math.ceil(Math.log((float)(size.width * size.height) / 75.0f) / Math.log((double)2) / 2.0), 4);
        this.tileSize = 1 << this.shift;
        int width = this.alignUp(size.width);
        int height = this.alignUp(size.height);
        this.tileCols = width >> this.shift;
        this.tileRows = height >> this.shift;
        // Returns before allocating anything when either dimension is zero.
        if ((size.width == 0) || (size.height == 0))
            return true;
        // colLimits and rowLimits get one entry per pixel including the aligned far edge, because
        // computeSlopes and buildEdges index the positions width and height themselves.
        this.corners = new IntPoint[((this.tileCols + 1) * (this.tileRows + 1))];
        this.tiles = new DecodeState[(this.tileCols * this.tileRows)];
        this.colLimits = new int[(width + 1)];
        this.rowLimits = new int[(height + 1)];
        // Corners sit at every tile boundary, including the aligned far edges, and start out as
        // screen positions only.
        for (int y = 0, k = 0;y <= height;y += this.tileSize)
        {
            for (int x = 0;x <= width;x += this.tileSize)
            {
                this.corners[k] = new IntPoint(x, y, 0, 0);
                k++;
            }
        }
        // Corner rows hold one more entry than tile rows
        for (int y = 0, k = 0, c = 0;y < height;y += this.tileSize, c++)
        {
            for (int x = 0;x < width;x += this.tileSize, k++, c++)
            {
                this.tiles[k] = new DecodeState();
                this.tiles[k].x = x;
                this.tiles[k].y = y;
                // Tiles in the last row and column are clipped to the real canvas; a height of 200
                // with tileSize 16 leaves the bottom row 8 pixels tall.
                this.tiles[k].width = Math.min(this.tileSize, size.width - x);
                this.tiles[k].height = Math.min(this.tileSize, size.height - y);
                // The index c skips the extra corner at the end of each row.
                this.tiles[k].topLeft = this.corners[c];
                this.tiles[k].topRight = this.corners[c + 1];
                this.tiles[k].bottomLeft = this.corners[c + this.tileCols + 1];
                this.tiles[k].bottomRight = this.corners[c + this.tileCols + 2];
            }
        }
        return (ENABLED);
    }

    /**
     * Sets the fixed-point steps and wrap masks from the source width. Example for width 256:
     * scale 8, xStep 4096, yStep 1048576, xScale 255 << 12 = 1044480 and yScale 255 << 20. The
     * source location (10.5, 3.25) becomes x 43008 and y 3407872. Masking keeps 40960 and 3145728,
     * and OR then >>> 12 gives 778 = 3 × 256 + 10, the pixel index. The masks wrap correctly only
     * for power-of-two widths, which prepare checks.
     */
    protected boolean computeScale(Dimension size)
    {
        // scale is ceil(log2 width), the shift that turns a row number into a row offset.
        int scale = (int)Math.ceil(Math.log(size.width) / Math.log((double)2));
        this.xStep = 1 << FRACTION_BITS;
        this.yStep = this.xStep << scale;
        this.xScale = ((size.width - 1) << FRACTION_BITS);
        this.yScale = this.xScale << scale;
        return true;
    }

    /**
     * Throws NullPointerException when loader or canvas is null, and IllegalArgumentException when
     * the source is neither square nor twice as tall as wide. It then sets the fixed-point scales
     * from the source size, loads the scene's angles and scale factor into the projector, and
     * sizes the tile grid for the canvas. The source width is not checked here; a width that is
     * not a power of two makes render return false.
     */
    TileRenderer(ImageLoader loader, ImageCanvas canvas)
        throws NullPointerException, IllegalArgumentException
    {
        if ((loader != null) && (canvas != null))
        {
            Dimension sourceSize = loader.size;
            Dimension targetSize = canvas.size;
            // A source twice as tall as wide is read in two square halves: fillSpan and fillStrip
            // add width × height / 2 when the scene reports isComplete.
            if ((sourceSize.height == (sourceSize.width << 1))
                || (sourceSize.height == sourceSize.width))
            {
                this.scene = loader;
                this.computeScale(sourceSize);
                // The angles from copyTransformB become the projector's view angles and those from
                // copyTransformA its base angles.
                this.setState(this.scene.copyTransformB());
                this.projector.setScale(this.scene.scaleFactor);
                this.projector.setBaseAngles(this.scene.copyTransformA());
                this.surface = canvas;
                this.resize(targetSize);
            }
            else
                throw new IllegalArgumentException();
        }
        else
            throw new NullPointerException();
    }

    /**
     * Replaces the projector's view angles; the change shows at the next render.
     */
    void setState(ViewAngles viewAngles)
    {
        this.projector.setViewAngles(viewAngles);
    }

    /**
     * Returns the projector's angles object itself, so changes to its fields reach the projector.
     */
    ViewAngles getState()
    {
        return this.projector.angles;
    }

    /**
     * Gate for drawing: the computeScale masks wrap correctly only when the source width is a
     * power of two.
     */
    boolean prepare()
    {
        return (isPowerOfTwo(this.scene.size.width));
    }

    /**
     * The split line is the set of screen points where vleft·(x − offsetX) + vmid·(y − offsetY) +
     * angleScale·vright = 0, the same expression computeTileGradients evaluates at tile centres.
     * Solving for y gives colLimits and solving for x gives rowLimits, each clamped to
     * ±OUT_OF_RANGE off screen. The slope then sets vertical for |slope| ≤ 1 and flipX for a
     * negative slope.
     */
    protected void computeSlopes()
    {
        float offsetY = this.surface.offset.fy;
        float offsetX = this.surface.offset.fx;
        int height = this.alignUp(this.surface.size.height);
        int width = this.alignUp(this.surface.size.width);
        float vleft = this.projector.getNormalZ();
        float vmid = this.projector.getViewAxisZ();
        float vright = this.projector.getUpZ();
        float angleScale = this.projector.angles.zoom * this.projector.scale;
        // Slope of the split line across the view
        float slope;
        {
            // slope = −vleft / vmid. When vmid is zero the line is upright and ∓OUT_OF_RANGE
            // replaces the slope, which the 1000 test treats as vertical. When vleft is zero the
            // line is horizontal. Example: vleft 0.5 and vmid −0.25 give slope 2.
            if (vleft != 0.0f)
            {
                if (vmid != 0.0f)
                {
                    slope = (-vleft / vmid);
                }
                else
                if (vleft > 0)
                {
                    slope = -OUT_OF_RANGE;
                }
                else
                {
                    slope = OUT_OF_RANGE;
                }
            }
            else
            {
                slope = 0.0f;
            }
        }
        // Very tight slope defines vertical
        if (Math.abs(slope) > 1000.0f)
        {
            // Dropping y from the line equation gives x = offsetX − angleScale·vright / vleft. A
            // limit exactly equal to width is kept; only values beyond it clamp.
            float limit = (angleScale * -vright / vleft) + offsetX;
            // Clamp location to the screen range
            int value =
                (limit > width)? OUT_OF_RANGE:
                (limit < 0.0f)? -OUT_OF_RANGE: (int)limit;
            // Assign range values along Y-axis
            for (int y = 0;y <= height;y++)
            {
                this.rowLimits[y] = value;
            }
            // Assign unlimited values along X-axis
            for (int x = 0;x <= width;x++)
            {
                this.colLimits[x] = OUT_OF_RANGE;
            }
        }
        // Very shallow slope defines horizontal
        else
        if (Math.abs(slope) < 0.001f)
        {
            // Here vmid can be zero only when vleft is zero too; the line is then placed just
            // above (−1) or just below (height + 1) the screen by the sign of vright.
            float limit =
                (vmid != 0.0f)? ((angleScale * -vright / vmid) + offsetY):
                (vright > 0)? (-1f): (float)(height + 1);
            // Clamp location to the screen range
            int value =
                (limit > height)? OUT_OF_RANGE:
                (limit < 0.0f)? -OUT_OF_RANGE: (int)limit;
            // Assign range values along X-axis
            for (int x = 0;x <= width;x++)
            {
                this.colLimits[x] = value;
            }
            // Assign unlimited values along Y-axis
            for (int y = 0;y <= height;y++)
            {
                this.rowLimits[y] = OUT_OF_RANGE;
            }
        }
        // Diagonal slope requires both interpolation directions
        else
        {
            // xLimit is the row where the line meets column 0, and yLimit the column where it
            // meets row 0. Example: slope 2 and xLimit −10 put column 8 at row 6, and column 3 at
            // −4, which clamps to −OUT_OF_RANGE.
            float xLimit = (angleScale * -vright / vmid) - (slope * offsetX) + offsetY;
            float yLimit = (angleScale * -vright / vleft) - (offsetY / slope) + offsetX;
            // Calculate limits along X-axis
            for (int x = 0;x <= width;x++)
            {
                // The (int) cast truncates toward zero, so a limit of 12.7 stores row 12.
                float limit = (slope * x) + xLimit;
                // Clamp location to the screen range
                this.colLimits[x] =
                    (limit > height)? OUT_OF_RANGE:
                    (limit < 0.0f)? -OUT_OF_RANGE: (int)limit;
            }
            // Calculate limits along y-axis
            for (int y = 0;y <= height;y++)
            {
                float limit = (y / slope) + yLimit;
                // Clamp location to the screen range
                this.rowLimits[y] =
                    (limit > width)? OUT_OF_RANGE:
                    (limit < 0.0f)? -OUT_OF_RANGE: (int)limit;
            }
        }
        // Switch primary search axis at 45-degrees
        this.vertical =
            (Math.abs(slope) > 1.0f)? (DISABLED):
            (ENABLED);
        // Flip order for negative slopes
        this.flipX =
            (slope >= 0.0f)? (DISABLED):
            (ENABLED);
        // Each call with ImageCanvas.enabled set increments the shared static ViewAngles.sentinel;
        // the branches in this class that test it for nonzero then take their alternate forms.
        if (ImageCanvas.enabled == true) ViewAngles.sentinel++;
    }

    /**
     * Turns each tile's transformed corners and crossing points into start values plus per-row and
     * per-pixel increments for fillSpan and fillStrip. Uncrossed tiles (flag 0) get a single
     * bilinear set and become flag 1 or 2 to choose their side. Crossed tiles get front and rear
     * gradients and lead or trail gradients split at splitPos. Differences are in 12-bit fixed
     * point, and >> shift divides by tileSize.
     */
    protected void computeTileGradients()
    {
        float offsetY = this.surface.offset.fy;
        float offsetX = this.surface.offset.fx;
        // Shorthand aliases
        float vleft = this.projector.getNormalZ();
        float vmid = this.projector.getViewAxisZ();
        float vright = this.projector.getUpZ();
        float angleScale = this.projector.angles.zoom * this.projector.scale;
        // Compute gradients for all tiles in list
        for (int t = 0;t < this.tiles.length;t++)
        {
            // Vertical traversal swaps the side corners and remaps the edge flags
            if (this.vertical)
            {
                // Swapping topRight and bottomLeft transposes the tile so the same row formulas
                // interpolate down columns. Flags 12, 36 and 24 are remapped to the edges they
                // become after the transpose; 20 and 40 are unchanged by it.
                if (this.tiles[t].splitFlag != 0)
                {
                    IntPoint point = this.tiles[t].bottomLeft;
                    this.tiles[t].bottomLeft = this.tiles[t].topRight;
                    this.tiles[t].topRight = point;
                }
                if (this.tiles[t].splitFlag == 12)
                {
                    this.tiles[t].splitFlag = 48;
                }
                else
                if (this.tiles[t].splitFlag == 36)
                {
                    this.tiles[t].splitFlag = 24;
                }
                else
                if (this.tiles[t].splitFlag == 24)
                {
                    this.tiles[t].splitFlag = 36;
                }
            }
            // Example: tile top at row 32 and exit at row 37 give splitPos 5; case 36 spreads the
            // front gradient over those 5 rows and the trail over the other 11 rows of a 16-pixel
            // tile.
            int splitPos = 0;
            // Set partition position along primary interpolation axis
            if ((this.tiles[t].splitFlag & 32) != 0)
            {
                splitPos = !this.vertical?
                    (this.tiles[t].exit.size - this.tiles[t].topLeft.size):
                    (this.tiles[t].exit.index - this.tiles[t].topLeft.index);
            }
            else
            if ((this.tiles[t].splitFlag & 16) != 0)
            {
                splitPos = !this.vertical?
                    (this.tiles[t].bottomLeft.size - this.tiles[t].entry.size):
                    (this.tiles[t].bottomLeft.index - this.tiles[t].entry.index);
            }
            // Check for various fractional boundary locations
            switch (this.tiles[t].splitFlag)
            {
            // Crossed top and bottom: per-row changes down the left and right edges, with >> shift
            // dividing the edge delta by tileSize.
            case 48 :
                this.tiles[t].frontStartInc.x = (this.tiles[t].bottomLeft.x - this.tiles[t].topLeft.x) >> this.shift;
                this.tiles[t].frontStartInc.y = (this.tiles[t].bottomLeft.y - this.tiles[t].topLeft.y) >> this.shift;
                this.tiles[t].rearStartInc.x = (this.tiles[t].bottomRight.x - this.tiles[t].topRight.x) >> this.shift;
                this.tiles[t].rearStartInc.y = (this.tiles[t].bottomRight.y - this.tiles[t].topRight.y) >> this.shift;
                break;
            // Bit 16 made splitPos the row count from entry down to the bottom. Front and rear
            // start increments span that part, and the lead part above the entry uses the
            // remaining tileSize − splitPos rows.
            case 24 :
                this.tiles[t].frontStartInc.x = (this.tiles[t].bottomLeft.x - this.tiles[t].entry.x) / splitPos;
                this.tiles[t].frontStartInc.y = (this.tiles[t].bottomLeft.y - this.tiles[t].entry.y) / splitPos;
                this.tiles[t].rearStartInc.x = (this.tiles[t].bottomRight.x - this.tiles[t].entryAhead.x) / splitPos;
                this.tiles[t].rearStartInc.y = (this.tiles[t].bottomRight.y - this.tiles[t].entryAhead.y) / splitPos;
                this.tiles[t].leadStartInc.x = (this.tiles[t].entry.x - this.tiles[t].topLeft.x) / (this.tileSize - splitPos);
                this.tiles[t].leadStartInc.y = (this.tiles[t].entry.y - this.tiles[t].topLeft.y) / (this.tileSize - splitPos);
                this.tiles[t].leadStep.x = (this.tiles[t].topRight.x - this.tiles[t].topLeft.x) >> this.shift;
                this.tiles[t].leadStep.y = (this.tiles[t].topRight.y - this.tiles[t].topLeft.y) >> this.shift;
                // Change in the lead row step per row: the difference between the step at the
                // entry row and the step along the top edge, spread over the lead rows.
                this.tiles[t].leadStepInc.x = ((this.tiles[t].entryAhead.x - this.tiles[t].entry.x - this.tiles[t].topRight.x + this.tiles[t].topLeft.x) / (this.tileSize - splitPos)) >> this.shift;
                this.tiles[t].leadStepInc.y = ((this.tiles[t].entryAhead.y - this.tiles[t].entry.y - this.tiles[t].topRight.y + this.tiles[t].topLeft.y) / (this.tileSize - splitPos)) >> this.shift;
                break;
            // Bit 32 made splitPos the row count from the top down to the exit; front and rear run
            // from the top corners to the exit, and the trail covers the rows below.
            case 36 :
                this.tiles[t].frontStartInc.x = (this.tiles[t].exitBack.x - this.tiles[t].topLeft.x) / splitPos;
                this.tiles[t].frontStartInc.y = (this.tiles[t].exitBack.y - this.tiles[t].topLeft.y) / splitPos;
                this.tiles[t].rearStartInc.x = (this.tiles[t].exit.x - this.tiles[t].topRight.x) / splitPos;
                this.tiles[t].rearStartInc.y = (this.tiles[t].exit.y - this.tiles[t].topRight.y) / splitPos;
                this.tiles[t].trailStartInc.x = (this.tiles[t].bottomLeft.x - this.tiles[t].exitBack.x) / (this.tileSize - splitPos);
                this.tiles[t].trailStartInc.y = (this.tiles[t].bottomLeft.y - this.tiles[t].exitBack.y) / (this.tileSize - splitPos);
                this.tiles[t].trailStep.x = (this.tiles[t].exit.x - this.tiles[t].exitBack.x) >> this.shift;
                this.tiles[t].trailStep.y = (this.tiles[t].exit.y - this.tiles[t].exitBack.y) >> this.shift;
                this.tiles[t].trailStepInc.x = ((this.tiles[t].bottomRight.x - this.tiles[t].bottomLeft.x - this.tiles[t].exit.x + this.tiles[t].exitBack.x) / (this.tileSize - splitPos)) >> this.shift;
                this.tiles[t].trailStepInc.y = ((this.tiles[t].bottomRight.y - this.tiles[t].bottomLeft.y - this.tiles[t].exit.y + this.tiles[t].exitBack.y) / (this.tileSize - splitPos)) >> this.shift;
                break;
            // Like case 24, but front starts from entryBack and rear from entry instead of entry
            // and entryAhead.
            case 20 :
                this.tiles[t].frontStartInc.x = (this.tiles[t].bottomLeft.x - this.tiles[t].entryBack.x) / splitPos;
                this.tiles[t].frontStartInc.y = (this.tiles[t].bottomLeft.y - this.tiles[t].entryBack.y) / splitPos;
                this.tiles[t].rearStartInc.x = (this.tiles[t].bottomRight.x - this.tiles[t].entry.x) / splitPos;
                this.tiles[t].rearStartInc.y = (this.tiles[t].bottomRight.y - this.tiles[t].entry.y) / splitPos;
                this.tiles[t].leadStartInc.x = (this.tiles[t].entryBack.x - this.tiles[t].topLeft.x) / (this.tileSize - splitPos);
                this.tiles[t].leadStartInc.y = (this.tiles[t].entryBack.y - this.tiles[t].topLeft.y) / (this.tileSize - splitPos);
                this.tiles[t].leadStep.x = (this.tiles[t].topRight.x - this.tiles[t].topLeft.x) >> this.shift;
                this.tiles[t].leadStep.y = (this.tiles[t].topRight.y - this.tiles[t].topLeft.y) >> this.shift;
                this.tiles[t].leadStepInc.x = ((this.tiles[t].entry.x - this.tiles[t].entryBack.x - this.tiles[t].topRight.x + this.tiles[t].topLeft.x) / (this.tileSize - splitPos)) >> this.shift;
                this.tiles[t].leadStepInc.y = ((this.tiles[t].entry.y - this.tiles[t].entryBack.y - this.tiles[t].topRight.y + this.tiles[t].topLeft.y) / (this.tileSize - splitPos)) >> this.shift;
                break;
            // Like case 36, but front ends at exit and rear at exitAhead instead of exitBack and
            // exit.
            case 40 :
                this.tiles[t].frontStartInc.x = (this.tiles[t].exit.x - this.tiles[t].topLeft.x) / splitPos;
                this.tiles[t].frontStartInc.y = (this.tiles[t].exit.y - this.tiles[t].topLeft.y) / splitPos;
                this.tiles[t].rearStartInc.x = (this.tiles[t].exitAhead.x - this.tiles[t].topRight.x) / splitPos;
                this.tiles[t].rearStartInc.y = (this.tiles[t].exitAhead.y - this.tiles[t].topRight.y) / splitPos;
                this.tiles[t].trailStartInc.x = (this.tiles[t].bottomLeft.x - this.tiles[t].exit.x) / (this.tileSize - splitPos);
                this.tiles[t].trailStartInc.y = (this.tiles[t].bottomLeft.y - this.tiles[t].exit.y) / (this.tileSize - splitPos);
                this.tiles[t].trailStep.x = (this.tiles[t].exitAhead.x - this.tiles[t].exit.x) >> this.shift;
                this.tiles[t].trailStep.y = (this.tiles[t].exitAhead.y - this.tiles[t].exit.y) >> this.shift;
                this.tiles[t].trailStepInc.x = ((this.tiles[t].bottomRight.x - this.tiles[t].bottomLeft.x - this.tiles[t].exitAhead.x + this.tiles[t].exit.x) / (this.tileSize - splitPos)) >> this.shift;
                this.tiles[t].trailStepInc.y = ((this.tiles[t].bottomRight.y - this.tiles[t].bottomLeft.y - this.tiles[t].exitAhead.y + this.tiles[t].exit.y) / (this.tileSize - splitPos)) >> this.shift;
                break;
            // Tile not crossed: its side is decided by the plane value at its centre.
            case 0 :
                // Example: centre (8, 8), zero offsets, vleft 1, vmid 1 and angleScale·vright −20
                // give −4, a negative side.
                float tileLimit = ((this.tiles[t].x + (this.tiles[t].width / 2.0f) - offsetX) * vleft)
                    + ((this.tiles[t].y + (this.tiles[t].height / 2.0f) - offsetY) * vmid) + (angleScale * vright);
                // ^ binds tighter than ?:, so the flag is 1 when exactly one of "centre value
                // negative" and "scene not complete" holds, and 2 otherwise; drawTiles fills flag
                // 1 with seaDirection true.
                this.tiles[t].splitFlag = ((tileLimit < 0.0)? true: false) ^ !this.scene.isComplete()? 1: 2;
                // An uncrossed tile's split size and offset both span the whole tile along the
                // traversal axis.
                this.tiles[t].splitOffset = this.tiles[t].splitSize = !this.vertical?
                    this.tiles[t].height: this.tiles[t].width;
                this.tiles[t].leadStartInc.x = (this.tiles[t].bottomLeft.x - this.tiles[t].topLeft.x) >> this.shift;
                this.tiles[t].leadStartInc.y = (this.tiles[t].bottomLeft.y - this.tiles[t].topLeft.y) >> this.shift;
                this.tiles[t].leadStep.x = (this.tiles[t].topRight.x - this.tiles[t].topLeft.x) >> this.shift;
                this.tiles[t].leadStep.y = (this.tiles[t].topRight.y - this.tiles[t].topLeft.y) >> this.shift;
                // >> (shift * 2) divides the corners' second difference by tileSize², giving the
                // change in per-pixel step per row; with tileSize 16 a difference of 2560 gives
                // 10.
                this.tiles[t].leadStepInc.x = (this.tiles[t].bottomRight.x - this.tiles[t].bottomLeft.x - this.tiles[t].topRight.x + this.tiles[t].topLeft.x) >> (this.shift * 2);
                this.tiles[t].leadStepInc.y = (this.tiles[t].bottomRight.y - this.tiles[t].bottomLeft.y - this.tiles[t].topRight.y + this.tiles[t].topLeft.y) >> (this.shift * 2);
                // continue skips the crossed-tile setup and the swap-back, which matches the top
                // of the loop, where flag-0 tiles were not swapped.
                continue;
            }
            // After the transpose, start increments and steps exchange roles, and split size and
            // offset are measured along x unless sentinel is nonzero.
            if (this.vertical)
            {
                Point point = this.tiles[t].leadStartInc;
                this.tiles[t].leadStartInc = this.tiles[t].leadStep;
                this.tiles[t].leadStep = point;
                point = this.tiles[t].trailStartInc;
                this.tiles[t].trailStartInc = this.tiles[t].trailStep;
                this.tiles[t].trailStep = point;
                // Entry and exit are clamped to the tile's pixel range; entry.index 37 on a tile
                // at x 32 gives 5, and an exit past the tile gives width.
                this.tiles[t].splitSize = MathUtil.clampInt(this.tiles[t].entry.index - this.tiles[t].x, 0, this.tiles[t].width);
                this.tiles[t].splitOffset = MathUtil.clampInt(this.tiles[t].exit.index - this.tiles[t].x, 0, this.tiles[t].width);
                if (ViewAngles.sentinel != 0)
                {
                    this.tiles[t].splitSize = MathUtil.clampInt(this.tiles[t].entry.size - this.tiles[t].y, 0, this.tiles[t].height);
                    this.tiles[t].splitOffset = MathUtil.clampInt(this.tiles[t].exit.size - this.tiles[t].y, 0, this.tiles[t].height);
                }
            }
            else
            {
                this.tiles[t].splitSize = MathUtil.clampInt(this.tiles[t].entry.size - this.tiles[t].y, 0, this.tiles[t].height);
                this.tiles[t].splitOffset = MathUtil.clampInt(this.tiles[t].exit.size - this.tiles[t].y, 0, this.tiles[t].height);
            }
            // entryBack and entryAhead lie one tile away along the axis, so >> shift yields the
            // per-pixel step on each side of the line at the entry.
            this.tiles[t].frontStep.x = (this.tiles[t].entry.x - this.tiles[t].entryBack.x) >> this.shift;
            this.tiles[t].frontStep.y = (this.tiles[t].entry.y - this.tiles[t].entryBack.y) >> this.shift;
            this.tiles[t].rearStep.x = (this.tiles[t].entryAhead.x - this.tiles[t].entry.x) >> this.shift;
            this.tiles[t].rearStep.y = (this.tiles[t].entryAhead.y - this.tiles[t].entry.y) >> this.shift;
            // Falling back to 1 when entry and exit share a coordinate keeps the divisor below
            // nonzero.
            int dy = (this.tiles[t].exit.size != this.tiles[t].entry.size)?
                (this.tiles[t].exit.size - this.tiles[t].entry.size): 1;
            int dx = (this.tiles[t].exit.index != this.tiles[t].entry.index)?
                (this.tiles[t].exit.index - this.tiles[t].entry.index): 1;
            splitPos = !this.vertical? dy: dx;
            // How much the per-pixel step changes per row between the entry row and the exit row.
            this.tiles[t].frontStepInc.x = ((((this.tiles[t].exit.x - this.tiles[t].exitBack.x) - this.tiles[t].entry.x + this.tiles[t].entryBack.x) / splitPos)) >> this.shift;
            this.tiles[t].frontStepInc.y = ((((this.tiles[t].exit.y - this.tiles[t].exitBack.y) - this.tiles[t].entry.y + this.tiles[t].entryBack.y) / splitPos)) >> this.shift;
            this.tiles[t].rearStepInc.x = ((((this.tiles[t].exitAhead.x - this.tiles[t].exit.x) - this.tiles[t].entryAhead.x + this.tiles[t].entry.x) / splitPos)) >> this.shift;
            this.tiles[t].rearStepInc.y = ((((this.tiles[t].exitAhead.y - this.tiles[t].exit.y) - this.tiles[t].entryAhead.y + this.tiles[t].entry.y) / splitPos)) >> this.shift;
            // Flags 48, 36 and 40 start at the top corners, 20 from entryBack and entry, and 24
            // from entry and entryAhead; other flags keep the earlier frontStart and rearStart.
            switch (this.tiles[t].splitFlag)
            {
            case 40 :
            case 36 :
            case 48 :
                this.tiles[t].frontStart.x = this.tiles[t].topLeft.x;
                this.tiles[t].frontStart.y = this.tiles[t].topLeft.y;
                this.tiles[t].rearStart.x = this.tiles[t].topRight.x;
                this.tiles[t].rearStart.y = this.tiles[t].topRight.y;
                break;
            case 20 :
                this.tiles[t].frontStart.x = this.tiles[t].entryBack.x;
                this.tiles[t].frontStart.y = this.tiles[t].entryBack.y;
                this.tiles[t].rearStart.x = this.tiles[t].entry.x;
                this.tiles[t].rearStart.y = this.tiles[t].entry.y;
                break;
            case 24 :
                this.tiles[t].frontStart.x = this.tiles[t].entry.x;
                this.tiles[t].frontStart.y = this.tiles[t].entry.y;
                this.tiles[t].rearStart.x = this.tiles[t].entryAhead.x;
                this.tiles[t].rearStart.y = this.tiles[t].entryAhead.y;
                break;
            }
            // splitPos is reused as the number of pixels the tile is clipped by; a full tile gives
            // 0 and one rearStep back, and a tile clipped to 8 of 16 gives 8 and nine steps back.
            splitPos = !this.vertical? (this.tileSize - this.tiles[t].width):
                (this.tileSize - this.tiles[t].height);
            // rearStart is moved back by (tileSize - width + 1) steps, so that stepping through a
            // clipped tile still lines up with the far edge of the full tile.
            this.tiles[t].rearStart.x -= (splitPos + 1) * this.tiles[t].rearStep.x;
            this.tiles[t].rearStart.y -= (splitPos + 1) * this.tiles[t].rearStep.y;
            // trailStart is exit for flipX unless sentinel is nonzero; in the other cases it is
            // exitBack.
            if (this.flipX)
            {
                this.tiles[t].trailStart.x = this.tiles[t].exit.x;
                this.tiles[t].trailStart.y = this.tiles[t].exit.y;
                if (ViewAngles.sentinel != 0)
                {
                    this.tiles[t].trailStart.x = this.tiles[t].exitBack.x;
                    this.tiles[t].trailStart.y = this.tiles[t].exitBack.y;
                }
            }
            else
            {
                this.tiles[t].trailStart.x = this.tiles[t].exitBack.x;
                this.tiles[t].trailStart.y = this.tiles[t].exitBack.y;
            }
            // Reverses the swap at the top of the loop; remapped flags stay nonzero, so every tile
            // swapped there is swapped back here.
            if (this.vertical && (this.tiles[t].splitFlag != 0))
            {
                IntPoint point = this.tiles[t].bottomLeft;
                this.tiles[t].bottomLeft = this.tiles[t].topRight;
                this.tiles[t].topRight = point;
            }
        }
    }

    /**
     * Projects each shared corner in place; the tiles reference these objects, so their corner x
     * and y update too, and this must run before computeTileGradients.
     */
    protected void processCorners()
    {
        for (int k = 0;k < this.corners.length;k++)
        {
            transformPoint(this.corners[k]);
        }
    }

    /**
     * Runs the frame pipeline and returns false without drawing when the source width is not a
     * power of two. buildEdges reads the limits from computeSlopes, fixTileFlags reads the
     * crossings from buildEdges, computeTileGradients reads the transformed corners and the
     * cleaned flags, and drawTiles reads the gradients.
     */
    boolean render()
    {
        if (prepare())
        {
            computeSlopes();
            processCorners();
            buildEdges();
            fixTileFlags();
            computeTileGradients();
            return drawTiles();
        }
        else
            return (DISABLED);
    }

    /**
     * Fills each tile. Flag 1 and 2 tiles are filled whole from one side. Crossed tiles are filled
     * in up to three parts: the panel before the line, the strip holding the line, where fillStrip
     * divides each line at the crossing, and the panel after it. Returns true.
     */
    boolean drawTiles()
    {
        float vleft = this.projector.getNormalZ();
        float vmid = this.projector.getViewAxisZ();
        // inverted follows the sign of vleft for horizontal traversal or vmid for vertical,
        // flipped when the scene is not complete; vleft −0.5 with a complete scene gives true.
        boolean inverted =
            (!this.vertical? (vleft < 0.0f): (vmid < 0.0f)) ^ !this.scene.isComplete();
        // flipX reverses which side the first panel takes relative to inverted.
        boolean upper = !this.flipX? inverted: !inverted;
        for (int k = 0;k < this.tiles.length;k++)
        {
            switch (this.tiles[k].splitFlag)
            {
            case 1:
                fillSpan(new PanelBounds(this.tiles[k], ENABLED), ENABLED);
                continue;
            case 2:
                fillSpan(new PanelBounds(this.tiles[k], ENABLED), DISABLED);
                continue;
            }
            // PanelBounds built with true and with false select the two sides of the strip; a
            // panel of zero height is skipped.
            PanelBounds panel = new PanelBounds(this.tiles[k], ENABLED);
            if (panel.height != 0)
                fillSpan(panel, upper);
            LayoutBounds layout = new LayoutBounds(this.tiles[k]);
            // The strip is drawn only when it has extent across the traversal: height for rows and
            // width for columns.
            if ((!this.vertical && (layout.height != 0))
                || (this.vertical && (layout.width != 0)))
                fillStrip(layout, !inverted);
            panel = new PanelBounds(this.tiles[k], DISABLED);
            if (panel.height != 0)
                fillSpan(panel, !upper);
        }
        return (ENABLED);
    }

    /**
     * Takes the screen position in index and size, removes the canvas offset, projects it, applies
     * the scene offset and scales the result into fixed point: x by 4096 and y by yStep, so y
     * carries the row offset. The value returned by the projector is passed back; processCorners
     * and buildEdges discard it.
     */
    protected float transformPoint(IntPoint point)
    {
        FloatPoint fPoint = new FloatPoint(point.index, point.size);
        this.surface.removeOffset(fPoint);
        FloatPoint location = new FloatPoint(0.0f, 0.0f);
        float normal = this.projector.project(fPoint, location);
        this.scene.applyOffset(location);
        // The (int) cast truncates toward zero; the location (10.5, 3.25) with width 256 becomes
        // 43008 and 3407872.
        point.x = (int)(location.fx * this.xStep);
        point.y = (int)(location.fy * this.yStep);
        return normal;
    }

    /**
     * For a power of two, value − 1 has ones exactly below its single bit, so ~value & mask equals
     * mask. For 8, mask 7 gives ~8 & 7 = 7 and true; for 6, mask 5 gives ~6 & 5 = 1 and false. A
     * value of 0 gives mask −1 and returns true.
     */
    static final boolean isPowerOfTwo(int value)
    {
        int mask = value - 1;
        return (((~value & mask) != mask)? (DISABLED): (ENABLED));
    }

    /**
     * Cleans the crossing flags from buildEdges. A flag is cleared when entry and exit are the
     * same object or both lie on one tile boundary row or column, where the line runs along an
     * edge. A crossing that lands exactly on a tile corner is changed to 48 for horizontal
     * traversal and to 12 for vertical traversal.
     */
    protected void fixTileFlags()
    {
        for (int k = 0;k < this.tiles.length;k++)
        {
            if (this.tiles[k].splitFlag != 0)
            {
                // A reference comparison: it is true when one IntPoint was stored in both slots,
                // as several sentinel branches in buildEdges do.
                if (this.tiles[k].entry == this.tiles[k].exit)
                {
                    this.tiles[k].splitFlag = 0;
                    continue;
                }
                // Example with tileSize 16: entry.size and exit.size both 48 mean the line follows
                // boundary row 48, and the tile is treated as uncrossed.
                if ((this.tiles[k].entry.size == this.tiles[k].exit.size)
                    && ((this.tiles[k].entry.size % this.tileSize) == 0))
                {
                    this.tiles[k].splitFlag = 0;
                    continue;
                }
                if ((this.tiles[k].entry.index == this.tiles[k].exit.index)
                    && ((this.tiles[k].entry.index % this.tileSize) == 0))
                {
                    this.tiles[k].splitFlag = 0;
                    continue;
                }
                // A crossing is on a tile corner when both of its coordinates are multiples of
                // tileSize.
                if (!this.vertical)
                {
                    if (((this.tiles[k].entry.size % this.tileSize) == 0)
                        && ((this.tiles[k].entry.index % this.tileSize) == 0)
                        && ((this.tiles[k].splitFlag & 16) != 0))
                    {
                        this.tiles[k].splitFlag = 48;
                        continue;
                    }
                    if (((this.tiles[k].exit.size % this.tileSize) == 0)
                        && ((this.tiles[k].exit.index % this.tileSize) == 0)
                        && ((this.tiles[k].splitFlag & 32) != 0))
                    {
                        this.tiles[k].splitFlag = 48;
                        continue;
                    }
                }
                if (this.vertical
                    && (((((this.tiles[k].entry.size % this.tileSize) == 0)
                        && ((this.tiles[k].entry.index % this.tileSize) == 0))
                        && ((this.tiles[k].splitFlag & 4) != 0))
                    || ((((this.tiles[k].exit.size % this.tileSize) == 0)
                        && ((this.tiles[k].exit.index % this.tileSize) == 0))
                        && ((this.tiles[k].splitFlag & 8) != 0))))
                {
                    this.tiles[k].splitFlag = 12;
                }
            }
        }
    }

    /**
     * Fills a rectangular panel by stepping fixed-point source coordinates across each row,
     * wrapping them with the xScale and yScale masks and adding halfSize to pick the source half.
     * When the scene is neither complete nor partial and seaDirection is false, the whole panel
     * gets source pixel 0 instead.
     */
    void fillSpan(PanelBounds panel, boolean seaDirection)
    {
        boolean distantField =
            (!this.scene.isComplete() && !this.scene.isPartial() && !seaDirection);
        // Start index in the canvas pixel array, with rows size.width apart.
        int position = (this.surface.size.width * panel.y) + panel.x;
        if (distantField)
        {
            for (int y = 0;y < panel.height;y++)
            {
                int center = position;
                for (int x = 0;x < panel.width;x++)
                {
                    this.surface.pixels[center] = this.scene.pixels[0];
                    center++;
                }
                position += this.surface.size.width;
            }
            return;
        }
        // Example: a 256×512 source gives halfSize 65536, the start of its lower square.
        int halfSize = seaDirection && this.scene.isComplete()?
            (this.scene.size.width * this.scene.size.height) / 2: 0;
        for (int y = 0;y < panel.height;y++)
        {
            int xStart = panel.topLeft.x;
            int yStart = panel.topLeft.y;
            int center = position;
            for (int x = 0;x < panel.width;x++)
            {
                // >>> is an unsigned shift, so a masked value with bit 31 set still yields a
                // non-negative index.
                int offset = halfSize +
                    (((yStart & this.yScale) | (xStart & this.xScale)) >>> FRACTION_BITS);
                this.surface.pixels[center] = this.scene.pixels[offset];
                center++;
                // panel.bottomLeft serves as the per-pixel step; below, topRight and bottomRight
                // advance the row start and the step, changing the PanelBounds fields in place.
                xStart += panel.bottomLeft.x;
                yStart += panel.bottomLeft.y;
            }
            panel.topLeft.x += panel.topRight.x;
            panel.topLeft.y += panel.topRight.y;
            panel.bottomLeft.x += panel.bottomRight.x;
            panel.bottomLeft.y += panel.bottomRight.y;
            position += this.surface.size.width;
        }
    }

    /**
     * Fills the strip holding the split line one line at a time: rows for horizontal traversal and
     * columns for vertical. The crossing from rowLimits or colLimits divides each line. Pixels
     * before it are filled forward from topLeft with bottomLeft steps, and the rest are filled
     * backward from the far end with midLeft and midTop.
     */
    void fillStrip(LayoutBounds strip, boolean seaDirection)
    {
        int position = (this.surface.size.width * strip.y) + strip.x;
        int endPosition;
        // endPosition is the last pixel of the first line; in row mode with sentinel nonzero it is
        // the bottom of the strip's first column instead.
        if (!this.vertical)
        {
            endPosition = position + strip.width - 1;
            if (ViewAngles.sentinel != 0)
                endPosition = position + ((strip.height - 1) * this.surface.size.width);
        }
        else
            endPosition = position + ((strip.height - 1) * this.surface.size.width);
        int bottom = 0;
        int nearMask = -1;
        int farMask = -1;
        // A complete scene reads its two square halves, one on each side of the line.
        if (this.scene.isComplete())
        {
            bottom = (this.scene.size.width * this.scene.size.height) / 2;
        }
        else
        if (!this.scene.isPartial())
        {
            // With neither state set, masking one side's coordinate to 0 makes it read pixel 0
            // while bottom stays 0, the same flat fill as in fillSpan.
            nearMask = seaDirection? -1: 0;
            farMask = seaDirection? 0: -1;
        }
        // seaDirection picks which side reads the lower half: limitTop applies before the crossing
        // and limitBottom after it.
        int limitTop = seaDirection? bottom: 0;
        int limitBottom = seaDirection? 0: bottom;
        int position2 = !this.vertical? strip.y: strip.x;
        int limitY = position2 + (!this.vertical? strip.height: strip.width);
        // xDec moves along a line and yInc moves to the next line; 1 and the canvas width swap
        // roles between row and column traversal.
        int xDec = !this.vertical? 1: this.surface.size.width;
        int yInc = !this.vertical? this.surface.size.width: 1;
        for (int y = position2;y < limitY;y++)
        {
            int xStart = strip.topLeft.x;
            int yStart = strip.topLeft.y;
            int center = position;
            // Example: rowLimits[y] 45 with strip.x 32 and width 16 gives 13 pixels forward and 3
            // backward; −OUT_OF_RANGE clamps to 0, so the whole line is filled backward.
            int length =
                (!this.vertical)?
                    MathUtil.clampInt(this.rowLimits[y] - strip.x, 0, strip.width):
                    MathUtil.clampInt(this.colLimits[y] - strip.y, 0, strip.height);
            if (ViewAngles.sentinel != 0)
                length = (!this.vertical)?
                    MathUtil.clampInt(this.colLimits[y] - strip.y, 0, strip.height):
                    length;
            for (int x = 0;x < length;x++)
            {
                int offset = limitTop +
                    ((((yStart & this.yScale) | (xStart & this.xScale)) >>> FRACTION_BITS) & nearMask);
                this.surface.pixels[center] = this.scene.pixels[offset];
                center += xDec;
                xStart += strip.bottomLeft.x;
                yStart += strip.bottomLeft.y;
            }
            // Fill the remainder backwards from the far end of the line
            xStart = strip.midLeft.x;
            yStart = strip.midLeft.y;
            center = endPosition;
            // Together with the forward loop, this covers each pixel of the line once; in the
            // example it fills positions 15, 14 and 13.
            for (int x = (!this.vertical? strip.width: strip.height) - 1;x >= length;x--)
            {
                int offset = limitBottom +
                    ((((yStart & this.yScale) | (xStart & this.xScale)) >>> FRACTION_BITS) & farMask);
                this.surface.pixels[center] = this.scene.pixels[offset];
                center -= xDec;
                xStart -= strip.midTop.x;
                yStart -= strip.midTop.y;
            }
            // Advances every start and step to the next line.
            strip.topLeft.x += strip.topRight.x;
            strip.topLeft.y += strip.topRight.y;
            strip.midLeft.x += strip.midRight.x;
            strip.midLeft.y += strip.midRight.y;
            strip.bottomLeft.x += strip.bottomRight.x;
            strip.bottomLeft.y += strip.bottomRight.y;
            strip.midTop.x += strip.midBottom.x;
            strip.midTop.y += strip.midBottom.y;
            position += yInc;
            endPosition += yInc;
        }
    }

    /**
     * Rounds up to a multiple of the power-of-two tileSize: 200 becomes 208 for tileSize 16, and
     * 208 stays 208.
     */
    protected final int alignUp(int value)
    {
        return (value + (this.tileSize - 1)) & ~(this.tileSize - 1);
    }
}
