package ma.music.aghani.AlanWalker;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // This asks for full 32-bit ARGB_8888 decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
