/*
 * Makes Glide decode images preferring ARGB_8888, four bytes per pixel, by setting that format on
 * the builder passed in.
 */
package com.mivorio.dev628657.app703649;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Allows more control over Glide configuration.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
