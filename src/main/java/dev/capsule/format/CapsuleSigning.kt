package dev.capsule.format

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/** Ed25519 signatures over a capsule's signed span. */
object CapsuleSigning {
    private const val ALGORITHM = "Ed25519"

    /** Loads a DER PKCS#8 Ed25519 key, as `openssl genpkey -algorithm ed25519 -outform DER` writes. */
    fun privateKeyFromPkcs8(der: ByteArray): PrivateKey =
        KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(der))

    fun sign(privateKey: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance(ALGORITHM).run {
            initSign(privateKey)
            update(data)
            sign()
        }

    /** False, not a throw, for a wrong key, changed data or an empty signature. */
    fun verify(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
        if (signature.isEmpty()) return false
        return try {
            Signature.getInstance(ALGORITHM).run {
                initVerify(publicKey)
                update(data)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
