/*
 * A Robolectric shadow of GLES20 whose glGetString returns the static renderer for every query, so
 * tests choose the GPU name that SystemInfo reads.
 */
package com.beltatia.graphics;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Gives the device a GPU name. */
@Implements(GLES20.class)
public class ShadowGpu
{
    public static String renderer;

    @Implementation
    protected static String glGetString(int name)
    {
        return renderer;
    }
}
