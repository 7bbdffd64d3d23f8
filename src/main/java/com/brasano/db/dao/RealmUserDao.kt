/*
 * Keeps the signed-in user in two stores: the password in encrypted preferences and the rest of
 * the user as one CurrentUserEntity in Realm. currentUser returns a user only when a password is
 * stored and the entity is flagged as logged in. logout removes the password and clears that flag
 * but keeps the entity, so lastUserId can still return its id. The user's module is read once or
 * as a flow, and written from suspend or blocking callers.
 */
package com.brasano.db.dao

import com.brasano.core.model.user.User
import com.brasano.db.entity.CurrentUserEntity
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.mapper.toEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.findFirstAsFlow
import com.brasano.security.EncryptedPreferencesProvider
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

class RealmUserDao(
    encryptedPreferencesProvider: EncryptedPreferencesProvider
) : UserDao {

    private val encryptedPrefs = encryptedPreferencesProvider.provide()

    companion object {
        private const val PREF_PASSWORD = "password"
    }

    override fun isLoggedIn(): Boolean = currentUser() != null

    override fun currentUser(): User? {
        // Without a stored password there is no user, even if Realm still holds an entity flagged
        // as logged in.
        val password = encryptedPrefs.getString(PREF_PASSWORD, null) ?: return null
        return Realm.getDefaultInstance().use {
            it.where<CurrentUserEntity>().findFirst()
                ?.takeIf { user -> user.isLoggedIn }
                ?.toModel(password = password)
        }
    }

    /**
     * Throws when currentUser is null, for example after logout.
     */
    override fun requireCurrentUser(): User = currentUser()!!

    /**
     * Does not check isLoggedIn, so it also returns the id of a logged-out user.
     */
    override fun lastUserId(): String? = Realm.getDefaultInstance().use {
        it.where<CurrentUserEntity>().findFirst()?.id
    }

    override suspend fun save(user: User) {
        // Store the password in the encrypted Shared Preferences
        encryptedPrefs.edit().putString(PREF_PASSWORD, user.credentials.password).apply()
        // The Realm instance is opened, used and closed inside this one Main context, as a Realm
        // instance belongs to the thread that opened it.
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use {
                // Save user data to local DB (Realm)
                it.executeTransactionAwait { realm ->
                    // Obsolete users should be removed first
                    realm.where<CurrentUserEntity>().findAll().deleteAllFromRealm()
                    // Deleting first leaves at most one entity, so each findFirst in this class
                    // reads this user.
                    realm.insertOrUpdate(user.toEntity())
                }
            }
        }
    }

    override fun logout() {
        // Delete encrypted data from secure Shared Preferences
        encryptedPrefs.edit().remove(PREF_PASSWORD).apply()
        // Mark as logged out
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Throws if no user was ever saved; the entity is kept and only its flag changes.
                realm.where<CurrentUserEntity>().findFirst()!!.isLoggedIn = false
            }
        }
    }

    override fun getLatestModule(): ModuleEntity = Realm.getDefaultInstance().use {
        val userData = it.where<CurrentUserEntity>().findFirst()
        val moduleString = userData?.module?.takeIf { module -> module.isNotBlank() }
        // A null or blank module gives Quality, while a name that is no ModuleEntity constant
        // makes valueOf throw IllegalArgumentException.
        moduleString?.let(ModuleEntity::valueOf) ?: ModuleEntity.Quality
    }

    override fun getModule(): Flow<ModuleEntity> = flow {
        // The flow is built on the main thread; a missing or blank module maps to Quality. The
        // instance stays open until the collection ends, as the query runs when it is collected.
        val moduleFlow = withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().let { realm ->
                realm.where<CurrentUserEntity>()
                    .findFirstAsFlow()
                    .map { it?.module }
                    .map { moduleString -> if (moduleString.isNullOrBlank()) null else moduleString }
                    .map { moduleString -> moduleString?.let(ModuleEntity::valueOf) ?: ModuleEntity.Quality }
                    .onCompletion { realm.close() }
            }
        }
        // Any emission that maps to the same module as the previous one is dropped by
        // distinctUntilChanged.
        emitAll(moduleFlow)
    }.distinctUntilChanged()

    override suspend fun updateCurrentModule(module: ModuleEntity) {
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use {
                // With no saved user, findFirst is null and the write changes nothing.
                it.executeTransactionAwait { realm ->
                    realm.where<CurrentUserEntity>().findFirst()?.module = module.name
                }
            }
        }
    }

    /**
     * Blocking counterpart of updateCurrentModule, running on the caller's thread.
     */
    override fun updateCurrentModuleSync(module: ModuleEntity) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                realm.where<CurrentUserEntity>().findFirst()?.module = module.name
            }
        }
    }
}
