/*
 * Stand-in for Android Keystore's JCA provider "AndroidKeyStore" (the device's secure hardware is not
 * rebuilt here). Keys are real JDK keys, held in memory for the process and shared by every
 * KeyStore instance. It plays a device with a TEE and no StrongBox, or, built with
 * secureHardware = false, a device whose keys live in software only.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi

/**
 * Keys are plain JDK keys with readable material, but Android's keystore keys give null from
 * getEncoded. Validity dates and the user-authentication fields are fixed in this stub, but
 * Android reports what the spec set.
 */
class AndroidKeyStoreProvider(private val secureHardware: Boolean = true) :
    Provider(NAME, "1.0", "Stand-in for the Android Keystore") {

    private class Stored(val key: Key, val certificate: Certificate?, val spec: KeyGenParameterSpec, val level: Int)

    init {
        service("KeyStore", NAME) { Store() }
        service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { PairGenerator() }
        service("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { AesGenerator() }
        service("SecretKeyFactory", KeyProperties.KEY_ALGORITHM_AES) { InfoFactory() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })

    /** The security level of a new key; a spec asking for StrongBox fails, as this device has none. */
    private fun level(spec: KeyGenParameterSpec): Int {
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
        return if (secureHardware) KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT else KeyProperties.SECURITY_LEVEL_SOFTWARE
    }

    private fun parameters(params: AlgorithmParameterSpec?) =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

    private inner class PairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = parameters(params) }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val level = level(spec)
            val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
                .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            stored[spec.keystoreAlias] = Stored(pair.private, PublicKeyCertificate(pair.public), spec, level)
            return pair
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = parameters(params) }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val level = level(spec)
            val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
                .apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            stored[spec.keystoreAlias] = Stored(key, null, spec, level)
            return key
        }
    }

    /** Gives a key's KeyInfo, as Android's SecretKeyFactory does for its keys. */
    private class InfoFactory : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?) = throw InvalidKeySpecException("keys are made by KeyGenerator")
        override fun engineTranslateKey(key: SecretKey?) = throw InvalidKeySpecException("keys are made by KeyGenerator")

        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
            val (alias, stored) = stored.entries.firstOrNull { it.value.key == key }
                ?: throw InvalidKeySpecException("not a key of this keystore")
            val spec = stored.spec
            return KeyInfo(
                alias, stored.level != KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.ORIGIN_GENERATED,
                key.encoded.size * 8, null, null, null, spec.purposes, spec.encryptionPaddings,
                spec.signaturePaddings, if (spec.isDigestsSpecified) spec.digests else emptyArray(),
                spec.blockModes, false, 0, 0, false, false, spec.isUnlockedDeviceRequired, false, false, false,
                stored.level, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
        }
    }

    private class Store : KeyStoreSpi() {
        /**
         * This stub ignores both arguments, but Android's keystore rejects a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSize() = stored.size
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = stored[alias]?.certificate?.let { arrayOf(it) }
        /**
         * This stub gives no creation date, but Android's keystore reports when each key was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            stored.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = refuse()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = refuse()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = refuse()
        /**
         * Android's keystore imports keys and certificates through these calls, but this stub
         * refuses all of them.
         */
        private fun refuse(): Nothing = throw KeyStoreException("keys are made by this keystore's generators")

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val stored = stored[alias] ?: return null
            return when (val key = stored.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(stored.certificate))
                else -> KeyStore.SecretKeyEntry(key as SecretKey)
            }
        }
    }

    /** Carries the public key of a pair; the code reads nothing else of it. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Android's keystore gives a self-signed X.509 certificate that verifies with its own
         * public key, but this one verifies nothing.
         */
        override fun verify(key: PublicKey) = throw SignatureException("a stand-in certificate is not signed")
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
        override fun toString() = "certificate of $key"
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * This stub holds keys only for the life of the process, but Android keeps keystore keys
         * across process restarts.
         */
        private val stored = ConcurrentHashMap<String, Stored>()

        /** Installs the provider, in place of any earlier one, as Android does at process start. */
        @JvmStatic
        fun install(secureHardware: Boolean = true) {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider(secureHardware))
        }
    }
}
