/*
 * Removes a downward-sliding arrow from its area; DownSlideListener posts it when the animation
 * finishes.
 */
package com.cyvivik.zlink.wget;

  class TopHideTask implements Runnable
{
  TopHideTask( DownSlideListener slide)
  {
    this.slide = slide;
  }

  @Override
  public void run()
  {
	  slide.area.removeView(slide.finalHideView);
  }
  
  final DownSlideListener slide;
}
