// Stand-in for Glide's module interface under its obfuscated name (not served): the one options
// hook GlideConfiguration implements.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
