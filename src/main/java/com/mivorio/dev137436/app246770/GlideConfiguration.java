package com.mivorio.dev137436.app246770;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
  @Override
  public final void a(f_2 builder)
  {
    // Images are decoded at full 32-bit colour rather than a smaller format.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
