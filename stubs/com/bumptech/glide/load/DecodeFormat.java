// Stand-in for Glide's DecodeFormat (not served): the one format GlideConfiguration names.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
