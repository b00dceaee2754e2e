package br.com.aldetra.tv.ui

import android.net.Uri
import androidx.navigation.NavHostController
import br.com.aldetra.tv.repository.SearchResults

/** The state of a long operation (adding a server, a sync). */
sealed class OperationState {
    object Idle : OperationState()

    data class Working(val label: String, val done: Int = 0, val total: Int = 0) : OperationState() {
        val message: String get() = label
    }

    data class Success(val count: Int) : OperationState() {
        val message: String get() = "$count itens prontos para navegar"
    }

    data class Error(val message: String) : OperationState()
}

data class SearchUiState(val query: String = "", val results: SearchResults = SearchResults())

/** The routes of the NavHost in SmartIPTVApp. */
object Routes {
    fun player(channelId: String, categoryKey: String? = null): String =
        if (categoryKey == null) "player/${Uri.encode(channelId)}" else "player/${Uri.encode(channelId)}/category/${Uri.encode(categoryKey)}"
    fun region(serverId: String) = "region/${Uri.encode(serverId)}"
    fun sync(serverId: String) = "sync/${Uri.encode(serverId)}"
    fun movie(itemId: String) = "movie/${Uri.encode(itemId)}"
    fun vodPlayer(itemId: String, restart: Boolean = false) = "vod-player/${Uri.encode(itemId)}?restart=$restart"
    fun seriesDetail(itemId: String) = "series-detail/${Uri.encode(itemId)}"
    fun episodePlayer(episodeId: String) = "episode-player/${Uri.encode(episodeId)}"
    fun channelEditor(channelId: String) = "channel-editor/${Uri.encode(channelId)}"
    fun merge(channelId: String) = "merge/${Uri.encode(channelId)}"
    fun variantTest(variantId: Long) = "variant-test/$variantId"
    fun variantMove(variantId: Long) = "variant-move/$variantId"
    fun categoryEditor(type: String, categoryId: String) = "category-editor/$type/${Uri.encode(categoryId)}"
}

/**
 * Navigates to [route], clearing the back stack down to and including the start destination,
 * without a second copy of the destination on top.
 */
fun NavHostController.resetTo(route: String) {
    navigate(route) {
        // Inclusive removes the start destination too, so after the reset the new route is the
        // only entry and Back leaves the graph.
        popUpTo(graph.startDestinationId) { inclusive = true }
        launchSingleTop = true
    }
}
