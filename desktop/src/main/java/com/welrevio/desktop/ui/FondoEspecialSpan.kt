/*
 * Adapts a per-item span lambda to an index-based one: it fetches items[index] and calls span with
 * the given scope as receiver.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FondoEspecialSpan(
        private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
        private val items: List<Any?>
    ) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
        override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
    }
