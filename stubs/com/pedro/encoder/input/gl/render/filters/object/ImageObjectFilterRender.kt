// Stand-in for RootEncoder's ImageObjectFilterRender: keeps the last overlay image, its scale and
// position (in percent of the picture), as the real filter would draw them over the camera.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender

class ImageObjectFilterRender : BaseFilterRender() {
    var imagen: Bitmap? = null
        private set
    var escala = 0f to 0f
        private set
    var posicion = 0f to 0f
        private set

    fun setImage(bitmap: Bitmap) { imagen = bitmap }
    fun setScale(x: Float, y: Float) { escala = x to y }
    fun setPosition(x: Float, y: Float) { posicion = x to y }
}
