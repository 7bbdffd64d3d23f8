package com.brasano.map

import com.brasano.core.model.project.Module

private object ModuleIndexMapper : (Module) -> Int {
    override fun invoke(module: Module): Int = when (module) {
        Module.Info, Module.Quality, Module.Todo -> 1
        Module.ElementCreator -> 2
        Module.Housekeeping -> 3
    }
}
