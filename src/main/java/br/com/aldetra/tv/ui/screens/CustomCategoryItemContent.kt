package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.components.FocusLongButton

/**
 * Row content for one custom category; every entry in items must be a CustomCategoryEntity.
 */
class CustomCategoryItemContent(
    private val items: List<*>,
    private val nav: NavHostController,
    private val categoryFocusRequester: FocusRequester,
    private val categoryState: MutableState<String>,
    private val focusedChannelIdState: MutableState<String>,
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed1: Int
    ) {
      var changed1 = changed1
       sourceInformation(
          composer,
          "CN(it)178@8834L22:LazyDsl.kt#428nma"
       )
       // Only when the caller left these bits at zero is the change checked here: 0x4 means
       // changed, 0x2 unchanged.
       if (changed1 and 0x6 == 0) {
          changed1 = changed1 or if (composer.changed(item)) 0x4 else 0x2
       }
       if (changed1 and 0x30 == 0) {
          changed1 = changed1 or if (composer.changed(index)) 0x20 else 0x10
       }
       // The body is skipped when the masked flags equal 0x92, meaning the inputs are unchanged,
       // and the composer allows skipping.
       if (!composer.shouldExecute(changed1 and 0x93 != 0x92, changed1 and 1)) {
          composer.skipToGroupEnd()
       } else {
          if (isTraceInProgress()) {
             traceEventStart(
                802480018,
                changed1,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
             )
          }
          // Throws ClassCastException if the list holds any other type.
          val c = items[index] as CustomCategoryEntity
          composer.startReplaceGroup(2060550389)
          sourceInformation(
             composer,
             "CN(c)*272@14768L23,273@14833L55,277@15196L27,270@14663L654:LiveScreens.kt#khgmzq"
          )
       // categoryState stores this exact string, and isFocused compares against it. For example,
       // id 7 gives "custom:7".
       val key = "custom:${c.id}"
       val name = c.name
       // Selection action, recreated only when the category key changes
       sourceInformationMarkerStart(composer, -1318999272, "CC(remember):LiveScreens.kt#9igjgp")
       val keyChanged = composer.changed(key)
       var selectValue = composer.rememberedValue()
       if (keyChanged || selectValue === Composer.Empty) {
          selectValue = SelectCategoryAction(key, categoryState, focusedChannelIdState, showCategoriesState, pendingListFocusState)
          composer.updateRememberedValue(selectValue)
       }
       @Suppress("UNCHECKED_CAST")
       val onSelect = selectValue as () -> Unit
       sourceInformationMarkerEnd(composer)
       // Editor action, recreated when the controller or the category changes
       sourceInformationMarkerStart(composer, -1318997160, "CC(remember):LiveScreens.kt#9igjgp")
       // nav is compared by identity and c by equality, so an edited entity rebuilds the action.
       val editChanged = composer.changedInstance(nav) or composer.changed(c)
       var editValue = composer.rememberedValue()
       if (editChanged || editValue === Composer.Empty) {
          editValue = CustomCategoryEditorAction(nav, c)
          composer.updateRememberedValue(editValue)
       }
       @Suppress("UNCHECKED_CAST")
       val onEdit = editValue as () -> Unit
       sourceInformationMarkerEnd(composer)
       val isFocused = getCategory(categoryState) == key
       // Only the selected row gets the shared requester, so a focus request lands on the current
       // category.
       val focusRequester = if (getCategory(categoryState) == key) categoryFocusRequester else null
       sourceInformationMarkerStart(composer, -1318985572, "CC(remember):LiveScreens.kt#9igjgp")
       var rightValue = composer.rememberedValue()
       // Nothing is tracked here, so the action is built once and reused across recompositions.
       if (rightValue === Composer.Empty) {
          rightValue = CloseCategoriesAction(showCategoriesState, pendingListFocusState)
          composer.updateRememberedValue(rightValue)
       }
       @Suppress("UNCHECKED_CAST")
       val onRight = rightValue as () -> Unit
       sourceInformationMarkerEnd(composer)
       FocusLongButton(
          text = name,
          isFocused = isFocused,
          onSelect = onSelect,
          modifier = Modifier.fillMaxWidth(),
          focusRequester = focusRequester,
          onRight = onRight,
          onEdit = onEdit,
          handleRight = true
       )
          // This must pair with startReplaceGroup above, or the composer's groups become
          // unbalanced.
          composer.endReplaceGroup()
          if (isTraceInProgress()) {
             traceEventEnd()
          }
       }
    }
}
