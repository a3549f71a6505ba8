package cl.ixletra.voleylive.voley

/**
 * Motor de estado: aplica acciones sobre el [estado] mediante [ReglasVoley]
 * y guarda un historial acotado de estados para deshacer.
 *
 * No persiste: el caller decide dónde guardar [estado].
 *
 * Uso:
 * ```
 * val partido = Partido(estadoInicial)
 * partido.aplicar(Accion.Punto(0), listOf("A","B"))
 * partido.deshacer()
 * ```
 *
 * @param inicial estado del que arranca el partido.
 * @param maxHistorial máximo de estados retenidos para deshacer.
 */
class Partido(inicial: EstadoPartido, private val maxHistorial: Int = 50) {

  var estado: EstadoPartido = inicial
    private set

  private val historial = ArrayDeque<EstadoPartido>()

  /** true si hay algún estado previo al que volver con [deshacer]. */
  val puedeDeshacer: Boolean get() = historial.isNotEmpty()

  /**
   * Aplica la acción sobre el estado actual. Si cambia el estado y la acción
   * se registra en el historial, guarda el anterior para poder deshacer.
   *
   * @return true si el estado cambió.
   */
  fun aplicar(a: Accion, abrev: List<String>): Boolean {
    val nuevo = ReglasVoley.aplicar(estado, a, abrev)
    // Data-class equality detects a no-op, which is neither recorded nor reported as a change.
    if (nuevo == estado) return false
    // Unrecorded actions still change estado; a later deshacer returns to the last snapshot,
    // dropping their effect too.
    if (ReglasVoley.registraEnHistorial(a)) {
      historial.addLast(estado)
      // Beyond maxHistorial the oldest snapshot is dropped, which bounds undo depth.
      if (historial.size > maxHistorial) historial.removeFirst()
    }
    estado = nuevo
    return true
  }

  /** Vuelve al estado anterior del historial. @return false si no había nada que deshacer. */
  fun deshacer(): Boolean {
    val anterior = historial.removeLastOrNull() ?: return false
    estado = anterior
    return true
  }
}
