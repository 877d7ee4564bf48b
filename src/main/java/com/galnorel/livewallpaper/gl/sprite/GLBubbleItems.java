/*
 * Holds twelve pre-sized bubble quads and, on each draw, renders every Bubble in a supplied list
 * by choosing one of those quads through a lookup table and placing it at the bubble's position.
 * Bubble y values are flipped with the screen height from setScreen, so setScreen must run before
 * drawing. draw(gl) on its own relies on the list stored by an earlier draw(gl, list) call.
 * Entries 0–5 are near-square, and entries 6–11 are 25 wide and taller.
 */
package com.galnorel.livewallpaper.gl.sprite;

import com.galnorel.livewallpaper.R;
import com.galnorel.livewallpaper.gl.Bubble;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class GLBubbleItems {
    /**
     * Rotation in degrees from setRotate; only type-0 bubbles use it.
     */
    private float mAngle2D = 0.0f;//角度
    private LinkedList<Bubble> mBubbleList ;
    private int mScreenWidth, mScreenHeight;
    /**
     * Indexes come from Bubble.CHARGEBUBBLEIDS or Bubble.BUBBLEIDS, so those tables must hold
     * values 0–11.
     */
    public GLBubbleItem[] mBubbleItem = new GLBubbleItem[12];
    public GLBubbleItems(){

        mBubbleItem[0] = new GLBubbleItem(R.drawable.bubble1_small1, 23f, 23f);
        mBubbleItem[1] = new GLBubbleItem(R.drawable.bubble_small1, 18f, 18f);
        mBubbleItem[2] = new GLBubbleItem(R.drawable.bubble1_medium, 31f, 31f);
        mBubbleItem[3] = new GLBubbleItem(R.drawable.bubble_medium, 23f, 23f);
        mBubbleItem[4] = new GLBubbleItem(R.drawable.bubble1_big, 42f, 40f);
        mBubbleItem[5] = new GLBubbleItem(R.drawable.bubble_big, 29f, 29f);

        mBubbleItem[6] = new GLBubbleItem(R.drawable.white_bubble_sets_1, 25f, 126f);
        mBubbleItem[7] = new GLBubbleItem(R.drawable.white_bubble_sets_2, 25f, 92f);
        mBubbleItem[8] = new GLBubbleItem(R.drawable.white_bubble_sets_3, 25f, 73f);
        mBubbleItem[9] = new GLBubbleItem(R.drawable.white_bubble_sets_4, 25f, 87f);
        mBubbleItem[10] = new GLBubbleItem(R.drawable.white_bubble_sets_5, 25f, 78f);
        mBubbleItem[11] = new GLBubbleItem(R.drawable.white_bubble_sets_6, 25f, 106f);

    }

    /**
     * Several bubbles can map to the same quad instance, so its position is overwritten just
     * before each draw call and the quad keeps only the last bubble's placement.
     */
    public void draw(GL10 gl) {
        for (Bubble bubble : mBubbleList) {
            if (bubble.type == 0) {      //充能的效果
                int index = Bubble.CHARGEBUBBLEIDS[bubble.bitmapid];
                // Type-0 bubbles take their position as the world translation with a zero local
                // offset, so mAngle2D spins each bubble about its own centre; mScreenHeight - tY
                // turns a top-down y into GL's bottom-up y, e.g. height 800 and tY 100 give 700.
                mBubbleItem[index].moveToWorld(bubble.tX,mScreenHeight - bubble.tY);
                mBubbleItem[index].moveTo(0,0,0,mAngle2D);
                mBubbleItem[index].draw(gl);
            }else{
                int index = Bubble.BUBBLEIDS[bubble.bitmapid];

                // Other types carry the position in the local offset with no rotation.
                mBubbleItem[index].moveTo(bubble.tX,mScreenHeight - bubble.tY,0,0);
                mBubbleItem[index].draw(gl);
            }
        }
    }


    public void setRotate(float angle){
        mAngle2D = angle;
    }

    /**
     * Keeps the list reference, not a copy, and draws it; later draw(gl) calls reuse that same
     * list.
     */
    public void draw(GL10 gl, LinkedList<Bubble> bubbleList) {
        mBubbleList = bubbleList;
        draw(gl);
    }

    public void setScreen(int width,int height){
        mScreenWidth= width;
        mScreenHeight = height;
    }

}
