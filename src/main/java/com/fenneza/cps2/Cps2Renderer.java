/*
 * Shows the RGB565 frame that native code fills in mDispBuf, re-uploading it as a 512x256 texture
 * on every frame. onSurfaceCreated sets the texture, the camera and a scale plus rotation. In
 * landscape mode the first frame of a context only sets the quad's array pointers, and later
 * frames draw the Cps2Landscape strip. In portrait mode the texture is drawn straight to screen
 * size with glDrawTexiOES. onStop's flag makes frames idle until onStart clears it.
 */
package com.fenneza.cps2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

class Cps2Renderer implements GLSurfaceView.Renderer {

	/**
	 * 512 x 256 pixels at 2 bytes each gives the 262144-byte mDispBuf; uploads use TEX_W by
	 * THIS_H.
	 */
	public final int THIS_W = 512;
	public final int THIS_H = 256;
	public final int TEX_W  = 512;
	public final int TEX_H  = 512;

    /**
     * Set through Cps2GLSurfaceView.setScreenInfo; portrait drawing fills exactly this size.
     */
    public int screenWidth;
    public int screenHeight;
	/**
	 * Selects the draw path; the view also checks it before showing the touch overlay.
	 */
	public boolean mLandScapeMode = true;

	/**
	 * While set, onSurfaceChanged does nothing and each onDrawFrame just sleeps 500 ms.
	 */
	private boolean stop_emu = false;
	private boolean draw1time = true;

    // RGB565 frame, filled by the native side
    public ByteBuffer mDispBuf = ByteBuffer.allocateDirect(THIS_W * THIS_H * 2);

    private Cps2Landscape mCps2LS;

    private int mTextureID;

    public Cps2Renderer(Context context) {
        mDispBuf.order(ByteOrder.nativeOrder());
        mCps2LS = new Cps2Landscape();
    }

	public int[] getConfigSpec() {
        return new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                  GL10.GL_FASTEST);

        gl.glClearColor(.5f,.5f,.5f,1);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        // A new GL context holds no array pointers yet.
        draw1time = true;

        // One texture name, kept in mTextureID and bound again below after the matrix setup.
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);

        mTextureID = textures[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST );
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR );
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR );

        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

        gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
                GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE );
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                GL10.GL_MODULATE);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The eye sits at z = -5 and looks at the origin, so the quad at z = 0 falls between the
        // frustum's near 3 and far 7.
        GLU.gluLookAt(gl, 0, 0, -5, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureID );

        // Modelview scale and a -90 degree turn about z; vertex positions are set once and never
        // rebuilt. The crop rectangle set next has a negative height, which flips the portrait
        // image vertically.
        gl.glScalef( 3.8f, 4.5f, 1f );
        gl.glRotatef( -90f, 0, 0, 1 );

        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                new int[] {0, 224, 384, -224}, 0);

    }

    public void onStart() {
    	stop_emu = false;
    }

    public void onStop() {
    	stop_emu = true;
    	Native.ioctl(0, 0, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	// Skipped while stopped, so a size change during that time leaves the old viewport.
    	if (stop_emu) return;

    	gl.glViewport(0, 0, w, h);
    	gl.glMatrixMode(GL10.GL_PROJECTION);
    	gl.glLoadIdentity();
    	gl.glFrustumf(-1,1,-1,1, 3, 7);
     }

    @Override
    public void onDrawFrame(GL10 gl) {
    	if (stop_emu) {
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
    		return;
    	}

		Native.getBufIdx(0);

        if (mLandScapeMode) {
        	// The landscape path relies on the texture bound in onSurfaceCreated; the portrait
        	// path binds it again.
        	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB,
                    TEX_W,
                    THIS_H,
                    0, GL10.GL_RGB,
                    GL10.GL_UNSIGNED_SHORT_5_6_5, mDispBuf);

            gl.glEnable(GL10.GL_TEXTURE_2D);
            // The first landscape frame of each GL context only sets pointers, and the strip is
            // drawn from the second frame on.
            if (draw1time) {
            	draw1time = false;
            	mCps2LS.setPointers(gl);
            } else {
            	mCps2LS.draw(gl);
            }
        } else {
            // glDrawTexiOES draws using the crop rectangle from onSurfaceCreated instead of the
            // modelview matrix.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB,
                    TEX_W,
                    THIS_H,
                    0, GL10.GL_RGB,
                    GL10.GL_UNSIGNED_SHORT_5_6_5, mDispBuf);
            ((GL11Ext) gl).glDrawTexiOES(0, 0, 0, screenWidth, screenHeight);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }
    }

}
