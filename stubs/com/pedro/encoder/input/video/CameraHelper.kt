// Stand-in for RootEncoder's CameraHelper (the camera is a device): the facing enum and the
// orientation of the screen in degrees, which is what the encoder rotates by.
package com.pedro.encoder.input.video

import android.content.Context
import android.view.Surface
import android.view.WindowManager

object CameraHelper {
    enum class Facing { BACK, FRONT }

    @JvmStatic
    fun getCameraOrientation(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        return when (wm.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 0
            Surface.ROTATION_180 -> 270
            Surface.ROTATION_270 -> 180
            else -> 90
        }
    }
}
