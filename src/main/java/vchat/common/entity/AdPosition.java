package vchat.common.entity;

/**
 * Where a web page wants banner ad id placed, in dp from the top left of the page.
 */
public class AdPosition {

    private int id;
    private double x;
    /**
     * In dp; multiply by the screen density to get pixels, e.g. 50 dp at density 3 is 150 px.
     */
    private double y;
    private double width;
    private double height;
    /**
     * Corner radius, also in dp.
     */
    private double radius;

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getRadius() {
        return radius;
    }
}
