// Stand-in for RootEncoder's OpenGlView: the camera preview surface, a plain SurfaceView here
// (no camera, no OpenGL), holding the filter that RtmpCamera2 sets on it.
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender

class OpenGlView(context: Context) : SurfaceView(context) {
    var filtro: BaseFilterRender? = null
        private set

    fun setFilter(filter: BaseFilterRender) { filtro = filter }
}
