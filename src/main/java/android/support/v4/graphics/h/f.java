package android.support.v4.graphics.h;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Tint setters that a drawable wrapper exposes.
 */
public abstract interface f
{
  public abstract void setTint(int tint);
  
  public abstract void setTintList(ColorStateList tint);
  
  public abstract void setTintMode(PorterDuff.Mode tintMode);
}
