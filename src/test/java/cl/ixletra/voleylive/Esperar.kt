package cl.ixletra.voleylive

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/** Corre lo pendiente del hilo principal hasta que [cond] se cumpla o pasen [ms] milisegundos. */
fun esperar(ms: Long = 10_000, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < fin) { "no ocurrió en $ms ms" }
        Thread.sleep(20)
    }
}

/** La primera vista de tipo [tipo] en el árbol bajo [v], o null. */
fun <T : View> buscarVista(v: View, tipo: Class<T>): T? =
    if (tipo.isInstance(v)) tipo.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscarVista(g.getChildAt(it), tipo) } }
