package cl.ixletra.voleylive.remoto

/** Por qué el marcador te dejó entrar —o por qué no. */
enum class ResultadoHola {
    /** El código coincide y no hay otro celular conectado. */
    OK,
    /**
     * The hola was read, but its code is not the marcador's.
     */
    CODIGO_INCORRECTO,
    /** Ya hay un celular conectado. */
    OCUPADO,
    /** Lo que llegó no es un hola o no se entiende. */
    INVALIDO,
}
