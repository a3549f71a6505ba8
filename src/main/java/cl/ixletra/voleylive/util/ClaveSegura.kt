/*
 * Stores one string under the key "clave" in the encrypted preferences file "clave_segura",
 * protected by a MasterKeys AES-256-GCM master key. Every call rebuilds the preferences through
 * prefs, so leer and guardar share only that file. Any failure is logged and swallowed: leer then
 * returns null, and guardar does nothing. Passing null to guardar deletes the entry.
 */
package cl.ixletra.voleylive.util

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import android.content.Context
import android.util.Log

/** Guarda la clave en EncryptedSharedPreferences, con la llave maestra en AndroidKeyStore. */
object ClaveSegura {
    private fun prefs(ctx: Context) = EncryptedSharedPreferences.create(
        "clave_segura",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        ctx,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // Si el Keystore falla, no debe tumbar la app.
    fun leer(ctx: Context): String? =
        try { prefs(ctx).getString("clave", null) } catch (e: Exception) {
            Log.e("ClaveSegura", "No se pudo leer la clave guardada"); null
        }

    fun guardar(ctx: Context, clave: String?) {
        try {
            // apply() writes in the background, so a leer that follows right away may run before
            // the change reaches disk.
            prefs(ctx).edit().let { if (clave == null) it.remove("clave") else it.putString("clave", clave) }.apply()
        } catch (e: Exception) {
            Log.e("ClaveSegura", "No se pudo guardar la clave")
        }
    }
}
