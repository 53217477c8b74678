package com.cyvivik.zlink.wget;

 /**
  * Removes the arrow once its slide is over.
  */
 class LeftHideTask implements Runnable
{
  LeftHideTask(LeftSlideListener paramLeftSlideListener)
  {
    slide = paramLeftSlideListener;
  }

  @Override
  public void run()
  {
	 slide.area.removeView(slide.finalHideView);
  }
  
  final LeftSlideListener slide;
}
