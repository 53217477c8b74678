/*
 * Drawable wrapper subclass that passes auto-mirroring queries and changes through to the drawable
 * in field f, with a constant state whose newDrawable rebuilds this same subclass.
 */
package android.support.v4.graphics.h;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class d
        extends c_2
{
  d(Drawable drawable)
  {
    super(drawable);
  }
  
  d(c_2.a_2 state, Resources res)
  {
    super(state, res);
  }

  @Override
  c_2.a_2 c()
  {
    // The new state is built from field d, with null resources.
    return new a_2(this.d, null);
  }
  
  @Override
  public boolean isAutoMirrored()
  {
    return this.f.isAutoMirrored();
  }
  
  @Override
  public void setAutoMirrored(boolean mirrored)
  {
    this.f.setAutoMirrored(mirrored);
  }
  
  private static class a_2
    extends c_2.a_2
  {
    a_2(c_2.a_2 state, Resources res)
    {
      super(state, res);
    }
    
    @Override
    public Drawable newDrawable(Resources res)
    {
      return new d(this, res);
    }
  }
}
