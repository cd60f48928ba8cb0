/*
 * A mutable integer rectangle for screen-area arithmetic: it can be built from a Graphics clip,
 * then moved, resized, clipped against another rectangle in place, tested for overlap, and applied
 * back as a Graphics clip inside a fixed 128 by 128 area.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {

    int x;
    int y;
    int width;
    int height;

    public Rect(int x, int y, int w, int h) {
        this.y = y;
        this.x = x;
        this.width = w;
        this.height = h;
    }

    public Rect(Rect other) {
        y = other.y;
        x = other.x;
        width = other.width;
        height = other.height;
    }

    public Rect(Graphics g) {
        x = g.getClipX();
        y = g.getClipY();
        width = g.getClipWidth();
        height = g.getClipHeight();
    }

    public final Rect copy() {
        return new Rect(this);
    }

    public final void translate(int dx, int dy) {
        if (dx != 0) {
            x += dx;
        }
        if (dy != 0) {
            y += dy;
        }
    }

    /**
     * A negative w or h is ignored, so that side keeps its old value.
     */
    public final void setSize(int w, int h) {
        if (w >= 0) {
            width = w;
        }
        if (h >= 0) {
            height = h;
        }
    }

    public final int right() {
        return x + width;
    }

    public final int bottom() {
        return y + height;
    }

    /**
     * Clips this rect in place to other and reports whether any area is left; e.g. (0,0,10,10)
     * against (5,5,10,10) becomes (5,5,5,5) and returns true. On false the rect stays changed,
     * with zero width or height.
     */
    public final boolean intersect(Rect other) {
        if (other == null) {
            return false;
        }
        if (y < other.y) {
            height -= other.y - y;
            y = other.y;
        }
        if (x < other.x) {
            width -= other.x - x;
            x = other.x;
        }
        if (y + height > other.y + other.height) {
            height = other.y + other.height - y;
        }
        if (x + width > other.x + other.width) {
            width = other.x + other.width - x;
        }
        if (height < 0) {
            height = 0;
        }
        if (width < 0) {
            width = 0;
        }
        if (width * height == 0) {
            return false;
        }
        return true;
    }

    /**
     * Moves the rect to px, py, keeping its size.
     */
    public final void setLocation(int px, int py) {
        x = px;
        y = py;
    }

    /**
     * Widens by dw and heightens by dh; the top-left corner stays.
     */
    public final void grow(int dw, int dh) {
        width += dw;
        height += dh;
    }

    public final void setBounds(int px, int py, int w, int h) {
        x = px;
        y = py;
        width = w;
        height = h;
    }

    /**
     * Comparisons are strict, so rects that only share an edge do not count; (0,0,10,10) against
     * px 10 gives false.
     */
    public final boolean intersects(int px, int py, int w, int h) {
        if (y + height > py && y < py + h && x + width > px && x < px + w) {
            return true;
        }
        return false;
    }

    /**
     * The clip is reset to 0,0,128,128 before clipRect so it does not narrow an earlier clip; an
     * empty rect leaves the clip unchanged.
     */
    public final void applyClip(Graphics g) {
        if (width == 0 || height == 0) {
            return;
        }
        g.setClip(0, 0, 128, 128);
        g.clipRect(x, y, width, height);
    }
}
