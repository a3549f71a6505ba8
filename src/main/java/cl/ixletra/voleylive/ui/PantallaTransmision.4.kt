package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a title with an optional leading dot. A null color drops the dot, and with no extras only
 * the title remains.
 */
@Composable
fun Pildora(
    titulo: String,
    color: Color?,
    textColor: Color,
    vararg extra: String,
) {
    // The 20.dp radius is half the 40.dp height, which makes the ends fully round. The 0xE0 alpha
    // is 224/255, about 88% opaque.
    Row(
        Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xE00B0D10))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        color?.let { Punto(it) }
        Text(titulo, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The divider comes before each label, so the row never ends on one.
        extra.forEach { etiqueta ->
            // Thin vertical divider before each extra label
            Box(
                Modifier
                    .width(1.dp)
                    .height(18.dp)
                    .background(C.borde)
            )
            Text(
                etiqueta,
                color = C.texto2,
                fontSize = 15.sp,
                fontFamily = condensada,
            )
        }
    }
}

@Composable
fun Chip(texto: String, color: Color) {
    // The 16.dp radius is half the 32.dp height.
    Row(
        Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xE00B0D10))
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Punto(color, 8.dp)
        Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
