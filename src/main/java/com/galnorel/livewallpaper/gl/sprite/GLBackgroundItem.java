/*
 * A background quad sized by the constructor, 1280 by 1280 by default, anchored at its top-left
 * corner so it extends right and downward from the sprite's position.
 */
package com.galnorel.livewallpaper.gl.sprite;

public class GLBackgroundItem extends GLSprites  {
     
    public GLBackgroundItem() {
        this(1280f, 1280f); 
    }
   
    public GLBackgroundItem(float width, float height) {
        setSize(width, height);  
        float layer = 0;
        mGrid = new Grid(2, 2, false);
        // The bottom row at y = -height gets v = 1 and the top row at y = 0 gets v = 0, so the
        // bitmap's top row lands on the top edge.
        mGrid.set(0, 0, 0.0f,    -height*1.0f, layer, 0.0f, 1.0f, null);
        mGrid.set(1, 0, width,   -height*1.0f, layer, 1.0f, 1.0f, null);
        mGrid.set(0, 1, 0.0f,    0.0f,         layer, 0.0f, 0.0f, null);
        mGrid.set(1, 1, width,   0.0f,         layer, 1.0f, 0.0f, null); 
    }
    
}
