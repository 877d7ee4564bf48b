/*
 * Holds one EGL display, config, context and window surface for drawing with OpenGL ES on a
 * SurfaceHolder. start must run first: it initializes the default display, picks a config for the
 * spec and creates a context. createSurface binds that context to a new window surface and returns
 * the context's GL. destroySurface frees only the surface, so the context outlives surface
 * changes, and finish frees surface, context and display in that order. swap presents a frame and,
 * when it fails, keeps the EGL error for getErrorCode.
 */
package com.galnorel.livewallpaper.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, context and window surface that the engine draws on.
 */
public class EglHelper {
	private static final int[] DEFAULT_CONFIG_SPEC = {
			EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_NONE };

	private final int[] mConfigSpec;
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;
	/**
	 * Only a failed swap sets this, and nothing clears it, so after a failure it keeps that code
	 * through later successful swaps.
	 */
	private int mErrorCode = EGL10.EGL_SUCCESS;

	/**
	 * A null configSpec picks an RGB565 config.
	 */
	public EglHelper(int[] configSpec) {
		mConfigSpec = (configSpec != null) ? configSpec : DEFAULT_CONFIG_SPEC;
	}

	public void start() {
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		mEgl.eglInitialize(mEglDisplay, new int[2]);

		EGLConfig[] configs = new EGLConfig[1];
		// Asks for at most one config; configs[0] is the first match EGL returns.
		mEgl.eglChooseConfig(mEglDisplay, mConfigSpec, configs, 1, new int[1]);
		mEglConfig = configs[0];

		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
		mEglSurface = null;
	}

	/**
	 * Returns null when the window surface cannot be made.
	 */
	public GL createSurface(SurfaceHolder holder) {
		destroySurface();
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
		if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
			mEglSurface = null;
			return null;
		}
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		return mEglContext.getGL();
	}

	public boolean swap() {
		if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
			mErrorCode = mEgl.eglGetError();
			return false;
		}
		return true;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void destroySurface() {
		if (mEglSurface != null) {
			// The context is unbound from the surface first, so the surface is no longer current
			// when it is destroyed.
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
	}

	public void finish() {
		destroySurface();
		if (mEglContext != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}
		if (mEglDisplay != null) {
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
	}
}
