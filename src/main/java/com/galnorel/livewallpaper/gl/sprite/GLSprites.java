/*
 * The base class for textured quads drawn with fixed-function OpenGL ES. Subclasses build mGrid
 * and set the size, and callers set a texture name and positions. draw applies the world
 * translation, a rotation about that world point, and then the local offset before drawing the
 * grid. Each draw pops the matrix it pushed.
 */
package com.galnorel.livewallpaper.gl.sprite;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLSprites {

    public float mWidth;
    public float mHeight;
    /**
     * Subclasses build this; draw returns early while it is null.
     */
    Grid mGrid;
    /**
     * GL_INVALID_VALUE and -1 mean no texture, so draw does nothing until setTexture gives another name.
     */
    int mTexture = GL10.GL_INVALID_VALUE;

    /**
     * Applied before the rotation, so the sprite turns about this point rather than about its
     * local offset.
     */
    float mWorldX;
    float mWorldY;
    float mAngle2D;
    float mX;//相对屏幕
    float mY;
    float mZ;

    public void draw(GL10 gl) {
        draw(gl, mTexture);
    }

    public void draw(GL10 gl, int resid) {

        if(mGrid == null || resid == GL10.GL_INVALID_VALUE || resid == -1){
            return ;
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, resid);
        gl.glPushMatrix();
        // Loading identity discards the caller's modelview transform, so sprite positions are
        // absolute.
        gl.glLoadIdentity();
        gl.glTranslatef(mWorldX, mWorldY, 0);
        gl.glRotatef(mAngle2D, 0, 0, 1);
        gl.glTranslatef(mX, mY, mZ);
        mGrid.draw(gl, true, false);
        gl.glPopMatrix();
    }

    public void setTexture(int textureName) {
        this.mTexture = textureName;
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void moveToWorld(float worldx, float worldy) {
        mWorldX = worldx;
        mWorldY = worldy;
    }

    public void moveTo(float x, float y, float z, float deg) {
        mX = x;
        mY = y;
        mZ = z;
        mAngle2D = deg;
    }

}
