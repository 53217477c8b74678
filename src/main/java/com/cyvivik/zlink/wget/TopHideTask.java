package com.cyvivik.zlink.wget;

  /**
   * Removes the arrow once its slide is over.
   */
  class TopHideTask implements Runnable
{
  TopHideTask( DownSlideListener paramDownSlideListener)
  {
    slide = paramDownSlideListener;
  }

  @Override
  public void run()
  {
	  slide.area.removeView(slide.finalHideView);
  }
  
  final DownSlideListener slide;
}
