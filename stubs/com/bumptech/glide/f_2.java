// Stands for com.bumptech.glide.GlideBuilder (Glide 3.7.0) under the renamed name the app's code
// was written against; no served package has that name. Field g is the builder's decode format,
// the served com.bumptech.glide.load.DecodeFormat.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
