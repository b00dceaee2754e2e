package br.com.aldetra.tv.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity

// Sort key: the user's custom sort order for this category, or 0 when it has no customization.
private fun RawLiveCategoryEntity.sortOrderOf(state: State<List<CategoryCustomizationEntity>>): Int =
    state.value.firstOrNull { it.categoryId == categoryId }?.sortOrder ?: 0

// Sort key: the user's custom name for this category, falling back to its original name.
private fun RawLiveCategoryEntity.displayNameOf(state: State<List<CategoryCustomizationEntity>>): String =
    state.value.firstOrNull { it.categoryId == categoryId }?.customName ?: name

private fun closeCategoriesToList(
    categoriesOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>
) {
    categoriesOpen.value = false
    listVisible.value = true
}

private fun selectCategory(
    selectedCategory: MutableState<String>,
    categoryFilter: MutableState<String?>,
    categoriesOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>,
    category: String
) {
    selectedCategory.value = category
    // A new category starts with no filter left over from the previous one.
    categoryFilter.value = null
    closeCategoriesToList(categoriesOpen, listVisible)
}

// Back press: closes the category panel first, then the focused overlay; otherwise a second
// press within two seconds finishes the activity.
private fun onBackPressed(
    context: Context,
    categoriesOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>,
    focusRequested: MutableState<Boolean>,
    requester: FocusRequester,
    lastBackPress: MutableLongState
) {
    // Order matters: an open category panel is closed before the focus flag is checked or exit is
    // considered.
    when {
        categoriesOpen.value -> closeCategoriesToList(categoriesOpen, listVisible)
        focusRequested.value -> {
            focusRequested.value = false
            // requestFocus can throw when the requester is not attached, so back press must not
            // crash.
            runCatching { requester.requestFocus() }
        }
        else -> {
            val now = System.currentTimeMillis()
            // Presses at most 2000 ms apart exit. For example, a press at 10000 then one at 11500
            // is 1500 ms apart, so the activity finishes.
            if (now - lastBackPress.longValue <= 2_000L) {
                (context as? Activity)?.finish()
            } else {
                // Only the toast branch stores the time, so a late second press starts a new
                // window.
                lastBackPress.longValue = now
                Toast.makeText(context, "Pressione Voltar novamente para sair", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

private fun dismissFocusRequest(focusRequested: MutableState<Boolean>) {
    focusRequested.value = false
}
