/*
 * Builds a rectangular triangle mesh in direct, native-order buffers for OpenGL ES 1.x client
 * arrays: three position floats, two texture coordinates and four colour floats per vertex. The
 * index list is fixed once in the constructor, and callers fill vertices by column i and row j
 * with set or setVertices. Drawing is the static beginDrawing, then draw for each grid, then
 * endDrawing; the first and last turn on and off the GL arrays that draw points into.
 */
package com.galnorel.livewallpaper.gl.sprite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A vertsAcross x vertsDown vertex mesh in float data, drawn as indexed triangles, two per cell.
 */
public class Grid {
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoordBuffer;
    private final FloatBuffer mColorBuffer;
    private final CharBuffer mIndexBuffer;
    private final int mW;
    private final int mIndexCount;

    public Grid(int vertsAcross, int vertsDown, boolean useFixedPoint) {
        mW = vertsAcross;
        int size = vertsAcross * vertsDown;
        mVertexBuffer = floatBuffer(size * 3);
        mTexCoordBuffer = floatBuffer(size * 2);
        mColorBuffer = floatBuffer(size * 4);

        int quadW = vertsAcross - 1;
        int quadH = vertsDown - 1;
        // Two triangles of three indices per cell. For example, a 3 x 2 grid has 2 cells and 12
        // indices, and its first cell gives 0,1,3 then 1,4,3.
        mIndexCount = quadW * quadH * 6;
        // Indices are two-byte chars drawn as GL_UNSIGNED_SHORT, so every vertex number must stay
        // below 65536.
        mIndexBuffer = ByteBuffer.allocateDirect(mIndexCount * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
        // Each cell a-b over c-d is split along its b-c diagonal, which covers the cell whichever
        // of i and j runs across.
        for (int y = 0; y < quadH; y++) {
            for (int x = 0; x < quadW; x++) {
                char a = (char) (y * mW + x);
                char b = (char) (a + 1);
                char c = (char) (a + mW);
                char d = (char) (c + 1);
                mIndexBuffer.put(a).put(b).put(c).put(b).put(d).put(c);
            }
        }
        // The relative puts left the position at the end, and glDrawElements reads from the
        // position, so it goes back to 0. The float buffers use absolute puts and stay at 0.
        mIndexBuffer.position(0);
    }

    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
        setVertices(i, j, false, x, false, y, false, z);
        // Row-major, so vertex (i, j) is number j * vertsAcross + i. color needs at least four
        // entries, and null keeps the colour already stored.
        int index = j * mW + i;
        mTexCoordBuffer.put(index * 2, u);
        mTexCoordBuffer.put(index * 2 + 1, v);
        if (color != null) {
            for (int k = 0; k < 4; k++) {
                mColorBuffer.put(index * 4 + k, color[k]);
            }
        }
    }

    /**
     * A true keep flag leaves that coordinate as it is.
     */
    public void setVertices(int i, int j, boolean keepX, float x, boolean keepY, float y, boolean keepZ, float z) {
        int index = (j * mW + i) * 3;
        if (!keepX) mVertexBuffer.put(index, x);
        if (!keepY) mVertexBuffer.put(index + 1, y);
        if (!keepZ) mVertexBuffer.put(index + 2, z);
    }

    public static void beginDrawing(GL10 gl, boolean useTexture, boolean useColor) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (useTexture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        } else {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        if (useColor) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }

    /**
     * Sets a pointer only for the arrays that useTexture and useColor name, so the flags should
     * match those given to beginDrawing.
     */
    public void draw(GL10 gl, boolean useTexture, boolean useColor) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        if (useTexture) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
        }
        if (useColor) {
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        }
        gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }

    public static void endDrawing(GL10 gl) {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
