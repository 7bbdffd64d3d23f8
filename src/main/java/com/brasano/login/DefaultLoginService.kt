/*
 * Handles login and logout against the backend and the local user store. login asks
 * BackendApiService for the user, turns the response into a User with the entered password, and
 * wipes the image directory and the whole default Realm when a different user than the last one
 * signs in. It then saves the user through UserDao. logout clears the default and three named
 * shared-preference files, logs out in UserDao and relaunches the app's launch activity in a fresh
 * task.
 */
package com.brasano.login

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.brasano.backendapi.BackendApiService
import com.brasano.backendapi.dto.toModel
import com.brasano.core.model.user.User
import com.brasano.db.dao.UserDao
import com.brasano.util.Resource
import com.brasano.util.cast
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class DefaultLoginService(
        private val context: Context,
        private val userDao: UserDao,
        private val backendApiService: BackendApiService,
        private val imageRootDir: File,
) : LoginService {
    override fun isLoggedIn(): Boolean {
        return userDao.isLoggedIn()
    }

    override fun requireCurrentUser(): User {
        return userDao.requireCurrentUser()
    }

    override suspend fun login(username: String, password: String): Resource<User> {
        // A backend failure ends the login early and is handed back through cast().
        val dto = when (val resource = backendApiService.login(username, password)) {
            is Resource.Success -> resource.data
            is Resource.Failure -> return resource.cast()
        }
        // If the response cannot be turned into a User, it is reported as an unexpected server
        // response.
        val user = dto.toModel(password)
                ?: return Resource.Failure.Server.UnexpectedResponse("unexpected result: $dto")
        val lastUserId = userDao.lastUserId()
        // Local data is kept when there was no earlier user or the id is the same; only a change
        // of user wipes it, before the new user is saved.
        if (lastUserId != null && lastUserId != user.id) {
            deleteAllLocalUserData()
        }
        userDao.save(user)
        return Resource.Success(user)
    }

    /**
     * Deletes project & image data, so previous user's data cannot be access from now on.
     */
    private suspend fun deleteAllLocalUserData() {
        imageRootDir.deleteRecursively()

        // Delete all objects from the default realm in a single transaction on the main thread.
        withContext(Dispatchers.Main) {
            // use closes the Realm instance once the transaction finishes.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAwait { transactionRealm -> transactionRealm.deleteAll() }
            }
        }
    }

    override fun logout() {
        val generalShared = PreferenceManager.getDefaultSharedPreferences(context)
        val flowShared = listOf(
                "com.brasano.quality.activity",
                "com.brasano.qualitytool.activity",
                "com.brasano.housekeeping.activity"
        ).map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }

        (listOf(generalShared) + flowShared).forEach { it.edit().clear().apply() }
        userDao.logout()
        restart()
    }

    private fun restart() {
        // The !! throws if the package has no launch intent.
        val i = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // need this because we're not calling from an activity context
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) // clear whole stack
        i.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME) // return to home screen when the task finishes
        context.startActivity(i)
    }
}
