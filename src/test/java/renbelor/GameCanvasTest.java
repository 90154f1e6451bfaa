/*
 * Checks the canvas geometry helpers against fixed boxes: whether a point falls inside a box,
 * whether two boxes overlap, and how a box keeps its corners and copies them. The canvas comes
 * from a started phone, so each test uses the same object the game draws with.
 */
package renbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {
    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start().canvas;
    }

    @Test
    public void pointInsideCountsTheEdgesAndNothingBeyond() {
        // The box spans x 10 to 15 and y 20 to 28, because the width and height are added to the
        // corner; every edge value counts as inside.
        Bounds box = new Bounds(10, 20, 5, 8);
        int[][] inside = {{10, 20}, {15, 20}, {10, 28}, {15, 28}, {12, 24}};
        // Each point sits one step past one edge.
        int[][] outside = {{9, 24}, {16, 24}, {12, 19}, {12, 29}};
        for (int[] p : inside)
            assertTrue(canvas.pointInside(new Position(p[0], p[1]), box));
        for (int[] p : outside)
            assertFalse(canvas.pointInside(new Position(p[0], p[1]), box));
    }

    @Test
    public void rectsOverlapWhenTheyShareAPointAlsoWhenOneHoldsOrCrossesTheOther() {
        Bounds a = new Bounds(0, 0, 10, 10);
        // The second box touches the first only at the corner 10,10, and that still counts as an
        // overlap.
        assertTrue(canvas.rectsOverlap(a, new Bounds(10, 10, 5, 5)));
        assertTrue(canvas.rectsOverlap(a, new Bounds(5, -5, 10, 10)));
        // A one-column gap, x 11 against a right edge of 10, gives no overlap.
        assertFalse(canvas.rectsOverlap(a, new Bounds(11, 0, 5, 5)));
        // This box crosses the first through its middle with none of its corners inside it.
        assertTrue(canvas.rectsOverlap(a, new Bounds(2, -5, 4, 20)));
        assertTrue(canvas.rectsOverlap(a, new Bounds(2, 2, 3, 3)));
    }

    @Test
    public void boundsKeepTheirFourCornersAndCopiesShareNone() {
        Bounds box = new Bounds(0, 0, 0, 0);
        box.setBounds(10, 20, 5, 8);
        assertEquals(15, box.topRight.posX);
        assertEquals(20, box.topRight.posY);
        assertEquals(10, box.bottomLeft.posX);
        assertEquals(28, box.bottomLeft.posY);
        Bounds copy = new Bounds(0, 0, 0, 0);
        // Changing the source after the copy leaves the copy's size and corners as they were, so
        // the two share no corner.
        copy.copyFrom(box);
        box.setBounds(0, 0, 1, 1);
        assertEquals(5, copy.getWidth());
        assertEquals(8, copy.getHeight());
        assertEquals(28, copy.bottomRight.posY);
    }
}
