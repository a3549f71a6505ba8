package cl.ixletra.voleylive.ui

/** Devuelve siempre null, sea cual sea el elemento. */
object ClaveNulaPerfil : (Any?) -> Any? {
    /**
     * Ignores its argument, so every element gets a null key.
     */
    override fun invoke(index: Any?): Any? = null
}
