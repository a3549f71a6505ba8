// Stand-in for RootEncoder's BaseFilterRender: a filter drawn over the camera picture. No OpenGL here.
package com.pedro.encoder.input.gl.render.filters

open class BaseFilterRender
