package com.example.tripforfun

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

class AuthViewModel(
    container: AuthContainer,
) : ContainerViewModel<AuthContainer, AuthUiState, AuthIntent, AuthAction>(container) {
    class Factory(private val authRepo: AuthRepository) : ViewModelProvider.Factory {
        /**
         * This cast is unchecked because create returns an AuthViewModel whatever modelClass asks
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuthViewModel(AuthContainer(authRepo)) as T
    }
}
