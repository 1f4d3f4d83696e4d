package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView inflated with its attributes, in a layout that is measured and laid out. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 600x400 image. */
    private static Drawable image() {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        return image;
    }

    private static AspectRatioImageView view(String mode, String widthRatio, String heightRatio, Drawable image) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode).addAttribute(R.attr.relativeView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio).build());
        view.setImageDrawable(image);
        return view;
    }

    /** Lays the view out in a frame of that size; the 400x300 frame of id recycler is two levels up. */
    private static String layOut(View view, int width, int height) {
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        inner.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        outer.addView(inner);
        outer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        outer.layout(0, 0, width, height);
        return view.getWidth() + "x" + view.getHeight();
    }

    /** Width mode derives the height from the image, height mode the width, both modes fit inside. */
    @Test
    public void eachModeSizesTheViewByTheImageRatio() {
        AspectRatioImageView width = view("width", "1", "1", image());
        width.setPadding(10, 5, 10, 5);
        assertEquals("320x210", layOut(width, 320, 500));
        AspectRatioImageView height = view("height", "1", "1", image());
        height.setPadding(10, 5, 10, 5);
        assertEquals("320x210", layOut(height, 500, 210));
        assertEquals("300x200", layOut(view("width|height", "1", "1", image()), 300, 300));
    }

    /**
     * Ratios other than 1 bound the space by the relativeView ancestor's size (400x300 here); in a
     * window with no such ancestor up to the root, the given specs are kept.
     */
    @Test
    public void relativeViewAncestorBoundsTheSpace() {
        assertEquals("200x133", layOut(view("width|height", "0.5", "0.5", image()), 300, 300));
        assertEquals("300x200", layOut(view("width", "1", "0.25", image()), 300, 500));
        assertEquals("300x133", layOut(view("width", "0.5", "1", image()), 300, 500));
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView alone = view("width|height", "0.5", "0.5", image());
        activity.setContentView(alone, new ViewGroup.LayoutParams(300, 300));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(300, alone.getMeasuredWidth());
        assertEquals(200, alone.getMeasuredHeight());
    }

    /** Without an image, or with one of no intrinsic size, the given specs are kept. */
    @Test
    public void noImageOrNoIntrinsicSizeKeepsTheSpecs() {
        assertEquals("300x250", layOut(view("width|height", "1", "1", null), 300, 250));
        for (String mode : new String[] {"width", "height", "width|height"}) {
            assertEquals(mode, "300x250", layOut(view(mode, "1", "1", new ColorDrawable()), 300, 250));
        }
    }
}
