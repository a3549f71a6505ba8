package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Flecha ───────────────────────────────────────────────────────────────────

// Botón de flecha; deshabilitado, el texto se muestra en gris.
@Composable
private fun Flecha(text: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the press ripple keep the
    // rounded corners. When selected is false, taps are ignored.
    Box(
        modifier = Modifier
            .size(36.dp, 28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(C.sup1)
            .clickable(enabled = selected, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Grey text is the only disabled cue, since the background stays C.sup1 either way.
        Text(text, color = if (selected) C.texto else Color(0xFF4A5260), fontSize = 14.sp)
    }
}
