// Stands for com.bumptech.glide.module.GlideModule (Glide 3.7.0) under the renamed name the app's
// code was written against; no served package has that name. a(builder) is its applyOptions: the
// module sets its options on the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
