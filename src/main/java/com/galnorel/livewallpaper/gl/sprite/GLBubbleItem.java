/*
 * A quad sprite centred on its local origin, spanning ±width/2 by ±height/2, that also records an
 * integer drawable id; GLBubbleItems passes R.drawable ids here when it builds its fixed set of
 * bubbles.
 */
package com.galnorel.livewallpaper.gl.sprite;

public class GLBubbleItem extends GLSprites {

    /**
     * Stays -1 when the two-argument constructor is used without an id.
     */
    public int mDrawableId = -1;

    public GLBubbleItem(float width, float height) {
        setSize(width, height);
        float w2 = width / 2;
        float h2 = height / 2;
        float layer = 0;

        mGrid = new Grid(2, 2, false);

        mGrid.set(0, 0, -w2, -h2, layer, 0.0f, 1.0f, null);
        mGrid.set(1, 0, w2, -h2, layer, 1.0f, 1.0f, null);
        mGrid.set(0, 1, -w2, h2, layer, 0.0f, 0.0f, null);
        mGrid.set(1, 1, w2, h2, layer, 1.0f, 0.0f, null);
    }

    public GLBubbleItem(int id, float width, float height) {
        this(width, height);
        setDrawable(id);
    }

    private void setDrawable(int id) {
        mDrawableId = id;
    }
}
