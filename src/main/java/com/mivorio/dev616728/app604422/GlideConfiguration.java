package com.mivorio.dev616728.app604422;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers the ARGB_8888 format, four bytes per pixel, over any smaller format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
