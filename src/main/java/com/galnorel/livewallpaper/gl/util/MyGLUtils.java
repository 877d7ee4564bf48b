/*
 * Loads a drawable resource into a new GL texture with linear filtering and edge clamping. It can
 * first rescale the bitmap to power-of-two sides; otherwise it sets a crop rectangle for the
 * draw-texture extension. The returned name is the kind that GLSprites.setTexture takes. It is 0
 * when decoding fails, because no texture is generated then.
 */
package com.galnorel.livewallpaper.gl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class MyGLUtils {
    /**
     * The same default options are shared by every decode.
     */
    private final static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    
    static public Bitmap resizedBitmap(Bitmap src, int width, int height, boolean filter) {
        Bitmap dst = Bitmap.createScaledBitmap(src, width, height, filter);
        // The source is recycled after scaling, so callers must not use it afterwards.
        src.recycle();
        return dst;
    }

    static public int LoadTexture(GL10 mGL, Context context, int resId, boolean enableOptimize){
        GL11 gl = (GL11) mGL;
        int ResourceToTexID[] = new int[1];
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId , sBitmapOptions);
        // The crop is x 0, y height, width, −height: it starts at the bottom row with a negative
        // height, which flips the image vertically for the OES crop.
        int[] temp_crop = new int[4];
        if (bitmap != null) {
            temp_crop[0] = 0;
            temp_crop[1] = bitmap.getHeight();
            temp_crop[2] = bitmap.getWidth();
            temp_crop[3] = -bitmap.getHeight();
        }
        // round each side to the nearer power of two
        if (enableOptimize && bitmap != null){
            int bwidth = bitmap.getWidth();
            int bheight = bitmap.getHeight();
            // highestOneBit gives the power of two at or below each side, and the side is doubled
            // when the next power is nearer. E.g. 300 stays 256 (44 below vs 212 above), while 400
            // becomes 512 (144 vs 112); ties keep the lower power.
            int dh = Integer.highestOneBit(bheight);
            int dw = Integer.highestOneBit(bwidth);
            if((bwidth - dw) > ((dw << 1) - bwidth))dw <<= 1;
            if((bheight - dh) > ((dh << 1) - bheight))dh <<= 1;
            if(dw != bwidth || dh != bheight){
                bitmap = resizedBitmap(bitmap, dw, dh, true);
            }
        }
        if (bitmap != null) {
            gl.glGenTextures(1, ResourceToTexID, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceToTexID[0]);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
            // The crop is set only without rescaling, since after a resize it would describe the
            // old size.
            if(!enableOptimize)
                gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, temp_crop, 0);
            bitmap.recycle();
            // glGetError returns the first error recorded since the last check, which may come
            // from earlier GL calls.
            int error = gl.glGetError();
            if (error != GL10.GL_NO_ERROR) {
                if (error == GL10.GL_OUT_OF_MEMORY) {
                    Log.e("GLDev", "Texture creation : out of memory");
                } else {
                    Log.e("GLDev", "Texture creation fail, glError " + error);
                }
            }
        } else {
            Log.e("GLDev", "bitmap is null ");
        }
        return ResourceToTexID[0];
    }
}
