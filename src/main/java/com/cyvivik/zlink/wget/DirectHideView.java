/*
 * Draws a filled chevron arrow filling the view and pointing in one of four directions. setType
 * maps a direction name to shape, onMeasure records the view's size, and getPath lays out the
 * outline on a 10 by 10 grid that scaleWidth and scaleHeight stretch to that size. onDraw paints
 * the path only once a measured size is known.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class DirectHideView
  extends View
{
  Paint paint;
  /**
   * Shape codes: 0 left, 1 up, 2 right, 3 down; any other value gives an empty path, so nothing
   * visible is drawn.
   */
  int shape = 2;
  /**
   * Grid position of the chevron's inner notch along the arrow axis; 5 puts the notch halfway.
   */
  int tipPos = 5;
  /**
   * Grid offset of the back corners; at 0 they coincide with the outer corners, giving a plain V
   * outline.
   */
  int inset = 0;
  int width;
  int height;
  
  public DirectHideView(Context context)
  {
	super(context);
	initPaint();
  }
  
  private float scaleWidth(float gridValue)
  {
    // Maps a 0 to 10 grid value to pixels: 5 on a 200-pixel-wide view gives 100.
    return gridValue / 10.0F * this.width;
  }
  
  private float scaleHeight(float gridValue)
  {
    return gridValue / 10.0F * this.height;
  }
  
  private void initPaint()
  {
    this.paint = new Paint();
    this.paint.setColor(-1996526080);
  }

  private Path getPath()
  {
    // Before the first measure both sizes are 0, so null is returned and onDraw draws nothing.
    if ((this.width <= 0) || (this.height <= 0)) {
      return null;
    }
    Path localPath = new Path();
    if (this.shape == 2)
    {
      // Right-pointing: outer corners at x 0, notch at (tipPos, 5), tip at (10, 5); on a 200 by
      // 1920 view the tip lands at (200, 960).
      localPath.moveTo(scaleWidth(0.0F), scaleHeight(0.0F));
      localPath.lineTo(scaleWidth(this.tipPos), scaleHeight(5.0F));
      localPath.lineTo(scaleWidth(0.0F), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(this.inset), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(10.0F), scaleHeight(5.0F));
      localPath.lineTo(scaleWidth(this.inset), scaleHeight(0.0F));
      return localPath;
    }
    if (this.shape == 0)
    {
      // Shape 0 mirrors shape 2 horizontally; shapes 1 and 3 use the same outline along the
      // vertical axis.
      localPath.moveTo(scaleWidth(10 - this.inset), scaleHeight(0.0F));
      localPath.lineTo(scaleWidth(0.0F), scaleHeight(5.0F));
      localPath.lineTo(scaleWidth(10 - this.inset), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(10.0F), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(10 - this.tipPos), scaleHeight(5.0F));
      localPath.lineTo(scaleWidth(10.0F), scaleHeight(0.0F));
      return localPath;
    }
    if (this.shape == 1)
    {
      localPath.moveTo(scaleWidth(0.0F), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(5.0F), scaleHeight(10 - this.tipPos));
      localPath.lineTo(scaleWidth(10.0F), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(10.0F), scaleHeight(10 - this.inset));
      localPath.lineTo(scaleWidth(5.0F), scaleHeight(0.0F));
      localPath.lineTo(scaleWidth(0.0F), scaleHeight(10 - this.inset));
      return localPath;
    }
    if (this.shape == 3)
    {
      localPath.moveTo(scaleWidth(10.0F), scaleHeight(0.0F));
      localPath.lineTo(scaleWidth(5.0F), scaleHeight(this.tipPos));
      localPath.lineTo(scaleWidth(0.0F), scaleHeight(0.0F));
      localPath.lineTo(scaleWidth(0.0F), scaleHeight(this.inset));
      localPath.lineTo(scaleWidth(5.0F), scaleHeight(10.0F));
      localPath.lineTo(scaleWidth(10.0F), scaleHeight(this.inset));
      return localPath;
    }
    return localPath;
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getPath() != null) {
      canvas.drawPath(getPath(), this.paint);
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Takes the spec sizes whatever their mode, so the view fills what its parent offers, such as
    // 200 pixels by the full height in ArrowAreaView.
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
    this.width = width;
    this.height = height;
    invalidate();
  }
  
  /**
   * An unknown name leaves shape as it was, which is 2 unless set before.
   */
  public void setType(String direction){
	  int type;
	  switch(direction) {
	  case "toRight":
		  type = 2;
		  break;
	  case "toDown":
		  type = 3;
		  break;
	  case "toLeft":
		  type = 0;
		  break;
	  case "toUp":
		  type = 1;
		  break;
	  default:
		  type = -1;
		  break;
	  }

	  switch(type) {
	  case 0:
		  this.shape = 0;
		  return;
	  case 1:
		  this.shape = 1;
		  return;
	  case 2:
		  this.shape = 2;
		  return;
	  case 3:
		  this.shape = 3;
	  default:
	  }
  }
}
