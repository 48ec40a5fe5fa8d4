package com.alvavia.purifylcd.views.vector;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface Tintable {
  /**
   * Specifies a tint for this drawable as a color state list.
   *
   * @param tint the color state list used for tinting this drawable
   */
  void setTintList(ColorStateList tint);

  /**
   * Specifies a blending mode for this drawable.
   *
   * @param tintMode the blending mode used to apply the tint
   */
  void setTintMode(PorterDuff.Mode tintMode);
}
