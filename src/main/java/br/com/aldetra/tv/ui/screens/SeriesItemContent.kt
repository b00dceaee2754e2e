package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

/**
 * Content of one row in the series list: shows the entry and wires its focus,
 * side-panel and open actions.
 */
internal class SeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val returnItemId: String?,
    private val listFocusRequester: FocusRequester,
    private val focusedItemIdDelegate: MutableState<String?>,
    private val savedListIndexDelegate: MutableIntState,
    private val listState: LazyListState,
    private val savedListOffsetDelegate: MutableIntState,
    private val restoreAfterDetailDelegate: MutableState<Boolean>,
    private val nav: NavHostController,
    private val listFocusedDelegate: MutableState<Boolean>,
    private val panelDelegate: MutableState<CatalogSidePanel>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, it: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed

        // The changed flags hold bits per parameter; when the caller left the scope bits unset,
        // they are filled by comparing scope here.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            changed = changed or (if (composer.changed(it)) 0x20 else 0x10)
        }
        // The row is rebuilt unless both scope and index are reported unchanged; otherwise the
        // previous content is kept.
        if (composer.shouldExecute((changed and 0x93) != 0x92, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }

            // The index must be below items.size, or this throws.
            val series = items[it]
            composer.startReplaceGroup(1537168982)
            sourceInformation(
                composer,
                "CN(series)*738@40213L49,739@40305L57,740@40406L418,729@39539L1315:CatalogScreens.kt#khgmzq",
            )
            // Null fields are dropped, so a null rating gives "2020 · Drama". When all three are
            // null the joined text is empty and "Série" is shown.
            val subtitle =
                listOfNotNull(
                        series.releaseDate,
                        series.genre,
                        series.rating,
                        )
                    .joinToString(" · ")
                    .ifBlank { "Série" }
            val title = series.name
            val imageUrl = series.cover
            val modifier = Modifier.fillMaxWidth()
            val height = 68.dp
            // 0.6666667 is 2/3.
            val imageAspectRatio = 0.6666667f
            val imageScale = ContentScale.Crop
            // Only the row whose id equals returnItemId is given listFocusRequester. If no row
            // matches, none is.
            val requester =
                if (series.id == returnItemId) {
                    listFocusRequester
                } else {
                    null
                }

            sourceInformationMarkerStart(composer, 1019437723, "CC(remember):CatalogScreens.kt#9igjgp")
            // Rebuilt when the focus state or the series changes, so a reused slot never writes
            // the previous item's id.
            var invalid = (composer.changed(focusedItemIdDelegate) or composer.changed(series))
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered =
                SeriesItemFocusAction(series, focusedItemIdDelegate, listFocusedDelegate)

                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onFocusedAction = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1019440675, "CC(remember):CatalogScreens.kt#9igjgp")
            // No keys, so this is created once per slot and kept. Later state objects passed in
            // are not picked up here.
            remembered = composer.rememberedValue()
            if (remembered == Composer.Empty) {
                remembered =
                SeriesItemPanelAction(listFocusedDelegate, panelDelegate)

                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onLeftToPanel = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1019444268, "CC(remember):CatalogScreens.kt#9igjgp")
            // Keyed on every value the open action captures. nav is compared by instance, not by
            // equality.
            invalid =
                ((((((composer.changed(focusedItemIdDelegate) or composer.changed(series)) or
                        composer.changed(savedListIndexDelegate)) or
                        composer.changed(listState)) or
                        composer.changed(savedListOffsetDelegate)) or
                        composer.changed(restoreAfterDetailDelegate)) or
                        composer.changedInstance(nav))
            remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered =
                SeriesItemOpenAction(
                    series,
                    listState,
                    nav,
                    focusedItemIdDelegate,
                    savedListIndexDelegate,
                    savedListOffsetDelegate,
                    restoreAfterDetailDelegate,
                )

                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            TvListItem(
                title,
                subtitle,
                imageUrl,
                modifier,
                height,
                imageAspectRatio,
                imageScale,
                null,
                requester,
                onFocusedAction,
                onLeftToPanel,
                null,
                false,
                onClick,
                null,
                composer,
                1797120,
                6,
                22656,
            )
            // Closes the group opened before the series lookup; the two calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the content from the last pass is reused.
            composer.skipToGroupEnd()
        }
    }
}
