/*
 * A Point carrying two extra integers, index and size; the copy constructor duplicates all four.
 */
import java.awt.Point;

class IntPoint extends Point {
    int index;
    int size;

    IntPoint() {
    }

    IntPoint(int idx, int sz, int x, int y) {
        super(x, y);
        index = idx;
        size = sz;
    }

    IntPoint(IntPoint other) {
        this(other.index, other.size, other.x, other.y);
    }

}
