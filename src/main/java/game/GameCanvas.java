/*
 * Drives the whole game from one canvas. A single thread, started by startLoop, runs a frame loop
 * that reads the held key, advances the current scene, repaints, and then sleeps to keep each
 * frame near frameDelay milliseconds. Scenes are numbers switched through setScene: the code here
 * moves from 1 (sound choice) to 0 (splash) to 3 (skip screen) to 5 (menu), and from 4 (race) back
 * to 5. setListener starts a ProgressLoader thread that feeds a listener its load steps and
 * publishes loadProgress. While progressActive is set, the loop only eases displayedProgress
 * toward loadProgress, and paint draws a loading screen instead of the scene. Most of this state
 * is static and is shared by the frame thread, the loader threads and the key callbacks.
 */
package game;

import app.graphics.MenuData;
import app.graphics.Sprite;
import app.load.LoadListener;
import app.util.Drawable;
import app.util.GameUtils;
import app.util.ResourcePack;
import app.util.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements LoadListener, Drawable, GameScreen, Runnable {
   private MainMidlet midlet = null;
   /**
    * Target length of one frame in milliseconds; run sleeps away whatever time the frame's work
    * left over.
    */
   public static int frameDelay = 45;
   /**
    * Scene numbers used by setScene, updateScene, run and paint; -1 means no scene has been
    * entered yet.
    */
   public static int currentScene = -1;
   public static int previousScene = -1;
   public static RaceScreen menuScene = null;
   private static Sprite animZero;
   private static Sprite animTwo;
   private static Sprite animOne;
   private static Sprite animTwentyTwo;
   private static Sprite animTwentyThree;
   private static Sprite animThree;
   /**
    * Horizontal offset of the race loading sprites. drawSprites adds 10 on each call, and when it
    * reaches 340, paint switches from the moving sprites to the hint text.
    */
   private static int frameTick;
   private static int textId;
   /**
    * Chooses the sprite pair drawSprites uses: 0 picks animZero and animOne, and any other value
    * picks animTwentyTwo and animTwentyThree.
    */
   private static int variant;
   private static String text;
   private static String[] textLines;
   private static MenuData logoFile;
   public static ResourcePack otherResources = null;
   private static Sprite logoAnim;
   private static Sprite splashAnim;
   private static Sprite skipAnim;
   public static Image bgImage;
   private Image loadingImage;
   public static Image mainImage;
   public static Image numbersImage;
   /**
    * Stays true until run, after the first load pass, has started the menu scene's load.
    */
   private static boolean firstRun;
   public static boolean loadComplete;
   private static String pauseText;
   private static String continueLabel;
   private static Thread thread;
   /**
    * lastTime marks the start of a frame and frameEnd its end after sleeping, so elapsed covers
    * the whole previous frame; fpsTimer counts down the current second.
    */
   private static long lastTime;
   private static long frameEnd;
   private static long fpsTimer;
   public static long elapsed;
   private boolean running;
   /**
    * Frames counted since fpsTimer last crossed a second; it is reset at each crossing.
    */
   private int fps;
   private LoadingScene subScene;
   /**
    * Key index acted on by this frame, copied from heldKey at the start of each update. A key that
    * stays down is therefore seen on every frame until it is released or cleared by clearKeys; -1
    * means no key.
    */
   public static int pressedKey;
   private int spare;
   private static int heldKey;
   private static boolean keyConsumed;
   /**
    * Set by setListener and cleared by ProgressLoader; while it is set, run skips scene logic and
    * paint draws a loading screen.
    */
   public static boolean progressActive;
   private static int progressBarWidth;
   /**
    * loadProgress is written by the loader thread and runs from 0 to 100. displayedProgress is the
    * eased value the bar shows, and lastDrawnProgress is the last value drawn on the race loading
    * screen; -1 in either forces a full first draw.
    */
   public static int loadProgress;
   public static int displayedProgress;
   private static int lastDrawnProgress;
   /**
    * Set by resume so that the race loading screen is redrawn whole instead of in the usual
    * partial strips.
    */
   private static boolean fullRepaint;
   private static LoadListener activeListener;
   private boolean firstSplashFrame;
   /**
    * splashStartTime is taken on the first frame that finds the splash finished, and splashNow on
    * every splash frame.
    */
   private long splashStartTime;
   private long splashNow;
   private boolean dirty;
   private static String[] messages;

   public GameCanvas() {
      this.loadingImage = null;
      this.running = true;
      this.fps = 0;
      this.subScene = null;
      this.spare = 0;
      this.firstSplashFrame = true;
      this.splashStartTime = 0L;
      this.splashNow = 0L;
      this.dirty = false;
      this.midlet = MainMidlet.instance;
      // The fixed positions used in paint, such as (120, 160), are the center of this 240 by 320
      // size.
      GameUtils.start(this.midlet, this, 240, 320);
      otherResources = new ResourcePack("other", false);
   }

   /**
    * Starts the frame thread only once; later calls do nothing while the static thread field is
    * set.
    */
   public final void startLoop() {
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }

   }

   public final void run() {
      // Game data is loaded and scene 1 is entered before the first frame, so menuScene, logoFile
      // and the images set up in updateScene already exist when the loop starts.
      RaceScreen.isAutoMode = true;
      LoadingScene.loadGame();
      this.setScene(1);

      while (true) {
         try {
            // elapsed spans the whole previous frame, sleep included, because frameEnd is taken
            // after the sleep.
            elapsed = frameEnd - lastTime;
            lastTime = System.currentTimeMillis();
            // Counts the second down by elapsed. When it crosses zero it is topped up by 1000, or
            // reset to 1000 if one frame took longer than a second, and the frame counter
            // restarts. Example: fpsTimer 20 and elapsed 45 give -25, then 975.
            if ((fpsTimer -= elapsed) < 0L) {
               fpsTimer += 1000L;
               if (fpsTimer < 0L) {
                  fpsTimer = 1000L;
               }

               this.fps = 0;
            } else {
               ++this.fps;
            }

            // running is false between pause and resume, so a hidden canvas neither updates nor
            // repaints, while the loop keeps its timing.
            if (this.running) {
               update:
               {
                  // The else branch runs once: when previousScene is 0 or 1, loadComplete is set
                  // and firstRun is still true, it starts the menu scene's load and clears
                  // firstRun so that it never repeats. Otherwise scenes update as usual.
                  if (previousScene != 1 && previousScene != 0 || !loadComplete || !firstRun) {
                     pressedKey = heldKey;
                     if (this.running) {
                        if (GameUtils.paused) {
                           // while paused, only the fire keys resume the game
                           if (pressedKey != 4 && pressedKey != 5) {
                              break update;
                           }

                           GameUtils.paused = false;
                           if (!RaceScreen.pauseOpen) {
                              SoundPlayer.resume();
                           }

                           clearKeys();
                        }

                        if (progressActive) {
                           // let the shown progress catch up with the loaded amount
                           if (displayedProgress < loadProgress) {
                              int step;
                              // The step is one fifth of the gap and at least 1, so the bar slows
                              // as it nears its target: a gap of 8 gives 1, and a gap of 10 gives
                              // 2.
                              if ((step = (loadProgress - displayedProgress) / 5) <= 0) {
                                 step = 1;
                              }

                              displayedProgress += step;
                           }

                           // A gap still above 10 after the step is closed at once. Example: shown
                           // -1 and loaded 50 give a step of 10, so shown becomes 9; 9 is below
                           // 40, so shown jumps to 50.
                           if (displayedProgress < loadProgress - 10) {
                              displayedProgress = loadProgress;
                           }

                           if (displayedProgress > 100) {
                              displayedProgress = 100;
                           }
                        } else {
                           int key;
                           switch(currentScene) {
                           case 0:
                              // Same test as in paint's scene 0 branch; splashNow and
                              // splashStartTime are written only by paint, so this cannot fire
                              // before the splash has been drawn to its end.
                              if (splashAnim.isFinished() && this.splashNow - this.splashStartTime > 2000L) {
                                 this.setScene(3);
                              }
                              break;
                           case 1:
                           case 3:
                              // map alternative key indices onto the basic ones
                              key = pressedKey;
                              if (pressedKey == 12 || key == 0) {
                                 key = 0;
                              }

                              if (key == 14 || key == 3) {
                                 key = 3;
                              }

                              if (key == 16 || key == 1) {
                                 key = 1;
                              }

                              if (key == 18 || key == 2) {
                                 key = 2;
                              }

                              // After this mapping key 5 has become 4, so fire reaches the cases
                              // below as 4.
                              if (key == 15 || key == 4 || key == 5) {
                                 key = 4;
                              }

                              switch(currentScene) {
                              case 1:
                                 // Fire chooses music on and key 6 chooses music off; both go on
                                 // to the splash scene.
                                 switch(key) {
                                 case 4:
                                 case 5:
                                    // Music on: an index of 0 (off) is raised to 2 before it
                                    // selects the volume from volumePercents.
                                    if (RaceScreen.volumeLevel == 0) {
                                       RaceScreen.volumeLevel = 2;
                                    }

                                    SoundPlayer.play("sound.mid", 1);
                                    SoundPlayer.musicEnabled = true;
                                    SoundPlayer.setVolume(RaceScreen.volumePercents[RaceScreen.volumeLevel]);
                                    this.setScene(0);
                                    clearKeys();
                                    break;
                                 case 6:
                                    SoundPlayer.play("sound.mid", 1);
                                    SoundPlayer.musicEnabled = false;
                                    SoundPlayer.setVolume(0);
                                    SoundPlayer.stopAll();
                                    this.setScene(0);
                                    // 0 is the off level, which a later music-on choice raises to
                                    // 2.
                                    RaceScreen.volumeLevel = 0;
                                    clearKeys();
                                 }
                                 break;
                              case 3:
                                 // Fire skips only while the skip animation is on index 0. It
                                 // jumps to the last frame and goes straight to the menu scene,
                                 // which paint would otherwise do once the animation ends.
                                 if (skipAnim.index == 0 && (key == 5 || key == 4)) {
                                    skipAnim.setFrame(skipAnim.getFrameCount() - 1);
                                    this.setScene(5);
                                    releaseSkipAnim();
                                 }

                                 clearKeys();
                              }

                              clearKeys();
                              break;
                           case 4:
                              if (this.subScene != null) {
                                 this.subScene.step(pressedKey);
                                 // When the race ends, control returns to the menu scene with the
                                 // result. A restart instead replaces the LoadingScene and reloads it
                                 // through a new loader thread.
                                 if (!LoadingScene.running) {
                                    this.setScene(5);
                                    menuScene.setState(LoadingScene.exitCode);
                                    clearKeys();
                                 } else if (LoadingScene.restartRequested) {
                                    this.subScene.releaseResources();
                                    this.subScene = new LoadingScene();
                                    setListener(this.subScene);
                                 }
                              }
                              break;
                           case 5:
                              // Scene 5 gets the raw key index, without the mapping used for
                              // scenes 1 and 3.
                              menuScene.handleKey(pressedKey);
                           }

                           // Sound is serviced only on frames with no load in progress.
                           SoundPlayer.update();
                        }
                     }
                  } else {
                     loadProgress = 0;
                     // Starts the menu scene's load. Because loadComplete is now set, paint draws
                     // the second half of the start-up bar.
                     setListener(menuScene);
                     firstRun = false;
                  }
               }

               // A race load repaints only what changes: everything on the first frame or after
               // resume, the sprite strip from y 129 while frameTick is below 340, everything once
               // at 340 for the switch to text, and after that just the bar strip at y 189.
               if (progressActive && activeListener instanceof LoadingScene) {
                  if (lastDrawnProgress < 0) {
                     this.repaint();
                  } else if (fullRepaint) {
                     this.repaint();
                  } else if (frameTick < 340) {
                     this.repaint(0, 129, GameUtils.width, 65);
                  } else if (frameTick == 340) {
                     this.repaint();
                  } else {
                     this.repaint(39, 189, 161, 5);
                  }
               } else {
                  this.repaint();
               }

               // serviceRepaints blocks until the pending paint has run, so the next update begins
               // only after this frame is drawn.
               this.serviceRepaints();
            }

            frameEnd = System.currentTimeMillis();
            // Sleeps away the rest of frameDelay. A frame whose work took 15 ms sleeps 30 ms, and
            // one that took more than 45 ms does not sleep.
            if (frameEnd - lastTime < frameDelay) {
               Thread.sleep(frameDelay - (frameEnd - lastTime));
            }

            frameEnd = System.currentTimeMillis();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Both fields must change before the entry step: entering 5 checks whether the game came from
    * 4, and entering 4 calls setListener, which builds the race loading sprites only when
    * currentScene is already 4.
    */
   public final void setScene(int scene) {
      this.updateScene(currentScene, false);
      previousScene = currentScene;
      currentScene = scene;
      this.updateScene(currentScene, true);
   }

   /**
    * Entry (entering true) or exit (entering false) work for one scene. A negative scene, such as the
    * initial -1, does nothing.
    */
   private void updateScene(int scene, boolean entering) {
      if (scene >= 0) {
         switch(scene) {
         case 0:
            if (entering) {
               // Built from logoFile, which entering scene 1 has already loaded; only scene 1
               // leads to scene 0 here.
               splashAnim = new Sprite(logoFile, 3);
            }
            break;
         case 1:
            if (entering) {
               menuScene = new RaceScreen(this);
               RaceScreen.menuData = new MenuData("menu.bin", false);
               GameUtils.loadImage("sound", otherResources);
               mainImage = GameUtils.loadImage("m_main_5", otherResources);
               // paint's loading screens draw loadingImage; step 20 of onLoadStep loads it again.
               this.loadingImage = GameUtils.loadImage("m_karting_loading1", otherResources);
               logoFile = new MenuData("logo.bin", false);
               logoAnim = new Sprite(logoFile, 1);
               logoAnim.setIndex(0);
            }
            break;
         case 3:
            if (entering) {
               // The canvas itself is the listener, so its onLoadStep loads skipAnim and the other
               // start-up data on the loader thread.
               setListener(this);
            }
            break;
         case 4:
            if (entering) {
               // Entering the race frees the menu resources and any earlier LoadingScene before
               // loading a fresh one.
               releaseSkipAnim();
               menuScene.releaseSprites();
               menuScene.clearSprites();
               LoadingScene.extraCounter = 0;
               if (this.subScene != null) {
                  this.subScene.releaseResources();
                  this.subScene = null;
               }

               this.subScene = new LoadingScene();
               setListener(this.subScene);
            } else {
               if (this.subScene != null) {
                  this.subScene.releaseResources();
                  this.subScene = null;
               }

               // Leaving the race starts op.mid with -1 as its second argument, as paint does
               // after the splash.
               SoundPlayer.play("op.mid", -1);
            }
            break;
         case 5:
            // Only a return from the race builds and loads a new menu. The first entry, from scene
            // 3, reuses the menuScene made in scene 1, whose load run has already started.
            if (entering && previousScene == 4) {
               menuScene = new RaceScreen(this);
               setListener(menuScene);
            }
            break;
         default:
            break;
         }

      }
   }

   public final void keyPressed(int keyCode) {
      // Only the latest pressed key is kept.
      heldKey = GameUtils.keyToIndex(keyCode);
   }

   public final void keyReleased(int keyCode) {
      // Releasing any key clears the held key, even while another key is still down.
      heldKey = -1;
   }

   /**
    * Repeats need no handling, because a key that stays down is read again on every frame.
    */
   public final void keyRepeated(int keyCode) {
   }

   /**
    * Clearing both copies makes a press act once; without it, heldKey would be copied into
    * pressedKey again on the next frame.
    */
   public static void clearKeys() {
      heldKey = -1;
      pressedKey = -1;
      keyConsumed = false;
   }

   /**
    * Starts a load pass for listener on a new ProgressLoader thread and resets the loading screen
    * state. In scene 4 it also builds the race loading screen: six sprites from
    * RaceScreen.menuData, a random hint string split at '|' by GameUtils.splitWrapped with limit
    * 200, and a random sprite variant.
    */
   private static void setListener(LoadListener listener) {
      activeListener = listener;
      if (currentScene == 4) {
         animZero = new Sprite(RaceScreen.menuData, 0);
         animOne = new Sprite(RaceScreen.menuData, 1);
         animTwentyTwo = new Sprite(RaceScreen.menuData, 22);
         animTwentyThree = new Sprite(RaceScreen.menuData, 23);
         animTwo = new Sprite(RaceScreen.menuData, 2);
         animThree = new Sprite(RaceScreen.menuData, 3);
         animZero.setIndex(0);
         animOne.setIndex(0);
         animTwentyTwo.setIndex(0);
         animTwentyThree.setIndex(0);
         animTwo.setIndex(0);
         animThree.setIndex(0);
         textId = GameUtils.randomRange(497, 511);
         variant = GameUtils.randomRange(0, 2);
         text = RaceScreen.menuData.strings.get(textId, false);
         textLines = GameUtils.splitWrapped(text, '|', 200);
      }

      // Two thirds of the screen width: 160 on a 240-wide screen, which paint places at x 40.
      progressBarWidth = (GameUtils.width << 1) / 3;
      progressActive = true;
      // -1 makes the next paint draw the whole loading screen before any partial updates.
      displayedProgress = -1;
      lastDrawnProgress = -1;
      frameTick = 0;
      Thread t = new Thread(new ProgressLoader(listener));
      t.start();
   }

   /**
    * Advances and draws the race loading animation. Each sprite loops, and a group of four moves
    * right by 10 per call: one sprite leads at frameTick and the others trail 20, 60 and 80 pixels
    * behind, with animTwo in second and fourth place. animThree stays still at the bottom center.
    */
   private static void drawSprites(Graphics g) {
      int axisY = 180;
      frameTick += 10;
      if (animZero != null) {
         // A finished animation loops back to frame 0.
         if (animZero.isFinished()) {
            animZero.setFrame(0);
         } else {
            animZero.play(true);
         }
      }

      if (animTwentyThree != null) {
         if (animTwentyThree.isFinished()) {
            animTwentyThree.setFrame(0);
         } else {
            animTwentyThree.play(true);
         }
      }

      if (animTwentyTwo != null) {
         if (animTwentyTwo.isFinished()) {
            animTwentyTwo.setFrame(0);
         } else {
            animTwentyTwo.play(true);
         }
      }

      if (animOne != null) {
         if (animOne.isFinished()) {
            animOne.setFrame(0);
         } else {
            animOne.play(true);
         }
      }

      if (animTwo != null) {
         if (animTwo.isFinished()) {
            animTwo.setFrame(0);
         } else {
            animTwo.play(true);
         }
      }

      // The other pair is not checked, because setListener creates all six sprites together.
      if (animZero != null && animTwo != null && animOne != null) {
         if (variant == 0) {
            animZero.draw(g, frameTick, axisY, null);
            animTwo.draw(g, frameTick - 20, axisY - 5, null);
            animOne.draw(g, frameTick - 60, axisY, null);
            animTwo.draw(g, frameTick - 80, axisY - 5, null);
         } else {
            animTwentyTwo.draw(g, frameTick, axisY, null);
            animTwo.draw(g, frameTick - 20, axisY - 5, null);
            animTwentyThree.draw(g, frameTick - 60, axisY, null);
            animTwo.draw(g, frameTick - 80, axisY - 5, null);
         }
      }

      if (animThree != null) {
         animThree.draw(g, GameUtils.width / 2, 280, null);
      }

   }

   /**
    * All lines share the x that centers the first line. The block's top sits at a quarter of the
    * leftover height: with fontHeight 12 (a 16-pixel step) and 3 lines on a 320-high screen, y is
    * (320 - 48) / 4 = 68.
    */
   private static void drawTextLines(Graphics g) {
      if (textLines != null) {
         int lineWidth = GameUtils.font.stringWidth(textLines[0]);
         int x = (GameUtils.width - lineWidth) / 2;
         int y = (GameUtils.height - (GameUtils.fontHeight + 4) * textLines.length) / 4;

         for(int i = 0; i < textLines.length; ++i) {
            GameUtils.drawText(g, textLines[i], x, y + (GameUtils.fontHeight + 4) * i, 0, 16777215);
         }
      }

   }

   /**
    * Frees the six race loading sprites when a load ends. Each must already exist, which holds
    * once setListener has run while currentScene was 4.
    */
   public static void releaseAnimations() {
      animZero.release();
      animOne.release();
      animTwentyTwo.release();
      animTwentyThree.release();
      animTwo.release();
      animThree.release();
   }

   /**
    * Nulling the field after release lets the null checks here and in paint treat it as gone, so
    * it is never released twice.
    */
   private static void releaseSkipAnim() {
      if (skipAnim != null) {
         skipAnim.release();
         skipAnim = null;
      }

   }

   /**
    * Draws the first case that matches: the pause screen, the start-up loading screen, the race or
    * post-race loading screen, or else the current scene.
    */
   public final void paint(Graphics g) {
      int x;
      int y;
      if (GameUtils.paused) {
         GameUtils.fillRect(g, 0, 0, GameUtils.width, GameUtils.height, 0);
         x = GameUtils.width >> 1;
         y = GameUtils.height >> 1;
         GameUtils.drawTextSimple(g, pauseText, x, y, 16777215, 3);
         GameUtils.drawTextSimple(g, continueLabel, 0, GameUtils.height, 16777215, 36);
      } else if (progressActive && previousScene == 0) {
         GameUtils.fillRect(g, 0, 0, GameUtils.maxWidth, GameUtils.maxHeight, 0);
         x = (GameUtils.width - this.loadingImage.getWidth()) / 2;
         y = (GameUtils.height - this.loadingImage.getHeight()) / 2;
         GameUtils.drawImageAt(g, this.loadingImage, x, y, 0);
         if (!loadComplete) {
            // Before loadComplete the fill can cover only the left half of the bar, since width/4
            // * 100 / 100 is a quarter of the width. On a 240-wide screen the bar spans x 60 to
            // 180 and fills at most 60 pixels.
            drawProgressBar(g, GameUtils.width / 4, GameUtils.height * 3 / 4, GameUtils.width / 2, GameUtils.width / 4 * loadProgress / 100);
         }

         // Once the first pass is done, the left half is drawn full and the right half fills with
         // the menu load, so the two passes read as one bar.
         if (loadComplete) {
            drawProgressBar(g, GameUtils.width / 2, GameUtils.height * 3 / 4, GameUtils.width / 4, GameUtils.width / 4 * loadProgress / 100);
            drawProgressBar(g, GameUtils.width / 4, GameUtils.height * 3 / 4, GameUtils.width / 4, GameUtils.width / 4 + 2);
         }
      } else if (progressActive && activeListener instanceof LoadingScene || progressActive && previousScene == 4) {
         if (activeListener != null) {
            if (activeListener instanceof LoadingScene) {
               x = (GameUtils.width - progressBarWidth) / 2;
               // First frame after setListener: the whole screen is drawn once.
               if (lastDrawnProgress < 0) {
                  GameUtils.fillRect(g, 0, 0, GameUtils.width, GameUtils.height, 0);
                  drawSprites(g);
                  drawProgressBar(g, x, 190, progressBarWidth, progressBarWidth * displayedProgress / 100);
                  lastDrawnProgress = 0;
               } else if (frameTick < 340) {
                  if (fullRepaint) {
                     GameUtils.fillRect(g, 0, 0, GameUtils.width, GameUtils.height, 0);
                  } else {
                     GameUtils.fillRect(g, 0, 129, GameUtils.width, 56, 0);
                  }

                  drawSprites(g);
                  drawProgressBar(g, x, 190, progressBarWidth, progressBarWidth * displayedProgress / 100);
               } else if (frameTick == 340) {
                  GameUtils.fillRect(g, 0, 0, GameUtils.width, GameUtils.height, 0);
                  drawTextLines(g);
                  drawProgressBar(g, x, 190, progressBarWidth, progressBarWidth * displayedProgress / 100);
                  if (fullRepaint && animThree != null) {
                     animThree.draw(g, GameUtils.width / 2, 280, null);
                  }

                  lastDrawnProgress = displayedProgress;
                  frameTick += 10;
               } else if (lastDrawnProgress != displayedProgress) {
                  if (fullRepaint) {
                     GameUtils.fillRect(g, 0, 0, GameUtils.width, GameUtils.height, 0);
                     drawTextLines(g);
                     if (animThree != null) {
                        animThree.draw(g, GameUtils.width / 2, 280, null);
                     }
                  }

                  drawProgressBar(g, x, 190, progressBarWidth, progressBarWidth * displayedProgress / 100);
                  lastDrawnProgress = displayedProgress;
               }
            } else if (activeListener instanceof RaceScreen && previousScene == 4) {
               GameUtils.fillRect(g, 0, 0, GameUtils.maxWidth, GameUtils.maxHeight, 0);
               x = (GameUtils.width - this.loadingImage.getWidth()) / 2;
               y = (GameUtils.height - this.loadingImage.getHeight()) / 2;
               GameUtils.drawImageAt(g, this.loadingImage, x, y, 0);
               drawProgressBar(g, (GameUtils.width - progressBarWidth) / 2, 300, progressBarWidth, progressBarWidth * displayedProgress / 100);
            }
         }
      } else {
         // The race scene paints its own background.
         if (currentScene != 4) {
            GameUtils.fillRect(g, 0, 0, this.getWidth(), this.getHeight(), 0);
         }

         switch(currentScene) {
         case 0:
            if (!splashAnim.isFinished()) {
               splashAnim.play(true);
            }

            splashAnim.draw(g, 120, 160, null);
            // The first frame that finds the splash finished starts its two-second hold; scene 3
            // follows once 2000 ms have passed.
            if (splashAnim.isFinished() && this.firstSplashFrame) {
               this.splashStartTime = System.currentTimeMillis();
               this.firstSplashFrame = false;
            }

            this.splashNow = System.currentTimeMillis();
            if (splashAnim.isFinished() && this.splashNow - this.splashStartTime > 2000L) {
               this.setScene(3);
               SoundPlayer.play("op.mid", -1);
            }
            break;
         case 1:
            logoAnim.draw(g, 120, 160, null);
            if (!logoAnim.isFinished()) {
               logoAnim.play(true);
            } else {
               // The prompt appears only after the logo animation has ended.
               GameUtils.drawTextSimple(g, messages[2], 120, 265, 7302835, 17);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            if (skipAnim != null) {
               skipAnim.play(true);
               skipAnim.draw(g, 120, 160, null);
               // The label and the automatic move to the menu apply only while index 0 is shown;
               // when that animation ends, the game goes to the menu as a fire press would.
               if (skipAnim.index == 0) {
                  GameUtils.drawText(g, "跳过", 5, 300, -1, 0);
                  if (skipAnim.isFinished()) {
                     skipAnim.setIndex(1);
                     this.setScene(5);
                     releaseSkipAnim();
                  }
               }
            }
            break;
         case 4:
            if (this.subScene != null && !this.subScene.paint(g)) {
               break;
            }
            break;
         case 5:
            menuScene.paint(g);
         }
      }

   }

   /**
    * Draws an outline one pixel larger on each side and 5 high, then a 3-high track, then a fill
    * in two shades: a 1-pixel top line over a 2-pixel body. progress is a pixel width, not a
    * percent, so callers scale it first, as in progressBarWidth * displayedProgress / 100.
    */
   private static void drawProgressBar(Graphics g, int x, int y, int width, int progress) {
      GameUtils.fillRect(g, x - 1, y - 1, width + 2, 5, 3356793);
      GameUtils.fillRect(g, x, y, width, 3, 20133);
      GameUtils.fillRect(g, x, y, progress, 1, 65535);
      GameUtils.fillRect(g, x, y + 1, progress, 2, 46813);
   }

   public final void pause() {
      // While paused, paint shows the pause text, and run waits for a fire key.
      GameUtils.paused = true;
      this.running = false;
      SoundPlayer.pause();
   }

   /**
    * GameUtils.paused is left set, so run keeps waiting for a fire key; fullRepaint makes the race
    * loading screen redraw whole.
    */
   public final void resume() {
      this.running = true;
      fullRepaint = true;
   }

   /**
    * MIDP calls hideNotify when the canvas leaves the screen and showNotify when it returns.
    */
   public final void hideNotify() {
      this.pause();
   }

   public final void showNotify() {
      this.resume();
   }

   /**
    * Start-up load steps for the canvas. ProgressLoader calls this with each value from 0 to 99 on
    * its own thread, and only 10, 20, 40 and 99 do work.
    */
   public final void onLoadStep(int step) {
      switch(step) {
      default:
         break;
      case 10:
         RaceScreen.menuData = new MenuData("menu.bin", false);
         // Loads the images for logoFile, from which skipAnim is made at step 40; step 99 unloads
         // them.
         logoFile.imagePool.load();
         break;
      case 20:
         numbersImage = GameUtils.loadOtherImage("m_numbers");
         this.loadingImage = GameUtils.loadOtherImage("m_karting_loading1");
         break;
      case 40:
         skipAnim = new Sprite(logoFile, 0);
         skipAnim.setIndex(0);
         break;
      case 60:
         break;
      case 80:
         break;
      case 99:
         logoFile.imagePool.unload();
         // Setting loadComplete here, before the pass returns, lets run start the menu load and
         // lets paint switch to the second-stage bar.
         loadComplete = true;
      }

   }

   static {
      // Initial static state: fpsTimer starts with a full second, and both key fields start at -1,
      // meaning no key.
      textLines = null;
      logoFile = null;
      otherResources = null;
      logoAnim = null;
      splashAnim = null;
      skipAnim = null;
      bgImage = null;
      mainImage = null;
      numbersImage = null;
      firstRun = true;
      loadComplete = false;
      // paint draws these two strings while the game is paused.
      pauseText = "请按确认键继续游戏";
      continueLabel = "继续";
      thread = null;
      frameEnd = 0L;
      fpsTimer = 1000L;
      pressedKey = -1;
      heldKey = -1;
      keyConsumed = false;
      progressActive = false;
      loadProgress = 0;
      displayedProgress = -1;
      lastDrawnProgress = -1;
      fullRepaint = false;
      activeListener = null;
      // Only messages[2] is drawn, by scene 1 once its logo animation has ended.
      messages = new String[]{"是否开启声音？", "关闭音乐可使游戏更加流畅。", "是否开启音效"};
   }
}
