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
     * Clamps x to half the shorter screen side less half of mHeight. For example, 720x1280 with a
     * height of 226 allows -247..247.
     */
    public float calculateBoatX(int screen_width, int screen_height, float x){
        int width = Math.min(screen_width, screen_height);
        int boat_width = (int) (width >> 1);
        int boat_width1 = (int) (mHeight / 2);
        if (x < -boat_width + boat_width1) {
            x = -boat_width + boat_width1;
        } else if (x > boat_width - boat_width1) {
            x = boat_width - boat_width1;
        }
        return x;
    }

    /**
     * The phase is (x/base_width + 0.5 + speed) * 4π, so two full waves fit in base_width. The
     * result stays within ±amplitude.
     */
    public float calculateBoatY(float speed, float amplitude, float x, float base_width){
        float offset = 0.0f;
        final float mBoatWaveLength = 40.0f;
        final float mBoatPeriod = (float) (4.0f * Math.PI);

        x = mBoatWaveLength * x / base_width + mBoatWaveLength / 2;
        final float sin = FloatMath.sin((float) ((x / mBoatWaveLength + speed)
                * mBoatPeriod));
        offset = amplitude * sin;
        return offset;
    }

    @Override
    public void moveTo(float x, float y, float z, float deg) {
        super.moveTo(x,y - mHeight / 6,z,deg);
    }
}
