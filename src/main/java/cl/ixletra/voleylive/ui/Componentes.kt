/*
 * Defines the shared Compose building blocks of the interface: a theme wrapper, buttons, text
 * fields, team badges, a drawn ball, selectors, cards, bars, a dialog, a side sheet, list rows and
 * notices, plus a plain function that formats elapsed seconds as a clock. Most components keep no
 * state of their own: the caller passes the current value in and learns about changes through a
 * callback, so nothing changes on screen until the caller recomposes with the new value. The one
 * exception is the side sheet, which remembers its own scroll position. Colours come from the
 * values on C, which the theme wrapper also maps onto Material roles.
 */
package cl.ixletra.voleylive.ui

import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.ixletra.voleylive.modelo.textoSobre

/** Fuente condensada en negrita. */
val condensada = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))

/* ------------------------------------------------------------------ Tema */

@Composable
fun TemaVoley(contenido: @Composable () -> Unit) {
    // The dark scheme maps the C values onto Material roles, so any Material component inside
    // contenido that falls back on theme colours takes them from here. An example is the switch,
    // for every colour it does not set itself.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.acento,
            onPrimary = C.acentoTxt,
            background = C.fondo,
            surface = C.sup1,
        )
    ) {
        // MaterialTheme draws nothing itself, so this full-size Box paints C.fondo behind the
        // whole area, including any part that contenido leaves uncovered.
        Box(modifier = Modifier.fillMaxSize().background(C.fondo)) { contenido() }
    }
}

/* ------------------------------------------------------------------ Botón */

/**
 * Botón grande con altura mínima [alto]. El [detalle] es una segunda línea
 * más pequeña.
 */
@Composable
fun Boton(
    texto: String,
    modifier: Modifier = Modifier,
    tipo: TipoBoton = TipoBoton.NORMAL,
    habilitado: Boolean = true,
    detalle: String? = null,
    alto: Dp = 56.dp,
    tamanoTexto: TextUnit = 17.sp,
    color: Color? = null,
    onClick: () -> Unit,
) {
    // Disabled is checked first, so a disabled button of any tipo uses C.off and C.offTxt and
    // ignores color. color is used only by PELIGRO, which falls back to transparent, and by the
    // else branch (NORMAL or any other tipo), which falls back to C.sup2. PRIMARIO, VIVO and BORDE
    // ignore it.
    val (fondo, tinta) = when {
        !habilitado -> C.off to C.offTxt
        tipo == TipoBoton.PRIMARIO -> C.acento to C.acentoTxt
        tipo == TipoBoton.VIVO -> C.vivo to C.texto
        tipo == TipoBoton.BORDE -> Color.Transparent to C.texto
        tipo == TipoBoton.PELIGRO -> (color ?: Color.Transparent) to C.error
        else -> (color ?: C.sup2) to C.texto
    }
    // Only an enabled BORDE or PELIGRO button gets a 2dp outline. Disabling either one removes the
    // outline as well as the colours.
    val borde: BorderStroke? = when {
        !habilitado -> null
        tipo == TipoBoton.BORDE -> BorderStroke(2.dp, C.borde)
        tipo == TipoBoton.PELIGRO -> BorderStroke(2.dp, C.vivo)
        else -> null
    }
    val forma = RoundedCornerShape(12.dp)
    // The caller's modifier is outermost. Clipping before background rounds the fill. The border
    // uses the same shape and is added after the background so it draws over it. Because clickable
    // comes after clip, the press ripple stays inside the rounded corners.
    var base = modifier
        .heightIn(min = alto)
        .clip(forma)
        .background(fondo)
    if (borde != null) base = base.border(borde, forma)
    // When disabled, the button is still laid out and drawn but ignores taps. Role.Button gives
    // accessibility services the control type.
    base = base.clickable(enabled = habilitado, role = Role.Button, onClick = onClick)

    // The horizontal padding is applied after clickable, so the 12dp margins are inside the tap
    // area and the background.
    Column(
        modifier = base.padding(horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // maxLines = 1 keeps a long label on one line instead of making the button taller.
        Text(
            texto, color = tinta, fontSize = tamanoTexto, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        if (detalle != null) {
            Text(
                detalle,
                color = when {
                    !habilitado -> C.offTxt
                    // The second line on a PRIMARIO button uses its own fixed colour rather than
                    // C.texto2. A disabled button takes C.offTxt first, whatever its tipo.
                    tipo == TipoBoton.PRIMARIO -> Color(0xFF3D3200)
                    else -> C.texto2
                },
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/* ----------------------------------------------------------- Campos */

/** Etiqueta sobre un campo. */
@Composable
fun Etiqueta(t: String, modifier: Modifier = Modifier) {
    Text(
        t, modifier = modifier, color = C.texto2,
        fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp,
    )
}

/** Texto de apoyo; en color de error si [error]. */
@Composable
fun Ayuda(t: String, error: Boolean = false, modifier: Modifier = Modifier) {
    Text(
        t, modifier = modifier,
        color = if (error) C.error else C.texto3,
        fontSize = 13.sp,
    )
}

/** Campo de texto de una línea con [etiqueta] encima y [placeholder] mientras está vacío. */
@Composable
fun CampoTexto(
    valor: String,
    alCambiar: (String) -> Unit,
    etiqueta: String? = null,
    placeholder: String = "",
    teclado: KeyboardOptions = KeyboardOptions.Default,
) {
    // The label and the field are spaced 6dp apart. When etiqueta is null, no label and no gap are
    // emitted.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (etiqueta != null) Etiqueta(etiqueta)
        // The field shows only valor and reports each edit through alCambiar. If the caller does
        // not pass the new text back, the visible text stays as it was.
        BasicTextField(
            value = valor, onValueChange = alCambiar, singleLine = true, keyboardOptions = teclado,
            textStyle = TextStyle(color = C.texto, fontSize = 17.sp), cursorBrush = SolidColor(C.acento),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { campo ->
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(10.dp))
                        .background(C.sup2).border(2.dp, C.borde, RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder tests the valor parameter, not internal field state, so it
                    // vanishes as soon as the caller passes back non-empty text. It is emitted
                    // before campo(), so the real field and cursor draw on top of it.
                    if (valor.isEmpty()) Text(placeholder, color = C.texto3, fontSize = 17.sp)
                    campo()
                }
            },
        )
    }
}

/** Reloj de la emisión: m:ss, o h:mm:ss desde la primera hora. */
fun reloj(segundos: Long): String {
    // Example with 3725 s: h = 1, m = 125 / 60 = 2, s = 5, giving "1:02:05". With 125 s: h = 0, so
    // the short form "2:05" is used. Minutes are zero-padded only once an hour is shown, so 3599
    // gives "59:59" and 3600 gives "1:00:00".
    val h = segundos / 3600
    val m = segundos % 3600 / 60
    val s = segundos % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/* ----------------------------------------------- Dibujos de los equipos */

/**
 * Logo circular del equipo: el [bitmap] recortado si lo hay, si no las
 * [iniciales] sobre el [color] del equipo.
 */
@Composable
fun LogoEquipo(
    iniciales: String,
    color: Int,
    bitmap: Bitmap?,
    tamano: Dp,
    modifier: Modifier = Modifier,
) {
    // With a bitmap, the circle is filled white under the image. Without one, it is filled with
    // the team colour, an ARGB Int converted by Color(Int). The fill is clipped to the circle
    // before the thin ring is drawn.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(tamano)
            .clip(CircleShape)
            .background(if (bitmap != null) Color.White else Color(color))
            .border(2.dp, Color(0x2EFFFFFF), CircleShape),
    ) {
        if (bitmap != null) {
            // Crop fills the whole circle, trimming the overflowing edges of a non-square image
            // instead of leaving empty bands.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The font size is 42% of the diameter, so a 48dp badge gets 20.16sp text. As sp, it
            // still grows with the user's font scale. The text colour comes from textoSobre for
            // the same team colour.
            Text(
                iniciales,
                color = Color(textoSobre(color)),
                fontSize = (tamano.value * 0.42f).sp,
                fontFamily = condensada,
            )
        }
    }
}

/** Pelota de voleibol dibujada (sin letras). */
@Composable
fun Pelota(tamano: Dp, color: Color = C.acento) {
    // r is one unit of a 24-unit grid across the canvas width, so every coordinate below scales
    // with tamano. The height is never read; size(tamano) keeps the canvas square. The ball has
    // radius 10.5 units about the centre, and its 1.6-unit outline reaches 11.3 units, which still
    // fits inside the 12-unit half-width.
    Canvas(modifier = Modifier.size(tamano)) {
        val r = size.width / 24f
        drawCircle(color = color, radius = 10.5f * r)
        val linea = Stroke(width = 1.6f * r)
        drawCircle(
            color = Color(0xFF0E1116), radius = 10.5f * r, style = linea,
        )
        // Each moveTo starts a separate subpath, so the three curves are not joined. Each
        // relativeCubicTo offset is measured from its own starting point.
        val surcos = Path().apply {
            moveTo(12f * r, 1.6f * r)
            relativeCubicTo(-1.2f * r, 4.2f * r, 0.2f * r, 8.2f * r, 3.8f * r, 10.6f * r)
            moveTo(22.2f * r, 13.8f * r)
            relativeCubicTo(-3.9f * r, -1.8f * r, -8.2f * r, -1.0f * r, -10.4f * r, 1.9f * r)
            moveTo(3.4f * r, 18.3f * r)
            relativeCubicTo(2.7f * r, -3.0f * r, 3.5f * r, -7.4f * r, 1.7f * r, -11.0f * r)
        }
        // The seams reuse the outline's stroke, so they have the same width as the rim.
        drawPath(surcos, color = Color(0xFF0E1116), style = linea)
    }
}

/* ----------------------------------------------------- Interruptor */

@Composable
fun Interruptor(marcado: Boolean, alCambiar: (Boolean) -> Unit) {
    // The component only forwards marcado and alCambiar. The thumb and track colours are
    // overridden, and any colour not listed comes from the theme.
    Switch(
        checked = marcado,
        onCheckedChange = alCambiar,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = C.ok,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = C.borde,
            uncheckedBorderColor = C.borde,
        ),
    )
}

/* --------------------------------------------------- Selector segmentado */

@Composable
fun Segmentado(opciones: List<String>, seleccionado: Int, alElegir: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(C.sup2)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each option has weight 1f, so all options get equal widths. The selection is by index: a
        // seleccionado outside the list highlights nothing, and tapping the active option still
        // calls alElegir with its index.
        opciones.forEachIndexed { i, op ->
            val activo = i == seleccionado
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (activo) C.acento else Color.Transparent)
                    .clickable { alElegir(i) },
            ) {
                Text(
                    op,
                    color = if (activo) C.acentoTxt else C.texto2,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Muestras de color elegibles. [seleccionado] es null cuando no hay ninguna
 * elegida; la elegida lleva un anillo alrededor.
 */
@Composable
fun Muestras(colores: List<Int>, seleccionado: Int?, alElegir: (Int) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The selection compares colour values, not positions. If the same colour appears twice,
        // both swatches get the ring, and alElegir receives the colour itself.
        for (color in colores) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .let { if (seleccionado != null && color == seleccionado)
                        it.border(3.dp, C.texto, CircleShape) else it }
                    .padding(6.dp)
                    .clip(CircleShape)
                    .background(Color(color))
                    .border(2.dp, Color(0x40FFFFFF), CircleShape)
                    .clickable { alElegir(color) },
            )
        }
    }
}

/** Punto redondo de color. */
@Composable
fun Punto(color: Color, tamano: Dp = 12.dp) {
    Box(
        modifier = Modifier.size(tamano).clip(CircleShape).background(color),
    )
}

/* --------------------------------------------------------------- Tarjeta */

/** Tarjeta con fondo, borde y relleno que apila su contenido en columna. */
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // Passing contenido as content gives its children ColumnScope and spaces them 10dp apart. The
    // clip, fill and border share one 14dp rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(C.sup1)
            .border(1.dp, C.linea, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = contenido,
    )
}

/**
 * Cabecera de pantalla. [alVolver] null = sin botón de volver. [acciones] va a
 * la derecha del título.
 */
@Composable
fun BarraSuperior(
    titulo: String,
    alVolver: (() -> Unit)? = null,
    acciones: @Composable RowScope.() -> Unit = {},
) {
    // The bar has a fixed 56dp height. The title's weight 1f takes all the width left over, which
    // pushes acciones against the right edge. maxLines = 1 keeps a long title from pushing
    // acciones out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(C.sup1)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back arrow appears only when alVolver is given; otherwise the title starts at the
        // padding.
        if (alVolver != null) BotonIcono("←", "Volver", alVolver)
        Text(
            titulo, modifier = Modifier.weight(1f), color = C.texto,
            fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        )
        acciones()
    }
}

/** Botón cuadrado de 48dp con un glifo. */
@Composable
fun BotonIcono(t: String, descripcion: String, alClic: () -> Unit) {
    // descripcion is used only as the accessibility label for the click action. What is drawn is
    // the glyph t.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(C.sup2)
            .clickable(onClickLabel = descripcion, onClick = alClic),
    ) {
        Text(t, color = C.texto, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/* --------------------------------------------------------------- Diálogo */

/**
 * Diálogo con título, texto y una fila de [acciones]. [alCerrar] null ⇒ no se
 * cierra tocando fuera ni con el botón atrás.
 */
@Composable
fun Dialogo(
    titulo: String,
    texto: String,
    alCerrar: (() -> Unit)?,
    acciones: @Composable RowScope.() -> Unit,
) {
    // A dismiss request calls alCerrar only when it exists. With null, both dismiss properties are
    // false, so the dialog stays until the caller stops composing it.
    Dialog(
        onDismissRequest = { alCerrar?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = alCerrar != null,
            dismissOnClickOutside = alCerrar != null,
        ),
    ) {
        Column(
            modifier = Modifier
                .width(440.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(C.sup1)
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                titulo, color = C.texto,
                fontSize = 21.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                texto,
                modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
                color = C.texto2, fontSize = 15.sp,
                style = TextStyle(lineHeight = 21.sp),
            )
            // The actions are laid out left to right, 10dp apart, below the text.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { acciones() }
        }
    }
}

/**
 * Hoja lateral: un panel en el borde derecho con título + botón ✕ arriba y el
 * [contenido] desplazable abajo. El toque sobre el fondo oscurecido la cierra.
 */
@Composable
fun HojaLateral(titulo: String, alCerrar: () -> Unit, contenido: @Composable ColumnScope.() -> Unit) {
    // The translucent layer covers the whole screen, and tapping it calls alCerrar. The same
    // callback is used by the ✕ button below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(onClick = alCerrar),
    ) {
        // The panel is aligned to the right edge, 380dp wide and as tall as the screen. It carries
        // its own clickable modifier, disabled, with an empty handler.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(380.dp)
                .fillMaxHeight()
                .background(C.sup1)
                .clickable(enabled = false) { },
        ) {
            // The bar gets no alVolver. The close glyph goes into the acciones slot, so it sits at
            // the right end of the title.
            BarraSuperior(titulo) { BotonIcono("✕", "Cerrar", alCerrar) }
            // weight(1f) gives the scrolling column a bounded height equal to whatever is left
            // under the 56dp bar. The scroll state is remembered across recompositions but starts
            // over each time the sheet enters composition.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = contenido,
            )
        }
    }
}

/**
 * Fila con [inicio] a la izquierda, miniatura opcional del [bitmap], nombre y
 * detalle al centro y [fin] a la derecha.
 */
@Composable
fun FilaCapa(
    nombre: String,
    detalle: String,
    bitmap: Bitmap?,
    inicio: @Composable () -> Unit = {},
    fin: @Composable () -> Unit,
) {
    // The row is at least 64dp tall. inicio and fin keep their own widths, and the centre column's
    // weight 1f takes the rest, so a long nombre or detalle is cut to one line instead of pushing
    // fin out.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(C.sup2)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        inicio()
        if (bitmap != null) {
            // The thumbnail box is fixed at 72 by 40dp. Fit shows the whole image inside it, and
            // the box's own background fills whatever the image leaves uncovered.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(width = 72.dp, height = 40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0E1116)),
                contentScale = ContentScale.Fit,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(nombre, color = C.texto, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(detalle, color = C.texto3, fontSize = 12.sp, maxLines = 1)
        }
        fin()
    }
}

/* ----------------------------------------------------------- Modificadores */

/** Atenúa el componente (alfa 0,35) si [si] es verdadero. */
fun Modifier.atenuado(si: Boolean): Modifier = if (si) this.alpha(0.35f) else this

/** Aviso en caja con una barra de [color] a la izquierda. */
@Composable
fun Aviso(
    titulo: String,
    texto: String,
    color: Color = C.alerta,
    modifier: Modifier = Modifier,
    /** Slot final (derecha). */
    icono: @Composable () -> Unit = {},
) {
    // The caller's modifier comes first. Padding is applied only at the end, so the colour bar
    // touches the left edge of the rounded box.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xEB0B0D10))
            .padding(end = 16.dp),
    ) {
        // The bar has a fixed 64dp height and the row centres it vertically. When the text column,
        // with its 12dp top and bottom padding, is taller than 64dp, the bar does not reach the
        // top and bottom edges.
        Box(
            modifier = Modifier
                .width(6.dp)
                .height(64.dp)
                .background(color),
        )
        Column(modifier = Modifier.padding(vertical = 12.dp)) {
            Text(titulo, color = C.texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(texto, color = C.texto, fontSize = 15.sp)
        }
        // The text column has no weight, so icono follows the text directly rather than sticking
        // to the right edge of a wider box.
        icono()
    }
}
