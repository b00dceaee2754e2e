package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController

import br.com.aldetra.tv.ui.components.FocusButton

private class MainNavFocusItem(
    private val items: List<Pair<String, String>>,
    private val current: String?,
    private val nav: NavHostController,
    private val currentFocusRequester: FocusRequester,
    private val onItemFocused: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (label, route) = items[index]
        FocusButton(
            text = label,
            onClick = remember(route, current, nav) {
                {
                    // Clicking the entry for the route already shown does nothing.
                    if (route != current) {
                        // launchSingleTop keeps a second copy of a destination off the stack when
                        // it is already on top.
                        nav.navigate(route) { launchSingleTop = true }
                    }
                }
            },
            isSelected = route == current,
            focusRequester = if (route == current) currentFocusRequester else null,
            onFocused = onItemFocused
        )
    }
}
