/*
 * Stand-in for the platform's EGL context, on the test class path only: the real one builds the
 * native GLImpl. Its GL (GL10 and GL11) draws nothing, hands out fresh texture names and
 * answers GL_NO_ERROR.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class EGLContextImpl extends EGLContext {
    private static int sLastTextureName;

    long mEGLContext;
    private final GL mGL = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class}, EGLContextImpl::answer);

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return mGL;
    }

    private static Object answer(Object proxy, Method method, Object[] args) {
        Class<?> type = method.getReturnType();
        if (method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (int) args[0]; i++) {
                names[(int) args[2] + i] = ++sLastTextureName;
            }
        } else if (method.getName().equals("equals")) {
            return proxy == args[0];
        } else if (type == int.class) {
            return GL10.GL_NO_ERROR;
        } else if (type == boolean.class) {
            return false;
        }
        return null;
    }
}
