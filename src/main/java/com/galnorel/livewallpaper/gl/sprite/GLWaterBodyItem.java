/*
 * Overrides the base draw with the same transform but repeats the grid draw, stepping down by the
 * tile height after each pass.
 */
package com.galnorel.livewallpaper.gl.sprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * The water-body view, tiled downwards until the boundary height is covered.
 */
public class GLWaterBodyItem extends GLSprites {

    /**
     * Zero until setBoundaryHeight is called, and draw renders no tiles while it is zero.
     */
    float mBoundaryHeight = 0.0f;

    public GLWaterBodyItem() {
        setSize(2272f, 1235f);
        float texwidth = mWidth;
        float w2 = texwidth/2;

        mGrid = new Grid(2,2,false);

        // The top edge at y 0 carries v 0 and the bottom edge at −mHeight carries v 1.
        mGrid.set(0,0, -w2, 0f, 0,0,0,null);
        mGrid.set(0,1, w2, 0f,0,1.0f,0,null);
        mGrid.set(1,0, -w2, -mHeight,0,0,1.0f,null);
        mGrid.set(1,1,w2, -mHeight,0,1.0f,1.0f,null);
    }

    @Override
    public void draw(GL10 gl,int resid){
        if(mGrid == null || resid == GL10.GL_INVALID_VALUE || resid == -1){
            return ;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, resid);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(mWorldX, mWorldY, 0);
        gl.glRotatef(mAngle2D, 0, 0, 1);
        gl.glTranslatef(mX, mY, mZ);
        // The tile count is ceil(boundary / 1235); e.g. a boundary of 2000 draws at i = 0 and i =
        // 1235, two tiles. The int counter truncates each step.
        for(int i = 0 ;i < mBoundaryHeight;i += mHeight){
                mGrid.draw(gl, true, false);
                gl.glTranslatef(0,-mHeight,0);
        }
        gl.glPopMatrix();
    }

    public void setBoundaryHeight(float boundaryHeight){
        mBoundaryHeight=boundaryHeight;
    }

}
