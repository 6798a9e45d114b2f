/*
 * Runs one load pass on its own thread, passing each step from 0 to 99 to the listener while
 * publishing it as GameCanvas.loadProgress.
 */
package game;

import app.load.LoadListener;

final class ProgressLoader implements Runnable {
   private final LoadListener listener;

   ProgressLoader(LoadListener listener) {
      this.listener = listener;
   }

   public final void run() {
      for(GameCanvas.loadProgress = 0; GameCanvas.loadProgress < 100; ++GameCanvas.loadProgress) {
         this.listener.onLoadStep(GameCanvas.loadProgress);
      }

      // wait until the progress bar has caught up
      while(GameCanvas.displayedProgress < 100) {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

      // Loading ends only once the run loop has shown 100, so the bar always reaches its end.
      GameCanvas.progressActive = false;
      GameCanvas.loadComplete = true;
      if (GameCanvas.currentScene == 4) {
         GameCanvas.releaseAnimations();
      }

   }
}
