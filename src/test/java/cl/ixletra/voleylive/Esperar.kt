package cl.ixletra.voleylive

import android.os.Looper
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
