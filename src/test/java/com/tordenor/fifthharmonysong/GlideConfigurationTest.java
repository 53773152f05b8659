/*
 * Checks that GlideConfiguration.applyOptions sets the builder's decode format to
 * PREFER_ARGB_8888, reading the value from the builder's private decodeFormat field by reflection.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void decodesAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlideBuilder builder = new GlideBuilder(context);
        new GlideConfiguration().applyOptions(context, builder);
        // The field name must match the one GlideBuilder declares; if it does not,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
