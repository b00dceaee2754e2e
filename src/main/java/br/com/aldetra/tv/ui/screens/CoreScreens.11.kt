package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel

// Collects the app's flows, filters channels, movies, series and watch history against hidden
// and blocked content, and lays out the home screen.
@Composable fun HomeScreen(vm:AppViewModel,nav:NavHostController){val live by vm.live.collectAsStateWithLifecycle(); val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle(); val movies by vm.movies.collectAsStateWithLifecycle(); val series by vm.series.collectAsStateWithLifecycle(); val history by vm.history.collectAsStateWithLifecycle(); val customCategories by vm.customCategories.collectAsStateWithLifecycle(); val customizations by vm.channelCustomizations.collectAsStateWithLifecycle(); val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle(); val technical by vm.technical.collectAsStateWithLifecycle(); val activeServer by vm.activeServer.collectAsStateWithLifecycle(); val blockedChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle(); val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle(); val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle(); val blockedVodCategories by vm.blockedVodCategories.collectAsStateWithLifecycle(); val blockedSeriesCategories by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    // Takes the first custom category whose id ends in ":my-tv"; others with that suffix are
    // ignored.
    val myTv = remember(customCategories) { customCategories.firstOrNull { it.id.endsWith(":my-tv") } }
    val myTvId = myTv?.let { "custom:${it.id}" }
    val manualOrderIds = remember(myTvChannels) { myTvChannels.map { it.id } }
    val activeServerId = activeServer?.id
    // Blocked keys have the form "serverId:categoryId". Only keys for the active server are kept,
    // with the prefix removed, so "7:12" becomes "12" when server 7 is active. The set is empty
    // when hiding is off, no server is active, or no PIN is set.
    val unlockedBlockedLive = remember(blockedLiveCategories, activeServerId, technical.hideBlockedContent) { if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) emptySet() else blockedLiveCategories.mapNotNull { key -> key.takeIf { it.startsWith("$activeServerId:") }?.removePrefix("$activeServerId:") }.toSet() }
    val unlockedBlockedVod = remember(blockedVodCategories, activeServerId, technical.hideBlockedContent) { if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) emptySet() else blockedVodCategories.mapNotNull { key -> key.takeIf { it.startsWith("$activeServerId:") }?.removePrefix("$activeServerId:") }.toSet() }
    val unlockedBlockedSeries = remember(blockedSeriesCategories, activeServerId, technical.hideBlockedContent) { if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) emptySet() else blockedSeriesCategories.mapNotNull { key -> key.takeIf { it.startsWith("$activeServerId:") }?.removePrefix("$activeServerId:") }.toSet() }
    val myTvCategoryHidden = technical.hideBlockedContent && vm.container.pinManager.hasPin() && myTv != null && myTv.id in blockedCustomCategories
    // The list is empty if there is no my-TV category, the category is hidden, or it is blocked
    // under a PIN. Otherwise it drops channels hidden by a customization, and blocked channels
    // only while a PIN is set.
    val visibleMyTv=remember(myTvChannels,customizations,myTvId,blockedChannels,myTvCategoryHidden,technical.hideBlockedContent){if(myTvId==null||myTv?.hidden==true||myTvCategoryHidden)emptyList()else myTvChannels.filter{ch->val c=customizations.firstOrNull{it.logicalChannelId==ch.id}; c?.hidden!=true && (!technical.hideBlockedContent||!vm.container.pinManager.hasPin()||ch.id !in blockedChannels)}}
    // Movies with no category are always shown, since they can't belong to a blocked category.
    val visibleMovies=remember(movies,unlockedBlockedVod,technical.hideBlockedContent){if(!technical.hideBlockedContent || !vm.container.pinManager.hasPin())movies else movies.filter{movie -> movie.categoryId==null || movie.categoryId !in unlockedBlockedVod}}
    val visibleSeries=remember(series,unlockedBlockedSeries,technical.hideBlockedContent){if(!technical.hideBlockedContent || !vm.container.pinManager.hasPin())series else series.filter{entry -> entry.categoryId==null || entry.categoryId !in unlockedBlockedSeries}}
    // Starts from the unfiltered history and refilters whenever a key changes. LIVE entries for
    // my-TV channels are checked only against blocked channels. Other LIVE, VOD and EPISODE
    // entries are dropped if their item can't be found, and entries of any other type are always
    // kept.
    val visibleHistory by produceState(history,history,technical.hideBlockedContent,blockedChannels,unlockedBlockedLive,unlockedBlockedVod,unlockedBlockedSeries,myTvChannels){if(!technical.hideBlockedContent || !vm.container.pinManager.hasPin())value=history else{value=history.filter{entry->when(entry.type){"LIVE"->{val custom=myTvChannels.firstOrNull{it.id==entry.itemId}; if(custom!=null)custom.id !in blockedChannels else{val channel=live.firstOrNull{it.id==entry.itemId}; channel!=null && channel.id !in blockedChannels && channel.originalCategoryId!in unlockedBlockedLive}}"VOD"->{val movie=movies.firstOrNull{it.id==entry.itemId}; movie!=null && (movie.categoryId==null || movie.categoryId!in unlockedBlockedVod)}"EPISODE"->{val episode=vm.container.library.episode(entry.itemId); val parentSeries=episode?.let{vm.container.library.seriesItem(it.seriesId)}; parentSeries!=null && (parentSeries.categoryId==null || parentSeries.categoryId!in unlockedBlockedSeries)}else->true}}}}
    // If a channel has several customizations, associateBy keeps the last one.
    val customByChannel = remember(customizations) { customizations.associateBy { it.logicalChannelId } }
    Column(Modifier.fillMaxSize()) { MainNav(nav,"home"); BoxWithConstraints(Modifier.fillMaxSize()) { homeScreenContent(visibleHistory, customByChannel, myTvChannels, live, nav, manualOrderIds, myTvId, visibleMyTv, visibleMovies, visibleSeries, vm, this) } }
}
