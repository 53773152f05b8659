// Stand-in for Glide's GlideBuilder (obfuscated build, not served): only the decode-format field
// that GlideConfiguration writes.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
