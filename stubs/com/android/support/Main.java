// Stand-in for outside code whose one caller tells nothing of its work: it only logs.
package com.android.support;

import android.content.Context;
import android.util.Log;

public final class Main
{
    public static void Start(Context context)
    {
        Log.i("Main", "Start: " + context.getPackageName());
    }
}
