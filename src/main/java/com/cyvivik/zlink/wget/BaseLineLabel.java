/*
 * A label with an underline that reflects selection: setSelected shows or hides the underline and
 * switches between the two text colors, onClick forwards to an optional OnLabelClickListener, and
 * scaleText resizes the text and two child views by one factor.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DisplayUtils;

import com.cyvivik.zlink.R;

import java.util.ArrayList;

public class BaseLineLabel
  extends FrameLayout
  implements View.OnClickListener
{
  private View underline;
  private TextView label;
  private int selectedColor;
  private int unselectedColor;
  private OnLabelClickListener listener;
  
  public void scaleText(float scale)
  {
    // Multiplies the current pixel size, so repeated calls compound: 20 px scaled by 1.5 becomes
    // 30 px, then 45 px.
    this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * this.label.getTextSize());
    ArrayList<Integer> ids = new ArrayList<>();
    ids.add(R.id.tv_label);
    ids.add(R.id.v_base_line);
    DisplayUtils.scaleViews(scale, ids, this);
  }
  
  @Override
  public void onClick(View view)
  {
    if (this.listener != null) {
      this.listener.onClicked();
    }
  }
  
  public void setOnLabelClickListener(OnLabelClickListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void setSelected(boolean selected)
  {
    // Either child may be unset and is then skipped; super is not called, so the view's own
    // selected state is left unchanged.
    if (this.underline != null) {
      this.underline.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
    if (this.label != null) {
      this.label.setTextColor(selected ? this.selectedColor : this.unselectedColor);
    }
  }

  protected BaseLineLabel(Context context)
  {
    super(context);
  }
  
  public interface OnLabelClickListener
  {
    void onClicked();
  }
}
