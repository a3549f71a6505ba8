// Stand-in for the device key store (AndroidKeyStore), which Robolectric lacks; see the note below.
package cl.ixletra.voleylive.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device key store (AndroidKeyStore), which Robolectric does not have. It offers
 * the two services MasterKeys and Tink's EncryptedSharedPreferences ask "AndroidKeyStore" for: a
 * KeyStore and an AES KeyGenerator taking a KeyGenParameterSpec. Keys are plain AES keys kept in
 * memory (never in hardware), so the ciphers of the other providers can use them.
 */
object AlmacenClavesPrueba {
    /** Puts a fresh, empty stand-in in place of any earlier one (each Robolectric sandbox has its own classes). */
    fun instalar() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Proveedor())
    }

    private class Proveedor : Provider("AndroidKeyStore", "1.0", "Almacén de claves de prueba") {
        val llaves = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

        init {
            putService(Servicio(this, "KeyStore", "AndroidKeyStore") { Almacen(llaves) })
            putService(Servicio(this, "KeyGenerator", "AES") { Generador(llaves) })
        }
    }

    private class Servicio(p: Provider, tipo: String, algoritmo: String, val crear: () -> Any) :
        Provider.Service(p, tipo, algoritmo, Servicio::class.java.name, null, null) {
        override fun newInstance(parametro: Any?): Any = crear()
    }

    private class Generador(val llaves: MutableMap<String, Pair<SecretKey, Date>>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Falta KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("Se espera KeyGenParameterSpec")
            if (random != null) azar = random
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Sin inicializar")
            // A spec without a key size gives a 256-bit key here, while AndroidKeyStore defaults
            // AES keys to 128 bits.
            val bits = if (s.keySize > 0) s.keySize else 256
            // Only the alias and key size are read from the spec; purposes, block modes, padding
            // and authentication rules are ignored here, while AndroidKeyStore enforces them on
            // every use of the key.
            val llave = SecretKeySpec(ByteArray(bits / 8).also { azar.nextBytes(it) }, "AES")
            llaves[s.keystoreAlias] = llave to Date()
            return llave
        }
    }

    private class Almacen(val llaves: MutableMap<String, Pair<SecretKey, Date>>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = llaves[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            llaves[alias] = (key as? SecretKey ?: throw java.security.KeyStoreException("Solo llaves secretas")) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("No soportado")
        /**
         * Always throws here, while AndroidKeyStore accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("No soportado")
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineContainsAlias(alias: String) = llaves.containsKey(alias)
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = llaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Both do nothing here, while AndroidKeyStore's store throws UnsupportedOperationException
         * because it cannot be written to a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
