/*
 * Turns a list index into a row key by passing the index and the slide stored there to the
 * supplied key function; the boxed invoke unwraps the index and delegates to the int one.
 */
package com.welrevio.desktop.ui;

import com.welrevio.desktop.projection.ProjectionSlide;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SlideItemKeyLambda implements Function1<Integer, Object> {
    final Function2<Integer, ProjectionSlide, Object> key;
    final List<ProjectionSlide> items;

    @SuppressWarnings("unchecked")
    public SlideItemKeyLambda(Function2<? super Integer, ? super ProjectionSlide, Object> key, List<ProjectionSlide> items) {
        // Narrowing the wildcard type lets the key function be called directly with an Integer and
        // a slide.
        this.key = (Function2<Integer, ProjectionSlide, Object>) key;
        this.items = items;
    }

    public final Object invoke(int index) {
        // The slide is looked up first, so an index outside items throws before key runs.
        return this.key.invoke(Integer.valueOf(index), this.items.get(index));
    }

    @Override
    public Object invoke(Integer index) {
        return invoke(index.intValue());
    }
}
