/*
 * Checks that an AspectRatioImageView whose relativeToView names an id outside its ancestors
 * ignores its widthRatio and takes the exact sizes of the measure specs.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void aReferenceToAViewThatIsNoAncestorKeepsTheSpecSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeToView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // As the content root the view has no ancestor with the recycler id.
        activity.setContentView(view);
        // Both specs are EXACTLY, so the expected size is exactly 200 by 100.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
