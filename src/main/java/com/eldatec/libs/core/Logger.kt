package com.eldatec.libs.core

import android.util.Log

/** Logs through android.util.Log, tagged with the source's class name. */
object Logger {
    fun log(source: Any, message: String, vararg args: Any?) {
        Log.i(source.javaClass.simpleName, if (args.isEmpty()) message else message.format(*args))
    }

    fun warn(source: Any, throwable: Throwable) {
        Log.w(source.javaClass.simpleName, throwable)
    }
}
