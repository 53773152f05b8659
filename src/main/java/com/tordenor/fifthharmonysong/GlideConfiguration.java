package com.tordenor.fifthharmonysong;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module hook; decodes images as ARGB_8888 instead of the library's default format.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
