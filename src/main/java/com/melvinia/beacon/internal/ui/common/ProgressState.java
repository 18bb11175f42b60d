package com.melvinia.beacon.internal.ui.common;

public interface ProgressState {


   /**
    * getProgress is expected to stay between getMinProgress and getMaxProgress.
    */
   int getMaxProgress();

   int getMinProgress();

   int getProgress();

   void setProgress(int progress);
}
