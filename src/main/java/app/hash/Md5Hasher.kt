/*
 * Hashes a string's bytes with MD5 into 32 lowercase hex digits.
 */
package app.hash

import java.math.BigInteger
import java.security.MessageDigest

object Md5Hasher {

    /**
     * 返回给定字符串 string 的 MD5 散列。
     *
     * @return 32 位长度的散列值（十六进制）。
     */
    fun md5(string: String): String {
        val bytes = string.toByteArray()
        val digest = MessageDigest.getInstance("MD5").digest(bytes)
        val bigInteger = BigInteger(1, digest)
        // padStart restores leading zeros that BigInteger's hex form drops.
        return bigInteger.toString(16).padStart(32, '0')
    }

}

fun md5(string: String) = Md5Hasher.md5(string)
