/*
 * Shows a full-screen camera preview that decodes QR codes and reports the first one read, or a
 * prompt with a back button when the camera is not allowed. CameraX feeds the latest frame to one
 * analysis thread and ML Kit decodes it. An atomic flag lets at most one result through to alLeer.
 * Leaving composition closes the scanner, stops the thread and unbinds the camera.
 */
package cl.ixletra.voleylive

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import cl.ixletra.voleylive.ui.Boton
import cl.ixletra.voleylive.ui.C
import cl.ixletra.voleylive.ui.TipoBoton
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun EscanerQr(
    permisoCamara: Boolean,
    alLeer: (String) -> Unit,
    alCancelar: () -> Unit,
) {
    // Without permission nothing camera-related is created; the early return also skips the
    // effects below.
    if (!permisoCamara) {
        Column(
            modifier = Modifier.fillMaxSize().background(C.fondo).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Text("Necesitas dar permiso de cámara para escanear el QR.", color = C.texto)
            Spacer(Modifier.height(12.dp))
            Boton("Volver", onClick = alCancelar)
        }
        return
    }
    val ctx = LocalContext.current
    val dueno = LocalLifecycleOwner.current
    val leido = remember { AtomicBoolean(false) }   // evitar re-entrega si el análisis sigue corriendo
    val lector = remember {
        BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
    }
    // One thread keeps analysis in order; it is shut down when the composable is disposed.
    val hilo = remember { Executors.newSingleThreadExecutor() }

    DisposableEffect(Unit) {
        onDispose {
            lector.close()
            hilo.shutdown()
            // Unbinding is wrapped in runCatching so a provider failure during teardown does not
            // throw out of onDispose.
            runCatching { ProcessCameraProvider.getInstance(ctx).get().unbindAll() }
        }
    }

    Box(Modifier.fillMaxSize().background(C.fondo)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                val vista = PreviewView(c)
                val future = ProcessCameraProvider.getInstance(c)
                future.addListener({
                    val provider = future.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(vista.surfaceProvider) }
                    // Keep-only-latest drops frames that arrive during analysis, so decoding never
                    // falls behind the camera.
                    val analisis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    analisis.setAnalyzer(hilo) { imagen ->
                        // ML Kit sobre cada cuadro. Un cuadro entregado a ML Kit se cierra al terminar
                        // el escaneo; los demás, en el `finally`. Sin cerrarlo, el preview se congela.
                        var entregada = false
                        try {
                            val mediaImage = imagen.image
                            // Once a code has been read, later frames skip decoding and are closed
                            // in the finally block.
                            if (mediaImage != null && !leido.get()) {
                                lector.process(InputImage.fromMediaImage(mediaImage, imagen.imageInfo.rotationDegrees))
                                    .addOnSuccessListener { codigos ->
                                        val contenido = codigos.firstOrNull()?.rawValue
                                        // compareAndSet lets only the first decoded result call
                                        // alLeer, even if several frames finish decoding close
                                        // together.
                                        if (contenido != null && leido.compareAndSet(false, true)) {
                                            // With no executor given, ML Kit's Task listeners run
                                            // on the main thread, so alLeer can change Compose
                                            // state directly.
                                            alLeer(contenido)
                                        }
                                    }
                                    .addOnFailureListener {
                                        Log.w("EscanerQr", "ML Kit falló: ${it.message}")
                                    }
                                    .addOnCompleteListener { imagen.close() }
                                // Set only after process has returned, so if process throws, the
                                // finally block still closes the frame.
                                entregada = true
                            }
                        } catch (e: Exception) {
                            // Errores de captura: log + siga el siguiente cuadro.
                            Log.w("EscanerQr", "analyze crash: ${e.message}")
                        } finally {
                            // Cerrar lo que ML Kit no recibió: sin esto el preview se congela.
                            if (!entregada) imagen.close()
                        }
                    }
                    // All use cases are unbound before binding, so preview and analysis are the
                    // only ones on the back camera for this owner.
                    provider.unbindAll()
                    provider.bindToLifecycle(dueno, CameraSelector.DEFAULT_BACK_CAMERA, preview, analisis)
                }, ContextCompat.getMainExecutor(c))
                vista
            },
        )
        // A bar over the bottom of the preview keeps Cancelar within reach while scanning.
        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                .background(C.fondo.copy(alpha = .8f)).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Apunta al QR de la hoja Remoto del transmisor.", color = C.texto)
            Spacer(Modifier.height(6.dp))
            Boton("Cancelar", tipo = TipoBoton.PELIGRO, onClick = alCancelar)
        }
    }
}
