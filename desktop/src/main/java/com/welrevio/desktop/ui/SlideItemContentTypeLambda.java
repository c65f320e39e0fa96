/*
 * Reports the content type of each slide row: the boxed invoke unwraps the index, and the int
 * invoke checks it against items and returns null for every slide.
 */
package com.welrevio.desktop.ui;

import com.welrevio.desktop.projection.ProjectionSlide;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SlideItemContentTypeLambda implements Function1<Integer, Object> {
    final List<ProjectionSlide> items;

    public SlideItemContentTypeLambda(List<ProjectionSlide> items) {
        this.items = items;
    }

    public final Object invoke(int index) {
        // The lookup throws IndexOutOfBoundsException for an index outside items.
        this.items.get(index);
        // Slides declare no content type.
        return null;
    }

    @Override
    public Object invoke(Integer index) {
        return invoke(index.intValue());
    }
}
