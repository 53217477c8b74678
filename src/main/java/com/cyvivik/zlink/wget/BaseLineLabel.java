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
  
  /**
   * Multiplies the current pixel text size, so repeated calls compound. A factor of 1.5 applied
   * twice gives 2.25 times the size. The label and the underline are also passed to DisplayUtils
   * with the same factor.
   */
  public void scaleText(float paramFloat)
  {
    TextView localTextView = this.label;
    localTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paramFloat * localTextView.getTextSize());
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(Integer.valueOf(R.id.tv_label));
    localArrayList.add(Integer.valueOf(R.id.v_base_line));
    DisplayUtils.scaleViews(paramFloat, localArrayList, this);
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (this.listener != null) {
      this.listener.onClicked();
    }
  }
  
  public void setOncLK(OnLabelClickListener paramOnLabelClickListener)
  {
    this.listener = paramOnLabelClickListener;
  }
  
  @Override
  public void setSelected(boolean paramBoolean)
  {
    if (this.underline != null) {
      this.underline.setVisibility(paramBoolean ? 0 : 4);
    }
    if (this.label != null) {
      this.label.setTextColor(paramBoolean ? this.selectedColor : this.unselectedColor);
    }
  }

  protected BaseLineLabel(Context context)
  {
    super(context);
  }
  
  public static abstract interface OnLabelClickListener
  {
    public abstract void onClicked();
  }
}
