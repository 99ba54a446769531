/*
 * Runs the whole application as a frame-driven state machine. update advances the current screen
 * number and its per-screen stage counter, while paintScene draws according to a separate phase
 * number, so every entry in enterScreen must set both. Key callbacks keep a held-key bitmask that
 * readInput turns each frame into newly pressed bits, soft-key bits and a double-press bit. Touch
 * taps are consumed one hit test at a time through tapInRect. Startup and scene loading spread
 * resource work over many frames and share progress counters with the drawing code, and pausing
 * freezes the game clock by subtracting accumulated paused time from every frame timestamp.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the single canvas instance and the static helpers called from other
 * classes read and write the same fields.
 */
public final class MainGameCanvas extends GameBase {
   /**
    * Scene built by enterScene; it is started when scene loading on screen 5 finishes and ticked
    * every frame on screen 9.
    */
   static GameScreen scene;
   static int loadMode;
   static int frameCount;
   /**
    * Selects the branch update runs; enterScreen is the only code path here that resets stage
    * along with it, apart from exitGame and the direct assignments that return to screen 4.
    */
   static int screen;
   /**
    * Step counter within the current screen; loading screens advance it once per step, and screen
    * 12 uses it as a frame count.
    */
   static int stage = 0;
   /**
    * Selects what paintScene draws, independently of screen; a screen change that skips
    * enterScreen must set it by hand, as the returns to screen 4 do.
    */
   static int phase;
   static int screenHeight;
   static int screenWidth;
   static int centerX;
   static int centerY;
   static long deadline;
   /**
    * Keys held this frame, with bit 16777216 added while a double-pressed key stays down.
    */
   static int keyState;
   /**
    * Keys that went down this frame, plus 512 for a left soft-key tap, 1024 for a right one and
    * 16777216 for a double press.
    */
   static int pressedKeys;
   static int previousKeys;
   /**
    * Written by the key callbacks between frames and sampled once per frame by readInput.
    */
   static int heldKeys = 0;
   static boolean leftSoftTap;
   static boolean rightSoftTap;
   static long lastTapTime;
   static int lastTapKey;
   static boolean doubleTapFlag = false;
   static byte[] leftLabelBytes = null;
   static byte[] rightLabelBytes = null;
   static int leftLabelId = -1;
   static int rightLabelId = -1;
   static int softKeyY = 0;
   static int leftLabelWidth;
   static int rightLabelWidth;
   /**
    * Negative values make startup go straight to screen 2 with a few sprites. Any other value goes
    * through the full loading screen 3, and the value is also the language index passed to
    * loadLanguage.
    */
   static int loadStatus = 0;
   /**
    * Milliseconds between the last two updates, excluding paused time.
    */
   static int frameDelta;
   static long lastFrameTime = 1L;
   static long pauseStart;
   /**
    * Total milliseconds spent paused; lastFrameTime subtracts it so frameDelta never includes a
    * pause.
    */
   static long pausedTotal;
   /**
    * 0 while running; 1 while paused, which makes paintScene show the resume prompt.
    */
   static int pauseState = 0;
   static int savedLeftLabel;
   static int savedRightLabel;
   static byte soundSetting;
   /**
    * Progress scaled to 0..256 rather than 0..100, because it is computed with a shift by 8.
    */
   static int progressPercent = 0;
   static int progressDone;
   static int progressTotal;
   private static Random random;
   public static boolean bluetoothGame;
   public static boolean waitingPhone;
   public static boolean packReceived;
   public static BluetoothComms bluetooth;
   public static int selectedIndex;
   /**
    * Number of device rows that fit in the list window; firstVisible and lastVisible bound the
    * rows shown, and selectedIndex is kept inside that window.
    */
   private static int visibleRows;
   private static int firstVisible;
   private static int lastVisible;
   private static byte[] titleText;
   public static TextPack round;
   public static Card localPlayer;
   public static Card opponent;
   public static int playerCount = 2;
   private static boolean needsLayout = true;
   static int splashDelay = 1500;
   /**
    * Queued splash images and their display times in milliseconds, filled by addSplash and holding
    * up to four entries.
    */
   static String[] splashPaths = new String[4];
   static int[] splashDurations = new int[4];
   static Image splashImage;
   static int splashWidth;
   static int splashHeight;
   static long splashShownAt;
   static int splashIndex = 0;
   static int splashCount = 0;
   static boolean splashDone = false;
   static int splashBgColor = 0xffffff;
   static Image logoImage;
   static int logoWidth;
   static int logoHeight;
   private static int spinnerFrame;
   /**
    * Position of a tap that is waiting to be hit-tested, or -1 when none is pending.
    */
   static int pointerX;
   static int pointerY;
   static int dragStartX;
   static int dragStartY;
   static int dragDeltaX;
   static int dragDeltaY;
   static int dragFrames;
   static long dragStartTime;
   static int touchPressedKeys;
   static int touchHeldKeys;
   static boolean dragging = false;
   static int[] buttonIds = new int[0];
   /**
    * Bit 1 means the on-screen button is shown, bit 2 that it is being pressed, and bit 4 that it
    * was released and awaits consumeButton.
    */
   static int[] buttonStates = new int[8];
   /**
    * 0 places the button at the bottom-left corner, 1 at the bottom-right.
    */
   static int[] buttonModes = new int[8];
   static int buttonWidth;
   static int buttonBottomMargin;


   /**
    * Reads every source pixel as ARGB into one array of width times height ints (a 40 by 20 image
    * fills 800), resamples it with Sprite.scaleRgb and builds a new image with alpha kept.
    */
   static Image scaleImage(Image source, int width, int height) {
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      int[] pixels = new int[sourceWidth * sourceHeight];
      source.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
      pixels = Sprite.scaleRgb(width, height, sourceWidth, sourceHeight, pixels);
      return Image.createRGBImage(pixels, width, height, true);
   }

   public MainGameCanvas() {
      screen = 0;
      stage = 0;
      phase = 0;
   }

   /**
    * Clears pending presses and taps, resets the pause clock and seeds the random source from the
    * current time.
    */
   private static void resetGameState() {
      pressedKeys = 0;
      pointerY = -1;
      pointerX = -1;
      GameBase.touchY = -1;
      GameBase.touchX = -1;
      pausedTotal = 0L;
      random = new Random(GameBase.currentTime());
   }

   /**
    * Recomputes screen geometry and pushes it to the sprite and box-screen code. tallScreen holds
    * when height over width is at least 9/8: 240 by 320 gives 2560 against 2160, true, while 320
    * by 240 gives 1920 against 2880, false.
    */
   private static void layoutScreen(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      AppInfo.tallScreen = 8 * screenHeight >= 9 * screenWidth;
      Sprite.setViewport(screenWidth, screenHeight);
      Sprite.refresh();
      BoxGameScreen.updateView(screen == 4);
   }

   /**
    * Called once per frame. It reads input, handles pause, measures the frame time, runs the
    * current screen's logic, then updates effects and clears input so presses only last one frame.
    */
   public final void update() {
      ++frameCount;
      // Startup screen 0 skips input, pause handling and sound until its loading steps are done.
      if (screen != 0) {
         if (GameBase.screenTouched) {
            AppInfo.touchMode = true;
         }

         readInput();
         if (AppInfo.debugEnabled) {
            updateButtons();
         }

         // While paused, the update returns early, so no screen logic runs and lastFrameTime is
         // not advanced.
         if (pauseState > 0) {
            boolean resume = false;
            // A tap anywhere or any newly pressed key resumes.
            if (AppInfo.touchMode && tapInRect(0, 0, screenWidth, screenHeight)) {
               resume = true;
            }

            if (pressedKeys != 0) {
               resume = true;
            }

            if (resume) {
               // Adding the paused span keeps frame timing continuous: paused at 10000 and resumed
               // at 13000, pausedTotal grows by 3000, so the next frameDelta excludes those three
               // seconds.
               pausedTotal += GameBase.currentTime() - pauseStart;
               pauseState = 0;
               setSoftLabels(savedLeftLabel, savedRightLabel);
               // onResume runs after pauseState is back to 0, because it only restarts sound when
               // not paused.
               onResume();
               GameBase.clearInput();
            }

            return;
         }

         SoundManager.updateSound();
      }

      // Frame time is measured on the game clock, which is wall time minus total paused time.
      long previousFrameTime = lastFrameTime;
      lastFrameTime = GameBase.currentTime() - pausedTotal;
      frameDelta = (int)(lastFrameTime - previousFrameTime);
      switch(screen) {
      case 0:
         // Startup spreads its work over four frames. Stage 0 queues the splash images and shows
         // the logo, stage 1 reads properties and the resource file, stage 2 initialises
         // subsystems and settings, and stage 3 picks the next screen.
         switch(stage) {
         case 0:
            loadLogo();
            addSplash("/winningmoves.png", 1500);
            addSplash("/licensor.png", 1500);
            addSplash("/gamebaby.png", 1500);
            addSplash("/toptrumpsgame.png", 3000);
            deadline = GameBase.currentTime();
            phase = 1;
            ++stage;
            break;
         case 1:
            pauseState = 0;
            resetGameState();
            AppInfo.readAppProperties();
            Sprite.loadFile("/res.dat");
            ++stage;
            break;
         case 2:
            BoxGameScreen.resetCells();
            EffectManager.init();
            initAudio();
            loadSettings();
            GameGraphics.loadObjects(5);
            GameGraphics.loadLevel(5);
            ++stage;
            break;
         case 3:
            if (loadStatus < 0) {
               GameGraphics.loadSprite(3);
               GameGraphics.loadSprite(4);
               GameGraphics.loadSprite(2);
               GameGraphics.setFlag(0);
               GameGraphics.loadNextSprite();
               GameGraphics.setFlag(1);
               GameGraphics.loadNextSprite();
               changeScreen(2);
            } else {
               changeScreen(3);
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         // Screen 1 lasts until its deadline and then exits. When exitFlag is set, the left soft
         // key first opens the buy link, and either soft key exits early.
         if (GameBase.currentTime() >= deadline) {
            exitGame();
         } else if (AppInfo.exitFlag) {
            if ((pressedKeys & 512) != 0) {
               GameBase.platformRequest(AppInfo.buyUrl);
               exitGame();
            }

            if ((pressedKeys & 1024) != 0) {
               exitGame();
            }
         }
         break;
      case 2:
      case 4:
      case 10:
         BoxGameScreen.tickFrame();
         break;
      case 3:
         // The ++stage after this switch runs for every case, so stage 0 is a one-frame wait and
         // stage 1 undoes it with --stage for as long as loadNextSprite reports more queued
         // sprites.
         switch(stage) {
         case 0:
            break;
         case 1:
            // stay on this stage until every queued sprite is loaded
            if (GameGraphics.loadNextSprite()) {
               --stage;
            } else {
               // Once the queue is empty, the splash sequence starts drawing while the remaining
               // stages load.
               phase = 2;
            }
            break;
         case 2:
            loadLanguage(loadStatus);
            if (TextPack.header == null) {
               TextPack.loadResource();
               GameGraphics.updateCellIds();
            }
            break;
         case 3:
            SoundManager.loadSoundFiles();
            initProgress();
            break;
         default:
            GameGraphics.loadNextSprite();
            ++progressDone;
            // Loads one sprite per frame. Progress is done times 256 over total: 10 of 40 gives
            // 2560 / 40 = 64. Leaving also waits for the splash sequence to finish.
            progressPercent = (progressDone << 8) / progressTotal;
            if (progressDone >= progressTotal && splashDone) {
               GameBase.clearState();
               splashImage = null;
               changeScreen(4);
            }
            break;
         }

         ++stage;
         break;
      // Scene loading: stage 0 clears sprite flags and scene state, stage 1 frees unused graphics
      // and builds the buffer, and later stages load the flagged sprites.
      case 5:
         switch(stage) {
         case 0:
            GameBase.busy = true;
            GameGraphics.clearFlags();
            GameScreen.resetState();
            ++stage;
            break;
         case 1:
            SoundManager.stopSound();
            GameGraphics.unloadUnused();
            GameScreen.createBuffer();
            // stage is 1 here, so the total is one more than the flagged count. With 3 flagged the
            // total is 4, loads happen at stages 2, 3 and 4, and the scene starts when stage
            // reaches 4.
            progressTotal = stage + GameGraphics.countFlagged();
            ++stage;
            break;
         default:
            long loadStart = GameBase.currentTime();
            boolean loading = true;

            // load as much as fits in two frame intervals
            while(loading) {
               GameGraphics.loadNextSprite();
               progressPercent = (stage << 8) / progressTotal;
               if (stage >= progressTotal) {
                  GameBase.busy = false;
                  GameBase.clearState();
                  scene.start();
                  changeScreen(9);
                  GameGraphics.updateSprites();
                  SoundManager.playSound(1, true);
                  loading = false;
               }

               ++stage;
               // Checking elapsed time after each sprite bounds the frame to roughly twice the
               // frame interval, so the progress bar keeps redrawing.
               if (GameBase.currentTime() - loadStart > (AppState.frameInterval << 1)) {
                  loading = false;
               }
            }
            break;
         }
         break;
      case 6:
         if (consumeRightTap()) {
            BoxGameScreen.enterScreen(3);
            phase = 7;
            screen = 4;
         }
         break;
      // Device selection list. The arrow hit areas come from positions paintMenu stored on the
      // previous draw, which are -1 when the arrow was not drawn.
      case 7: {
         BoxGameScreen.cursorHalfW = GameGraphics.sprites[2].getWidth() / 2;
         BoxGameScreen.cursorHalfH = GameGraphics.sprites[2].getHeight() / 2;
         Font font = GameGraphics.objects[2];
         boolean moveNext = false;
         boolean movePrevious = false;
         boolean confirm = false;
         String[] names = bluetooth.getDeviceNames();
         int length = names.length;
         // A negative mode falls back to screen 6; this frame's input handling below still runs.
         if (bluetooth.getMode() < 0) {
            changeScreen(6);
         }

         if (BoxGameScreen.rightArrowPos[0] != -1 && tapInRect(BoxGameScreen.rightArrowPos[0] - BoxGameScreen.cursorHalfW, BoxGameScreen.rightArrowPos[1] - BoxGameScreen.cursorHalfH, BoxGameScreen.rightArrowPos[0] + BoxGameScreen.cursorHalfW, BoxGameScreen.rightArrowPos[1] + BoxGameScreen.cursorHalfH)) {
            moveNext = true;
         }

         if (BoxGameScreen.leftArrowPos[0] != -1 && tapInRect(BoxGameScreen.leftArrowPos[0] - BoxGameScreen.cursorHalfW, BoxGameScreen.leftArrowPos[1] - BoxGameScreen.cursorHalfH, BoxGameScreen.leftArrowPos[0] + BoxGameScreen.cursorHalfW, BoxGameScreen.leftArrowPos[1] + BoxGameScreen.cursorHalfH)) {
            movePrevious = true;
         }

         if (GameBase.isPressed(1)) {
            movePrevious = true;
            GameBase.clearInput();
         }

         if (GameBase.isPressed(6)) {
            moveNext = true;
            GameBase.clearInput();
         }

         // Moving back wraps from the first device to the last. With 5 devices and 3 visible rows,
         // index 0 becomes 4, which is past lastVisible 2, so the window becomes rows 2 to 4.
         if (movePrevious && length > 0) {
            selectedIndex = (selectedIndex + length - 1) % length;
            if (selectedIndex < firstVisible) {
               --firstVisible;
               --lastVisible;
            }

            if (selectedIndex > lastVisible) {
               lastVisible = selectedIndex;
               firstVisible = lastVisible - visibleRows + 1;
            }
         }

         if (moveNext) {
            GameBase.clearInput();
            if (length > 0) {
               selectedIndex = (selectedIndex + 1) % length;
               // Moving forward scrolls the window by one row. Wrapping from the last device back
               // to 0 resets the window to the first visibleRows rows.
               if (selectedIndex > lastVisible) {
                  ++firstVisible;
                  ++lastVisible;
               }

               if (selectedIndex < firstVisible) {
                  firstVisible = 0;
                  lastVisible = visibleRows - 1;
               }
            }
         }

         // Row geometry matches paintMenu: rows start a third of the way down and are two line
         // heights apart. A tap on the selected row confirms it, and a tap on another row only
         // selects it.
         int rowY = screenHeight / 3;
         int rowX = centerX;
         int rowWidth = GameGraphics.sprites[3].getBoundsWidth();
         int rowHeight = GameGraphics.sprites[3].getBoundsHeight();

         for(int row = firstVisible; row < lastVisible + 1; ++row) {
            if (row < names.length && tapInRect(rowX - rowWidth / 2, rowY - rowHeight / 2, rowX + rowWidth / 2, rowY + rowHeight / 2)) {
               if (row == selectedIndex) {
                  confirm = true;
               } else {
                  selectedIndex = row;
               }
            }

            rowY += font.lineHeight() * 2;
         }

         // Confirms with the key bit 16, the left soft key or a tap on the selected row, but only
         // when at least one device is listed. It then stops the search and moves on to the
         // connection screen.
         if ((hasBit(pressedKeys, 16) || hasBit(pressedKeys, 512) || confirm) && length > 0) {
            bluetooth.stopInquiry();
            bluetooth.selectDevice(selectedIndex);
            changeScreen(8);
         }

         if (consumeRightTap()) {
            BoxGameScreen.enterScreen(7);
            phase = 7;
            screen = 4;
         }
         break;
      }
      case 8: {
         byte mode = 0;
         if (bluetooth != null) {
            mode = bluetooth.getMode();
         }

         // Mode 4 starts a two-player scene load, and a negative mode returns to screen 6.
         if (mode == 4) {
            enterScene(1, 1);
         } else if (mode < 0) {
            changeScreen(6);
         }

         if (consumeRightTap()) {
            BoxGameScreen.enterScreen(BoxGameScreen.rightValue);
            phase = 7;
            screen = 4;
         }
         break;
      }
      case 9:
         scene.tick(frameDelta);
         break;
      case 11:
         GameBase.platformRequest(AppInfo.buyUrl);
         exitGame();
         break;
      case 12:
         BoxGameScreen.tickFrame();
         // Only with demoEnabled: stage counts frames, and the post-increment makes the test pass
         // on the 62nd update, when stage was 61, which returns to box screen 3.
         if (AppInfo.demoEnabled && stage++ > 60) {
            BoxGameScreen.enterScreen(3);
            phase = 7;
            screen = 4;
         }
         break;
      default:
         break;
      }

      EffectManager.updateEffects();
      GameBase.clearInput();
   }

   /**
    * Layout uses the canvas size once, on the first paint, before anything is drawn.
    */
   final void paintFrame(Graphics graphics) {
      if (needsLayout) {
         layoutScreen(GameBase.canvasWidth, GameBase.canvasHeight);
         needsLayout = false;
      }

      paintScene(graphics);
   }

   /**
    * Outside phase 9, a transfer progress value from the link between 0 and 256 clears pauseState,
    * so the pause prompt is not drawn during a transfer.
    */
   private static void updateProgress() {
      if (bluetooth != null) {
         if (phase != 9) {
            int progress = bluetooth.getProgress();
            boolean inRange = progress >= 0 && progress <= 256;
            if (inRange) {
               pauseState = 0;
            }

         }
      }
   }

   private void paintScene(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      updateProgress();
      // Only pause state 1 draws the resume prompt; other positive values draw nothing over the
      // frame.
      if (pauseState > 0) {
         if (pauseState == 1) {
            paintLoading(graphics);
         }

      } else {
         switch(phase) {
         case 1:
            paintLogo(graphics);
            break;
         case 2:
            paintSplash(graphics);
            break;
         case 6:
            GameGraphics.drawScene(graphics, progressPercent);
            break;
         case 7:
            BoxGameScreen.paint(graphics);
            break;
         case 8:
            if (screen == 7) {
               paintMenu(graphics);
            } else if (screen == 8) {
               paintStatus(graphics);
            } else {
               paintBackground(graphics);
            }
            break;
         case 9:
            GameScreen.paint(graphics);
            break;
         case 10:
            BoxGameScreen.paint(graphics);
            break;
         case 11:
            paintLogo(graphics);
            break;
         case 12:
            BoxGameScreen.paint(graphics);
            if (!BoxGameScreen.hasPendingSelect) {
               GameScreen.paint(graphics);
            }
            break;
         default:
            break;
         }

         if (screen != 0) {
            EffectManager.render(graphics, 0, 0);
            if (AppInfo.debugEnabled) {
               paintButtons(graphics);
            }

            // Soft-key labels sit one line height plus a layout offset above the bottom. The left
            // label starts at the margin, and the right label ends at the margin measured from the
            // right edge.
            int fontIndex = getFontIndex();
            Font font = GameGraphics.objects[fontIndex];
            int lineHeight = font.lineHeight();
            softKeyY = screenHeight - lineHeight - GameGraphics.layoutIds[8];
            if (BoxALMidlet.showBonusScreen) {
               GameGraphics.layoutIds[9] = (short)(screenWidth / 4);
            }

            short margin = GameGraphics.layoutIds[9];
            short leftX = margin;
            int rightX = screenWidth - margin - rightLabelWidth;
            if (leftLabelId != -1) {
               paintLabel(graphics, leftLabelBytes, leftX, softKeyY, fontIndex, 12, 2);
            }

            if (rightLabelId != -1) {
               paintLabel(graphics, rightLabelBytes, rightX, softKeyY, fontIndex, 14, 2);
            }

         }
      }
   }

   static int getFontIndex() {
      return 2;
   }

   /**
    * An empty path is skipped without taking a slot; each accepted path advances splashCount.
    */
   private static void addSplash(String path, int duration) {
      if (path.length() > 0) {
         splashPaths[splashCount] = path;
         splashDurations[splashCount] = duration;
         ++splashCount;
      }

   }

   /**
    * Shows the next queued image on the first call, or once the current one has been up for its
    * duration. After the last image it sets splashDone, which resource loading waits for.
    */
   private static void paintSplash(Graphics graphics) {
      long now = GameBase.currentTime();
      if (splashIndex == 0 || now > splashShownAt + splashDelay) {
         if (splashIndex >= splashCount) {
            splashDone = true;
         } else {
            splashImage = null;

            try {
               String path = splashPaths[splashIndex];
               splashDelay = splashDurations[splashIndex];
               // The index advances before the load, so a failed image is skipped. Because
               // splashShownAt keeps the earlier time, the next image is normally tried on the
               // following frame.
               ++splashIndex;
               splashImage = Image.createImage(path);
               if (splashIndex == 2) {
                  splashBgColor = 16777215;
               } else {
                  splashBgColor = 16777215;
               }

               splashWidth = splashImage.getWidth();
               splashHeight = splashImage.getHeight();
               splashShownAt = GameBase.currentTime();
            } catch (Throwable e) {
               splashImage = null;
            }
         }
      }

      if (splashImage != null) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(splashBgColor >> 16 & 255, splashBgColor >> 8 & 255, splashBgColor & 255);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // Subtraction binds tighter than the shift, so this is (screenWidth - splashWidth) / 2,
         // which centres the image.
         graphics.drawImage(splashImage, screenWidth - splashWidth >> 1, screenHeight - splashHeight >> 1, 20);
      }

      // The spinner cycles through four quarter-turn frames, one per paint.
      ++spinnerFrame;
      if (spinnerFrame == 4) {
         spinnerFrame = 0;
      }

      GameBase.currentTime();
      graphics.setClip(0, 0, screenWidth, screenHeight);
      paintSpinner(graphics, screenWidth - 24, screenHeight - 24, spinnerFrame);
   }

   private static void loadLogo() {
      String path = "/c2m_logo.png";

      try {
         logoImage = Image.createImage(path);
         logoWidth = logoImage.getWidth();
         logoHeight = logoImage.getHeight();
      } catch (Throwable e) {
         logoImage = null;
      }

   }

   private static void unloadLogo() {
      logoImage = null;
   }

   /**
    * Clears to white and centres the logo, which stays null if its load failed.
    */
   private static void paintLogo(Graphics graphics) {
      fillScreen(graphics, 0xffffff);

      if (logoImage != null) {
         graphics.drawImage(logoImage, screenWidth - logoWidth >> 1, screenHeight - logoHeight >> 1, 20);
      }

   }

   /**
    * Draws a light ring, a dark disc inside it and a light 90-degree wedge. Each frame starts the
    * wedge 90 degrees further clockwise: frame 0 covers 0 to 90, and frame 1 covers -90 to 0.
    */
   private static void paintSpinner(Graphics graphics, int x, int y, int frame) {
      graphics.setColor(208, 208, 208);
      graphics.fillArc(x - 1, y - 1, 22, 22, 0, 360);
      graphics.setColor(32, 32, 32);
      graphics.fillArc(x, y, 20, 20, 0, 360);
      graphics.setColor(208, 208, 208);
      graphics.fillArc(x + 1, y + 1, 18, 18, -frame * 90, 90);
   }

   /**
    * The resume prompt uses text 13 in touch mode and text 12 otherwise, wrapped to three quarters
    * of the screen width.
    */
   private static void paintLoading(Graphics graphics) {
      fillScreen(graphics, 0x202020);

      if (AppInfo.touchMode) {
         GameGraphics.objects[2].drawCentered(graphics, GameBase.getText(13), centerX, centerY, screenWidth * 3 / 4, 1);
      } else {
         GameGraphics.objects[2].drawCentered(graphics, GameBase.getText(12), centerX, centerY, screenWidth * 3 / 4, 1);
      }

   }

   /**
    * Prepares a fresh scene; only a non-zero mode switches to screen 5 to load and start it.
    */
   static void enterScene(int kind, int mode) {
      scene = new GameScreen();
      GameScreen.stopwatch = true;
      loadMode = mode;
      GameScreen.seedData = null;
      if (mode != 0) {
         changeScreen(5);
      }

   }

   /**
    * The bar spans the middle half of the screen, with a block one tenth of its width stepping
    * across in ten positions. At width 240 the block is 12 wide, and tick 23 gives step 3, offset
    * 36.
    */
   private static void paintProgressBar(Graphics graphics, int y, int tick) {
      graphics.setColor(208, 208, 208);
      graphics.fillRect(centerX / 2 - 2, y - 2, centerX + 2 + 2, 8);
      graphics.setColor(48, 48, 48);
      graphics.fillRect(centerX / 2 - 1, y - 1, centerX + 1 + 1, 6);
      int step = tick % 10;
      int offset = step * (centerX / 10);
      graphics.setColor(208, 208, 208);
      graphics.fillRect(centerX / 2 - 1 + offset, y - 1, centerX / 10, 6);
   }

   /**
    * Draws the device list and records where the scroll arrows went, so the next update hit-tests
    * the same places.
    */
   private void paintMenu(Graphics graphics) {
      Font font = GameGraphics.objects[2];
      String[] names = bluetooth.getDeviceNames();
      int textId = 63;
      int textOffset = (GameGraphics.sprites[3].getBoundsHeight() - GameGraphics.objects[2].lineHeight()) / 2 + GameGraphics.layoutIds[2];
      BoxGameScreen.leftArrowPos[0] = BoxGameScreen.leftArrowPos[1] = -1;
      BoxGameScreen.rightArrowPos[0] = BoxGameScreen.rightArrowPos[1] = -1;
      GameGraphics.drawBackground(graphics);
      int rowY = screenHeight / 3;
      Sprite arrows = GameGraphics.sprites[2];
      // arrows blink between two frame pairs
      int blink = frameCount % 13 < 7 ? 0 : 2;

      if (firstVisible > 0) {
         BoxGameScreen.leftArrowPos[0] = centerX;
         BoxGameScreen.leftArrowPos[1] = rowY - font.lineHeight() * 1 - 3;
         arrows.drawFrame(graphics, BoxGameScreen.leftArrowPos[0], BoxGameScreen.leftArrowPos[1], 4 + blink, 0);
      }

      for(int row = firstVisible; row < lastVisible + 1; ++row) {
         if (row < names.length) {
            if (row == selectedIndex) {
               GameGraphics.sprites[3].draw(graphics, centerX, rowY, 3);
            } else {
               GameGraphics.sprites[4].draw(graphics, centerX, rowY, 3);
            }

            int textWidth = font.textWidth(font.encode(names[row]));
            String label;

            try {
               // A name that measures zero wide is replaced by text 119. Longer names lose one
               // trailing character at a time until they fit 30 pixels inside the row sprite.
               if (textWidth == 0) {
                  names[row] = GameBase.getText(119);
                  textWidth = font.textWidth(font.encode(names[row]));
               }

               // trim the name until it fits inside the row
               while(textWidth > GameGraphics.sprites[3].getBoundsWidth() - 30) {
                  int nameLength = names[row].length();
                  names[row] = names[row].substring(0, nameLength - 1);
                  textWidth = font.textWidth(font.encode(names[row]));
               }

               label = names[row];
            } catch (Throwable e) {
               label = "???";
               textWidth = font.textWidth(font.encode(label));
            }

            font.drawString(graphics, label, centerX - textWidth / 2, rowY + textOffset, 2);
         }

         rowY += font.lineHeight() * 2;
      }

      if (names.length > lastVisible + 1) {
         BoxGameScreen.rightArrowPos[0] = centerX;
         BoxGameScreen.rightArrowPos[1] = rowY + font.lineHeight() * -1 + 3;
         arrows.drawFrame(graphics, BoxGameScreen.rightArrowPos[0], BoxGameScreen.rightArrowPos[1], 5 + blink, 0);
      }

      // The header text follows the link mode: 6 selects text 60, 5 selects 63 and a negative mode
      // selects 64. The animated bar only appears with text 63.
      if (bluetooth.getMode() == 6) {
         textId = 60;
      } else if (bluetooth.getMode() == 5) {
         textId = 63;
      } else if (bluetooth.getMode() < 0) {
         textId = 64;
      }

      font.encode(GameBase.getText(textId));
      GameGraphics.sprites[4].draw(graphics, centerX, font.lineHeight(), 3);
      font.drawString(graphics, GameBase.getText(textId), centerX, font.lineHeight() + textOffset, 3);
      if (textId == 63) {
         paintProgressBar(graphics, font.lineHeight() + textOffset + font.lineHeight(), frameCount);
      }
   }

   /**
    * Shows the connection state and, when the link reports progress other than -1, a percentage.
    * Progress runs 0..256, so 128 shows 50%. Otherwise an animated bar appears unless the error
    * text 64 is shown.
    */
   private void paintStatus(Graphics graphics) {
      Font font = GameGraphics.objects[2];
      int lineHeight = font.lineHeight();
      int textOffset = (GameGraphics.sprites[3].getBoundsHeight() - GameGraphics.objects[2].lineHeight()) / 2 + GameGraphics.layoutIds[2];
      GameGraphics.drawBackground(graphics);
      byte mode = 0;
      if (bluetooth != null) {
         mode = bluetooth.getMode();
      }

      int textId;
      if (mode == 3) {
         textId = 61;
      } else if (mode == 2) {
         textId = 62;
      } else if (mode < 0) {
         textId = 64;
      } else {
         textId = 61;
      }

      font.encode(GameBase.getText(textId));
      GameGraphics.sprites[4].draw(graphics, centerX, lineHeight * 2, 3);
      font.drawString(graphics, GameBase.getText(textId), centerX, lineHeight * 2 + textOffset, 3);
      int progress;
      if ((progress = bluetooth.getProgress()) != -1) {
         GameGraphics.sprites[3].draw(graphics, centerX, lineHeight * 4, 3);
         font.drawString(graphics, progress * 100 / 256 + "%", centerX, lineHeight * 4 + textOffset, 3);
         return;
      }

      if (textId != 64) {
         paintProgressBar(graphics, lineHeight * 6, frameCount);
      }
   }

   /**
    * Draws the backdrop used by screen 6, with titleText encoded when that screen was entered.
    */
   private static void paintBackground(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Font font = GameGraphics.objects[2];
      graphics.setColor(160, 160, 160);
      graphics.fillRect(0, screenHeight / 6 - 4, screenWidth, 4);
      graphics.fillRect(0, 3 * screenHeight / 4, screenWidth, 4);
      graphics.setColor(255, 160, 160);
      graphics.fillRect(0, screenHeight / 4 - 2, screenWidth, 2);
      graphics.fillRect(0, 5 * screenHeight / 6, screenWidth, 2);
      font.drawBytesClip(graphics, titleText, centerX, centerY, 3 * screenWidth / 4, screenHeight / 2, 0, 3);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * leaveScreen runs first, and enterScreen receives the outgoing screen because screen is only
    * replaced inside enterScreen.
    */
   static void changeScreen(int next) {
      leaveScreen(screen);
      enterScreen(next, screen);
   }

   private static void leaveScreen(int previous) {
      switch(previous) {
      case 0:
         unloadLogo();
         return;
      case 4:
         BoxGameScreen.releaseScreen();
         break;
      default:
         break;
      }

   }

   /**
    * Sets the new screen, restarts its stage count and applies that screen's phase, soft-key
    * labels and box-screen state.
    */
   private static void enterScreen(int next, int previous) {
      screen = next;
      stage = 0;
      switch(next) {
      case 1:
         loadLogo();
         if (AppInfo.exitFlag) {
            if (AppInfo.demoEnabled) {
               setSoftLabels(5, 2);
            } else {
               setSoftLabels(21, 2);
            }

            // With exitFlag set, the exit screen waits four seconds and offers soft keys;
            // otherwise it lasts two seconds with no labels.
            deadline = GameBase.currentTime() + 4000L;
         } else {
            setSoftLabels(0, 0);
            deadline = GameBase.currentTime() + 2000L;
         }

         phase = 11;
         return;
      case 2:
         BoxGameScreen.enterScreen(4);
         phase = 7;
         return;
      case 3:
         setSoftLabels(0, 0);
         return;
      case 4:
         int entryScreen;
         // Returning from the game screens 9 or 10 opens box screen 3; any other origin opens box
         // screen 0.
         if (previous != 9 && previous != 10) {
            entryScreen = 0;
         } else {
            entryScreen = 3;
         }

         BoxGameScreen.enterScreen(entryScreen);
         phase = 7;
         return;
      case 5:
         setSoftLabels(0, 0);
         progressPercent = 0;
         phase = 6;
         return;
      case 6:
         titleText = GameGraphics.objects[2].encode(GameBase.getText(65));
         GameGraphics.objects[2].measureWrapped(titleText, 3 * screenWidth / 4);
         setSoftLabels(0, 3);
         BoxGameScreen.setCursorRight(3, 8);
         phase = 8;
         return;
      case 7:
         phase = 8;
         // Rows fit in a third of the screen at two line heights each. Height 320 with a 12-pixel
         // line gives 106 / 24 = 4 rows.
         visibleRows = screenHeight / 3 / (GameGraphics.objects[0].lineHeight() * 2);
         firstVisible = 0;
         selectedIndex = 0;
         lastVisible = visibleRows - 1;
         setSoftLabels(1, 3);
         BoxGameScreen.setCursorRight(3, 8);
         return;
      case 8:
         phase = 8;
         setSoftLabels(0, 3);
         if (BoxGameScreen.previousScreen == 1) {
            BoxGameScreen.setCursorRight(3, 1);
         } else {
            BoxGameScreen.setCursorRight(3, 7);
         }

         GameBase.currentTime();
         return;
      case 9:
         BoxGameScreen.slotLast[2] = 0;
         if (AppInfo.debugEnabled) {
            setSoftLabels(0, 0);
         } else {
            setSoftLabels(0, 8);
            BoxGameScreen.setCursorRight(8, 2);
         }

         SoundManager.resumeSound();
         phase = 9;
         return;
      case 10:
         SoundManager.pauseSound();
         BoxGameScreen.enterScreen(2);
         phase = 10;
         return;
      case 11:
         setSoftLabels(0, 0);
         phase = 11;
         break;
      case 12:
         SoundManager.pauseSound();
         BoxGameScreen.enterScreen(6);
         phase = 12;
         return;
      default:
         break;
      }

   }

   /**
    * screen is set to 1 before the shutdown calls.
    */
   private static void exitGame() {
      screen = 1;
      BoxALMidlet.instance.destroyApp(false);
      GameBase.shutdown();
   }

   /**
    * Derives this frame's presses from the held mask by edge detection. Holding 0b0100 last frame
    * and 0b0110 now gives a new press of 0b0010.
    */
   private void readInput() {
      keyState = heldKeys;
      int newKeys = heldKeys & ~previousKeys;
      pressedKeys = newKeys;
      previousKeys = heldKeys;
      if (AppInfo.touchMode) {
         int bottom = screenHeight;
         // Touch zones for the soft keys are the bottom strip, as tall as sprite 14 or
         // layoutIds[3] when that sprite is absent. Each zone is at least a third of the screen
         // wide.
         int softKeyTop = bottom - (GameGraphics.sprites[14] == null ? GameGraphics.layoutIds[3] : GameGraphics.sprites[14].getBoundsHeight());
         int leftWidth = leftLabelWidth + 4;
         int rightWidth = rightLabelWidth + 4;
         int minWidth = screenWidth / 3;
         if (leftWidth < minWidth) {
            leftWidth = minWidth;
         }

         if (rightWidth < minWidth) {
            rightWidth = minWidth;
         }

         int rightX = screenWidth - rightWidth;
         if (leftLabelId != -1 && tapInRect(0, softKeyTop, 0 + leftWidth, screenHeight)) {
            setSoftKeyTap(false);
         }

         if (rightLabelId != -1 && tapInRect(rightX, softKeyTop, rightX + rightWidth, screenHeight)) {
            setSoftKeyTap(true);
         }
      }

      if (leftSoftTap) {
         pressedKeys |= 512;
      }

      if (rightSoftTap) {
         pressedKeys |= 1024;
      }

      leftSoftTap = rightSoftTap = false;
      if (newKeys != 0) {
         // The double-press window is BoxALMidlet.maxLevel milliseconds unless that is -999, in
         // which case it is 400. The whole new-key mask must match the previous one.
         int threshold = BoxALMidlet.maxLevel != -999 ? BoxALMidlet.maxLevel : 400;
         // the same key pressed again within the threshold counts as a double press
         if (newKeys == lastTapKey && GameBase.currentTime() - lastTapTime < threshold) {
            pressedKeys |= 16777216;
            doubleTapFlag = true;
         } else {
            lastTapKey = newKeys;
         }

         lastTapTime = GameBase.currentTime();
      }

      // The double-press bit stays in keyState only while exactly the double-pressed keys remain
      // held.
      if (doubleTapFlag && keyState == lastTapKey) {
         keyState |= 16777216;
      } else {
         doubleTapFlag = false;
      }

      if (AppInfo.touchMode) {
         updateDrag();
      }

   }

   private static boolean hasBit(int mask, int flag) {
      if ((mask & flag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Digit keys 0 to 9 set bits 4096 to 4096 << 9. Direction actions set their bit and clear the
    * opposite one (4 against 8, 1 against 2), so opposing directions are never held together.
    */
   protected final void onKeyPressed(int keyCode) {
      // digit keys 0-9 occupy bits 12 to 21
      if (keyCode >= 48 && keyCode <= 57) {
         heldKeys |= 4096 << keyCode - 48;
         return;
      }

      switch(GameBase.actionOf(keyCode)) {
      case 1:
         heldKeys &= -9;
         heldKeys |= 4;
         return;
      case 2:
         heldKeys &= -3;
         heldKeys |= 1;
         return;
      case 5:
         heldKeys &= -2;
         heldKeys |= 2;
         return;
      case 6:
         heldKeys &= -5;
         heldKeys |= 8;
         return;
      case 8:
         heldKeys |= 16;
         return;
      case 11:
         heldKeys |= 8388608;
         return;
      case 12:
         heldKeys |= 4194304;
         break;
      default:
         break;
      }

   }

   /**
    * Release clears only the key's own bit, so an opposite direction cleared by a press stays
    * cleared.
    */
   protected final void onKeyReleased(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57) {
         heldKeys &= ~(4096 << keyCode - 48);
         return;
      }

      switch(GameBase.actionOf(keyCode)) {
      case 1:
         heldKeys &= -5;
         return;
      case 2:
         heldKeys &= -2;
         return;
      case 5:
         heldKeys &= -3;
         return;
      case 6:
         heldKeys &= -9;
         return;
      case 8:
         heldKeys &= -17;
         return;
      case 11:
         heldKeys &= -8388609;
         return;
      case 12:
         heldKeys &= -4194305;
         break;
      default:
         break;
      }

   }

   /**
    * The flag is turned into a soft-key press bit, then cleared, by the next readInput.
    */
   final void setSoftKeyTap(boolean right) {
      if (right) {
         rightSoftTap = true;
      } else {
         leftSoftTap = true;
      }

   }

   /**
    * Re-encodes a label only when its id changes; the text is lowercased. An id of 0 or below
    * drops the text but keeps the id, so the slot still passes the != -1 checks in readInput and
    * paintScene.
    */
   static void setSoftLabels(int leftId, int rightId) {
      int fontIndex = getFontIndex();
      Font font = GameGraphics.objects[fontIndex];
      if (leftId != leftLabelId) {
         leftLabelId = leftId;
         if (leftId > 0) {
            leftLabelBytes = font.encode(GameBase.getText(leftId).toLowerCase());
            leftLabelWidth = font.textWidth(leftLabelBytes);
         } else {
            leftLabelBytes = null;
         }
      }

      if (rightId != rightLabelId) {
         rightLabelId = rightId;
         if (rightId > 0) {
            rightLabelBytes = font.encode(GameBase.getText(rightId).toLowerCase());
            rightLabelWidth = font.textWidth(rightLabelBytes);
         } else {
            rightLabelBytes = null;
         }
      }

   }

   /**
    * Clearing the bit means only the first caller in a frame sees the soft-key press.
    */
   public static boolean consumeLeftTap() {
      if ((pressedKeys & 512) != 0) {
         pressedKeys &= -513;
         return true;
      } else {
         return false;
      }
   }

   public static boolean consumeRightTap() {
      if ((pressedKeys & 1024) != 0) {
         pressedKeys &= -1025;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A new touch becomes a pending tap. The countdown of 2 lets it survive one readInput, so it
    * can be hit-tested for the rest of that frame and is dropped by the next one.
    */
   final void beginDrag() {
      dragging = true;
      pointerX = GameBase.touchX;
      dragStartX = GameBase.touchX;
      pointerY = GameBase.touchY;
      dragStartY = GameBase.touchY;
      dragDeltaX = 0;
      dragDeltaY = 0;
      dragStartTime = GameBase.currentTime();
      dragFrames = 2;
   }

   final void endDrag() {
      dragging = false;
      GameBase.currentTime();
      dragDeltaX = 0;
      dragDeltaY = 0;
   }

   /**
    * Accumulates finger movement since the last frame into dragDeltaX and dragDeltaY while the
    * touch is down.
    */
   private static void updateDrag() {
      if (dragFrames > 0) {
         --dragFrames;
         if (dragFrames == 0) {
            pointerY = -1;
            pointerX = -1;
         }
      }

      if (dragging) {
         dragDeltaX += GameBase.touchX - dragStartX;
         dragStartX = GameBase.touchX;
         dragDeltaY += GameBase.touchY - dragStartY;
         dragStartY = GameBase.touchY;
      }

   }

   /**
    * Hit-tests the pending tap against a half-open rectangle and consumes it on a hit. Later
    * checks in the same frame miss it, so the order of checks decides which control wins. With (0,
    * 0, 240, 320), the point 239,319 hits and 240,0 does not.
    */
   static boolean tapInRect(int left, int top, int right, int bottom) {
      if (pointerX >= 0 && pointerY >= 0) {
         if (pointerX < left) {
            return false;
         } else if (pointerX >= right) {
            return false;
         } else if (pointerY < top) {
            return false;
         } else if (pointerY >= bottom) {
            return false;
         } else {
            pointerY = -1;
            pointerX = -1;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Tests the live touch point without consuming anything; used to track a held button.
    */
   private static boolean isDragIn(int left, int top, int right, int bottom) {
      if (!dragging) {
         return false;
      } else if (GameBase.touchX < left) {
         return false;
      } else if (GameBase.touchX >= right) {
         return false;
      } else if (GameBase.touchY < top) {
         return false;
      } else if (GameBase.touchY >= bottom) {
         return false;
      } else {
         return true;
      }
   }

   static boolean isTouchSupported() {
      return false;
   }

   static void clearButtons() {
      for(int index = 0; index < 8; ++index) {
         buttonStates[index] = 0;
      }

   }

   static void resetButton(int index) {
      buttonStates[index] = 0;
   }

   /**
    * Only the first press resets the button; buttons 0 and 2 sit on the left and the rest on the
    * right.
    */
   static void pressButton(int index) {
      if ((buttonStates[index] & 1) == 0) {
         buttonStates[index] = 1;
         switch(index) {
         case 0:
         case 2:
            buttonModes[index] = 0;
            break;
         default:
            buttonModes[index] = 1;
         }

      }
   }

   /**
    * Reports a completed release once, clearing bit 4 and ending the drag.
    */
   static boolean consumeButton(int index) {
      boolean released = (buttonStates[index] & 4) != 0;
      if (released) {
         buttonStates[index] &= -5;
         dragging = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each shown button moves from idle to pressed when tapped inside its corner strip. Dragging
    * out of the strip cancels the press. Lifting the finger while pressed turns it into a release
    * for consumeButton.
    */
   private static void updateButtons() {
      for(int index = 0; index < 8; ++index) {
         if ((buttonStates[index] & 1) != 0) {
            int bottom = screenHeight;
            int top = screenHeight - buttonBottomMargin;
            int left = 0;
            if (buttonModes[index] == 1) {
               left = screenWidth - buttonWidth;
            }

            int right = left + buttonWidth;
            if ((buttonStates[index] & 2) == 0) {
               if (tapInRect(left, top, right, bottom)) {
                  buttonStates[index] |= 2;
               }
            } else if (dragging) {
               if (!isDragIn(left, top, right, bottom)) {
                  buttonStates[index] &= -3;
               }
            } else {
               buttonStates[index] = buttonStates[index] & -3 | 4;
            }
         }
      }

   }

   /**
    * The sprite comes from the low byte of the button id; a pressed button is drawn 1 pixel right
    * and 2 down.
    */
   private static void paintButtons(Graphics graphics) {
      for(int index = 0; index < 8; ++index) {
         int state;
         if (((state = buttonStates[index]) & 1) != 0) {
            int x = 0;
            int y = screenHeight;
            int spriteIndex = buttonIds[index] & 255;
            int anchor = 32;
            if (buttonModes[index] == 1) {
               x = screenWidth;
               anchor = 40;
            }

            if ((state & 2) != 0) {
               ++x;
               y += 2;
            }

            GameGraphics.sprites[spriteIndex].drawFrame(graphics, x, y, 0, anchor);
         }
      }

   }

   /**
    * Pauses only running screens 4 and above, and only once. The start time is backdated by
    * pauseLatency, the labels are saved for restoring, and key state is cleared so no key stays
    * stuck down.
    */
   protected final void onPause() {
      if (pauseState == 0 && screen >= 4) {
         GameBase.clearState();
         SoundManager.pauseSound();
         pauseState = 1;
         pauseStart = GameBase.currentTime() - GameBase.pauseLatency;
         savedLeftLabel = leftLabelId;
         savedRightLabel = rightLabelId;
         setSoftLabels(0, 0);
         heldKeys = 0;
         pressedKeys = 0;
         keyState = 0;
      }

   }

   /**
    * Acts only when not paused; screen 10 keeps its sound paused because entering it paused sound.
    */
   protected final void onResume() {
      if (pauseState == 0) {
         if (screen != 10) {
            SoundManager.resumeSound();
         }

      }
   }

   private static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Flags the sprites selected by the box screen's mask, then counts them as the total for the
    * per-frame loading on screen 3.
    */
   private static void initProgress() {
      GameGraphics.markFlags(BoxGameScreen.inputMask, 4);
      progressPercent = 0;
      progressDone = 0;
      progressTotal = GameGraphics.countFlagged();
   }

   /**
    * Draws a label framed by sprite tiles: a left cap, middle tiles and a right cap. Text 37 wide
    * with tiles 8 wide gives (45 / 8) * 8 = 40 as the box width and centres the text 1 pixel in.
    */
   private static void paintLabel(Graphics graphics, byte[] text, int x, int y, int fontIndex, int spriteIndex, int anchor) {
      int textOffsetX = 0;
      Sprite frame = GameGraphics.sprites[spriteIndex];
      int textOffsetY = 0;
      if (text != null && frame != null) {
         int tileWidth = frame.getFrameWidth(0);
         int textWidth = GameGraphics.objects[fontIndex].textWidth(text);
         // box width rounded up to whole tiles
         int boxWidth = (textWidth + tileWidth) / tileWidth * tileWidth;
         textOffsetX = boxWidth - textWidth >> 1;
         int startOffset = -tileWidth;
         // Keeps the right cap on screen, and then keeps the left cap from starting before x = 0.
         if (x + boxWidth + tileWidth > screenWidth) {
            x = screenWidth - boxWidth - tileWidth - GameGraphics.layoutIds[9];
         }

         if (x - tileWidth < 0) {
            x = tileWidth;
         }

         frame.drawFrame(graphics, x + startOffset, y, 0, anchor);

         int offset;
         // Middle tiles start at offset 0 and stop at the box width; the final offset positions
         // the right cap.
         for(offset = startOffset + tileWidth; offset < boxWidth; offset += tileWidth) {
            frame.drawFrame(graphics, x + offset, y, 1, anchor);
         }

         frame.drawFrame(graphics, x + offset, y, 2, anchor);
         if (frame != null) {
            textOffsetY = (frame.getBoundsHeight() - GameGraphics.objects[fontIndex].lineHeight()) / 2 + GameGraphics.layoutIds[1];
         }
      }

      GameGraphics.objects[fontIndex].drawBytes(graphics, text, x + textOffsetX, y + textOffsetY, anchor, false);
   }

   private static void initAudio() {
      GameBase.setMode(2);
      soundSetting = 2;
      SoundManager.setSoundEnabled(true);
   }

   /**
    * Writes the default settings when no valid record exists, and always in demo mode.
    */
   private static void loadSettings() {
      if (!readSettings() || AppInfo.demoEnabled) {
         saveSettings();
      }

   }

   /**
    * Record 0 is valid only when its first byte is 20; the second byte holds the sound setting,
    * and above 0 turns sound on.
    */
   private static boolean readSettings() {
      byte[] record = GameBase.readRecord(0);
      if (record == null) {
         return false;
      } else if (record[0] != 20) {
         return false;
      } else {
         soundSetting = record[1];
         SoundManager.setSoundEnabled(soundSetting > 0);
         return true;
      }
   }

   /**
    * Writes a 37-byte record with only the marker and the sound byte filled in.
    */
   static void saveSettings() {
      byte[] record = new byte[37];
      record[0] = 20;
      record[1] = soundSetting;
      GameBase.writeRecord(0, record);
   }

   /**
    * Uses the low 16 bits of a random int as a fraction of max. For max 6 and bits 0x8000, 6 *
    * 32768 >> 16 = 3. The result stays in 0..max-1 while max * 65535 fits in an int.
    */
   public static int randomInt(int max) {
      return max * (random.nextInt() & 0xffff) >> 16;
   }

   /**
    * A fixed seed makes every later randomInt and nextRandom call repeat the same sequence.
    */
   public static void seedRandom(int seed) {
      random.setSeed(seed);
   }

   public static int nextRandom() {
      return random.nextInt();
   }

   /**
    * Loads the text data and the buy link for the given language index.
    */
   private static void loadLanguage(int language) {
      GameBase.loadData("/language", null, language);
      AppInfo.loadBuyUrl(language);
   }
}
