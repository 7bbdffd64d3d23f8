/*
 * Declares the user storage contract: saving a user, reading the current or last user, tracking
 * the selected module as a value or a Flow, and logging out.
 */
package com.brasano.db.dao

import com.brasano.core.model.user.User
import com.brasano.db.entity.ModuleEntity
import kotlinx.coroutines.flow.Flow

interface UserDao {
    suspend fun save(user: User)

    fun currentUser(): User?

    fun requireCurrentUser(): User

    fun isLoggedIn(): Boolean

    /**
     * Non-suspending variant; updateCurrentModule below suspends.
     */
    fun updateCurrentModuleSync(module: ModuleEntity)

    suspend fun updateCurrentModule(module: ModuleEntity)

    fun getLatestModule(): ModuleEntity

    fun lastUserId(): String?

    fun getModule(): Flow<ModuleEntity>

    fun logout()
}
