/*
 * Removes a right-sliding arrow from its area; RightSlideListener posts it when the animation
 * finishes.
 */
package com.cyvivik.zlink.wget;

 class RightHideTask implements Runnable
{
  RightHideTask( RightSlideListener slide)
  {
    this.slide = slide;
  }

  @Override
  public void run()
  {
	  slide.area.removeView(slide.finalHideView);
  }
  
  final  RightSlideListener slide;
}
