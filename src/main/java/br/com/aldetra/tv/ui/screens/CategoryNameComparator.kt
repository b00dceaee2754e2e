package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity

// Orders live categories by their custom name, falling back to the original name.
class CategoryNameComparator(
    private val catCustom: State<List<CategoryCustomizationEntity>>
) : Comparator<RawLiveCategoryEntity> {
    override fun compare(a: RawLiveCategoryEntity, b: RawLiveCategoryEntity): Int {
        // Each comparison scans the customization list, so a sort repeats that scan about n log n
        // times.
        val nameA = catCustom.value.firstOrNull { it.categoryId == a.categoryId }?.customName ?: a.name
        val nameB = catCustom.value.firstOrNull { it.categoryId == b.categoryId }?.customName ?: b.name
        // Uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha".
        return compareValues(nameA, nameB)
    }
}
