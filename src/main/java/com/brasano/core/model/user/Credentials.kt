package com.brasano.core.model.user

data class Credentials(
        val username: String,
        val password: String
)
