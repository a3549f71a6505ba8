/*
 * Adapts a span function written for a Perfil to the index-based form a lazy grid expects. It
 * looks up items[index] and runs the function in the given scope.
 */
package cl.ixletra.voleylive.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import cl.ixletra.voleylive.diseno.Perfil

class SpanPerfil(
    private val span: LazyGridItemSpanScope.(Perfil) -> GridItemSpan,
    private val items: List<Perfil>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
