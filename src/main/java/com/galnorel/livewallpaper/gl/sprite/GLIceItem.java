/*
 * A centred ice quad, 324 by 226 by default, with helpers that keep an x position inside the
 * narrower screen side and compute a sine-wave y offset so the ice can ride a wave. moveTo lowers
 * every placement by a sixth of the height.
 */
package com.galnorel.livewallpaper.gl.sprite;

import android.util.FloatMath;

public class GLIceItem extends GLSprites {

    public GLIceItem() {//ice_width ice_height
        this(324, 226);
    }

    public GLIceItem(float width, float height) {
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

    /**
     * Clamps x to ±(half the smaller screen side − half of mHeight); e.g. a 720×1280 screen with
     * mHeight 226 gives half_width 360 and half_ice 113, so x is held within −247..247.
     */
    public float calculateIceX(int screen_width, int screen_height, float x){
        int width = Math.min(screen_width, screen_height);
        int half_width = width >> 1;
        int half_ice = (int) (mHeight / 2);
        if (x < -half_width + half_ice) {
            x = -half_width + half_ice;
        } else if (x > half_width - half_ice) {
            x = half_width - half_ice;
        }
        return x;
    }

    /**
     * The phase is (x/base_width + 0.5 + drift) * 4π, so two full waves fit in base_width. The
     * result stays within ±amplitude.
     */
    public float calculateIceY(float drift, float amplitude, float x, float base_width){
        final float waveLength = 40.0f;
        final float period = (float) (4.0f * Math.PI);

        // Maps x from −base_width/2..base_width/2 onto 0..waveLength, so x/waveLength runs 0..1
        // before drift is added.
        x = waveLength * x / base_width + waveLength / 2;
        final float sin = FloatMath.sin((x / waveLength + drift)
                * period);
        return amplitude * sin;
    }

    @Override
    public void moveTo(float x, float y, float z, float deg) {
        // Lowers y by mHeight/6 (about 37.7 for the default height) before the base class stores
        // the position.
        super.moveTo(x,y - mHeight / 6,z,deg);
    }
}
