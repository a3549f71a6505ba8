package cl.ixletra.voleylive.marcador

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import cl.ixletra.voleylive.modelo.textoSobre

/**
 * Dibuja el marcador sobre un Canvas nativo de Android.
 *
 * Todas las medidas están en unidades de diseño; el origen del marcador se desplaza a
 * (originX, originY) antes de dibujar.
 *
 * Plantillas:
 *   - Clásico: marcador apilado en 2 filas + banner debajo.
 *   - Parciales: tabla set×equipo con el total (sin banner).
 *   - Franja: todo en una línea con banner debajo.
 *
 * El texto se centra verticalmente con ascent/descent, y tras dibujar o medir se restauran el
 * espaciado y la alineación del paint compartido.
 */
object DibujanteMarcador {

  // Paleta de colores del marcador.
  private const val FONDO_OSCURO = 0xEB0E1116.toInt()
  private const val FONDO_CLARO = 0xF2FFFFFF.toInt()
  private const val GRIS_SETS = 0xFF2A313C.toInt()
  private const val GRIS_SETS_CLARO = 0xFFE3E7ED.toInt()
  private const val GRIS_PERDEDOR = 0xFF8A94A3.toInt()
  private const val ROJO = 0xFFE5252A.toInt()
  private const val BLANCO = 0xFFFFFFFF.toInt()

  /** Fuente condensada en negrita. */
  private val cond by lazy { Typeface.create("sans-serif-condensed", Typeface.BOLD) }

  private const val originX = 63f // x del marcador en el lienzo.
  private const val originY = 54f // y del marcador en el lienzo.

  /**
   * One paint is shared by every call, so each helper sets the fields it reads and drawing calls
   * must not overlap.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  // ── API pública ─────────────────────────────────────────────────────────────────────

  fun dibujar(c: Canvas, d: DatosMarcador, e: EstiloMarcador) {
    c.save()
    c.translate(originX, originY)
    // Per-set partials win over the template choice.
    when {
      d.parciales != null -> dibujarParciales(c, d, e)
      e.plantilla == Plantilla.FRANJA -> franja(c, d, e)
      else -> clasico(c, d, e)
    }
    c.restore()
  }

  // ── Helpers de color/canvas ──────────────────────────────────────────────────────────

  private fun claro(e: EstiloMarcador) = e.plantilla == Plantilla.CLARO
  /**
   * Dark text is used only on the light template without an image.
   */
  private fun colorTexto(e: EstiloMarcador) = if (claro(e) && e.fondo == null) 0xFF0E1116.toInt() else e.texto
  private fun fondoTabla(e: EstiloMarcador) = if (claro(e)) FONDO_CLARO else FONDO_OSCURO

  private fun rect(c: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int) {
    paint.style = Paint.Style.FILL
    paint.color = color
    // The alpha is set again from the color's top byte because cubrir and other callers change
    // alpha on this shared paint; FONDO_OSCURO gives 0xEB = 235.
    paint.alpha = color ushr 24
    c.drawRect(l, t, r, b, paint)
  }

  /** drawText centrado verticalmente en el rect [t,b] + restaura espaciado y alineación. */
  private fun texto(
    c: Canvas, s: String, x: Float, t: Float, b: Float, tam: Float, color: Int,
    alin: Paint.Align = Paint.Align.CENTER, espaciado: Float = 0f
  ) {
    paint.style = Paint.Style.FILL
    paint.color = color
    paint.typeface = cond
    paint.textSize = tam
    paint.textAlign = alin
    paint.letterSpacing = espaciado
    val fm = paint.fontMetrics
    // Ascent is negative, so this puts the baseline where the glyph box is centred on (t+b)/2.
    // With t=0, b=36, ascent=-20 and descent=5, the baseline is 18 + 7.5 = 25.5.
    c.drawText(s, x, (t + b) / 2 - (fm.ascent + fm.descent) / 2, paint)
    paint.letterSpacing = 0f
    paint.textAlign = Paint.Align.LEFT
  }

  /** Ancho (px diseño) que ocupa un texto a un tamaño dado. */
  private fun ancho(s: String, tam: Float, espaciado: Float = 0f): Float {
    paint.typeface = cond
    paint.textSize = tam
    paint.letterSpacing = espaciado
    val w = paint.measureText(s)
    paint.letterSpacing = 0f
    return w
  }

  /**
   * Dibuja el bitmap cubriendo todo el destino: se escala para llenarlo y se recorta el
   * excedente centrado.
   */
  fun cubrir(c: Canvas, bmp: Bitmap, dst: RectF, alpha: Int = 255) {
    // The larger ratio makes the bitmap fill both sides. A 200×100 bitmap into 54×54 gives k=0.54,
    // a 100×100 source and src (50,0,150,100).
    val k = maxOf(dst.width() / bmp.width, dst.height() / bmp.height)
    val sw = dst.width() / k
    val sh = dst.height() / k
    val src = Rect(
      ((bmp.width - sw) / 2).toInt(), ((bmp.height - sh) / 2).toInt(),
      ((bmp.width + sw) / 2).toInt(), ((bmp.height + sh) / 2).toInt()
    )
    paint.alpha = alpha
    c.drawBitmap(bmp, src, dst, paint)
    paint.alpha = 255
  }

  /** Logo circular blanco + borde; fallback a disco de color + iniciales. cx/cy = centro. */
  fun logo(c: Canvas, eq: EquipoMarcador, cx: Float, cy: Float, diam: Float) {
    val r = diam / 2
    paint.style = Paint.Style.FILL
    if (eq.logo != null) {
      paint.color = BLANCO
      c.drawCircle(cx, cy, r, paint)
      c.save()
      val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
      // The clip lives between save and restore, so it ends with the logo.
      c.clipPath(clip)
      cubrir(c, eq.logo, RectF(cx - r, cy - r, cx + r, cy + r))
      c.restore()
    } else {
      paint.color = eq.color
      c.drawCircle(cx, cy, r, paint)
      texto(c, eq.iniciales, cx, cy - r, cy + r, diam * 0.42f, textoSobre(eq.color))
    }
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = diam / 27f
    paint.color = 0x2EFFFFFF
    // A stroke straddles its path, so the radius is pulled in by half the width to keep the ring
    // inside the disc. For diam 54 the width is 2 and the radius 26.
    c.drawCircle(cx, cy, r - paint.strokeWidth / 2, paint)
    paint.style = Paint.Style.FILL
  }

  /**
   * Pelota de vóley vectorial (sin asset): disco + 3 costuras, dibujada en un viewBox de 24
   * escalado por `s = tam/24`.
   */
  private fun pelota(c: Canvas, cx: Float, cy: Float, tam: Float, color: Int) {
    val s = tam / 24f
    c.save()
    c.translate(cx - tam / 2, cy - tam / 2)
    // Maps the 24-unit viewBox onto tam. For tam 30, s is 1.25 after moving to the top-left
    // corner.
    c.scale(s, s)
    paint.style = Paint.Style.FILL
    paint.color = color
    c.drawCircle(12f, 12f, 10.5f, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1.6f
    paint.color = 0xFF0E1116.toInt()
    c.drawCircle(12f, 12f, 10.5f, paint)
    // 3 costuras como paths relativos:
    val costuras = Path().apply {
      moveTo(12f, 1.6f); rCubicTo(-1.2f, 4.2f, 0.2f, 8.2f, 3.8f, 10.6f)
      moveTo(22.2f, 13.8f); rCubicTo(-3.9f, -1.8f, -8.2f, -1.0f, -10.4f, 1.9f)
      moveTo(3.4f, 18.3f); rCubicTo(2.7f, -3.0f, 3.5f, -7.4f, 1.7f, -11.0f)
    }
    c.drawPath(costuras, paint)
    paint.style = Paint.Style.FILL
    c.restore()
  }

  /** Cabecera con la etiqueta del período. Devuelve el offset y vertical tras la cabecera. */
  private fun cabecera(c: Canvas, s: String, e: EstiloMarcador): Float {
    // Adds 15 of padding on each side of the text; the header is always 36 high.
    val w = ancho(s, 24f, 0.08f) + 30f
    rect(c, 0f, 0f, w, 36f, if (claro(e)) 0xFF0E1116.toInt() else e.acento)
    texto(c, s, w / 2, 0f, 36f, 24f,
      if (claro(e)) BLANCO else 0xFF0E1116.toInt(), espaciado = 0.08f)
    return 36f
  }

  /** Etiqueta en jugada (rojo si urgente). Alto fijo 48, ancho = texto+30. */
  private fun etiqueta(c: Canvas, et: EtiquetaMarcador, x: Float, y: Float, s: String, e: EstiloMarcador) {
    val w = ancho(s, 27f, 0.06f) + 30f
    rect(c, x, y, x + w, y + 48f, if (et.urgente) ROJO else e.acento)
    texto(c, s, x + w / 2, y, y + 48f, 27f,
      if (et.urgente) BLANCO else 0xFF0E1116.toInt(), espaciado = 0.06f)
  }

  /** Banner bajo el marcador. y = borde superior en diseño. Alto fijo 57. */
  private fun banner(c: Canvas, d: DatosMarcador, e: EstiloMarcador, y: Float, width: Float) {
    val b = d.banner ?: return
    rect(c, 0f, y, width, y + 57f, fondoTabla(e))
    val acento = b.equipo?.let { d.equipos[it].color } ?: e.acento
    rect(c, 0f, y, 9f, y + 57f, acento)
    val colorTitulo = if (claro(e)) 0xFF0E1116.toInt() else e.acento
    texto(c, b.titulo, 21f, y, y + 57f, 30f, colorTitulo, Paint.Align.LEFT, 0.03f)
    // The body text starts 12 after the measured title, which itself starts at 21.
    val xTexto = 21f + ancho(b.titulo, 30f, 0.03f) + 12f
    texto(c, b.texto, xTexto, y, y + 57f, 30f, colorTexto(e), Paint.Align.LEFT, 0.03f)
  }

  // ── Clásico: 414×159 + banner ────────────────────────────────────────────────────────

  private fun clasico(c: Canvas, d: DatosMarcador, e: EstiloMarcador) {
    val top = cabecera(c, d.etiquetaPeriodo, e)
    val W = 414f
    val col = colorTexto(e)
    val box = RectF(0f, top, W, top + 159f)
    // With a background image the set and point cells are skipped, and the points use the text
    // color instead of dark.
    if (e.fondo != null) cubrir(c, e.fondo, box) else rect(c, box.left, box.top, box.right, box.bottom, fondoTabla(e))
    for (i in 0..1) {
      // The row pitch of 81 is a 78 row plus a 3 divider, so the 159 box holds 78+3+78.
      val y = top + i * 81f
      val eq = d.equipos[i]
      if (i == 1) rect(c, 0f, y - 3f, W, y, if (claro(e)) 0xFFD5DAE1.toInt() else 0x8C000000.toInt())
      rect(c, 0f, y, 9f, y + 78f, eq.color)
      val cy = y + 39f
      logo(c, eq, 45f, cy, 54f)
      texto(c, eq.abrev, 87f, y, y + 78f, 45f, col, Paint.Align.LEFT, 0.02f)
      if (d.posesion == i) pelota(c, 229.5f, cy, 30f, e.acento)
      if (e.fondo == null) rect(c, 252f, y, 315f, y + 78f, if (claro(e)) GRIS_SETS_CLARO else GRIS_SETS)
      texto(c, d.periodosGanados[i].toString(), 283.5f, y, y + 78f, 42f, col)
      if (e.fondo == null) rect(c, 315f, y, W, y + 78f, if (claro(e)) e.acento else BLANCO)
      texto(c, d.puntos[i].toString(), 364.5f, y, y + 78f, 57f,
        if (e.fondo == null) 0xFF0E1116.toInt() else col)
      val et = d.etiqueta
      // x 423 puts the tag 9 to the right of the 414 box, outside it.
      if (et != null && et.equipo == i) etiqueta(c, et, 423f, y + 15f, et.texto, e)
    }
    banner(c, d, e, top + 159f + 9f, W)
  }

  // ── Franja: lienzo 624×~99 + banner debajo ───────────────────────────────────────────

  private fun franja(c: Canvas, d: DatosMarcador, e: EstiloMarcador) {
    val W = 624f; val H = 66f; val col = colorTexto(e)
    if (e.fondo != null) cubrir(c, e.fondo, RectF(0f, 0f, W, H)) else rect(c, 0f, 0f, W, H, fondoTabla(e))
    for (i in 0..1) {
      val eq = d.equipos[i]
      // Mirrors x for team 1 across the strip, so 66 becomes 558.
      fun e2x(v: Float) = if (i == 0) v else W - v
      logo(c, eq, e2x(33f), 33f, 54f)
      // bx is the left edge and bw the right: team 0 spans 66..174, team 1 spans 450..558.
      val bx = minOf(e2x(66f), e2x(174f)); val bw = maxOf(e2x(66f), e2x(174f))
      // The color bar sits on the logo side, at 66..75 or 549..558.
      val barL = if (i == 0) bx else bw - 9f
      rect(c, barL, 0f, barL + 9f, H, if (i == 0) eq.color else eq.color)
      texto(c, eq.abrev, (bx + bw) / 2, 0f, H, 42f, col)
      if (d.posesion == i) rect(c, (bx + bw) / 2 - 21f, H - 10f, (bx + bw) / 2 + 21f, H - 4f, e.acento)
      // The set cells are 174..222 and 402..450, and the point cells 222..312 and 312..402,
      // mirrored about 312.
      val sx = minOf(e2x(174f), e2x(222f))
      if (e.fondo == null) rect(c, sx, 0f, sx + 48f, H, if (claro(e)) GRIS_SETS_CLARO else GRIS_SETS)
      texto(c, d.periodosGanados[i].toString(), sx + 24f, 0f, H, 33f, col)
      val px = minOf(e2x(222f), e2x(312f))
      if (e.fondo == null) rect(c, px, 0f, px + 90f, H, if (claro(e)) e.acento else BLANCO)
      texto(c, d.puntos[i].toString(), px + 45f, 0f, H, 54f,
        if (e.fondo == null) 0xFF0E1116.toInt() else col)
    }
    if (e.fondo == null) rect(c, W / 2 - 1.5f, 0f, W / 2 + 1.5f, H, 0xFF0E1116.toInt())
    val pw = ancho(d.etiquetaPeriodo, 22f, 0.08f) + 30f
    rect(c, W / 2 - pw / 2, H, W / 2 + pw / 2, H + 33f, e.acento)
    texto(c, d.etiquetaPeriodo, W / 2, H, H + 33f, 22f, 0xFF0E1116.toInt(), espaciado = 0.08f)
    // Without a tag the banner follows the period pill at 99. The tag adds 9 of gap plus 48 of
    // height, giving 156.
    var bannerTop = H + 33f
    d.etiqueta?.let {
      // it.equipo indexes equipos, so it must be 0 or 1.
      etiqueta(c, it, 0f, H + 42f, "${it.texto} · ${d.equipos[it.equipo].abrev}", e)
      bannerTop = H + 90f
    }
    banner(c, d, e, bannerTop + 9f, W)
  }

  // ── Parciales por set: tabla set×equipo + total ──────────────────────────────────────

  private fun dibujarParciales(c: Canvas, d: DatosMarcador, e: EstiloMarcador) {
    val parciales = d.parciales ?: return
    val top = cabecera(c, d.etiquetaPeriodo, e)
    val col = colorTexto(e)
    val label = 207f; val colW = 60f
    val totalW = 78f
    // For 3 sets the width is 207 + 180 + 78 = 465.
    val width = label + colW * parciales.size + totalW
    val box = RectF(0f, top, width, top + 159f)
    if (e.fondo != null) cubrir(c, e.fondo, box) else rect(c, 0f, top, width, top + 159f, fondoTabla(e))
    // On equal sets, team 1 gets the highlighted total.
    val winner = if (d.periodosGanados[0] > d.periodosGanados[1]) 0 else 1
    for (i in 0..1) {
      val y = top + i * 81f
      val eq = d.equipos[i]
      if (i == 1) rect(c, 0f, y - 3f, width, y, if (claro(e)) 0xFFD5DAE1.toInt() else 0x8C000000.toInt())
      rect(c, 0f, y, 9f, y + 78f, eq.color)
      logo(c, eq, 45f, y + 39f, 54f)
      texto(c, eq.abrev, 87f, y, y + 78f, 45f, col, Paint.Align.LEFT, 0.02f)
      for ((columna, par) in parciales.withIndex()) {
        // Each partial needs two entries, and a tied partial greys both teams.
        val gano = par[i] > par[1 - i]
        texto(c, par[i].toString(), label + columna * colW + colW / 2, y, y + 78f, 33f,
          if (gano) col else GRIS_PERDEDOR)
      }
      val tx = label + colW * parciales.size
      if (i == winner) rect(c, tx, y, tx + totalW, y + 78f, e.acento)
      else if (e.fondo == null) rect(c, tx, y, tx + totalW, y + 78f, if (claro(e)) GRIS_SETS_CLARO else GRIS_SETS)
      texto(c, d.periodosGanados[i].toString(), tx + totalW / 2, y, y + 78f, 42f,
        if (i == winner) 0xFF0E1116.toInt() else col)
    }
  }
}
