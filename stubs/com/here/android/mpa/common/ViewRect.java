// Stand-in for the HERE SDK's ViewRect: a rectangle in view pixels. No engine: nothing is drawn.
package com.here.android.mpa.common;

public class ViewRect {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ViewRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
