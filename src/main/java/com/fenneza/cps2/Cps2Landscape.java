package com.fenneza.cps2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A screen quad drawn as a 4-vertex triangle strip.
 */
class Cps2Landscape {
    public Cps2Landscape() {
        // Buffers to be passed to gl*Pointer() functions
        // must be direct, i.e., they must be placed on the
        // native heap where the garbage collector cannot
        // move them.
        //
        // Buffers with multi-byte datatypes (e.g., short, int, float)
        // must have their byte order set to native order

        ByteBuffer vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        mFVertexBuffer = vbb.asFloatBuffer();

        // texture coordinates
        ByteBuffer tbb = ByteBuffer.allocateDirect(VERTS * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTexBuffer = tbb.asFloatBuffer();

        // 4 shorts take 8 bytes.
        ByteBuffer ibb = ByteBuffer.allocateDirect(VERTS * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();

        float pos[] = {
                -1.0f,  -1.0f,  0.0f,
                -1.0f,   1.0f,  0.0f,
                 1.0f,  -1.0f,  0.0f,
                 1.0f,   1.0f,  0.0f,
        };

        int i;
        for (i = 0; i < VERTS; i++) {
            for(int j = 0; j < 3; j++) {
                // Positions are scaled to ±2.
                mFVertexBuffer.put(pos[i*3+j] * 2.0f);
            }
        }
        for (i = 0; i < VERTS; i++) {
            for(int j = 0; j < 2; j++) {
            	if (j == 1) {
            		// Texture coordinates reuse x and y, times 2, plus an offset. For example,
            		// vertex (1,1) maps to (2.375, 2.438) and (-1,-1) maps to (-1.625, -1.562).
            		mTexBuffer.put(pos[i*3+j] * 2.0f + 0.438f);
            	} else {
            		mTexBuffer.put(pos[i*3+j] * 2.0f + 0.375f);
            	}
            }
        }

        for (i = 0; i < VERTS; i++) {
        	mIndexBuffer.put((short) i);
        }

        mFVertexBuffer.position(0);
        mTexBuffer.position(0);
        mIndexBuffer.position(0);
    }

    /**
     * Only sets the array pointers. The renderer calls this once and relies on that state
     * persisting for draw.
     */
    public void setPointers(GL10 gl) {
    	gl.glFrontFace(GL10.GL_CCW);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
    }

    public void draw(GL10 gl) {
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, VERTS, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }

    private FloatBuffer  mFVertexBuffer;
    private ShortBuffer  mIndexBuffer;
    private FloatBuffer  mTexBuffer;

    private final static int VERTS = 4;

}
