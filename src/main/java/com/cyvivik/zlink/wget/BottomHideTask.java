/*
 * Removes an up-sliding arrow from its area; UpSlideListener posts it when the animation finishes.
 */
package com.cyvivik.zlink.wget;

 class BottomHideTask implements Runnable
{
  BottomHideTask( UpSlideListener slide)
  {
    this.slide = slide;
  }

  @Override
  public void run()
  {
	  slide.area.removeView(slide.finalHideView);
  }
  
  final  UpSlideListener slide;
}
