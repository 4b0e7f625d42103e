// Stand-in for Glide's GlideBuilder: holds only the decode format option (obfuscated field "g").
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
