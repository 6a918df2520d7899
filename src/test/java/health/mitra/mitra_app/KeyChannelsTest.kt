/*
 * Checks the two key channels through Dart with its keystore installed. "mitra/device_key"
 * publishes a P-256 public key as Base64 X.509 and signs Base64 messages with it.
 * "mitra/face_template_key" seals and opens bytes bound to aad. Each alias keeps its key until
 * delete; after that a new device key appears and opening fails with NO_KEY. Error codes are
 * checked for missing arguments, bad Base64, altered or short input, and a keystore without secure
 * hardware.
 */
package health.mitra.mitra_app

import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class KeyChannelsTest {
    private val dart = Dart()
    private val aad = byteArrayOf(9, 8, 7)
    /**
     * Twenty bytes 0 to 19, sealed under the same aad in every test.
     */
    private val plaintext = ByteArray(20) { it.toByte() }

    private fun device(method: String, vararg arguments: Pair<String, Any>) = dart.call("mitra/device_key", method, mapOf(*arguments))
    private fun template(method: String, vararg arguments: Pair<String, Any>) = dart.call("mitra/face_template_key", method, mapOf(*arguments))
    private fun seal(alias: String) = template("seal", "alias" to alias, "plaintext" to plaintext, "aad" to aad).value as ByteArray

    @Test
    fun deviceKeySignsWithOneP256KeyUntilDeleted() {
        val encoded = device("publicKey", "alias" to "d1").value as String
        // A second call returns the same key, so publicKey does not make a new one each time.
        assertEquals(encoded, device("publicKey", "alias" to "d1").value)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded))) as ECPublicKey
        // A 256-bit field confirms the curve size.
        assertEquals(256, key.params.curve.field.fieldSize)

        val message = "sign me".toByteArray()
        // The message goes in as Base64 and the signature comes back as Base64, which must verify
        // as SHA256withECDSA under the published key.
        val signature = device("sign", "alias" to "d1", "message" to Base64.getEncoder().encodeToString(message)).value as String
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(message) }
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))

        assertEquals("ok", device("delete", "alias" to "d1").outcome)
        // After delete, the same alias yields a different key.
        assertNotEquals(encoded, device("publicKey", "alias" to "d1").value)
    }

    @Test
    fun deviceKeyRefusesMissingAliasAndBadMessage() {
        assertEquals("ARG", device("publicKey").code)
        // A message that is not Base64 fails as KEYSTORE, not ARG.
        assertEquals("KEYSTORE", device("sign", "alias" to "d2", "message" to "not base64!").code)
    }

    @Test
    fun templateSealsAndOpensUntilDeleted() {
        assertEquals("none", template("protection", "alias" to "t1").value)
        val sealed = seal("t1")
        // 12 + 20 + 16 = 48 bytes: the sealed form is 28 bytes longer than the plaintext.
        assertEquals(12 + plaintext.size + 16, sealed.size)
        // protection reports "none" until the first seal creates the key, then "tee".
        assertEquals("tee", template("protection", "alias" to "t1").value)
        // Intact at the Dart side, though the channel zeroes its arrays after replying.
        assertArrayEquals(ByteArray(20) { it.toByte() }, template("open", "alias" to "t1", "sealed" to sealed, "aad" to aad).value as ByteArray)

        assertEquals("ok", template("delete", "alias" to "t1").outcome)
        assertEquals("none", template("protection", "alias" to "t1").value)
        assertEquals("NO_KEY", template("open", "alias" to "t1", "sealed" to sealed, "aad" to aad).code)
    }

    @Test
    fun templateOpenRefusesOtherAadAlteredOrShortInput() {
        val sealed = seal("t2")
        // A copy with byte 14 raised by one, past the first 12 bytes.
        val altered = sealed.copyOf().also { it[14] = (it[14] + 1).toByte() }
        // A different aad, the altered copy and a copy cut to 27 bytes must each fail with
        // BAD_CIPHERTEXT.
        for ((input, extra) in listOf(sealed to byteArrayOf(1), altered to aad, sealed.copyOf(27) to aad)) {
            assertEquals("BAD_CIPHERTEXT", template("open", "alias" to "t2", "sealed" to input, "aad" to extra).code)
        }
    }

    @Test
    fun templateRefusesMissingArguments() {
        assertEquals("ARG", template("protection").code)
        assertEquals("ARG", template("seal", "alias" to "t3", "plaintext" to plaintext).code)
        assertEquals("ARG", template("open", "alias" to "t3", "aad" to aad).code)
    }

    @Test
    fun templateRefusesSoftwareOnlyKeysAndKeepsNone() {
        // Reinstalls the keystore without secure hardware; seal refuses with NO_HARDWARE and
        // leaves no key, so protection stays "none".
        AndroidKeyStoreProvider.install(secureHardware = false)
        assertEquals("NO_HARDWARE", template("seal", "alias" to "t4", "plaintext" to plaintext, "aad" to aad).code)
        assertEquals("none", template("protection", "alias" to "t4").value)
    }
}
