package com.melvinia.beacon.internal.ui.common;

public interface ProgressState {


   /**
    * getProgress is expected to stay between getMinProgress and getMaxProgress.
    */
   int getMaxProgress();

   int getMinProgress();

   int getProgress();

   void setProgress(int progress);

   // The colours under the names the views read them by: primary and header colours are the
   // progress colour, text on them the max colour.

   default int getPrimaryColor() {
      return getProgress();
   }

   default int getIconAndHeader() {
      return getProgress();
   }

   default int getReplyAndChatText() {
      return getMaxProgress();
   }

   default int statusBarColor() {
      return getMinProgress();
   }
}
