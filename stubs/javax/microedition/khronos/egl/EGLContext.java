/*
 * Stand-in for the device's EGL, on the test class path only (Robolectric has no EGL, and the
 * platform's EGLContext loads the native EGLImpl). getEGL() gives an EGL10/EGL11 that answers
 * success, hands out display, config, context and surface objects, and counts the frames shown.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /** The eglSwapBuffers calls so far: the frames shown. */
    public static int sFramesShown;

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL11.class}, EGLContext::answer);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static Object answer(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "eglGetDisplay":
                return new EGLDisplay() {};
            case "eglChooseConfig":
                ((EGLConfig[]) args[2])[0] = new EGLConfig() {};
                ((int[]) args[4])[0] = 1;
                return true;
            case "eglCreateContext":
                return new EGLContextImpl(1);
            case "eglCreateWindowSurface":
                return new EGLSurface() {};
            case "eglSwapBuffers":
                sFramesShown++;
                return true;
            case "eglGetError":
                return EGL10.EGL_SUCCESS;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
    }
}
