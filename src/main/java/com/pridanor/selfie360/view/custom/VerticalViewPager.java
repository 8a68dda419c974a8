/*
 * Keeps ViewPager's horizontal paging unchanged and remaps both ends of it. The page transformer
 * moves pages from beside the current one to above or below it. Both touch entry points swap each
 * event's axes before the pager reads it and swap them back afterwards.
 */
package com.pridanor.selfie360.view.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages move vertically. The pager still pages horizontally inside: a page
 * transformer shows each page above or below instead of beside, and the pager reads touches with
 * x and y swapped, so a vertical swipe turns the page.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancel the page's horizontal offset and move it by as much vertically.
                page.setTranslationX(-position * page.getWidth());
                // Position 1, the next page, is moved left by its width back over this view and
                // down by its height, so it waits below. Position -1 waits above.
                page.setTranslationY(position * page.getHeight());
            }
        });
        // ViewPager draws its edge glow on the left and right edges, which wouldn't match vertical
        // paging.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // swapXY changes the event object in place and returns it, so this same instance has to be
        // swapped back.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The pages get the event as it came.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(swapXY(event));
        swapXY(event);
        return handled;
    }

    /** Swaps the event's x and y, each scaled to the other axis; doing it twice restores it. */
    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // In a 1080x1920 view, a touch at (540, 480) becomes (480 / 1920 * 1080, 540 / 1080 *
        // 1920) = (270, 960). Swapping again gives back (540, 480).
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }
}
