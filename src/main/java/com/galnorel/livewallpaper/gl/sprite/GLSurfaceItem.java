/*
 * A wavy horizontal strip mesh of 41 by 2 vertices. prepareHorizonMesh computes x and y for each
 * vertex into mVerts from a sine wave, and loadMesh copies them into the grid shifted down by the
 * strip height. The constructor calls the two in that order with a flat wave. Later,
 * prepareHorizonMesh followed by loadMesh(false) rewrites the vertices without resetting texture
 * coordinates.
 */
package com.galnorel.livewallpaper.gl.sprite;

import android.util.FloatMath;

public class GLSurfaceItem extends GLSprites {
        /**
         * Two floats (x, y) per vertex for 41 columns by 2 rows, 164 entries in all; the vertex
         * index is row*41 + column.
         */
        final float[] mVerts = new float[2 * 41*2];
   
    public GLSurfaceItem() {
        this(1600, 60f);
    }
    
    public GLSurfaceItem(float width, float height) {
        setSize(width, height);
        mGrid = new Grid(41, 2, false);
        prepareHorizonMesh(0, 0);
        loadMesh(true);
    }
    
    public void loadMesh(boolean fillTexture) {
        final int horMeshCount = 40;
        final int verMeshCount = 1;
        final float verts[] = mVerts;
        int index = 0;
        for (int yIndex = 0; yIndex <= verMeshCount; yIndex++) {
            for (int xIndex = 0; xIndex <= horMeshCount; xIndex++) {
                final int i = index << 1;

                if (fillTexture ) {
                    // Writes x and y shifted down by mHeight, with u running 0..1 across the 40
                    // segments and v = 1 on the bottom row and 0 on the top.
                    mGrid.set(xIndex,
                             yIndex,
                             verts[i],
                             verts[i + 1] - mHeight,
                             0.0f,
                             xIndex / (float)horMeshCount, 
                             ((float)verMeshCount - yIndex) / verMeshCount, 
                             null);
                } else {
                    // Recomputed y, shifted by mHeight, goes in through setVertices; texture
                    // coordinates are not passed.
                    mGrid.setVertices(xIndex, yIndex,  
                            true, 0.0f, 
                            false, verts[i + 1] - mHeight, 
                            true, 0.0f); 
                }
                ++index;
            }
        }
    }
    public void prepareHorizonMesh(float drift, float waveHeight) {
        final int horMeshCount = 40;
        final int verMeshCount = 1;

        final float waveLength = 20.0f;
        final float period = (float) (4.0f * Math.PI);

        float x, y, yFloat;
        final float verts[] = mVerts;
        int index = 0;
        for (int yIndex = 0; yIndex <= verMeshCount; yIndex++) {
            // Before the wave is added, row 0 sits at y 0 and row 1 at mHeight.
            y = mHeight * yIndex / verMeshCount;
            yFloat = y;
            for (int xIndex = 0; xIndex <= horMeshCount; xIndex++) {

                // waveLength here centres the strip: with width 1600, x runs from −800 to 800 in
                // steps of 40.
                x = mWidth * (xIndex - waveLength) / horMeshCount;
                // The phase covers two full sine periods over the 40 segments, and drift shifts
                // it; a drift of 0.25 moves the wave by half a period.
                final float sin = FloatMath.sin(((float)xIndex / horMeshCount + drift)
                        * period);
                // A waveHeight of 0, as in the constructor, leaves the strip flat.
                final float amplitude = sin * waveHeight;
                // yIndex never exceeds verMeshCount here, so both rows get the same wave offset
                // and the strip keeps a constant thickness.
                if (yIndex > verMeshCount) {
                    y = mHeight;
                } else {
                    y = yFloat + amplitude;

                }
                final int i = index << 1;
                verts[i] = x;
                verts[i + 1] = y;
                ++index;
            }
        }
    }
}
