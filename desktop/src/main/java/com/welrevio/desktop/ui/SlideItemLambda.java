/*
 * Builds one composable row per slide index: it looks up the slide, marks it selected when the
 * index equals currentIndex, and draws it with SlideThumbnailCard. It also passes a click callback
 * that reports the row's index to onSelectSlide. The callback is kept in composer memory and
 * rebuilt only when onSelectSlide or the index changes. Every start call on the composer is
 * matched by an end call in the same pass.
 */
package com.welrevio.desktop.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.welrevio.desktop.projection.ProjectionSlide;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

public final class SlideItemLambda implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    final int currentIndex;
    final Function1<Integer, Unit> onSelectSlide;
    final List<ProjectionSlide> items;

    @SuppressWarnings("unchecked")
    public SlideItemLambda(List<ProjectionSlide> items, int currentIndex, Function1<? super Integer, Unit> onSelectSlide) {
        this.items = items;
        this.currentIndex = currentIndex;
        this.onSelectSlide = (Function1<Integer, Unit>) onSelectSlide;
    }

    @Override
    public Unit invoke(LazyItemScope lazyItemScope, Integer index, Composer composer, Integer changed) {
        // Unboxing throws NullPointerException if either Integer is null.
        invoke(lazyItemScope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    @Composable
    public final void invoke(LazyItemScope lazyItemScope, final int index, Composer composer, int changed) {
        int dirty;
        // Throws at once if the item scope is null.
        Intrinsics.checkNotNullParameter(lazyItemScope, "$this$items");
        ComposerKt.sourceInformation(composer, "C214@10657L26:LazyDsl.kt#428nma");
        // Compose dirty bits: item scope in the low bits, index in the next ones.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(lazyItemScope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when the masked change bits equal 146 and the composer is
        // already skipping; otherwise the row is redrawn.
        if ((dirty & 147) != 146 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            final ProjectionSlide slide = this.items.get(index);
            // Keeps only the change bits of the scope and the index.
            int itemChanged = 14 & dirty | 112 & dirty;
            composer.startReplaceGroup(-455998646);
            ComposerKt.sourceInformation(composer, "C*426@19143L24,422@18946L247:PresenterConsoleView.kt#ob3ihk");
            boolean isSelected = index == this.currentIndex;
            ComposerKt.sourceInformationMarkerStart(composer, -1261627589, "CC(remember):PresenterConsoleView.kt#9igjgp");
            // The bitwise | makes sure composer.changed(onSelectSlide) always runs. For the index:
            // a slot value of 16 (unchanged) gives 16^48=32, which is not above 32, and 16&48 is
            // not 32, so it stays valid. A slot value of 32 (changed) makes it invalid. A slot
            // value of 0 (unknown) gives 48, which is above 32, so the composer is asked.
            boolean invalid = composer.changed(this.onSelectSlide)
                    | ((itemChanged & 112 ^ 48) > 32 && composer.changed(index) || (itemChanged & 48) == 32);
            final Function1<Integer, Unit> onSelectSlide = this.onSelectSlide;
            Object rememberedValue = composer.rememberedValue();
            // Empty means nothing has been stored yet, as on the first composition of this row.
            if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                // The callback captures the final index and onSelectSlide, so a click reports the
                // index this row was built for.
                rememberedValue = new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        onSelectSlide.invoke(Integer.valueOf(index));
                        return Unit.INSTANCE;
                    }
                };
                composer.updateRememberedValue(rememberedValue);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Passes on the index change bits in the 112 slot, which is where SlideThumbnailCard's
            // second parameter, index, takes them.
            PresenterConsoleViewKt.SlideThumbnailCard(slide, index, isSelected, (Function0) rememberedValue, composer, 14 & itemChanged >> 6 | 112 & itemChanged);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
