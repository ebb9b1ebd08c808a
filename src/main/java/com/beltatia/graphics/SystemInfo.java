/*
 * Reads facts about the device for the graphics code. The GPU renderer name is read once by
 * initialize and kept in a static field, which graphicsDeviceName only reads. The API level,
 * manufacturer and model come straight from Build on each call. Until initialize runs, or when any
 * EGL step fails, the name is an empty string.
 */
package com.beltatia.graphics;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

class SystemInfo
{
    private static String _graphicsDeviceName = "";

    /** Reads the GPU name through a small offscreen GLES 2 context. */
    public static void initialize()
    {
        String name = null;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor version into version[0] and version[1]. If it
        // fails, nothing is created, so nothing needs terminating.
        if (display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1))
        {
            // No window exists here, so this asks for a config that can render GLES 2 into a
            // pbuffer.
            int[] configAttribs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only one config is requested, and count[0] tells whether any matched.
            if (EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0) && count[0] > 0)
            {
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
                // Nothing is drawn, so a 1x1 pbuffer is enough to make the context current for
                // glGetString.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
                if (EGL14.eglMakeCurrent(display, surface, surface, context))
                {
                    name = GLES20.glGetString(GLES20.GL_RENDERER);
                    // The context is released from this thread before it and the surface are
                    // destroyed.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                }
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
            // This runs whether or not a config was found, to balance the successful
            // eglInitialize.
            EGL14.eglTerminate(display);
        }
        // Never null: FilterData runs a regex on it.
        _graphicsDeviceName = name == null ? "" : name;
    }

    public static String graphicsDeviceName()
    {
        return _graphicsDeviceName;
    }

    public static int apiLevel()
    {
        return Build.VERSION.SDK_INT;
    }

    public static String deviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String deviceModel()
    {
        return Build.MODEL;
    }
}
