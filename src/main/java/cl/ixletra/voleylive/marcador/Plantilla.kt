package cl.ixletra.voleylive.marcador

/** Las tres plantillas que ofrece la app. */
enum class Plantilla(val nombre: String) {
    /**
     * nombre holds the accented label; declaration order fixes the ordinal.
     */
    CLASICO("Clásico"),

    CLARO("Claro"),

    FRANJA("Franja"),
}
