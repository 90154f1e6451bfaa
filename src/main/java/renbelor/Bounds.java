/*
 * Keeps an axis-aligned rectangle as four corner Positions, with y growing downward so the bottom
 * corners carry y + height. The constructor and setBounds fill all four corners from an origin and
 * a size, and copyFrom copies another Bounds corner by corner.
 */
package renbelor;

class Bounds {
    Position bottomRight = new Position(0, 0);
    Position topLeft = new Position(0, 0);
    Position topRight = new Position(0, 0);
    Position bottomLeft = new Position(0, 0);

    /**
     * Example: (10, 20, 30, 5) gives topLeft (10,20), topRight (40,20), bottomLeft (10,25) and
     * bottomRight (40,25).
     */
    Bounds(int x, int y, int width, int height) {
        topLeft.posX = x;
        topLeft.posY = y;

        bottomRight.posX = x + width;
        bottomRight.posY = y + height;

        topRight.posX = x + width;
        topRight.posY = y;
        bottomLeft.posX = x;
        bottomLeft.posY = y + height;
    }

    void setBounds(int x, int y, int width, int height) {
        topLeft.posX = x;
        topLeft.posY = y;

        bottomRight.posX = x + width;
        bottomRight.posY = y + height;

        topRight.posX = x + width;
        topRight.posY = y;
        bottomLeft.posX = x;
        bottomLeft.posY = y + height;
    }

    void copyFrom(Bounds b) {
        bottomRight.posX = b.bottomRight.posX;
        bottomRight.posY = b.bottomRight.posY;

        topLeft.posX = b.topLeft.posX;
        topLeft.posY = b.topLeft.posY;
        topRight.posX = b.topRight.posX;
        topRight.posY = b.topRight.posY;

        bottomLeft.posX = b.bottomLeft.posX;
        bottomLeft.posY = b.bottomLeft.posY;
    }

    /**
     * Width is read from the top edge only; for the example above it is 40 - 10 = 30.
     */
    int getWidth() {
        return (topRight.posX - topLeft.posX);
    }

    int getHeight() {
        return (bottomLeft.posY - topLeft.posY);
    }
}
