/*
 * Implements a MIDP game canvas whose own thread drives a numbered screen state machine. The
 * constructor loads the save store, the resource pack and shared tables into static holders, then
 * starts the thread as its last step. On each pass, run calls updateState, which has three phases:
 * it runs entry setup once when nextState differs from state, handles one polled key for the
 * current state, and on a non-zero result runs leave cleanup and stores the new target. The shared
 * stepResult lets paint draw the off-screen buffer only after a step that returned 0. Key
 * callbacks turn raw codes into actions, keep held-direction bits in KeyInput.head and queue keys
 * for the loop.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The soft-key bar, screen size and barY come from SoftKeyCanvas; the Runnable side is the frame
 * loop in run.
 */
public final class MainGameCanvas extends SoftKeyCanvas implements Runnable {
   /**
    * Setup order matters: the pack fills ResourceCache before initTypes and the sprite and table
    * lookups that read from it, and the thread starts last so run never sees unset statics.
    */
   public MainGameCanvas() {
      try {
         SaveStore.store = RecordStore.openRecordStore("c", true);

         // Empty records are appended until the store holds at least 21, so later reads of fixed
         // records find one. Any failure here is swallowed and startup goes on with whatever was
         // created.
         while(SaveStore.store.getNumRecords() < 21) {
            SaveStore.store.addRecord(null, 0, 0);
         }
      } catch (Exception ignored) {
      }

      SpriteCache.initCache();
      MathUtil.random = new Random();
      KeyInput.resetKeys();
      // cacheTypes is cleared on every construction, but cacheObjects is allocated only when
      // absent. Old objects stay in place, yet with their types back at 0 the pack loop below
      // overwrites them.
      ResourceCache.cacheTypes = new byte[320];
      if (ResourceCache.cacheObjects == null) {
         ResourceCache.cacheObjects = new Object[320];
      }

      // Resource pack: a header int, 321 offsets, then the data blocks in order.
      InputStream resourceStream;
      // Without the pack the whole load is skipped and the cache slots keep type 0.
      if ((resourceStream = App.instance.getClass().getResourceAsStream("p")) != null) {
         try {
            DataInputStream in;
            (in = new DataInputStream(resourceStream)).readInt();
            // 1284 bytes is the 321-entry offset table at 4 bytes each.
            byte[] header = ResourceCache.readFully(in, 1284);
            int[] offsets = new int[321];

            int index;
            for(index = 0; index < 321; ++index) {
               // Entry index starts at byte index * 4 of the header, so offset 320 lands at byte
               // 1280.
               offsets[index] = MathUtil.readInt(header, index << 2);
            }

            for(index = 0; index < 320; ++index) {
               int length;
               // Block i spans offsets[i] to offsets[i + 1], e.g. 100 and 160 give a 60-byte
               // block. A zero length means the entry has no data and nothing is read.
               if ((length = offsets[index + 1] - offsets[index]) > 0) {
                  // The block is read even when its slot is then left alone, which keeps the
                  // stream in step with the offset table.
                  byte[] data = ResourceCache.readFully(in, length);
                  if (ResourceCache.cacheTypes[index] == 0) {
                     // Type 1 marks a slot holding the raw bytes from the pack. Slots already
                     // typed by an earlier step are not replaced.
                     ResourceCache.cacheTypes[index] = 1;
                     ResourceCache.cacheObjects[index] = data;
                  }
               }
            }

            // An exception part way through leaves the blocks read so far in the cache and skips
            // the close.
            in.close();
         } catch (Exception ignored) {
         }
      }

      ResourceCache.initTypes();
      // The sound setting is the first byte of the saved header.
      SoundPlayer.soundOff = SaveStore.readHeader()[0];
      SpriteSheet statusIcons;
      // The gap and pads come from sprite 10's frames: the width of frame 0, the height of frame 0
      // above and of frame 1 below.
      StatusBar.iconGap = (statusIcons = SpriteCache.getSprite(10, 0)).frameWidth(0);
      StatusBar.topPad = statusIcons.frameHeight(0);
      StatusBar.bottomPad = statusIcons.frameHeight(1);
      // rowHeight is the text height plus 2 but never less than both pads together; e.g.
      // lineHeight 14 with pads 9 and 8 gives 16, raised to 17.
      if ((StatusBar.rowHeight = SpriteSheet.lineHeight + 2) < StatusBar.topPad + StatusBar.bottomPad) {
         StatusBar.rowHeight = StatusBar.topPad + StatusBar.bottomPad;
      }

      // These tables come from pack entries 314 to 319, so they depend on the load above.
      Player3.triggers = Player3.readInts(316);
      Player3.conditions = ResourceCache.take(317);
      Player3.anims = ResourceCache.take(314);
      Player3.nextAnims = ResourceCache.take(315);
      Player3.speeds = Player3.readInts(318);
      Player3.lifts = Player3.readInts(319);
      GameData.loadTables();
      StatsPanel.initRows();
      GameWorld.scratchPixel = new byte[4];
      GameWorld.viewWidth = SoftKeyCanvas.screenWidth;
      // The world view covers the screen above the soft-key bar.
      GameWorld.viewHeight = SoftKeyCanvas.barY;
      // The cull area is 64 px larger than the view in each direction.
      GameWorld.cullWidth = GameWorld.viewWidth + 64;
      GameWorld.cullHeight = GameWorld.viewHeight + 64;
      PartRegistry.registeredIds = new Vector();
      GameWorld.entities = new Vector();
      GameWorld.savedEntities = new Vector();
      GameWorld.actorTypes = new Vector();
      GameWorld.lookupTable = ResourceCache.load(308);
      PartSprite.frameOffsets = ResourceCache.load(310);
      TrailEffect.offsets = ResourceCache.load(309);
      // state starts at 0, so the first updateState sees a change and runs the entry for state 2.
      nextState = 2;
      // -1 keeps paint from drawing anything before the first step has run.
      stepResult = -1;
      gameBuffer = new SpriteSheet(SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY, false);
      (new Thread(this)).start();
   }

   /**
    * Sets the flag that ends the run loop after its current pass. The world is released only when
    * initialized, and the flag is cleared first, so a second call skips that release. A failure to
    * close the store is ignored.
    */
   public static synchronized void shutdown() {
      exitRequested = true;
      if (GameWorld.initialized) {
         GameWorld.initialized = false;
         GameWorld.releaseWorld();
      }

      try {
         SaveStore.store.closeRecordStore();
      } catch (Exception ignored) {
      }

   }

   /**
    * Runs one step of the state machine. It returns 0 when the state stays and a frame should be
    * painted, 1 after a transition (no frame this pass), and 2 after the app has been destroyed.
    */
   private synchronized int updateState() {
      // Entry setup runs only on the first step after nextState changes. scrollY is reset because
      // many states use it as a step counter, scroll offset or cursor.
      if (nextState != state) {
         TextUtil.scrollY = 0;
         switch (state = nextState) {
            case 1:
               DisplayReset.resetDisplay();
               break;
            case 2:
               Launcher.showSplash();
               break;
            case 4:
               ScreenReset.resetScreen();
               break;
            case 5:
               // Leaving the splash screens, the menu releases cache entries 0 to 3 and 202.
               ResourceCache.release(2);
               ResourceCache.release(3);
               ResourceCache.release(1);
               ResourceCache.release(0);
               ResourceCache.release(202);
               TextUtil.lines = TextUtil.splitMessage(1);
               // A saved game exists when record 2 is non-empty.
               HelpState.hasSavedGame = SaveStore.readRecord(2).length != 0;
               if (!HelpState.hasSavedGame) {
                  String[] trimmed = new String[5];
                  System.arraycopy(TextUtil.lines, 1, trimmed, 0, 5);
                  TextUtil.lines = trimmed;
               }

               TextUtil.dialogWidth = TextUtil.maxWidth(TextUtil.lines);
               TextUtil.postMessage(3, 4);
               // The menu draws the world behind its dialog, so the world is reset on entry.
               GameWorld.resetWorld();
               break;
            case 6:
               GameWorld.initWorld();
               break;
            case 7:
               GameData.rowIcons = new SpriteSheet[5];
               GameData.rowFrames = new int[5];

               for(int slot = 0; slot < 5; ++slot) {
                  // A slot with a score of 0 gets no icon and paint shows the empty label for it.
                  if (GameData.bestScores[slot] != 0) {
                     int tier;
                     // Walks down from tier 17 and stops at the first tier whose threshold the
                     // score reaches. Tier 0 is taken when none is reached, even if the score is
                     // below its threshold.
                     for(tier = 17; tier > 0 && GameData.bestScores[slot] < GameData.tierScores[tier]; --tier) {
                     }

                     GameData.rowIcons[slot] = SpriteCache.getSprite(GameData.tierSheets[tier], GameData.tierPalettes[tier]);
                     GameData.rowFrames[slot] = GameData.tierFrames[tier];
                     int spriteId = GameData.tierSheets[tier];
                     // The sheet is dropped from the cache right away, so only GameData.rowIcons
                     // holds it, and leaving state 7 frees it.
                     SpriteCache.spriteCache[spriteId] = null;
                  }
               }

               TextUtil.postMessage(0, 9);
               // 210 is the five rows at 42 px each drawn in paint. viewHeight is the space left
               // below the header.
               GameData.rowsHeight = 210;
               // The header is sprite 6's height plus 5 px.
               GameData.headerHeight = SpriteCache.getSprite(6, 0).height + 5;
               // When the rows do not fit, scrollOffset ranges from viewHeight - 210 up to 0.
               // Otherwise it centres them. Example: viewHeight 270 gives (270 - 210) / 2 = 30.
               if (!(GameData.scrollable = (GameData.viewHeight = SoftKeyCanvas.barY - GameData.headerHeight) < GameData.rowsHeight)) {
                  GameData.scrollOffset = (GameData.viewHeight - GameData.rowsHeight) / 2;
               } else {
                  GameData.scrollOffset = 0;
               }

               // The rows are drawn into this full-size buffer and then copied through a clip, so
               // rows scrolled under the header are hidden.
               GameData.rowBuffer = new SpriteSheet(SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY, true);
               break;
            case 8:
               TextLoader.buildOptionsMenu();
               if (!GameWorld.initialized) {
                  // When no game is running, the world behind the options dialog is reset first.
                  GameWorld.resetWorld();
               }
               break;
            case 9:
               HelpScreen.showHelp();
               break;
            case 10:
               TextUtil.lines = TextUtil.wrapMessage(24);
               TextUtil.postMessage(0, 9);
               break;
            case 11:
               TextUtil.lines = TextUtil.wrapMessage(19);
               TextUtil.postMessage(0, 9);
               break;
            case 12:
               // Messages 21 and 22 are joined and wrapped to the screen width minus 10 px.
               TextUtil.lines = TextUtil.wrapToWidth((new StringBuffer(String.valueOf(Strings.messages[21]))).append(Strings.messages[22]).toString(), SoftKeyCanvas.screenWidth - 10);
               TextUtil.postMessage(0, 9);
               break;
            case 13:
               SoundPlayer.stopPlayer();
               TextUtil.dialogWidth = TextUtil.maxWidth(TextUtil.lines = TextUtil.splitMessage(2));
               TextUtil.postMessage(3, 9);
               break;
            case 14:
               ScrollPanel.showPanel();
               break;
            case 15:
               // The sprite cache is emptied and a collection is requested before this dialog.
               SpriteCache.initCache();
               System.gc();
               System.out.println("gc2");
               String[] parts = TextUtil.splitMessage(2);
               (TextUtil.lines = new String[2])[0] = parts[0];
               TextUtil.lines[1] = parts[3];
               TextUtil.dialogWidth = TextUtil.maxWidth(TextUtil.lines);
               TextUtil.postMessage(3, 0);
               break;
            case 16:
               SpriteCache.initCache();
               TextUtil.postMessage(7, 0);
               StatsPanel.viewHeight = SpriteCache.getSprite(5, 0).height + 8;
               StatsPanel.totalsHeight = SpriteSheet.lineHeight + 2;
               // The totals line sits 6 px above the bar, and the scrolling content fills the
               // space between startY and 8 px above the totals. For example, barY 300 and
               // lineHeight 14 give totalsY 278; a 40 px sprite 5 gives startY 50 and
               // contentHeight 220.
               StatsPanel.totalsY = SoftKeyCanvas.barY - 6 - StatsPanel.totalsHeight;
               StatsPanel.startY = StatsPanel.viewHeight + 2;
               if (!(StatsPanel.scrollable = (StatsPanel.contentHeight = StatsPanel.totalsY - 8 - StatsPanel.startY) < StatsPanel.totalHeight)) {
                  // As in state 7, content that fits is centred, and taller content starts at
                  // offset 0 and scrolls.
                  StatsPanel.scrollOffset = (StatsPanel.contentHeight - StatsPanel.totalHeight) / 2;
               } else {
                  StatsPanel.scrollOffset = 0;
               }

               StatsPanel.buffer = new SpriteSheet(SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY, true);
               break;
            case 17:
               // The vector exists only while state 17 runs; its step handler calls releaseSheets
               // each pass until that returns a target.
               UnlockTracker.keptSheets = new Vector();
               break;
            case 18:
               SoundPlayer.stopPlayer();
               TextUtil.dialogWidth = TextUtil.maxWidth(TextUtil.lines = TextUtil.splitMessage(56));
               TextUtil.postMessage(3, 9);
               break;
            case 19:
               SoundPlayer.stopPlayer();
               if (StateController.subState == 2) {
                  // For sub-state 2 the bonus is taken from the first best score.
                  StateController.bonus = GameData.bestScores[0];
               }

               // Each request kind shows its own wrapped message. Kinds 1 to 5 share one
               // postMessage call, while kinds 6 and 7 pass other arguments.
               switch(RequestTask.kind) {
                  case 1:
                     TextUtil.lines = TextUtil.wrapMessage(60);
                     TextUtil.postMessage(7, 57);
                     break;
                  case 2:
                     TextUtil.lines = TextUtil.wrapMessage(61);
                     TextUtil.postMessage(7, 57);
                     break;
                  case 3:
                     TextUtil.lines = TextUtil.wrapMessage(62);
                     TextUtil.postMessage(7, 57);
                     break;
                  case 4:
                     TextUtil.lines = TextUtil.wrapMessage(63);
                     TextUtil.postMessage(7, 57);
                     break;
                  case 5:
                     TextUtil.lines = TextUtil.wrapMessage(64);
                     TextUtil.postMessage(7, 57);
                     break;
                  case 6:
                     TextUtil.lines = TextUtil.wrapMessage(65);
                     TextUtil.postMessage(58, 9);
                     break;
                  case 7:
                     TextUtil.lines = TextUtil.wrapMessage(66);
                     TextUtil.postMessage(59, 9);
               }
         }

         // Input is reinitialised once on entry, before the new state handles its first key.
         KeyInput.init();
      }

      int key = KeyInput.pollKey();
      int next;
      // Key 35 (the MIDP '#' key) toggles sound in every state, and that step never changes state.
      // Option 0 of state 8 queues this key to reach the same path.
      if (key == 35) {
         SoundPlayer.toggleSound();
         next = 0;
      } else {
         // The snapshot is taken before the state handlers, which read held keys through isHeld
         // and KeyInput.head.
         KeyInput.snapshotKeys();
         // The label lets state 8 leave its nested switch and skip the menu redraw that follows
         // it.
         handle:
         switch(state) {
            case 1:
               // The splash states advance after a fixed number of steps: 5 for states 1 and 2, 20
               // for state 4. At 100 ms or more per frame that is at least 0.5 s and 2 s.
               next = ++TextUtil.scrollY == 5 ? 2 : 0;
               break;
            case 2:
               next = ++TextUtil.scrollY == 5 ? 4 : 0;
               break;
            case 4:
               next = ++TextUtil.scrollY == 20 ? 5 : 0;
               break;
            case 5:
               // Without a saved game the first menu entry is hidden, so shift the choice.
               int choice = HelpState.hasSavedGame ? HelpState.cursor : HelpState.cursor + 1;

               switch(key) {
                  // Back from the main menu gives -1, which ends the app below.
                  case -70000:
                     next = -1;
                     break;
                  // 1, 6 and 8 are the MIDP game actions UP, DOWN and FIRE, as produced by
                  // toGameAction.
                  case 1:
                     if (HelpState.cursor > 0) {
                        --HelpState.cursor;
                     }

                     next = 0;
                     break;
                  case 6:
                     if (HelpState.cursor < TextUtil.lines.length - 1) {
                        ++HelpState.cursor;
                     }

                     next = 0;
                     break;
                  case 8:
                     // With a save there are 6 lines, the cursor runs 0 to 5 and choice equals it.
                     // Without a save the cursor runs 0 to 4 and choice 1 to 5, so cursor 0 starts
                     // at state 9.
                     switch(choice) {
                        case 0:
                           next = 17;
                           break;
                        case 1:
                           next = 9;
                           break;
                        case 2:
                           // The menu's request entry opens state 19 with kind 6 and variant 7, so
                           // paint titles it with message 74.
                           RequestTask.pending = true;
                           RequestTask.kind = 6;
                           StateController.subState = 2;
                           ScreenState.variant = 7;
                           next = 19;
                           break;
                        case 3:
                           next = 10;
                           break;
                        case 4:
                           next = 8;
                           break;
                        default:
                           // Choice 5, the last menu line in both layouts, exits the app.
                           next = -1;
                     }
                     break;
                  default:
                     next = 0;
               }
               break;
            case 6:
               // During play the world's frame function picks the next state itself.
               next = GameWorld.runFrame(key);
               break;
            case 7:
               if (GameData.scrollable) {
                  if (KeyInput.isHeld(6)) {
                     // Scrolling moves 7 px per step while the key is held. The offset stays
                     // between viewHeight - 210 and 0; e.g. viewHeight 150 allows offsets down to
                     // -60.
                     GameData.scrollOffset -= 7;
                     if (GameData.scrollOffset < GameData.viewHeight - GameData.rowsHeight) {
                        GameData.scrollOffset = GameData.viewHeight - GameData.rowsHeight;
                     }
                  }

                  if (KeyInput.isHeld(1)) {
                     GameData.scrollOffset += 7;
                     if (GameData.scrollOffset > 0) {
                        GameData.scrollOffset = 0;
                     }
                  }
               }

               next = key == -70000 ? 5 : 0;
               break;
            case 8:
               // The cursor is read before the key moves it, so FIRE acts on the line that was
               // highlighted and the redraw below uses that earlier position.
               int selected = TextLoader.optionsCursor;
               switch(key) {
                  case -70000:
                     // Back goes to the pause menu during a game, otherwise to the main menu.
                     next = GameWorld.initialized ? 13 : 5;
                     break handle;
                  case 1:
                     if (TextLoader.optionsCursor > 0) {
                        --TextLoader.optionsCursor;
                     }
                     break;
                  case 6:
                     if (TextLoader.optionsCursor < TextUtil.lines.length - 1) {
                        ++TextLoader.optionsCursor;
                     }
                     break;
                  case 8:
                     switch(selected) {
                        case 0:
                           // Queuing 35 makes the next step toggle sound through the shared '#'
                           // path, and this step still falls through to rebuild the menu.
                           KeyInput.queueKey(35);
                           break;
                        case 1:
                           next = 11;
                           break handle;
                        case 2:
                           next = 12;
                           break handle;
                     }
               }

               // Every key that does not leave the options menu rebuilds it, so the menu shows the
               // current settings.
               TextUtil.postMessage(selected == 0 ? 18 : 3, 9);
               TextLoader.buildOptionsMenu();
               next = 0;
               break;
            case 9:
               // -70003 is the key that showNotify and hideNotify queue.
               if (key == -70003) {
                  next = 5;
                  break;
               }

               // FIRE skips the rest of the text: the slots are cleared and state 17 follows, just
               // as at the end of the scroll.
               if (key == 8) {
                  SaveStore.clearSlots();
                  next = 17;
                  break;
               }

               if (key == -70000) {
                  next = 5;
                  break;
               }

               // Bit 4 is held UP and bit 8 held DOWN (see keyPressed). They move 4 px per step;
               // with neither held the text scrolls itself 1 px per step.
               if ((KeyInput.head & 4) != 0) {
                  TextUtil.scrollY -= 4;
               } else if ((KeyInput.head & 8) != 0) {
                  TextUtil.scrollY += 4;
               } else {
                  ++TextUtil.scrollY;
               }

               if (TextUtil.scrollY < 0) {
                  TextUtil.scrollY = 0;
               }

               // Scrolling past the full text height ends the page; e.g. 30 lines at 14 px end
               // after 420 px, about 42 s of auto-scroll at 100 ms per frame.
               if (TextUtil.scrollY > TextUtil.lines.length * SpriteSheet.lineHeight) {
                  SaveStore.clearSlots();
                  next = 17;
                  break;
               }

               next = 0;
               break;
            case 10: {
               if (key == -70000) {
                  next = 5;
                  break;
               }

               if ((KeyInput.head & 4) != 0) {
                  TextUtil.scrollY -= 4;
               } else if ((KeyInput.head & 8) != 0) {
                  TextUtil.scrollY += 4;
               }

               // The limit is the text height minus the visible height (barY less one title line
               // and 10 px). For example, 40 lines at 14 px and barY 300 give 560 - 276 = 284.
               int maxScroll = TextUtil.lines.length * SpriteSheet.lineHeight - (SoftKeyCanvas.barY - SpriteSheet.lineHeight - 10);
               if (TextUtil.scrollY > maxScroll) {
                  TextUtil.scrollY = maxScroll;
               }

               // This clamp comes after the upper one, so text shorter than the view, whose limit
               // is negative, stays at 0.
               if (TextUtil.scrollY < 0) {
                  TextUtil.scrollY = 0;
               }

               next = 0;
               break;
            }
            // Works like state 9 without the skip and the slot reset: back or scrolling past the
            // end returns to the options menu.
            case 11:
               if (key == -70000) {
                  next = 8;
                  break;
               }

               if ((KeyInput.head & 4) != 0) {
                  TextUtil.scrollY -= 4;
               } else if ((KeyInput.head & 8) != 0) {
                  TextUtil.scrollY += 4;
               } else {
                  ++TextUtil.scrollY;
               }

               // The end test comes before the clamp to 0, so holding UP at the top cannot end the
               // page.
               if (TextUtil.scrollY > TextUtil.lines.length * SpriteSheet.lineHeight) {
                  next = 8;
                  break;
               }

               if (TextUtil.scrollY < 0) {
                  TextUtil.scrollY = 0;
               }

               next = 0;
               break;
            // The same manual-scroll page as state 10, but it returns to the options menu.
            case 12: {
               if (key == -70000) {
                  next = 8;
                  break;
               }

               if ((KeyInput.head & 4) != 0) {
                  TextUtil.scrollY -= 4;
               } else if ((KeyInput.head & 8) != 0) {
                  TextUtil.scrollY += 4;
               }

               int maxScroll = TextUtil.lines.length * SpriteSheet.lineHeight - (SoftKeyCanvas.barY - SpriteSheet.lineHeight - 10);
               if (TextUtil.scrollY > maxScroll) {
                  TextUtil.scrollY = maxScroll;
               }

               if (TextUtil.scrollY < 0) {
                  TextUtil.scrollY = 0;
               }

               next = 0;
               break;
            }
            case 13:
               switch(key) {
                  case -70000:
                     next = 6;
                     break;
                  case 1:
                     // The pause cursor is kept between 0 and the last dialog line.
                     if (GameSettings.pauseCursor > 0) {
                        --GameSettings.pauseCursor;
                     }

                     next = 0;
                     break;
                  case 6:
                     if (GameSettings.pauseCursor < TextUtil.lines.length - 1) {
                        ++GameSettings.pauseCursor;
                     }

                     next = 0;
                     break;
                  case 8:
                     switch(GameSettings.pauseCursor) {
                        case 0:
                           next = 6;
                           break;
                        case 1:
                           next = 14;
                           break;
                        case 2:
                           next = 8;
                           break;
                        case 3:
                           GameWorld.initialized = false;
                           GameWorld.releaseWorld();
                           next = 5;
                           break;
                        default:
                           next = 6;
                     }
                     break;
                  default:
                     next = 0;
               }
               break;
            case 14:
               if (ScrollPanel.scrollable) {
                  if (KeyInput.isHeld(6)) {
                     ScrollPanel.scrollOffset -= 7;
                     // The panel offset stays between barY - contentHeight and 0, moving 7 px per
                     // held step.
                     if (ScrollPanel.scrollOffset < SoftKeyCanvas.barY - ScrollPanel.contentHeight) {
                        ScrollPanel.scrollOffset = SoftKeyCanvas.barY - ScrollPanel.contentHeight;
                     }
                  }

                  if (KeyInput.isHeld(1)) {
                     ScrollPanel.scrollOffset += 7;
                     if (ScrollPanel.scrollOffset > 0) {
                        ScrollPanel.scrollOffset = 0;
                     }
                  }
               }

               next = key == -70000 ? 13 : 0;
               break;
            case 15:
               switch(key) {
                  case 1:
                     if (TextUtil.scrollY > 0) {
                        --TextUtil.scrollY;
                     }

                     next = 0;
                     break;
                  case 6:
                     // Here scrollY is the cursor of the two-line dialog, limited to 0 and
                     // lines.length - 1.
                     if (TextUtil.scrollY < TextUtil.lines.length - 1) {
                        ++TextUtil.scrollY;
                     }

                     next = 0;
                     break;
                  case 8:
                     next = TextUtil.scrollY == 0 ? 6 : 5;
                     break;
                  default:
                     next = 0;
               }
               break;
            case 16:
               if (StatsPanel.scrollable) {
                  if (KeyInput.isHeld(6)) {
                     StatsPanel.scrollOffset -= 7;
                     if (StatsPanel.scrollOffset < StatsPanel.contentHeight - StatsPanel.totalHeight) {
                        StatsPanel.scrollOffset = StatsPanel.contentHeight - StatsPanel.totalHeight;
                     }
                  }

                  if (KeyInput.isHeld(1)) {
                     StatsPanel.scrollOffset += 7;
                     if (StatsPanel.scrollOffset > 0) {
                        StatsPanel.scrollOffset = 0;
                     }
                  }
               }

               // FIRE moves on from the breakdown to the best-score table.
               next = key == 8 ? 7 : 0;
               break;
            case 17:
               next = UnlockTracker.releaseSheets();
               break;
            case 18:
               switch(key) {
                  case -70000:
                     // Leaving this list always returns to the pause menu with its cursor on the
                     // first line.
                     GameSettings.pauseCursor = 0;
                     next = 13;
                     break;
                  case 1:
                     if (ScreenState.cursor > 0) {
                        --ScreenState.cursor;
                     }

                     next = 0;
                     break;
                  case 6:
                     if (ScreenState.cursor < TextUtil.lines.length - 1) {
                        ++ScreenState.cursor;
                     }

                     next = 0;
                     break;
                  case 8:
                     // Items 2, 3 and 4 share request kind 3 and differ only in variant, which
                     // picks the title shown in state 19.
                     switch(ScreenState.cursor) {
                        case 0:
                           RequestTask.kind = 1;
                           ScreenState.variant = 0;
                           RequestTask.pending = true;
                           next = 19;
                           break;
                        case 1:
                           RequestTask.kind = 2;
                           ScreenState.variant = 1;
                           RequestTask.pending = true;
                           next = 19;
                           break;
                        case 2:
                           RequestTask.kind = 3;
                           ScreenState.variant = 2;
                           RequestTask.pending = true;
                           next = 19;
                           break;
                        case 3:
                           RequestTask.kind = 3;
                           ScreenState.variant = 3;
                           RequestTask.pending = true;
                           next = 19;
                           break;
                        case 4:
                           RequestTask.kind = 3;
                           ScreenState.variant = 4;
                           RequestTask.pending = true;
                           next = 19;
                           break;
                        case 5:
                           RequestTask.kind = 4;
                           ScreenState.variant = 5;
                           RequestTask.pending = true;
                           next = 19;
                           break;
                        default:
                           GameSettings.pauseCursor = 0;
                           next = 13;
                     }
                     break;
                  // Number keys 49 to 54 (MIDP '1' to '6') choose items 0 to 5 directly. This
                  // works because toGameAction passes digit codes through unchanged.
                  case 49:
                     RequestTask.kind = 1;
                     ScreenState.variant = 0;
                     RequestTask.pending = true;
                     next = 19;
                     break;
                  case 50:
                     RequestTask.kind = 2;
                     ScreenState.variant = 1;
                     RequestTask.pending = true;
                     next = 19;
                     break;
                  case 51:
                     RequestTask.kind = 3;
                     ScreenState.variant = 2;
                     RequestTask.pending = true;
                     next = 19;
                     break;
                  case 52:
                     RequestTask.kind = 3;
                     ScreenState.variant = 3;
                     RequestTask.pending = true;
                     next = 19;
                     break;
                  case 53:
                     RequestTask.kind = 3;
                     ScreenState.variant = 4;
                     RequestTask.pending = true;
                     next = 19;
                     break;
                  case 54:
                     RequestTask.kind = 4;
                     ScreenState.variant = 5;
                     RequestTask.pending = true;
                     next = 19;
                     break;
                  default:
                     next = 0;
               }
               break;
            case 19:
               next = StateController.update(key);
               break;
            default:
               next = 0;
         }
      }

      // With no transition the step is done and run will paint a frame.
      if (next == 0) {
         return 0;
      } else {
         // Leave cleanup runs for the state being left, since state still holds it here.
         switch(state) {
            case 1:
               // Each splash frees the sprite slot it used.
               SpriteCache.spriteCache[2] = null;
               break;
            case 2:
               SpriteCache.spriteCache[3] = null;
               break;
            case 4:
               SpriteCache.spriteCache[0] = null;
               break;
            case 5:
               // The menu world is saved and its state dropped on every exit from the main menu,
               // and sound is stopped.
               GameWorld.saveWorld();
               GameWorld.state = null;
               SoundPlayer.stopPlayer();
               break;
            case 6:
               // The world is released whenever play is left, including for the pause menu; coming
               // back to state 6 rebuilds it through initWorld.
               GameWorld.releaseWorld();
               break;
            case 7:
               GameData.rowBuffer = null;
               GameData.rowIcons = null;
               GameData.rowFrames = null;
               // The row buffers exist only while state 7 runs and are dropped here.
               GameData.startCount = 5;
               break;
            case 8:
               if (!GameWorld.initialized) {
                  // Only the world created for the options background when no game was running is
                  // saved and dropped.
                  GameWorld.saveWorld();
                  GameWorld.state = null;
               }
               break;
            case 14:
               ScrollPanel.buffer = null;
               break;
            case 16:
               StatsPanel.buffer = null;
               break;
            case 17:
               UnlockTracker.keptSheets = null;
               break;
            default:
               break;
         }

         // Every entry that needs text sets its own lines, so clearing them here keeps one
         // screen's text from leaking into the next.
         TextUtil.lines = null;
         KeyInput.init();
         // The next step sees nextState != state and runs the new state's entry.
         nextState = next;
         if (next == -1) {
            try {
               // A -1 target ends the MIDlet; failures are ignored and 2 is still returned so run
               // stops.
               App.instance.destroyApp(true);
               App.instance.notifyDestroyed();
            } catch (Exception ignored) {
            }

            return 2;
         } else {
            return 1;
         }
      }
   }

   /**
    * Loops until shutdown sets exitRequested or a step returns 2. A step that returns 1 is
    * followed at once by the next pass, which runs the new state's entry without painting or
    * waiting.
    */
   public final void run() {
      do {
         if (this.isShown()) {
            // stepResult is shared with paint: 0 tells paint that a new frame is ready.
            if ((stepResult = this.updateState()) == 0) {
               this.repaint();
               long now;
               long elapsed;
               // Keep frames at least 100 ms apart.
               if ((elapsed = (now = System.currentTimeMillis()) - MathUtil.lastFrameTime) < 100L && elapsed >= 0L) {
                  try {
                     Thread.sleep(100L - elapsed);
                  } catch (Exception ignored) {
                  }

                  MathUtil.lastFrameTime = System.currentTimeMillis();
               } else {
                  MathUtil.lastFrameTime = now;
               }

               // serviceRepaints waits for the pending paint, so each frame is drawn before the
               // next step changes state.
               this.serviceRepaints();
            } else if (2 == stepResult) {
               break;
            }
         } else {
            Thread.yield();

            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            Thread.yield();
         }
      } while(!exitRequested);

   }

   /**
    * Known codes pass through unchanged: -70000, the UP, LEFT, RIGHT and DOWN action values 1, 2,
    * 5 and 6, '#' (35), '*' (42) and digits 48 to 57. Digits therefore arrive as digits, not as
    * the actions getGameAction might give them.
    */
   private int toGameAction(int keyCode) {
      switch(keyCode) {
         case -70000:
         case 1:
         case 2:
         case 5:
         case 6:
         case 35:
         case 42:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            return keyCode;
         default:
            // Soft keys: 22/-22 select, 21/-21 back.
            if (keyCode != 22 && keyCode != -22) {
               if (keyCode == 21 || keyCode == -21) {
                  return -70000;
               }
            } else {
               return 8;
            }

            // Any other code is mapped by the platform to a game action, which may be 0 for keys
            // without one.
            return this.getGameAction(keyCode);
      }
   }

   /**
    * Updates held-key bits, then queues the converted code for updateState to poll.
    */
   public final void keyPressed(int keyCode) {
      try {
         keyCode = this.toGameAction(keyCode);
         switch(keyCode) {
            case 1:
               // Pressing a direction sets its bit and clears the opposite one: -9 clears bit 8,
               // so UP and DOWN are never both held. LEFT (1) and RIGHT (2) work the same way, and
               // FIRE sets bit 16.
               KeyInput.head = (KeyInput.head |= 4) & -9;
               break;
            case 2:
               KeyInput.head = (KeyInput.head |= 1) & -3;
               break;
            case 5:
               KeyInput.head = (KeyInput.head |= 2) & -2;
               break;
            case 6:
               KeyInput.head = (KeyInput.head |= 8) & -5;
               break;
            case 8:
               KeyInput.head |= 16;
         }

         KeyInput.queueKey(keyCode);
      } catch (Exception ignored) {
      }
   }

   /**
    * Clears the held bit for the released key, then clears its pendingKeys flag.
    */
   public final void keyReleased(int keyCode) {
      try {
         keyCode = this.toGameAction(keyCode);
         switch(keyCode) {
            case 1:
               // The masks -5, -2, -3, -9 and -17 each clear one bit (4, 1, 2, 8 and 16).
               KeyInput.head &= -5;
               break;
            case 2:
               KeyInput.head &= -2;
               break;
            case 5:
               KeyInput.head &= -3;
               break;
            case 6:
               KeyInput.head &= -9;
               break;
            case 8:
               KeyInput.head &= -17;
         }

         try {
            // Digits share flags with directions: '2' and UP both use index 1, '4' and LEFT 0, '6'
            // and RIGHT 2, '8' and DOWN 3, '5' and FIRE 11. Releasing either key of a pair clears
            // the shared flag.
            switch(keyCode) {
               case -70003:
                  KeyInput.pendingKeys[13] = false;
                  break;
               case -70000:
                  KeyInput.pendingKeys[12] = false;
                  break;
               case 1:
                  KeyInput.pendingKeys[1] = false;
                  break;
               case 2:
                  KeyInput.pendingKeys[0] = false;
                  break;
               case 5:
                  KeyInput.pendingKeys[2] = false;
                  break;
               case 6:
                  KeyInput.pendingKeys[3] = false;
                  break;
               case 8:
                  KeyInput.pendingKeys[11] = false;
                  break;
               case 35:
                  KeyInput.pendingKeys[9] = false;
                  break;
               case 42:
                  KeyInput.pendingKeys[10] = false;
                  break;
               case 48:
                  KeyInput.pendingKeys[4] = false;
                  break;
               case 49:
                  KeyInput.pendingKeys[5] = false;
                  break;
               case 50:
                  KeyInput.pendingKeys[1] = false;
                  break;
               case 51:
                  KeyInput.pendingKeys[6] = false;
                  break;
               case 52:
                  KeyInput.pendingKeys[0] = false;
                  break;
               case 53:
                  KeyInput.pendingKeys[11] = false;
                  break;
               case 54:
                  KeyInput.pendingKeys[2] = false;
                  break;
               case 55:
                  KeyInput.pendingKeys[7] = false;
                  break;
               case 56:
                  KeyInput.pendingKeys[3] = false;
                  break;
               case 57:
                  KeyInput.pendingKeys[8] = false;
            }
         } catch (Exception ignored) {
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Input is reset when the canvas is shown again. During play, -70003 is queued for the game's
    * frame function to handle.
    */
   public final void showNotify() {
      KeyInput.init();
      if (state == 6) {
         KeyInput.queueKey(-70003);
      }

   }

   /**
    * Hiding the canvas resets input the same way and, during play, queues the same -70003 key.
    */
   public final void hideNotify() {
      KeyInput.init();
      if (state == 6) {
         KeyInput.queueKey(-70003);
      }

   }

   /**
    * Draws only when the last step returned 0, then sets stepResult to -1, so another paint for
    * the same step draws nothing.
    */
   public final synchronized void paint(Graphics graphics) {
      if (stepResult == 0) {
         stepResult = -1;
         gameBuffer.attachGraphics(graphics);
         SpriteSheet buffer = gameBuffer;
         switch(state) {
            case 1: {
               buffer.clearWhite();

               Image logo;
               try {
                  // The logo is loaded on every paint; if loading fails, null is passed to
                  // drawImageAt.
                  logo = Image.createImage("/Logo1.png");
               } catch (Exception e) {
                  logo = null;
               }

               buffer.drawImageAt(logo, 16, 32);
               break;
            }
            case 2: {
               buffer.clearWhite();

               Image logo;
               try {
                  logo = Image.createImage("/Logo2.png");
               } catch (Exception e) {
                  logo = null;
               }

               buffer.drawImageAt(logo, 23, 70);
               break;
            }
            case 4: {
               Image title = null;

               try {
                  title = Image.createImage("/title.png");
               } catch (Exception ignored) {
               }

               buffer.clearBlack();
               // Sprite 0 is anchored at its bottom centre on barY, under the title image drawn at
               // the top left.
               buffer.drawSheet(SpriteCache.getSprite(0, 0), SoftKeyCanvas.centerX, SoftKeyCanvas.barY, Graphics.HCENTER | Graphics.BOTTOM);
               buffer.drawImageAt(title, 0, 0);
               break;
            }
            case 5:
               GameWorld.render(buffer);
               // Menu dialogs draw over the world, and each takes its cursor from its own holder:
               // HelpState, TextLoader, GameSettings or ScreenState.
               TextUtil.drawDialog(buffer, TextUtil.lines, HelpState.cursor);
               break;
            case 6:
               GameWorld.render(buffer);
               break;
            case 7: {
               buffer.graphics.setClip(0, 0, buffer.width, buffer.height);
               // 41183 (0x00A0DF) fills both the screen buffer and the row buffer before the rows
               // are drawn.
               buffer.graphics.setColor(41183);
               buffer.graphics.fillRect(0, 0, SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY);
               GameData.rowBuffer.graphics.setClip(0, 0, SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY);
               GameData.rowBuffer.graphics.setColor(41183);
               GameData.rowBuffer.graphics.fillRect(0, 0, SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY);
               buffer.graphics.setClip(0, 0, buffer.width, buffer.height);
               if (GameData.scrollable) {
                  // The arrows appear only when rows are hidden above (offset below 0) or below
                  // (offset beyond viewHeight - rowsHeight).
                  if (GameData.scrollOffset < 0) {
                     buffer.drawUpArrow(SoftKeyCanvas.screenWidth - 9, GameData.headerHeight / 2 - 5, 16776960);
                  }

                  if (GameData.scrollOffset > GameData.viewHeight - GameData.rowsHeight) {
                     buffer.drawDownArrow(SoftKeyCanvas.screenWidth - 9, GameData.headerHeight / 2 + 5, 16776960);
                  }
               }

               // Rows begin below the header, shifted by the scroll offset, and are 42 px apart,
               // each with a 40 px frame. For example, headerHeight 30 and offset -60 put row 0 at
               // y -30, where the clip hides it.
               int rowY = GameData.headerHeight + GameData.scrollOffset;
               int rowWidth = SoftKeyCanvas.screenWidth - 4;

               for(int row = 0; row < 5; ++row) {
                  GameData.rowBuffer.graphics.setColor(16776960);
                  GameData.rowBuffer.graphics.drawRect(2, rowY, rowWidth - 1, 39);
                  GameData.rowBuffer.drawGradientBar(3, rowY + 1, rowWidth - 2, 38, true, true, 22911, 41183);
                  SpriteSheet icon;
                  if ((icon = GameData.rowIcons[row]) != null) {
                     int frame = GameData.rowFrames[row];
                     // The icon is centred on x 24 and on the row's middle (rowY + 20), adjusted
                     // by the frame's own offsets.
                     GameData.rowBuffer.drawFrame(GameData.rowIcons[row], 24 - icon.frameWidth(frame) / 2 + icon.frameOffsetX(frame), rowY + 20 - icon.frameHeight(frame) / 2 + icon.frameOffsetY(frame), frame, 0);
                     String value;
                     // The score is right-aligned so that it ends at x rowWidth.
                     GameData.rowBuffer.drawTextAt(value = (new StringBuffer()).append(GameData.bestScores[row]).toString(), 2 + rowWidth - 2 - SpriteSheet.font.stringWidth(value), rowY + 20 - SpriteSheet.lineHeight / 2, 16777215);
                  } else {
                     String emptyLabel;
                     // Slots without an icon show message 28 centred in the row.
                     GameData.rowBuffer.drawTextAt(emptyLabel = Strings.messages[28], 2 + rowWidth / 2 - SpriteSheet.font.stringWidth(emptyLabel) / 2, rowY + 20 - SpriteSheet.lineHeight / 2, 16777215);
                  }

                  rowY += 42;
               }

               // Only the band between the header and the bar shows the row buffer, copied whole
               // at 0, 0.
               buffer.setClipRect(0, GameData.headerHeight, SoftKeyCanvas.screenWidth, GameData.viewHeight);
               buffer.graphics.drawImage(GameData.rowBuffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 8:
               GameWorld.render(buffer);
               TextUtil.drawDialog(buffer, TextUtil.lines, TextLoader.optionsCursor);
               break;
            case 9:
               HelpScreen.paintHelp(buffer);
               break;
            case 10:
               // The last argument is the same scroll limit that the state 10 step handler uses.
               buffer.drawListBox(Strings.messages[25], TextUtil.lines, TextUtil.scrollY, TextUtil.lines.length * SpriteSheet.lineHeight - (SoftKeyCanvas.barY - SpriteSheet.lineHeight - 10));
               break;
            case 11:
               buffer.drawListBox(Strings.messages[20], TextUtil.lines, TextUtil.scrollY, 65535);
               break;
            case 12:
               buffer.drawListBox(Strings.messages[23], TextUtil.lines, TextUtil.scrollY, TextUtil.lines.length * SpriteSheet.lineHeight - (SoftKeyCanvas.barY - SpriteSheet.lineHeight - 10));
               break;
            case 13:
               GameWorld.render(buffer);
               TextUtil.drawDialog(buffer, TextUtil.lines, GameSettings.pauseCursor);
               break;
            case 14:
               ScrollPanel.render(buffer);
               break;
            case 15:
               buffer.clearBlack();
               TextUtil.drawDialog(buffer, TextUtil.lines, TextUtil.scrollY);
               break;
            case 16:
               StatsPanel.paintBreakdown(buffer);
               break;
            case 17:
               buffer.drawLabelBox(Strings.messages[50], SoftKeyCanvas.centerX, SoftKeyCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
               break;
            case 18:
               GameWorld.render(buffer);
               TextUtil.drawDialog(buffer, TextUtil.lines, ScreenState.cursor);
               break;
            case 19:
               // The title is message 67 plus the variant: 67 to 72 from the state 18 list, and 74
               // from the main menu.
               buffer.drawListBox(Strings.messages[67 + ScreenState.variant], TextUtil.lines, TextUtil.scrollY, TextUtil.lines.length * SpriteSheet.lineHeight - (SoftKeyCanvas.barY - SpriteSheet.lineHeight - 10));
               break;
            default:
               break;
         }

         // The soft-key bar is drawn after the screen's content, so it stays on top.
         this.paintBar(buffer);
         // The timer counts down one per painted frame. While it runs, message 51 + soundOff is
         // shown, so the text follows the current sound setting.
         if (SoundPlayer.pauseTimer > 0) {
            --SoundPlayer.pauseTimer;
            buffer.drawLabelBox(Strings.messages[51 + SoundPlayer.soundOff], SoftKeyCanvas.centerX, SoftKeyCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }

   /**
    * Holds -1 when there is nothing to paint, otherwise the last result of updateState (0, 1 or
    * 2).
    */
   private static int stepResult;
   /**
    * The state whose step runs now; it stays at 0 until the first entry.
    */
   public static int state;
   /**
    * The target that updateState compares against state to decide whether to run an entry; -1
    * means exit.
    */
   private static int nextState;
   /**
    * The off-screen target for every state's drawing, sized to the area above the soft-key bar.
    */
   private static SpriteSheet gameBuffer;
   /**
    * Set by shutdown and checked by run after each pass.
    */
   private static boolean exitRequested;
}
