package cl.ixletra.voleylive.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.ixletra.voleylive.Sesion
import cl.ixletra.voleylive.diseno.Capa
import cl.ixletra.voleylive.diseno.Perfil
import cl.ixletra.voleylive.diseno.RepositorioPerfiles
import cl.ixletra.voleylive.marcador.Plantilla

private fun perfilDe(state: MutableState<Perfil>) = state.value

private fun entero(state: MutableState<Int>) = state.value

private fun setEntero(state: MutableState<Int>, i: Int) { state.value = i }

private fun leerTexto(state: MutableState<String?>) = state.value

private fun booleano(state: MutableState<Boolean>) = state.value

private fun setBooleano(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun actualizarCapa(state: MutableState<Perfil>, s: String, function: (Capa) -> Capa) {
    val perfil = perfilDe(state)
    // Only layers whose id equals s are replaced. With no match, the profile is rebuilt with the
    // same layers.
    actualizarPerfil(state, perfil.copy(capas = perfilDe(state).capas.map { capa ->
        if (capa.id == s) function(capa) else capa
    }))
}

private fun leerCampo(state: MutableState<String>) = state.value

// Recuerda qué campo pidió la imagen y abre el selector de imágenes.
private fun pedirImagen(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    state: MutableState<String>,
    s: String,
) {
    // Stored before launching so the picker result can be routed to the field that asked for it.
    asignarCampo(state, s)
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

@Composable
private fun RowScope.BarraEditor(
    perfiles: RepositorioPerfiles,
    function: () -> Unit,
    state: MutableState<Perfil>,
) {
    Box(Modifier.weight(1f)) {
        CampoTexto(
            perfilDe(state).nombre,
            { actualizarPerfil(state, perfilDe(state).copy(nombre = it.take(40))) },
            placeholder = "Nombre del perfil",
        )
    }
    Boton(
        "Guardar",
        tipo = TipoBoton.PRIMARIO,
        habilitado = perfilDe(state).nombre.isNotBlank(),
        alto = 44.dp,
        tamanoTexto = 15.sp,
        onClick = { guardarPerfil(perfiles, function, state) },
    )
}

private fun guardarPerfil(perfiles: RepositorioPerfiles, function: () -> Unit, state: MutableState<Perfil>) {
    // Input is capped at 40 characters, and trimming here can shorten it further. Guardar is only
    // enabled for non-blank names, so the trimmed name is not empty.
    perfiles.guardar(perfilDe(state).copy(nombre = perfilDe(state).nombre.trim()))
    function()
}

private fun elegirPestana(i: Int, pestana: MutableState<Int>, campo: MutableState<String?>) {
    setEntero(pestana, i)
    // Switching tabs clears the selected field so it does not carry over to the new tab.
    asignarTexto(campo, null)
}

private fun elegirPlantilla(plantilla: Plantilla, state: MutableState<Perfil>) {
    actualizarPerfil(state, perfilDe(state).copy(plantilla = plantilla))
}

@Composable
private fun FlechasCapa(i: Int, capa: Capa, list: List<Capa>, state: MutableState<Perfil>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Whatever an arrow's enabled state, mover returns the list unchanged when the swap would
        // fall outside it.
        Flecha("\u25b2", i > 0) {
            actualizarPerfil(state, perfilDe(state).copy(capas = mover(perfilDe(state).capas, capa.id, 1)))
        }
        Flecha("\u25bc", i < list.size - 1) {
            actualizarPerfil(state, perfilDe(state).copy(capas = mover(perfilDe(state).capas, capa.id, -1)))
        }
    }
}

@Composable
private fun RowScope.BotonesEliminar(
    perfiles: RepositorioPerfiles,
    function: () -> Unit,
    dialogo: MutableState<Boolean>,
    state: MutableState<Perfil>,
) {
    Boton(
        "Cancelar",
        Modifier.weight(1f),
        TipoBoton.BORDE,
        onClick = { setBooleano(dialogo, false) },
    )
    Boton(
        "Eliminar",
        Modifier.weight(1f),
        TipoBoton.VIVO,
        onClick = { eliminarPerfil(perfiles, function, state, dialogo) },
    )
}

private fun eliminarPerfil(
    perfiles: RepositorioPerfiles,
    function: () -> Unit,
    state: MutableState<Perfil>,
    dialogo: MutableState<Boolean>,
) {
    perfiles.eliminar(perfilDe(state).id)
    // The session may still point at the profile just deleted, so it falls back to
    // "predeterminado". The id is read from state, which still holds the removed profile after
    // eliminar.
    if (Sesion.perfilId == perfilDe(state).id) Sesion.perfilId = "predeterminado"
    setBooleano(dialogo, false)
    function()
}

// Intercambia la capa indicada con la que está delta posiciones más allá;
// si alguna de las dos queda fuera de rango, devuelve la lista sin cambios.
fun mover(capas: List<Capa>, id: String, delta: Int): List<Capa> {
    // Only the first layer with this id moves. For ids [a, b, c], moving "b" by 1 gives [a, c, b].
    // Moving "c" by 1, or an unknown id (index -1), returns the input list itself.
    val i = capas.indexOfFirst { it.id == id }
    val j = i + delta
    if (i < 0 || j < 0 || j >= capas.size) return capas
    val lista = capas.toMutableList()
    val capa = lista[i]
    lista[i] = lista[j]
    lista[j] = capa
    return lista
}
