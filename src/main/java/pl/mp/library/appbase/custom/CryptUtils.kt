/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one fixed key and
 * IV that the constructor takes as Base64 text. encryptString encodes the text as UTF-8, encrypts
 * it and returns Base64; decryptString reverses each step, so a value round-trips only under the
 * same key and IV. Both methods decode the key and IV again on every call.
 */
package pl.mp.library.appbase.custom

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class CryptUtils(val key: String, val iv: String) {

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes are read as unsigned, so the
     * bytes 0x0a and -1 give 0aff.
     */
    fun ByteArray.toHex(): String {
        return this.joinToString("") { "%02x".format(it) }
    }

    fun encryptString(text: String): String {
        val plainText = text.encodeToByteArray()
        // Shadows the iv property with its decoded bytes, which must be 16 long or cipher init
        // throws.
        val iv = Base64.decode(iv, Base64.NO_WRAP)
        val secret = getKeySpec()
        val result = encrypt(plainText, secret, iv)
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    fun decryptString(text: String): String {
        val plainText = Base64.decode(text, Base64.NO_WRAP)
        val iv = Base64.decode(iv, Base64.NO_WRAP)
        // Only the raw key bytes are passed on, so the algorithm name in getKeySpec's spec never
        // reaches the cipher.
        val result = decrypt(iv, getKeySpec().encoded, plainText)
        // Kotlin's String(ByteArray) decodes UTF-8, matching encodeToByteArray in encryptString.
        return String(result)
    }

    private fun getKeySpec(): SecretKeySpec {
        val key = Base64.decode(key, Base64.NO_WRAP)
        return SecretKeySpec(key, "PBKDF2WithHmacSHA1")
    }

    @Throws(Exception::class)
    private fun encrypt(plaintext: ByteArray, key: SecretKey, IV: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key bytes are wrapped again as an AES key, which needs 16, 24 or 32 bytes.
        val secret = SecretKeySpec(key.encoded, "AES")
        val ivParameterSpec = IvParameterSpec(IV)
        cipher.init(Cipher.ENCRYPT_MODE, secret, ivParameterSpec)
        return cipher.doFinal(plaintext)
    }

    @Throws(Exception::class)
    private fun decrypt(ivBytes: ByteArray, keyBytes: ByteArray, textBytes: ByteArray): ByteArray {

        val ivSpec = IvParameterSpec(ivBytes)
        val newKey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // A wrong key, IV or ciphertext usually throws here or in doFinal, and the exception
        // reaches decryptString's caller.
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec)
        return cipher.doFinal(textBytes)
    }


    private fun generatePasswordHash(password: String): String {
        try {
            // Get password characters
            val passwordChars: CharArray =
                password.toCharArray() //Turn password into char[] array

            // Get salt
            val salt: ByteArray = getSalt()

            // Specify key information
            val iterationCount = 5000 //Iteration count
            val keyLength = 20
            val spec = PBEKeySpec(passwordChars, salt, iterationCount, keyLength)

            // Generate the key
            val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")

            // Turn key into ByteArray
            val generatedPassword =
                secretKeyFactory.generateSecret(spec).encoded

            // Convert the salt and hash into hex
            return salt.toHex() + ":" + generatedPassword.toHex()
        } catch (e: Exception) {
            println("Exception: Error in generating password$e")
        }
        return ""
    }

    private fun getSalt(): ByteArray {
        // Always use a SecureRandom generator
        val sr = SecureRandom.getInstance("SHA1PRNG")

        // Create array for salt
        val salt = ByteArray(256)

        // Get a random salt
        sr.nextBytes(salt)

        // return salt
        return salt
    }

}
