/*
 * Exercises RepositorioPerfiles against the real perfiles.json in the app files directory, which
 * is deleted before each test. Most steps build a fresh repository, so the checks see what was
 * written to the file rather than what one instance holds. In every listing Perfil.PREDETERMINADO
 * comes first; it is never written to the file and can be neither replaced nor deleted.
 */
package cl.ixletra.voleylive.diseno

import cl.ixletra.voleylive.marcador.Plantilla
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositorioPerfilesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val archivo = File(ctx.filesDir, "perfiles.json")
    private val pred = Perfil.PREDETERMINADO

    @Before
    fun limpiar() { archivo.delete() }

    @Test
    fun guardaReemplazaEnSuLugarYElimina() {
        val a = Perfil(nombre = "Liga", plantilla = Plantilla.FRANJA, fondo = "/f.png", acento = 0xFF1D4ED8.toInt(),
            capas = listOf(Capa(nombre = "Sponsor", archivo = "/s.png", posicion = PosicionCapa.ARRIBA_CENTRO,
                escala = 20, opacidad = 50, visibleAlIniciar = false)))
        val b = Perfil(nombre = "Copa")
        RepositorioPerfiles(ctx).guardar(a)
        RepositorioPerfiles(ctx).guardar(b)
        // Saved profiles follow the default in the order they were saved.
        assertEquals(listOf(pred, a, b), RepositorioPerfiles(ctx).listar())
        // copy keeps the id, so saving a2 replaces a in its position instead of appending.
        val a2 = a.copy(nombre = "Liga 2", capas = emptyList())
        RepositorioPerfiles(ctx).guardar(a2)
        assertEquals(listOf(pred, a2, b), RepositorioPerfiles(ctx).listar())
        RepositorioPerfiles(ctx).eliminar(a.id)
        assertEquals(listOf(pred, b), RepositorioPerfiles(ctx).listar())
        assertEquals(b, RepositorioPerfiles(ctx).buscar(b.id))
        // An unknown id falls back to the default profile.
        assertEquals(pred, RepositorioPerfiles(ctx).buscar(a.id))
        assertFalse(archivo.readText().contains(Perfil.ID_PREDETERMINADO))
    }

    @Test
    fun elPredeterminadoNoSeGuardaYUnArchivoCorruptoDejaSoloElPredeterminado() {
        val repo = RepositorioPerfiles(ctx)
        repo.guardar(pred.copy(nombre = "Pisado"))
        repo.eliminar(Perfil.ID_PREDETERMINADO)
        assertEquals(listOf(pred), repo.listar())
        // Saving only the default writes nothing, so the file is never created.
        assertFalse(archivo.exists())
        repo.guardar(Perfil(nombre = "Copa"))
        // Dropping the last three characters leaves JSON that cannot be parsed, and listar then
        // returns just the default.
        archivo.writeText(archivo.readText().dropLast(3))
        assertEquals(listOf(pred), repo.listar())
    }

    @Test
    fun unaEntradaIlegibleNoBorraLasDemasAlGuardar() {
        val a = Perfil(nombre = "Liga")
        val repo = RepositorioPerfiles(ctx)
        repo.guardar(a)
        // Removing the closing bracket and appending one more object plus a new bracket keeps the
        // array readable but adds an entry whose plantilla OTRA is not a known value; listar skips
        // that entry and keeps a.
        archivo.writeText(archivo.readText().dropLast(1) + """,{"id":"x","nombre":"Mala","plantilla":"OTRA"}]""")
        assertEquals(listOf(pred, a), repo.listar())
        val b = Perfil(nombre = "Copa")
        // Saving after that still keeps a, so the unreadable entry does not wipe the others.
        repo.guardar(b)
        assertEquals(listOf(pred, a, b), repo.listar())
    }
}
