package health.mitra.mitra_app

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Hardware-bound AES-256-GCM keys that seal face templates.
 *
 * Each key lives in the Android Keystore.
 *
 * Two contracts are enforced here rather than trusted to the caller:
 *
 *  1. **A key that's only backed by software is never used.** The key's security level is
 *     checked before every seal; a software-only key is deleted on the spot and the operation
 *     fails with `NO_HARDWARE`.
 *  2. **Keys are device-bound and unlock-bound.** `setIsStrongBoxBacked` prefers the
 *     discrete secure element where one exists, and `setUnlockedDeviceRequired` means templates
 *     cannot be opened while the screen is locked.
 */
object FaceTemplateKeyChannel {
    private const val CHANNEL = "mitra/face_template_key"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    /**
     * open splits sealed input at this offset, so it must equal the length of the IV that seal
     * prepends.
     */
    private const val IV_BYTES = 12

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            val alias = call.argument<String>("alias")
            if (alias == null) {
                result.error("ARG", "alias missing", null)
                return@setMethodCallHandler
            }
            var plaintext: ByteArray? = null
            try {
                when (call.method) {
                    "seal" -> {
                        // Kept in the outer variable so the finally block wipes the caller's bytes
                        // even when seal throws.
                        plaintext = call.argument<ByteArray>("plaintext")
                        val aad = call.argument<ByteArray>("aad")
                        if (plaintext == null || aad == null) {
                            return@setMethodCallHandler result.error("ARG", "plaintext or aad missing", null)
                        }
                        result.success(seal(alias, plaintext, aad))
                    }

                    "open" -> {
                        val sealed = call.argument<ByteArray>("sealed")
                        val aad = call.argument<ByteArray>("aad")
                        if (sealed == null || aad == null) {
                            return@setMethodCallHandler result.error("ARG", "sealed or aad missing", null)
                        }
                        // Held in the same variable so the opened bytes are zeroed after
                        // result.success has been called.
                        plaintext = open(alias, sealed, aad)
                        result.success(plaintext)
                    }

                    "protection" -> result.success(protection(alias))
                    "delete" -> {
                        keyStore().deleteEntry(alias)
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            } catch (e: NoHardware) {
                result.error("NO_HARDWARE", null, null)
            } catch (e: MissingKey) {
                result.error("NO_KEY", null, null)
            } catch (e: KeyPermanentlyInvalidatedException) {
                // The key was permanently invalidated; data sealed with it can't be opened again.
                result.error("KEY_INVALIDATED", null, null)
            } catch (e: AEADBadTagException) {
                result.error("BAD_CIPHERTEXT", null, null)
            } catch (e: Exception) {
                // Must stay last, because the key and tag failures above are Exceptions too. Only
                // the class name is reported.
                result.error("KEYSTORE", e.javaClass.simpleName, null)
            } finally {
                plaintext?.fill(0)
            }
        }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /**
     * Also null when the alias holds a non-secret entry such as a key pair.
     */
    private fun existing(alias: String): SecretKey? =
        (keyStore().getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey

    /** `"none"` when no key is provisioned. */
    private fun protection(alias: String): String =
        existing(alias)?.let { levelOf(it) } ?: "none"

    private fun levelOf(key: SecretKey): String {
        val info = SecretKeyFactory
            .getInstance(key.algorithm, KEYSTORE)
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // securityLevel exists from API 31. Older devices only report whether the key is in secure
        // hardware, so StrongBox and TEE both read as "hardware".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                // An unidentified secure level still counts as hardware. Only the else branch,
                // which includes SOFTWARE, is rejected by hardwareKey.
                KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> "hardware"
                else -> "software"
            }
        } else {
            @Suppress("DEPRECATION")
            if (info.isInsideSecureHardware) "hardware" else "software"
        }
    }

    private fun hardwareKey(alias: String): SecretKey {
        val key = existing(alias) ?: generate(alias)
        // This is checked on every seal, for new and existing keys alike. Deleting the key lets a
        // later seal try generating again.
        if (levelOf(key) == "software") {
            // A software-only key is never used; delete it.
            keyStore().deleteEntry(alias)
            throw NoHardware()
        }
        return key
    }

    private fun generate(alias: String): SecretKey {
        // StrongBox is requested first on API 28+. A device without it throws, and then gets an
        // ordinary Keystore key that still faces the hardware check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                generate(alias, strongBox = true)
            } catch (e: StrongBoxUnavailableException) {
                // No StrongBox on this device; fall back to a key without it.
                generate(alias, strongBox = false)
            }
        } else {
            generate(alias, strongBox = false)
        }
    }

    private fun generate(alias: String, strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // The Keystore generates the IV; a caller-supplied one is refused.
            .setRandomizedEncryptionRequired(true)
        // Below API 28 neither StrongBox nor the unlock requirement is set, so those keys also
        // work while the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spec.setIsStrongBoxBacked(strongBox)
            // The key is only usable while the device is unlocked.
            spec.setUnlockedDeviceRequired(true)
        }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec.build()) }
            .generateKey()
    }

    private fun seal(alias: String, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is given. Because randomized encryption is required, the Keystore picks one, which
        // is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, hardwareKey(alias))
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        // [12-byte IV][ciphertext || 16-byte tag] — the Keystore picks the IV; we must store it.
        return cipher.iv + ciphertext
    }

    private fun open(alias: String, sealed: ByteArray, aad: ByteArray): ByteArray {
        // Opening never creates a key or rechecks its level; a deleted alias gives NO_KEY.
        val key = existing(alias)
            // No key for this alias.
            ?: throw MissingKey()
        // At least 12 IV bytes plus a 16-byte tag (28 bytes) are needed; shorter input reports
        // BAD_CIPHERTEXT.
        if (sealed.size < IV_BYTES + TAG_BITS / 8) throw AEADBadTagException()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        cipher.updateAAD(aad)
        // This skips the IV prefix, so a 40-byte sealed value passes 28 bytes and yields 12 bytes
        // of plaintext.
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private class NoHardware : Exception()
    private class MissingKey : Exception()
}
