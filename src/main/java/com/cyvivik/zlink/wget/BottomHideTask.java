package com.cyvivik.zlink.wget;

 /**
  * Removes the arrow once its slide is over.
  */
 class BottomHideTask implements Runnable
{
  BottomHideTask( UpSlideListener paramUpSlideListener)
  {
    slide = paramUpSlideListener;
  }

  @Override
  public void run()
  {
	  slide.area.removeView(slide.finalHideView);
  }
  
  final  UpSlideListener slide;
}
