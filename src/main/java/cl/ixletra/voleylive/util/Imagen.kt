/*
 * Converts images between forms. It decodes a content Uri into a Bitmap that is downsampled to a
 * size limit, saves a Bitmap as a PNG under filesDir, packs a small square PNG thumbnail into
 * Base64 and reads it back, and renders text as a black-on-white QR bitmap. The methods are
 * independent and share no state.
 */
package cl.ixletra.voleylive.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** Imagen/QR. Guarda los archivos en filesDir. */
object Imagen {
    /**
     * Decodifica la imagen reduciéndola por potencias de 2 cuando su lado mayor
     * supera max (2048 px por defecto).
     */
    fun decodificar(ctx: Context, uri: Uri, max: Int = 2048): Bitmap? =
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                val src = ImageDecoder.createSource(ctx.contentResolver, uri)
                ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                    dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    val lado = kotlin.math.max(info.size.width, info.size.height)
                    if (lado > max) {
                        // Example: with lado 5000 and max 2048, 5000/2048 is 2 and its highest bit
                        // is 2, so the sample size is 4 and the longer side becomes 1250. With
                        // lado 3000 the quotient is 1, the sample size is 2, and the side becomes
                        // 1500.
                        val mult = (lado / max).takeHighestOneBit().coerceAtLeast(1)
                        dec.setTargetSampleSize(mult * 2) // potencia de 2 >= lado/max: nunca sube de max
                    }
                }
            } else {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This first pass reads only the dimensions into bounds. The stream is then
                // reopened because this one has already been consumed.
                ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                val lado = kotlin.math.max(bounds.outWidth, bounds.outHeight)
                // Same rule as on the API 28+ path: twice the highest power of two that does not
                // exceed lado/max.
                val sample = if (lado > max) (lado / max).takeHighestOneBit() * 2 else 1
                ctx.contentResolver.openInputStream(uri)?.use { s ->
                    BitmapFactory.decodeStream(s, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }
        } catch (e: Exception) {
            Log.e("Imagen", "No se pudo abrir la imagen", e)
            null
        }

    fun guardarPng(ctx: Context, bmp: Bitmap, carpeta: String): String {
        val dir = File(ctx.filesDir, carpeta).apply { mkdirs() }
        // A random UUID name keeps repeated saves from overwriting each other. The caller keeps
        // the returned absolute path.
        val f = File(dir, "${UUID.randomUUID()}.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.absolutePath
    }

    fun base64(bmp: Bitmap?, lado: Int = 96): String? {
        if (bmp == null) return null
        // The image is stretched to a lado×lado square whatever its aspect ratio. The NO_WRAP
        // output is one line that desdeBase64 can decode.
        val b = Bitmap.createScaledBitmap(bmp, lado, lado, true)
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun desdeBase64(s: String?): Bitmap? {
        if (s == null) return null
        return try { val b = Base64.decode(s, Base64.DEFAULT); BitmapFactory.decodeByteArray(b, 0, b.size) } catch (e: Exception) { null }
    }

    fun qr(texto: String, lado: Int = 512): Bitmap {
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado)
        // Index i maps to column i % lado and row i / lado. That is the row-major order
        // createBitmap expects.
        val pix = IntArray(lado * lado) { i -> if (m[i % lado, i / lado]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
        return Bitmap.createBitmap(pix, lado, lado, Bitmap.Config.ARGB_8888)
    }
}
