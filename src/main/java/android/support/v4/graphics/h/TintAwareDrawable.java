/*
 * Lets a drawable take its tint as one color, a color state list or a blend mode.
 */
package android.support.v4.graphics.h;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface TintAwareDrawable
{
  void setTint(int tint);
  
  void setTintList(ColorStateList tint);
  
  void setTintMode(PorterDuff.Mode tintMode);
}
