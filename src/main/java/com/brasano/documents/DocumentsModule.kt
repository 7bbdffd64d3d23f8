package com.brasano.documents

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val documentsModule = module {
    single<DocumentRepo> { DefaultDocumentRepo(androidContext().filesDir.resolve("documents"), get()) }
    single<FootprintRepo> { DefaultFootprintRepo() }
}
