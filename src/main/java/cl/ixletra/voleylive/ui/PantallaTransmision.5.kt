package cl.ixletra.voleylive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import cl.ixletra.voleylive.marcador.EquipoMarcador
import cl.ixletra.voleylive.modelo.textoSobre

// Plus button that adds a point to a team: a colour strip, the team logo and short name,
// a large centre text and a footer in the team colour.
@Composable
fun BotonMas(
    m: Modifier, eq: EquipoMarcador, conPelota: Boolean,
    centro: String, tamano: Int, pie: String, habilitado: Boolean, alClic: () -> Unit,
) {
    // Clip comes before background and border so both follow the 16dp corners. The same
    // !habilitado flag goes to atenuado that also disables the click.
    Column(
        atenuado(
            m
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xF0171B21))
                .border(2.dp, Color(eq.color), RoundedCornerShape(16.dp))
                .clickable(enabled = habilitado, onClickLabel = "Sumar punto ${eq.abrev}",
                    onClick = alClic), !habilitado,
        )
    ) {
        Box(Modifier.fillMaxWidth().height(10.dp).background(Color(eq.color)))
        Row(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LogoEquipo(eq.iniciales, eq.color, eq.logo, 30.dp)
            // The short name takes the leftover width on one line, keeping the ball pinned at the
            // row's end.
            Text(eq.abrev, color = C.texto, fontFamily = condensada, fontSize = 24.sp,
                maxLines = 1, modifier = Modifier.weight(1f))
            if (conPelota) Pelota(28.dp)
        }
        // weight(1f) gives the centre text whatever height the strip, header and 40dp footer
        // leave, so m must give the column a bounded height.
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
            Text(centro, color = C.texto, fontFamily = condensada, fontSize = tamano.sp)
        }
        Box(
            Modifier.fillMaxWidth().height(40.dp).background(Color(eq.color)),
            Alignment.Center,
        ) {
            // The footer background is the team colour, so its text colour is derived from that
            // colour with textoSobre.
            Text(pie, color = Color(textoSobre(eq.color)), fontWeight = FontWeight.Black,
                fontSize = 20.sp)
        }
    }
}
