/*
 * Mutable holder of six integers that package code sets and reads directly.
 */
package zalberen;

final class ViewBounds {

    protected int width;
    protected int height;
    protected int top;
    protected int state;
    protected int x;
    protected int y;

    ViewBounds() {
    }
}
