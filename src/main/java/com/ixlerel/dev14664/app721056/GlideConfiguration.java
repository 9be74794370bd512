/*
 * A Glide module that asks Glide to prefer ARGB_8888 when decoding images and registers no extra
 * components.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, keeping full alpha and colour depth.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
