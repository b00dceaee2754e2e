package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

private class SeriesCategoryItem16(
    private val items: List<*>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val server: State<ServerProfileEntity?>,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if items holds anything but SeriesCategoryEntity.
        val cat = items[index] as SeriesCategoryEntity
        // The block id is prefixed with the server id, so server 3 and category "7" give "3:7".
        // With no server, only the bare category id is used. Blocking needs both a PIN and a
        // loaded server. The callback is rebuilt whenever the session key changes.
        ParentalBlockRow(
            vm,
            profile.value?.id,
            "SERIES_CATEGORY",
            server.value?.let { "${it.id}:${cat.categoryId}" } ?: cat.categoryId,
            cat.name,
            pinConfigured.value && server.value != null,
            parentalAdminAuthorized,
            remember(vm, parentalAdminSessionKey) { UnlockParentalSession10(vm, parentalAdminSessionKey) },
        )
    }
}
