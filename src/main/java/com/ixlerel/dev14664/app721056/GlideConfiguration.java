package com.ixlerel.dev14664.app721056;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Decode to ARGB_8888, keeping full colour and alpha at higher memory cost.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
