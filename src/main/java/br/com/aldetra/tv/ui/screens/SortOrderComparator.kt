package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CustomCategoryEntity

private class SortOrderComparator<T> : Comparator<T> {
    /**
     * Every element is cast to CustomCategoryEntity, so any other type throws ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as CustomCategoryEntity).sortOrder, (o2 as CustomCategoryEntity).sortOrder)
}
