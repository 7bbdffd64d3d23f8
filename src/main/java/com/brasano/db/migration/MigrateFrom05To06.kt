/*
 * Upgrades the schema from version 5 to 6. It first moves the stored user password out of Realm:
 * it decrypts the hex-encoded AES value, writes the plain text to the encrypted preferences
 * obtained through Koin, and then drops the password column. After that it indexes
 * IssueEntity.buildingElementId and adds isLoggedIn to CurrentUserEntity.
 */
package com.brasano.db.migration

import com.brasano.security.EncryptedPreferencesProvider
import com.brasano.util.koin

import io.realm.DynamicRealm

import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import timber.log.Timber

val migrateFrom05To06 = Migration(5, 6) {
        realm ->

    //
    // ===== Migrate encrypted user authentication credentials into shared preferences
    //
    migrateCredentials(realm)


    //
    // ===== Add index to IssueEntity on field buildingElementId
    //
    realm.schema["IssueEntity"]!!
        .addIndex("buildingElementId");



    //
    // ===== Add isLoggedIn entry to CurrentUserEntity
    //
    realm.schema["CurrentUserEntity"]!!
        .addField("isLoggedIn", Boolean::class.java).transform{
            // Every existing CurrentUserEntity row is marked as logged in.
            it["isLoggedIn"] = true
        }
}

private fun migrateCredentials(realm: DynamicRealm) {
    Timber.i("Migrating credentials...")
    // Only the first user row is read. With no row or a null password, nothing is written, but the
    // column is still removed.
    val user = realm.where("CurrentUserEntity").findFirst()
    val rawEncryptedPassword: String? = user?.get("password") as String?
    if(rawEncryptedPassword != null) {
        koin().get<EncryptedPreferencesProvider>().provide().edit().putString("password", rawEncryptedPassword.legacyDecrypt()).apply()
    }
    realm.schema["CurrentUserEntity"]!!.removeField("password")
    Timber.i("Migration of credentials successful.")
}

// Decrypts a hex-encoded AES ciphertext with the legacy key

private fun String.legacyDecrypt(): String {
    // Each pair of hex characters becomes one byte. For example, "3fff" gives 0x3f = 63 and 0xff =
    // 255, which toByte turns into -1.
    val encrypted = ByteArray(this.length / 2)
    var i = 0
    while(i < length) {
        encrypted[i / 2] = Integer.decode("0x" + this[i] + this[i + 1]).toByte()
        i+= 2
    }
    val cipher = cipher()
    cipher.init(Cipher.DECRYPT_MODE, keySpec())
    // The decrypted bytes are turned into a String using the platform default charset.
    return String(cipher.doFinal(encrypted))
}
private fun cipher(): Cipher = Cipher.getInstance("AES")
private fun keySpec(): SecretKeySpec {
    val key = "LEGACY_KEY_PLACEHOLDER".toByteArray(charset("UTF-8"))
    // SHA-256 gives 32 bytes. copyOf(16) keeps the first 16, which makes a 128-bit AES key.
    val finalKey: ByteArray = MessageDigest.getInstance("SHA-256").digest(key).copyOf(16)
    return SecretKeySpec(finalKey, "AES")
}
