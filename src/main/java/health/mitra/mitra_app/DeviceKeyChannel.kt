/*
 * Runs a Flutter method channel that creates, reads, uses and deletes an EC P-256 signing key pair
 * held in the Android Keystore under an alias chosen by the caller. Every call must carry "alias".
 * "publicKey" and "sign" first call ensure, so whichever comes first generates the pair. Bytes
 * cross the channel as Base64 without line wraps, and failures come back as "ARG" or "KEYSTORE"
 * errors. Nothing is cached between calls, because each helper loads a fresh KeyStore.
 */
package health.mitra.mitra_app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec

/**
 * Device-bound ECDSA P-256 signing keys in Android Keystore. The private key never leaves
 * the keystore.
 */
object DeviceKeyChannel {
    private const val CHANNEL = "mitra/device_key"
    private const val KEYSTORE = "AndroidKeyStore"

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            try {
                // The alias is checked before dispatch, so a call without it gets "ARG" even when
                // the method name is unknown.
                val alias = call.argument<String>("alias") ?: return@setMethodCallHandler result.error("ARG", "alias missing", null)
                when (call.method) {
                    "publicKey" -> result.success(publicKey(alias))
                    "sign" -> {
                        // Malformed Base64 throws IllegalArgumentException, which the catch below
                        // reports as "KEYSTORE".
                        val message = Base64.decode(call.argument<String>("message"), Base64.NO_WRAP)
                        result.success(sign(alias, message))
                    }
                    "delete" -> {
                        // After deletion, the next publicKey or sign generates a new pair, so
                        // public keys handed out earlier no longer verify new signatures.
                        keyStore().deleteEntry(alias)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Only the exception's class name reaches Dart, not its message.
                result.error("KEYSTORE", e.javaClass.simpleName, null)
            }
        }
    }

    /**
     * The AndroidKeyStore provider must be loaded before any lookup, or calls throw
     * KeyStoreException.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun ensure(alias: String) {
        // An existing entry is reused as is, and its parameters are not checked again.
        if (keyStore().containsAlias(alias)) return
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).run {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            // Generation stores the pair under the alias as a side effect, so the returned pair is
            // not needed.
            generateKeyPair()
        }
    }

    private fun publicKey(alias: String): String {
        ensure(alias)
        // The keystore keeps the public half in a certificate alongside the pair, so it is read
        // from there.
        val cert: Certificate = keyStore().getCertificate(alias)
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP) // X.509 SPKI
    }

    private fun sign(alias: String, message: ByteArray): String {
        ensure(alias)
        // Android Keystore entries take no password, so null is passed.
        val privateKey = keyStore().getKey(alias, null) as PrivateKey
        // The SHA-256 digest must match the one authorised in ensure, or initSign rejects the key.
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey)
        sig.update(message)
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP) // DER-encoded signature
    }
}
