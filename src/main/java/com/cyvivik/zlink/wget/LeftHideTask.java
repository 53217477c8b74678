/*
 * Removes a left-sliding arrow from its area; LeftSlideListener posts it when the animation
 * finishes.
 */
package com.cyvivik.zlink.wget;

 class LeftHideTask implements Runnable
{
  LeftHideTask(LeftSlideListener slide)
  {
    this.slide = slide;
  }

  @Override
  public void run()
  {
	 slide.area.removeView(slide.finalHideView);
  }
  
  final LeftSlideListener slide;
}
