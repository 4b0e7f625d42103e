// Stand-in for the obfuscated Glide module interface "d.a": applies options to a GlideBuilder. Nothing loads images with Glide.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
