package cl.ixletra.voleylive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Slider row with the current percentage shown beside it.
@Composable
private fun Deslizador(valor: Int, rango: IntRange, alCambiar: (Int) -> Unit) {
Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
// The slider reports floats, and toInt truncates them, so 49.9 becomes 49. With no steps set,
// dragging can repeat the same whole value.
Slider(
value = valor.toFloat(),
onValueChange = { alCambiar(it.toInt()) },
modifier = Modifier.weight(1f),
valueRange = rango.first.toFloat()..rango.last.toFloat(),
colors = SliderDefaults.colors(
thumbColor = Color.White,
activeTrackColor = C.acento,
inactiveTrackColor = C.borde
)
)
// A fixed width keeps the slider the same length whether the label reads "5 %" or "100 %".
Text(
"$valor %",
modifier = Modifier.width(52.dp),
color = C.texto,
fontWeight = FontWeight.Bold
)
}
}
