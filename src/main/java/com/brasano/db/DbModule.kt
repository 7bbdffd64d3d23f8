/*
 * Builds a Koin module that binds each DAO interface to its Realm-backed class as a single
 * instance, so every component that injects the same interface shares one object. Each instance is
 * created when it is first requested, not when the module is loaded.
 */
package com.brasano.db

import com.brasano.db.dao.BuildingElementDao
import com.brasano.db.dao.CompanyDao
import com.brasano.db.dao.HotelRoomUnitStatusDao
import com.brasano.db.dao.HousekeepingTaskDao
import com.brasano.db.dao.ImageDownloadJobDao
import com.brasano.db.dao.ImageUploadJobDao
import com.brasano.db.dao.InventoryCategoryDao
import com.brasano.db.dao.IssueCountsDao
import com.brasano.db.dao.IssueDao
import com.brasano.db.dao.ProjectDao
import com.brasano.db.dao.RealmBuildingElementDao
import com.brasano.db.dao.RealmCompanyDao
import com.brasano.db.dao.RealmHotelRoomUnitStatusDao
import com.brasano.db.dao.RealmHousekeepingTaskDao
import com.brasano.db.dao.RealmImageDownloadJobDao
import com.brasano.db.dao.RealmImageUploadJobDao
import com.brasano.db.dao.RealmInventoryCategoryDao
import com.brasano.db.dao.RealmIssueCountsDao
import com.brasano.db.dao.RealmIssueDao
import com.brasano.db.dao.RealmProjectDao
import com.brasano.db.dao.RealmUserDao
import com.brasano.db.dao.UserDao
import com.brasano.security.EncryptedPreferencesProvider
import org.koin.dsl.module

val dbModule =
        module {
            single<ImageDownloadJobDao> { RealmImageDownloadJobDao() }
            single<ImageUploadJobDao> { RealmImageUploadJobDao() }
            single<InventoryCategoryDao> { RealmInventoryCategoryDao() }
            single<IssueDao> { RealmIssueDao() }
            // The CompanyDao lookup runs only when this singleton is first created, so it still
            // resolves even though CompanyDao is declared two lines below. It receives the same
            // CompanyDao instance that every other consumer gets.
            single<IssueCountsDao> { RealmIssueCountsDao(get<CompanyDao>()) }
            single<ProjectDao> { RealmProjectDao() }
            single<CompanyDao> { RealmCompanyDao() }
            // EncryptedPreferencesProvider is not declared in this module, so a separately loaded
            // Koin module must provide it, or resolving UserDao throws.
            single<UserDao> {
                RealmUserDao(
                        get<EncryptedPreferencesProvider>(),
                )
            }
            single<BuildingElementDao> { RealmBuildingElementDao() }

            // Housekeeping DAOs
            single<HotelRoomUnitStatusDao> { RealmHotelRoomUnitStatusDao() }
            single<HousekeepingTaskDao> { RealmHousekeepingTaskDao() }
        }
