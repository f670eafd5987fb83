/*
 * Runs a tile-based platform game in a 96×65 pixel view. update advances a small state machine
 * (loading, play, dying, message) in steps of at least 20 ms, and paintScreen draws the map,
 * enemies, pickups and dialog boxes centred on the canvas. loadLevel reads level data from
 * level.bin into packed short and byte arrays, whose records are walked with fixed or header-given
 * strides. Pickups, owned yoyos and progress survive room changes and are saved to a record store.
 * Key handlers mostly set bit flags and derived directions, which updatePlayer and the enemy
 * updaters read. Positions are fixed point in sixteenths of a pixel, and tiles are 11×10 pixels.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class YoyoGame extends MenuScreen {
   /**
    * Reported by isGameOver; set when the death timer runs out or when the defeated-boss sequence
    * finishes.
    */
   private boolean ended = false;
   /**
    * Reported by isRunning; stopGame keeps it true once room is past 0, and loadProgress sets it
    * when saved progress exists.
    */
   private boolean running;
   /**
    * When set, continueGame reloads the current room with full lives; startGame and that reload
    * clear it.
    */
   private boolean needsRestart = true;
   private TileMap map;
   private PhysicsWorld physics;
   /**
    * Level and state that the loading state applies on its next step; startLevel sets them
    * together.
    */
   private int pendingLevel;
   private int pendingState;
   /**
    * Tile bitmaps cut from tiles.png on the first load and kept across rooms until
    * releaseResources drops them.
    */
   private Image[] tileImages;
   private Image targetImage;
   private Image spriteImage;
   private Image playerImage;
   private Image batImage;
   private Image stoneImage;
   private Image golemImage;
   private Image largeGolemImage;
   private Image friendImage;
   private Image wormImage;
   private Image yoyoImage;
   private Image dialogYozoImage;
   private Image dialogFriendImage;
   private Image dialogGolemImage;
   /**
    * Index of the room in level.bin being played; 0 is the first room and also the value
    * storeProgress treats as having no progress to resume.
    */
   private int room;
   /**
    * Milliseconds gathered since the last simulated step; update only steps once this reaches 20.
    */
   private int frameTime;
   /**
    * Left edge of the player box in sixteenths of a pixel, while playerY is its bottom edge; the
    * box is 160 by 272 units, which is 10 by 17 pixels.
    */
   private int playerX;
   private int playerY;
   /**
    * Tile where the player appears on the next load, copied from a door record; -1 means the start
    * tile stored with the level is used.
    */
   private byte spawnX;
   private byte spawnY;
   /**
    * Yoyo position and its current target, in the same fixed-point units as the player.
    */
   private int yoyoX;
   private int yoyoY;
   private int yoyoTargetX;
   private int yoyoTargetY;
   /**
    * Units the yoyo moves per step along its longer axis; updateYoyo gives the shorter axis a
    * proportional share.
    */
   private int yoyoSpeed;
   private int yoyoDelay;
   /**
    * 0 while held, 1 flying out, 2 returning; enemies and switches only react while it is out or,
    * for switches, returning.
    */
   private int yoyoState;
   /**
    * Travel left on an outbound throw; each step subtracts the distance moved, and going negative
    * turns the yoyo back.
    */
   private int yoyoRange;
   /**
    * What aimYoyo locked on to: 0 nothing, 1 switch, 2 bat, 3 stone, 4 golem, 5 boss; targetIndex
    * is the start of that record in the matching array.
    */
   private int targetType;
   private int targetIndex;
   /**
    * Selected yoyo kind. Kind 1 boosts jumps and kind 2 allows the climb actions, and throwing
    * with either switches back to kind 0.
    */
   private int yoyoType;
   /**
    * One flag per yoyo kind; startGame sets only index 0, and the star and pound keys skip kinds
    * whose flag is clear.
    */
   private boolean[] ownedYoyos;
   /**
    * Damage each yoyo hit does, starting at 1; the HUD shows yoyoPower - 1 markers.
    */
   private int yoyoPower;
   /**
    * One-shot flags set on key press and cleared by updatePlayer, unlike the held bits in keys.
    */
   private boolean firePressed;
   private boolean downPressed;
   /**
    * Player vertical speed in units per step; a jump can only start while it is zero, and each
    * step's move is clamped to maxFallSpeed before scaling.
    */
   private int velocityY;
   private int jumpSpeed;
   private int maxFallSpeed;
   /**
    * Counts up while a jump rises and down while it falls; reaching zero again ends the jump
    * action.
    */
   private int airTime;
   /**
    * Player sprite cell. Values below 5 face left and 5 to 9 face right, and several methods use
    * this as the facing test.
    */
   private int playerFrame;
   private int walkSpeed;
   private int golemSpeed;
   private int stoneSpeed;
   private int climbSpeed;
   private int batSpeed;
   private int gravity;
   private int yoyoMaxSpeed;
   private int dropMinSpeed;
   private int dropSpeedRange;
   /**
    * Milliseconds spent in the dying state; the game ends once it passes 3000.
    */
   private int deathTime;
   /**
    * 0 loading, 1 playing, 2 dying, 6 showing a message; update and paintScreen both switch on it.
    */
   private int state;
   private int loadTicks;
   /**
    * Player movement mode: 0 stand, 1 and 2 walk left and right, 3 to 5 jumps started with
    * up-left, up and up-right, 6 fall, and 7 and 8 climb facing left and right.
    */
   private int action;
   /**
    * Keeps a diagonal jump drifting sideways after the keys are released, until a purely sideways
    * key takes over.
    */
   private boolean jumpMoving;
   /**
    * Direction built by updateInput from the held key bits; each value is -1, 0 or 1.
    */
   private int inputX;
   private int inputY;
   /**
    * Step counter that drives animation phases and the round-robin over spinning tiles.
    */
   private int tick;
   /**
    * Advances only while a message is open, and times the portrait eye and mouth overlays.
    */
   private int talkTick;
   /**
    * Base factors from which initialize derives every speed, and loadLevel rescales the worm
    * offsets.
    */
   private int scaleX;
   private int scaleY;
   /**
    * Per-tile-type flags from level.bin, passed to PhysicsWorld and used for ledge checks;
    * solidTiles is 1 only where the flag is 1, and is used for rain and falling stones.
    */
   private byte[] tileFlags;
   private byte[] solidTiles;
   /**
    * Whether the camera is following on each axis; updateCamera sets and clears them using the
    * start and stop margins.
    */
   private boolean scrollingX;
   private boolean scrollingY;
   private int scrollStartX;
   private int scrollStartY;
   private int scrollStopX;
   private int scrollStopY;
   /**
    * Top-left corner of the view in whole pixels, kept between the cameraMin and cameraMax bounds
    * set by loadLevel.
    */
   private int cameraX;
   private int cameraY;
   private int cameraMinX;
   private int cameraMaxX;
   private int cameraMinY;
   private int cameraMaxY;
   private int scrollStepX;
   private int scrollStepY;
   private final int doorStride;
   /**
    * Door records of five bytes: tile x, tile y, target room, spawn tile x and spawn tile y.
    */
   private byte[] doors;
   private final int batStride;
   /**
    * Bat records of nine shorts: state, x, y, frame, hit points, hit timer, respawn timer, home
    * tile x and home tile y.
    */
   private short[] bats;
   private final int stoneStride;
   /**
    * Stone records of seven shorts: state, x, y, frame, hit points, hit timer, and one slot used
    * as the wait timer or the fall speed depending on state.
    */
   private short[] stones;
   private final int golemStride;
   /**
    * Golem records of eight shorts: state, x, y, frame, hit points, hit timer, action timer and
    * vertical speed.
    */
   private short[] golems;
   private final int bossStride;
   /**
    * Boss records of thirteen shorts: state, x, y, frame, hit points, hit timer, timer, and
    * vertical speed or sink start. Then come the friend's x and y, a flag that chooses a friend
    * release, the number of story records to skip, and a switch record to toggle.
    */
   private short[] bosses;
   private final int wormStride;
   /**
    * Worm records of five shorts, starting with state, x, y and the time spent in the current
    * state.
    */
   private short[] worms;
   private final int switchHeader;
   /**
    * Variable-length switch records: cooldown, tile x, tile y, gate count, then that many gate
    * numbers. Loops advance by the four-byte header plus the count.
    */
   private byte[] switches;
   private final int gateStride;
   /**
    * Gate records of six bytes: open flag, tile x, tile y, width, height, and an animation value
    * whose half is the tile drawn over the gate.
    */
   private byte[] gates;
   /**
    * Six rain drop slots: state (0 idle, 1 splashing, 2 falling), x, y, fall speed and splash
    * timer.
    */
   private short[] drops;
   private int dropStride;
   /**
    * Rain rectangles in tiles, as first column, end column, first row and end row, with both ends
    * excluded.
    */
   private byte[] rainAreas;
   private int areaStride;
   /**
    * When true, rain runs outside the listed rectangles instead of inside them.
    */
   private boolean rainInverted;
   private int lives;
   private int maxLives;
   private final int pickupStride;
   /**
    * Invulnerability left in milliseconds after a hit; the player blinks and every damage source
    * skips hurtPlayer while it is positive.
    */
   private int hurtTime;
   private int roomCount;
   private Random random;
   private int keys;
   /**
    * Triples of cell index, rotation angle and spin speed for tiles 33 to 35.
    */
   private short[] spinTiles;
   /**
    * Cell indexes of animated water tiles (13 to 15) and spike tiles (41, 42), collected during
    * each level load.
    */
   private short[] waterTiles;
   private short[] spikeTiles;
   private int waterTimer;
   private int levelTicks;
   private int spikeTimer;
   private int reserved;
   private int signTimer;
   private int signIndex;
   /**
    * Records of cell index, message count, then count pairs of text id and speaker. A cell of -1
    * marks a trigger that has already fired.
    */
   private short[] storyTriggers;
   /**
    * messageTime is set to -1 when a message opens and drops by each step's time, so its negative
    * value is roughly the message's age.
    */
   private int messageId;
   private int messageTime;
   /**
    * Start of the story record being shown, or -1 for pickup messages that have no record.
    */
   private int storyIndex;
   private int messagesLeft;
   /**
    * 0, 1 or 2; picks the dialog box colour and which portrait is drawn.
    */
   private int speaker;
   private TextPager textBox;
   /**
    * Per-room pickup lists of x,y tile pairs, with yoyo pickups adding the kind as a third byte.
    * An x of -1 marks a collected item, and the lists persist across rooms and into saves.
    */
   private byte[][] lifePickups;
   private byte[][] powerPickups;
   private byte[][] containerPickups;
   private byte[][] yoyoPickups;
   /**
    * 0 none, 1 ground shaking, 2 drops falling, 3 stopping until every drop slot is idle.
    */
   private int rainState;
   /**
    * Pixel offsets added to the map camera while the ground shakes.
    */
   private int shakeX;
   private int shakeY;
   /**
    * Set when a boss lands, and cleared only by a level load. While set, leaving the rain area
    * does not stop the shake.
    */
   private boolean bossQuake;
   private int rainTime;
   /**
    * Sideways wobble per animation step for worm segments; read once and scaled by scaleX/24.
    */
   private byte[] wormOffsets;
   /**
    * String drawMessage is scrolling, compared by reference so that a different String object
    * restarts the scroll.
    */
   private String scrollText;
   private int scrollTick;
   /**
    * False until the first simulated step, so paintScreen draws nothing of a game that has not
    * been stepped.
    */
   private boolean updated;
   /**
    * Ring of the last 32 key codes minus KEY_NUM0, searched for cheat sequences; historyPos is the
    * next slot to write.
    */
   private int[] keyHistory;
   private int historyPos;
   /**
    * Stops hurtPlayer from taking lives while leaving its other effects.
    */
   private boolean cheatInvincible;
   /**
    * Digit sequences matched against the newest keys; the index of the first match selects its
    * effect in onKeyPressed.
    */
   private int[][] cheatCodes;
   private int resetMarker;

   /**
    * Sets record strides and defaults only; the map, physics and images are created later by
    * initialize and the loading state.
    */
   public YoyoGame() {
      // Strides must match the record layouts loadLevel writes, because every loop over these
      // arrays advances by them.
      this.doorStride = 5;
      this.batStride = 9;
      this.stoneStride = 7;
      this.golemStride = 8;
      this.bossStride = 13;
      this.wormStride = 5;
      this.switchHeader = 4;
      this.gateStride = 6;
      this.dropStride = 5;
      this.areaStride = 4;
      this.maxLives = 5;
      this.pickupStride = 3;
      this.scrollText = null;
      this.updated = false;
      this.keyHistory = new int[32];
      this.cheatInvincible = false;
      this.cheatCodes = new int[][]{
         {7, 7, 7, 7, 2, 8, 8, 8, 3, 3, 9, 4, 4, 2, 5, 5, 5, 3, 3, 7, 7, 7, 7},
         {2, 2, 3, 3, 2, 6, 6, 3, 3, 8, 8, 7},
         {3, 3, 3, 7, 7, 7, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7},
         {5, 5, 5, 8, 8, 5, 5, 3, 3},
         {2, 2, 5, 5, 5, 2, 2, 2, 2, 5, 5, 7, 7, 7, 7, 6, 6, 6, 8, 8, 5, 5, 5},
         {7, 7, 7, 7, 9, 3, 3, 3, 3, 8, 5, 5, 5, 6, 6, 6, 8, 8, 8, 3, 3},
         {7, 4, 5, 7}
      };
      this.resetMarker = 0;
   }

   /**
    * Derives every speed from scaleX and scaleY with integer arithmetic, then restores saved
    * progress and ignores any failure.
    */
   @Override
   public void initialize(Object param) throws Exception {
      super.initialize(param);
      this.random = new Random(System.currentTimeMillis());
      this.map = new TileMap();
      this.physics = new PhysicsWorld();
      this.scaleX = 22;
      this.scaleY = 20;
      // With scaleY 20, jumpSpeed = -1980 >> 4 = -124 (an arithmetic shift rounds down) and
      // maxFallSpeed = 800 >> 4 = 50.
      this.jumpSpeed = -(99 * this.scaleY) >> 4;
      this.maxFallSpeed = 40 * this.scaleY >> 4;
      // walkSpeed = 22*45/30 = 33, then 33*90/100 = 29 units per step; gravity = 20*45/30 = 30,
      // then 30*60/100 = 18.
      this.walkSpeed = this.scaleX * 45 / 30 * 90 / 100;
      this.gravity = this.scaleY * 45 / 30 * 60 / 100;
      // With walkSpeed 29: yoyo 87, bat and stone 9, golem 14, drops 29 plus up to 28 more, and
      // climb 70*29/100 = 20.
      this.yoyoMaxSpeed = this.walkSpeed * 3;
      this.batSpeed = this.walkSpeed / 3;
      this.stoneSpeed = this.walkSpeed / 3;
      this.golemSpeed = this.walkSpeed / 2;
      this.dropMinSpeed = this.walkSpeed;
      this.dropSpeedRange = this.walkSpeed;
      this.climbSpeed = 70 * this.walkSpeed / 100;
      this.scrollStepX = 1;
      this.scrollStepY = 1;
      this.ownedYoyos = new boolean[6];

      try {
         this.loadProgress();
      } catch (Exception e) {
      }
   }

   /**
    * The sprites every room shares are loaded only while playerImage is null. Enemy sheets are
    * dropped here and loaded again only if this room has such enemies, and the friend sheet
    * follows the boss list. It reads the enemy arrays, so loadLevel must run first. A failing
    * image ends loading at that point and leaves later sheets null.
    */
   private void loadImages() {
      this.batImage = null;
      this.stoneImage = null;
      this.golemImage = null;
      this.largeGolemImage = null;
      this.wormImage = null;
      this.friendImage = null;

      try {
         if (this.playerImage == null) {
            this.playerImage = Image.createImage("/player.png");
            this.spriteImage = Image.createImage("/sprite.png");
            this.targetImage = Image.createImage("/target.png");
            this.yoyoImage = Image.createImage("/yoyos.png");
            this.dialogYozoImage = Image.createImage("/dlgyozo.png");
            this.dialogFriendImage = Image.createImage("/dlgfriend.png");
            this.dialogGolemImage = Image.createImage("/dlglargegolem.png");
         }

         if (this.batImage == null && this.bats.length > 0) {
            this.batImage = Image.createImage("/bat.png");
         }

         if (this.stoneImage == null && this.stones.length > 0) {
            this.stoneImage = Image.createImage("/stone.png");
         }

         if (this.golemImage == null && this.golems.length > 0) {
            this.golemImage = Image.createImage("/golem.png");
         }

         if (this.largeGolemImage == null && this.bosses.length > 0) {
            this.largeGolemImage = Image.createImage("/largegolem.png");
         }

         if (this.wormImage == null && this.worms.length > 0) {
            this.wormImage = Image.createImage("/worm.png");
         }

         if (this.friendImage == null && this.bosses.length > 0) {
            this.friendImage = Image.createImage("/friend.png");
         }
      } catch (Exception e) {
      }
   }

   /**
    * Drops level arrays and image references, so the next load must cut tiles and create images
    * again; stopGame calls it.
    */
   private void releaseResources() {
      this.map.clear();
      this.physics.reset();
      this.doors = null;
      this.bats = null;
      this.stones = null;
      this.golems = null;
      this.bosses = null;
      this.worms = null;
      this.switches = null;
      this.gates = null;
      this.drops = null;
      this.rainAreas = null;
      this.spinTiles = null;
      this.waterTiles = null;
      this.spikeTiles = null;
      this.storyTriggers = null;
      this.tileImages = null;
      this.targetImage = null;
      this.spriteImage = null;
      this.playerImage = null;
      this.batImage = null;
      this.stoneImage = null;
      this.golemImage = null;
      this.largeGolemImage = null;
      this.wormImage = null;
      this.friendImage = null;
      this.dialogYozoImage = null;
      this.dialogFriendImage = null;
      this.dialogGolemImage = null;
   }

   /**
    * Handles a key press. During play it updates the cheat ring, the held key bits and the
    * one-shot flags, and cycles yoyo kinds; while a message is open it turns pages.
    */
   public void onKeyPressed(int keyCode, int gameAction) {
      // A message sets messageTime to -1 and each step lowers it, so for roughly the first 300 ms
      // keys still act as game input. Later presses page the text.
      if (this.state != 6 || this.messageTime >= -300) {
         // Number keys store their digit. Every other key stores a value that no sequence
         // contains, so it breaks any partial match.
         this.keyHistory[this.historyPos] = keyCode - Canvas.KEY_NUM0;

         // compare the latest keys with every cheat sequence
         for (int code = 0; code < this.cheatCodes.length; code++) {
            int pos = this.historyPos;
            int[] sequence = this.cheatCodes[code];
            boolean matched = true;

            // Walks the sequence from its last element backwards while stepping back through the
            // ring from the key just stored. A match therefore means the newest presses end with
            // the whole sequence.
            for (int i = sequence.length - 1; i >= 0; i--) {
               if (sequence[i] != this.keyHistory[pos]) {
                  matched = false;
                  break;
               }

               if (--pos < 0) {
                  pos = this.keyHistory.length - 1;
               }
            }

            if (matched) {
               // Effects by sequence index: 0 stops life loss, 1 and 2 grant and select yoyo kinds
               // 2 and 1, 3 raises power up to 8, 4 raises maxLives up to 8, and 5 restores one
               // life.
               switch (code) {
                  case 0:
                     this.cheatInvincible = true;
                     break;
                  case 1:
                     this.yoyoType = 2;
                     this.ownedYoyos[2] = true;
                     break;
                  case 2:
                     this.yoyoType = 1;
                     this.ownedYoyos[1] = true;
                     break;
                  case 3:
                     if (this.yoyoPower < 8) {
                        this.yoyoPower++;
                     }
                     break;
                  case 4:
                     if (this.maxLives < 8) {
                        this.maxLives++;
                     }
                     break;
                  case 5:
                     if (this.lives < this.maxLives) {
                        this.lives++;
                     }
                     break;
                  default:
                     break;
               }
               // Only the first matching sequence takes effect on a press.
               break;
            }
         }

         // Pre-increment then modulo, so the write position wraps from 31 back to 0.
         this.historyPos = ++this.historyPos % this.keyHistory.length;
         // Bits in keys: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 up-right, 128 up-left. Number
         // keys are tested before game actions, so a key with both meanings acts as its number.
         if (keyCode == Canvas.KEY_NUM2) {
            this.keys = this.keys | 2;
         } else if (keyCode == Canvas.KEY_NUM6) {
            this.keys = this.keys | 16;
         } else if (keyCode == Canvas.KEY_NUM4) {
            this.keys = this.keys | 8;
         } else if (keyCode == Canvas.KEY_NUM3) {
            this.keys = this.keys | 64;
         } else if (keyCode == Canvas.KEY_NUM1) {
            this.keys = this.keys | 128;
         } else if (keyCode == Canvas.KEY_NUM8) {
            // Down and fire also set one-shot flags, so a tap shorter than one step is still seen
            // by updatePlayer.
            this.downPressed = true;
            this.keys = this.keys | 4;
         } else if (keyCode == Canvas.KEY_NUM5) {
            this.firePressed = true;
            this.keys = this.keys | 32;
         } else if (keyCode == Canvas.KEY_STAR) {
            // Steps the kind backwards with wrap-around until an owned kind turns up. One full lap
            // comes back to the starting kind if nothing else is owned.
            int previous = this.yoyoType;
            int length = this.ownedYoyos.length;

            for (int i = 0; i < length; i++) {
               this.yoyoType--;
               if (this.yoyoType < 0) {
                  this.yoyoType = length - 1;
               }

               if (this.ownedYoyos[this.yoyoType]) {
                  // Leaving kind 2 ends any climb by forcing the fall action.
                  if (previous != this.yoyoType && previous == 2) {
                     this.action = 6;
                  }
                  break;
               }
            }
         } else if (keyCode == Canvas.KEY_POUND) {
            // Same search forwards for the pound key.
            int previous = this.yoyoType;
            int length = this.ownedYoyos.length;

            for (int i = 0; i < length; i++) {
               this.yoyoType++;
               if (this.yoyoType >= length) {
                  this.yoyoType = 0;
               }

               if (this.ownedYoyos[this.yoyoType]) {
                  if (previous != this.yoyoType && previous == 2) {
                     this.action = 6;
                  }
                  break;
               }
            }
         } else if (gameAction == Canvas.UP) {
            this.keys = this.keys | 2;
         } else if (gameAction == Canvas.RIGHT) {
            this.keys = this.keys | 16;
         } else if (gameAction == Canvas.LEFT) {
            this.keys = this.keys | 8;
         } else if (gameAction == Canvas.DOWN) {
            this.downPressed = true;
            this.keys = this.keys | 4;
         } else if (gameAction == Canvas.FIRE) {
            this.firePressed = true;
            this.keys = this.keys | 32;
         }

         // Recomputes the direction after every press so diagonals follow the new bit set.
         this.updateInput();
      } else {
         // Each press turns one page. When the pager reports no further page, the next message of
         // the story record is shown, or play resumes after the last one.
         this.messageTime = -1;
         if (!this.textBox.nextPage()) {
            this.messagesLeft--;
            if (this.messagesLeft > 0) {
               // Pairs follow the two-entry record header. With count 3, after the first message
               // messagesLeft is 2, so the entry is storyIndex + 2 + (3 - 2)*2, the second pair.
               int entry = this.storyIndex + 2 + (this.storyTriggers[this.storyIndex + 1] - this.messagesLeft) * 2;
               this.messageId = this.storyTriggers[entry];
               this.speaker = this.storyTriggers[entry + 1];
               this.textBox.setText(GameMIDlet.getText(this.messageId));
            } else {
               this.state = 1;
            }
         }
      }
   }

   /**
    * Turns the key bits into one direction with fixed priority: up-right, up-left, up, down, left,
    * right. Up and left held give (-1, -1), but down and left held give only (0, 1) because down
    * is tested before left.
    */
   private void updateInput() {
      this.inputX = 0;
      this.inputY = 0;
      if ((this.keys & 2) != 0 && (this.keys & 16) != 0 || (this.keys & 64) != 0) {
         this.inputX = 1;
         this.inputY = -1;
      } else if ((this.keys & 2) != 0 && (this.keys & 8) != 0 || (this.keys & 128) != 0) {
         this.inputX = -1;
         this.inputY = -1;
      } else if ((this.keys & 2) != 0) {
         this.inputY = -1;
      } else if ((this.keys & 4) != 0) {
         this.inputY = 1;
      } else if ((this.keys & 8) != 0) {
         this.inputX = -1;
      } else if ((this.keys & 16) != 0) {
         this.inputX = 1;
      }
   }

   /**
    * Clears the same bits as onKeyPressed; the one-shot down and fire flags stay for updatePlayer
    * to consume.
    */
   public void onKeyReleased(int keyCode, int gameAction) {
      if (keyCode == Canvas.KEY_NUM2) {
         this.keys = this.keys & ~2;
      } else if (keyCode == Canvas.KEY_NUM6) {
         this.keys = this.keys & ~16;
      } else if (keyCode == Canvas.KEY_NUM4) {
         this.keys = this.keys & ~8;
      } else if (keyCode == Canvas.KEY_NUM3) {
         this.keys = this.keys & ~64;
      } else if (keyCode == Canvas.KEY_NUM1) {
         this.keys = this.keys & ~128;
      } else if (keyCode == Canvas.KEY_NUM8) {
         this.keys = this.keys & ~4;
      } else if (keyCode == Canvas.KEY_NUM5) {
         this.keys = this.keys & ~32;
      } else if (gameAction == Canvas.UP) {
         this.keys = this.keys & ~2;
      } else if (gameAction == Canvas.RIGHT) {
         this.keys = this.keys & ~16;
      } else if (gameAction == Canvas.LEFT) {
         this.keys = this.keys & ~8;
      } else if (gameAction == Canvas.DOWN) {
         this.keys = this.keys & ~4;
      } else if (gameAction == Canvas.FIRE) {
         this.keys = this.keys & ~32;
      }

      this.updateInput();
   }

   /**
    * Starts a fresh game in room 0 with the level's own spawn, five lives, power 1 and only the
    * first yoyo. Pickup lists are set to null so loadLevel reads them from the file again. The
    * room itself loads on the next step through the loading state.
    */
   @Override
   public void startGame() {
      this.needsRestart = false;
      this.ended = false;
      this.running = true;
      this.room = 0;
      this.spawnX = -1;
      this.spawnY = -1;
      this.lifePickups = null;
      this.powerPickups = null;
      this.containerPickups = null;
      this.yoyoPickups = null;
      this.maxLives = 5;
      this.yoyoPower = 1;
      this.ownedYoyos[0] = true;
      this.ownedYoyos[1] = false;
      this.ownedYoyos[2] = false;
      this.ownedYoyos[3] = false;
      this.ownedYoyos[4] = false;
      this.ownedYoyos[5] = false;
      this.lives = this.maxLives;
      this.yoyoType = 0;
      this.keys = 0;
      this.startLevel(this.room, 1);
      super.startGame();
   }

   /**
    * Clears held input. The current room is reloaded with full lives when a restart is pending or
    * the player was dying; otherwise play carries on as it stood.
    */
   @Override
   public void continueGame() {
      this.keys = 0;
      this.inputX = 0;
      this.inputY = 0;
      if (this.needsRestart || this.state == 2) {
         this.needsRestart = false;
         this.ended = false;
         this.running = true;
         this.lives = this.maxLives;
         this.yoyoType = 0;
         this.startLevel(this.room, 1);
      }

      super.continueGame();
   }

   /**
    * Defers loading by setting state 0, which loads pendingLevel on the next step and then
    * switches to nextState. The rest of the current step still runs on the old room's arrays.
    */
   private void startLevel(int level, int nextState) {
      this.state = 0;
      this.loadTicks = 0;
      this.pendingState = nextState;
      this.pendingLevel = level;
   }

   /**
    * Reads level.bin from the start on each call. Tile flags, worm offsets and pickup lists are
    * read only when not already held, so collected pickups stay collected. It then seeks to the
    * requested room and builds its map and records. A read failure is swallowed and leaves
    * whatever was filled so far.
    */
   private void loadLevel(int level) {
      this.doors = null;
      this.bats = null;
      this.stones = null;
      this.golems = null;
      this.bosses = null;
      this.worms = null;
      this.switches = null;
      this.gates = null;
      this.drops = null;
      this.rainAreas = null;
      this.spinTiles = null;
      this.waterTiles = null;
      this.spikeTiles = null;
      this.storyTriggers = null;
      this.map.clear();
      this.physics.reset();
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream("/level.bin"));
         byte typeCount = stream.readByte();
         // Flags are rebuilt only when the type count changes; otherwise their bytes are skipped
         // to keep the stream aligned.
         if (this.tileFlags == null || this.tileFlags.length != typeCount) {
            this.tileFlags = new byte[typeCount];
            this.solidTiles = new byte[typeCount];

            for (int i = 0; i < typeCount; i++) {
               this.tileFlags[i] = stream.readByte();
               if (this.tileFlags[i] == 1) {
                  this.solidTiles[i] = 1;
               } else {
                  this.solidTiles[i] = 0;
               }
            }
         } else {
            stream.skip(typeCount);
         }

         byte offsetCount = stream.readByte();
         if (this.wormOffsets == null) {
            this.wormOffsets = new byte[offsetCount];

            for (int i = 0; i < this.wormOffsets.length; i++) {
               // Stored offsets are rescaled by scaleX/24; a stored 12 becomes 12*22/24 = 11.
               int offset = stream.readByte() * this.scaleX / 24;
               this.wormOffsets[i] = (byte) offset;
            }
         } else {
            stream.skip(offsetCount);
         }

         this.roomCount = stream.readByte();
         // Byte size of the whole pickup block, used to skip it when the lists are already in
         // memory.
         short pickupSize = stream.readShort();
         if (this.lifePickups == null) {
            this.lifePickups = new byte[this.roomCount][];
            this.powerPickups = new byte[this.roomCount][];
            this.containerPickups = new byte[this.roomCount][];
            this.yoyoPickups = new byte[this.roomCount][];

            for (int r = 0; r < this.roomCount; r++) {
               // Each list starts with its item count. Life, power and container items are x,y
               // pairs, and yoyo items add the kind.
               int count = stream.readByte() * 2;
               this.lifePickups[r] = new byte[count];

               for (int i = 0; i < count; i += 2) {
                  this.lifePickups[r][i] = stream.readByte();
                  this.lifePickups[r][i + 1] = stream.readByte();
               }

               count = stream.readByte() * 2;
               this.powerPickups[r] = new byte[count];

               for (int i = 0; i < count; i += 2) {
                  this.powerPickups[r][i] = stream.readByte();
                  this.powerPickups[r][i + 1] = stream.readByte();
               }

               count = stream.readByte() * 2;
               this.containerPickups[r] = new byte[count];

               for (int i = 0; i < count; i += 2) {
                  this.containerPickups[r][i] = stream.readByte();
                  this.containerPickups[r][i + 1] = stream.readByte();
               }

               count = stream.readByte() * 3;
               this.yoyoPickups[r] = new byte[count];

               for (int i = 0; i < count; i += 3) {
                  this.yoyoPickups[r][i] = stream.readByte();
                  this.yoyoPickups[r][i + 1] = stream.readByte();
                  this.yoyoPickups[r][i + 2] = stream.readByte();
               }
            }
         } else {
            stream.skip(pickupSize);
         }

         // A table of roomCount - 1 shorts follows the pickups, and room 0's data comes right
         // after it. For room L the reader skips L - 1 entries, reads the next one, and jumps that
         // many bytes from just after it; room 2 skips one entry and jumps by the second.
         if (level != 0) {
            stream.skip((level - 1) * 2);
            stream.skip(stream.readShort());
         } else {
            stream.skip((this.roomCount - 1) * 2);
         }

         this.map.setTileImages(this.tileImages, 10, 8);
         this.map.load(stream);
         // Tile coordinates become fixed point: a byte 3 gives 3*11 = 33 pixels, and 33 << 4 = 528
         // units.
         this.playerX = stream.readByte() * 11 << 4;
         this.playerY = stream.readByte() * 10 << 4;
         // A door's spawn tile overrides the start tile stored with the level.
         if (this.spawnX != -1) {
            this.playerX = this.spawnX * 11 << 4;
            this.playerY = this.spawnY * 10 << 4;
         }

         this.doors = new byte[stream.readByte() * this.doorStride];

         for (int i = 0; i < this.doors.length; i += this.doorStride) {
            this.doors[i] = stream.readByte();
            this.doors[i + 1] = stream.readByte();
            this.doors[i + 2] = stream.readByte();
            this.doors[i + 3] = stream.readByte();
            this.doors[i + 4] = stream.readByte();
         }

         // Bats start dormant with one hit point and only their home tile; updateBats sets their
         // position when they wake.
         this.bats = new short[this.batStride * stream.readByte()];

         for (int i = 0; i < this.bats.length; i += this.batStride) {
            this.bats[i] = 0;
            this.bats[i + 4] = 1;
            this.bats[i + 7] = stream.readByte();
            this.bats[i + 8] = stream.readByte();
         }

         // Stones start with 2 hit points, golems with 3 and bosses with 30, all dormant at their
         // stored tiles.
         this.stones = new short[this.stoneStride * stream.readByte()];

         for (int i = 0; i < this.stones.length; i += this.stoneStride) {
            this.stones[i] = 0;
            this.stones[i + 4] = 2;
            this.stones[i + 1] = (short) (stream.readByte() * 11 << 4);
            this.stones[i + 2] = (short) (stream.readByte() * 10 << 4);
         }

         this.golems = new short[this.golemStride * stream.readByte()];

         for (int i = 0; i < this.golems.length; i += this.golemStride) {
            this.golems[i] = 0;
            this.golems[i + 4] = 3;
            this.golems[i + 1] = (short) (stream.readByte() * 11 << 4);
            this.golems[i + 2] = (short) (stream.readByte() * 10 << 4);
         }

         this.bosses = new short[this.bossStride * stream.readByte()];

         for (int i = 0; i < this.bosses.length; i += this.bossStride) {
            this.bosses[i] = 0;
            this.bosses[i + 4] = 30;
            this.bosses[i + 1] = (short) (stream.readByte() * 11 << 4);
            this.bosses[i + 2] = (short) (stream.readByte() * 10 << 4);
            this.bosses[i + 10] = stream.readByte();
            this.bosses[i + 11] = stream.readByte();
            this.bosses[i + 12] = stream.readByte();
         }

         this.worms = new short[this.wormStride * stream.readByte()];

         for (int i = 0; i < this.worms.length; i += this.wormStride) {
            this.worms[i] = 0;
            this.worms[i + 1] = (short) (stream.readByte() * 11 << 4);
            this.worms[i + 2] = (short) (stream.readByte() * 10 << 4);
         }

         // Six drop slots, all idle until rain starts.
         this.drops = new short[6 * this.dropStride];

         for (int i = 0; i < this.drops.length; i += this.dropStride) {
            this.drops[i] = 0;
         }

         // Clears per-room transient state so nothing from the previous room carries over.
         this.rainState = 0;
         this.shakeX = 0;
         this.shakeY = 0;
         this.bossQuake = false;
         this.rainTime = 0;
         this.scrollText = null;
         this.scrollTick = 0;
         this.yoyoState = 0;
         this.firePressed = false;
         this.levelTicks = 0;
         this.signIndex = 0;
         this.velocityY = 0;
         this.airTime = 0;
         this.playerFrame = 5;
         this.deathTime = 0;
         this.jumpMoving = false;
         this.inputX = 0;
         this.inputY = 0;
         this.action = 0;
         this.hurtTime = 0;
         this.downPressed = false;
         int columns = this.map.getColumns();
         byte firstTrigger = stream.readByte();
         // The trigger array is sized by the difference of two leading bytes and filled record by
         // record. Each trigger with non-negative coordinates is marked with tile 36.
         this.storyTriggers = new short[stream.readByte() - firstTrigger];

         for (int i = 0; i < this.storyTriggers.length; ) {
            byte x = stream.readByte();
            byte y = stream.readByte();
            this.storyTriggers[i] = (short) (x + y * columns);
            this.storyTriggers[i + 1] = stream.readByte();
            short count = this.storyTriggers[i + 1];
            i += 2;

            for (int j = 0; j < count; j++) {
               this.storyTriggers[i] = stream.readByte();
               this.storyTriggers[i + 1] = stream.readByte();
               i += 2;
            }

            if (x >= 0 && y >= 0) {
               this.map.setTile(x, y, (byte) 36);
            }
         }

         byte switchStart = stream.readByte();
         // The switch array size is the sum of two leading bytes; placed switches are marked with
         // tile 32.
         this.switches = new byte[stream.readByte() + switchStart];

         for (int i = 0; i < this.switches.length; ) {
            byte x = stream.readByte();
            byte y = stream.readByte();
            byte count = stream.readByte();
            this.switches[i] = 0;
            this.switches[i + 1] = x;
            this.switches[i + 2] = y;
            this.switches[i + 3] = count;
            i += this.switchHeader;

            for (int j = 0; j < count; j++) {
               this.switches[i] = stream.readByte();
               i++;
            }

            if (x >= 0 && y >= 0) {
               this.map.setTile(x, y, (byte) 32);
            }
         }

         this.gates = new byte[stream.readByte() * this.gateStride];

         for (int i = 0; i < this.gates.length; i += this.gateStride) {
            byte open = stream.readByte();
            byte x = stream.readByte();
            byte y = stream.readByte();
            byte width = stream.readByte();
            byte height = stream.readByte();
            this.gates[i] = open;
            this.gates[i + 1] = x;
            this.gates[i + 2] = y;
            this.gates[i + 3] = width;
            this.gates[i + 4] = height;
            // Closed gates (flag 0) start at animation 60 with tile 30, and open ones at 54 with
            // tile 27; updateGates moves between these.
            if (open == 0) {
               this.gates[i + 5] = 60;
            } else {
               this.gates[i + 5] = 54;
            }

            for (int gx = x; gx < x + width; gx++) {
               for (int gy = y; gy < y + height; gy++) {
                  if (open == 0) {
                     this.map.setTile(gx, gy, (byte) 30);
                  } else {
                     this.map.setTile(gx, gy, (byte) 27);
                  }
               }
            }
         }

         this.rainInverted = stream.readBoolean();
         this.rainAreas = new byte[stream.readByte() * this.areaStride];

         for (int i = 0; i < this.rainAreas.length; i += this.areaStride) {
            this.rainAreas[i + 0] = stream.readByte();
            this.rainAreas[i + 1] = stream.readByte();
            this.rainAreas[i + 2] = stream.readByte();
            this.rainAreas[i + 3] = stream.readByte();
         }

         byte[] tiles = this.map.getTiles();
         int spinCount = 0;
         int waterCount = 0;
         int spikeCount = 0;

         // Two passes over the tiles: the first counts water, spinning and spike tiles, and the
         // second stores their cells into arrays of exactly that size.
         for (int i = 0; i < tiles.length; i++) {
            switch (tiles[i]) {
               case 13:
               case 14:
               case 15:
                  waterCount++;
                  break;
               case 33:
               case 34:
               case 35:
                  spinCount++;
                  break;
               case 41:
               case 42:
                  spikeCount++;
                  break;
               default:
                  break;
            }
         }

         this.spinTiles = new short[spinCount * 3];
         int spinIndex = 0;
         this.waterTiles = new short[waterCount];
         int waterIndex = 0;
         this.spikeTiles = new short[spikeCount];
         int spikeIndex = 0;

         for (int i = 0; i < tiles.length; i++) {
            switch (tiles[i]) {
               case 13:
               case 14:
               case 15:
                  this.waterTiles[waterIndex] = (short) i;
                  waterIndex++;
                  break;
               case 33:
               case 34:
               case 35:
                  this.spinTiles[spinIndex * 3] = (short) i;
                  this.spinTiles[spinIndex * 3 + 1] = 0;
                  this.spinTiles[spinIndex * 3 + 2] = 16;
                  spinIndex++;
                  break;
               case 41:
               case 42:
                  this.spikeTiles[spikeIndex] = (short) i;
                  spikeIndex++;
                  break;
               default:
                  break;
            }
         }

         this.physics.setMap(this.map.getTiles(), this.map.getColumns(), this.map.getRows(), 11, 10, this.tileFlags);
         this.scrollingX = false;
         this.scrollingY = false;
         // Follow margins in pixels used by updateCamera.
         this.scrollStartX = 46;
         this.scrollStartY = 46;
         this.scrollStopX = 46;
         this.scrollStopY = 30;
         this.physics.setTolerance(4);
         // Puts the player about 46 pixels from the left and half the canvas height from the top,
         // then clamps. For example, 30 columns give cameraMaxX = 330 - 96 = 234.
         this.cameraX = (this.playerX >> 4) + 5 - this.scrollStartX;
         this.cameraY = (this.playerY >> 4) - this.getHeight() / 2;
         this.cameraMinY = 0;
         this.cameraMaxY = this.map.getRows() * 10 - 65;
         if (this.cameraMaxY < 0) {
            this.cameraMaxY = 0;
         }

         this.cameraMinX = 0;
         this.cameraMaxX = this.map.getColumns() * 11 - 96;
         if (this.cameraMaxX < 0) {
            this.cameraMaxX = 0;
         }

         if (this.cameraX < this.cameraMinX) {
            this.cameraX = this.cameraMinX;
         }

         if (this.cameraX > this.cameraMaxX) {
            this.cameraX = this.cameraMaxX;
         }

         if (this.cameraY < this.cameraMinY) {
            this.cameraY = this.cameraMinY;
         }

         if (this.cameraY > this.cameraMaxY) {
            this.cameraY = this.cameraMaxY;
         }
      } catch (Exception e) {
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }
      }

      // A value of 40 lets the next update step at once instead of waiting 20 ms.
      this.frameTime = 40;
   }

   public void saveGame() {
      try {
         this.storeProgress();
      } catch (Exception e) {
      }
   }

   /**
    * Keeps running set past room 0 so the game can be resumed, then frees level data and images.
    */
   @Override
   public void stopGame() {
      if (this.room > 0) {
         this.running = true;
         this.ended = false;
      }

      this.releaseResources();
      super.stopGame();
   }

   /**
    * Starts 2000 ms of invulnerability even when the cheat is active. A life count that reaches
    * exactly zero starts the dying state and saves progress.
    */
   private void hurtPlayer() {
      Vibrator.vibrate(100, 50);
      SoundManager.playDamage();
      this.hurtTime = 2000;
      if (!this.cheatInvincible) {
         this.lives--;
      }

      if (this.lives == 0) {
         this.deathTime = 0;
         this.state = 2;
         this.storeProgress();
      }
   }

   /**
    * Returns the start of the nearest switch record in the throw direction, or -1. Positions
    * become tiles, and candidates are scored by horizontal plus vertical tile distance. Facing
    * right accepts the same column or any column to the right; facing left, the same column or any
    * to the left. Switches with negative x are skipped.
    */
   private int findSwitch(int x, int y, int direction) {
      int best = -1;
      // A large starting distance so the first candidate always wins.
      int bestDistance = 16777215;
      int tileX = x / 11 >> 4;
      int tileY = y / 10 >> 4;

      for (int i = 0; i < this.switches.length; i += this.switchHeader + this.switches[i + 3]) {
         if (this.switches[i + 1] >= 0) {
            int dx = this.switches[i + 1] - tileX;
            int dy = this.switches[i + 2] - tileY;
            if (dy < 0) {
               dy = -dy;
            }

            if (direction > 0 && dx > -1) {
               if (bestDistance > dx + dy) {
                  bestDistance = dx + dy;
                  best = i;
               }
            } else if (direction < 0 && dx < 1) {
               int distance = -dx;
               if (bestDistance > distance + dy) {
                  bestDistance = distance + dy;
                  best = i;
               }
            }
         }
      }

      return best;
   }

   /**
    * Same search over an enemy array in fixed-point units. Only records with a positive state
    * count, and a 10-unit margin lets targets just behind the search point through. The score is
    * forward distance plus absolute vertical distance: facing right with dx 300 and dy -40 scores
    * 340.
    */
   private int findEnemy(short[] list, int stride, int x, int y, int direction) {
      int best = -1;
      int bestDistance = 16777215;

      for (int i = 0; i < list.length; i += stride) {
         if (list[i] > 0) {
            int dx = list[i + 1] - x;
            int dy = list[i + 2] - y;
            if (dy < 0) {
               dy = -dy;
            }

            if (direction > 0 && dx > -10) {
               if (bestDistance > dx + dy) {
                  bestDistance = dx + dy;
                  best = i;
               }
            } else if (direction < 0 && dx < 10) {
               int distance = -dx;
               if (bestDistance > distance + dy) {
                  bestDistance = distance + dy;
                  best = i;
               }
            }
         }
      }

      return best;
   }

   /**
    * Moves each gate's animation value one step per update, toward 60 when the flag is 0 or 54
    * when it is 1, and writes half the value as the tile over the whole rectangle. Going from 54
    * to 60 takes six updates, showing tiles 27, 28, 28, 29, 29 and 30.
    */
   private void updateGates() {
      for (int i = 0; i < this.gates.length; i += this.gateStride) {
         int step = 0;
         if (this.gates[i] == 0 && this.gates[i + 5] != 60) {
            step = 1;
         } else if (this.gates[i] == 1 && this.gates[i + 5] != 54) {
            step = -1;
         }

         if (step != 0) {
            this.gates[i + 5] += step;
            byte tile = (byte) (this.gates[i + 5] >> 1);
            byte x = this.gates[i + 1];
            byte y = this.gates[i + 2];
            byte width = this.gates[i + 3];
            byte height = this.gates[i + 4];

            for (int gx = x; gx < x + width; gx++) {
               for (int gy = y; gy < y + height; gy++) {
                  this.map.setTile(gx, gy, tile);
               }
            }
         }
      }
   }

   /**
    * Counts every switch's cooldown down. A switch toggles when the yoyo is out or returning with
    * a switch as its target, the cooldown is spent, and the yoyo's tile equals the switch tile.
    * The 20-step cooldown from toggleSwitch blocks another toggle for that long.
    */
   private void updateSwitches() {
      // Converts a point five pixels right of yoyoX and four pixels above yoyoY to a tile.
      int column = (this.yoyoX + 80) / 11 >> 4;
      int row = (this.yoyoY - 64) / 10 >> 4;

      for (int i = 0; i < this.switches.length; i += this.switches[i + 3] + this.switchHeader) {
         if (this.switches[i] > 0) {
            this.switches[i]--;
         }

         if (this.targetType == 1 && (this.yoyoState == 1 || this.yoyoState == 2) && this.switches[i] <= 0
               && column == this.switches[i + 1] && row == this.switches[i + 2]) {
            this.toggleSwitch(i);
         }
      }
   }

   /**
    * Moves the yoyo straight toward its target. The longer axis moves yoyoSpeed and the shorter a
    * proportional share, and neither axis overshoots. For a target 400 units across and 100 down
    * at speed 87, the step is 87 across and 87*100/400 = 21 down.
    */
   private void updateYoyo() {
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      if (this.yoyoState == 1 || this.yoyoState == 2) {
         int distX = this.yoyoTargetX - this.yoyoX;
         int distY = this.yoyoTargetY - this.yoyoY;
         if (distX < 0) {
            distX = -distX;
         }

         if (distY < 0) {
            distY = -distY;
         }

         // A zero distance becomes 1 so the ratio below cannot divide by zero.
         if (distX == 0) {
            distX = 1;
         }

         if (distY == 0) {
            distY = 1;
         }

         int stepX;
         int stepY;
         if (distX < distY) {
            stepX = this.yoyoSpeed * distX / distY;
            stepY = this.yoyoSpeed;
         } else {
            stepY = this.yoyoSpeed * distY / distX;
            stepX = this.yoyoSpeed;
         }

         if (this.yoyoTargetX > this.yoyoX) {
            this.yoyoX += stepX;
            if (this.yoyoX > this.yoyoTargetX) {
               this.yoyoX = this.yoyoTargetX;
            }
         } else if (this.yoyoTargetX < this.yoyoX) {
            this.yoyoX -= stepX;
            if (this.yoyoX < this.yoyoTargetX) {
               this.yoyoX = this.yoyoTargetX;
            }
         }

         if (this.yoyoTargetY > this.yoyoY) {
            this.yoyoY += stepY;
            if (this.yoyoY > this.yoyoTargetY) {
               this.yoyoY = this.yoyoTargetY;
            }
         } else if (this.yoyoTargetY < this.yoyoY) {
            this.yoyoY -= stepY;
            if (this.yoyoY < this.yoyoTargetY) {
               this.yoyoY = this.yoyoTargetY;
            }
         }

         // Outbound: spend range, and keep the target on the locked enemy's current position, with
         // an offset per enemy kind.
         if (this.yoyoState == 1) {
            this.yoyoRange -= stepX + stepY;
            switch (this.targetType) {
               case 2:
                  this.yoyoTargetX = this.bats[this.targetIndex + 1] + 80 - 80;
                  this.yoyoTargetY = this.bats[this.targetIndex + 2] - 64 + 64;
                  break;
               case 3:
                  this.yoyoTargetX = this.stones[this.targetIndex + 1] + 80 - 80;
                  this.yoyoTargetY = this.stones[this.targetIndex + 2] - 96 + 64;
                  break;
               case 4:
                  this.yoyoTargetX = this.golems[this.targetIndex + 1] + 96 - 80;
                  this.yoyoTargetY = this.golems[this.targetIndex + 2] - 96 + 64;
                  break;
               case 5:
                  this.yoyoTargetX = this.bosses[this.targetIndex + 1] + 224 - 80;
                  this.yoyoTargetY = this.bosses[this.targetIndex + 2] - 176 + 64;
                  break;
               default:
                  break;
            }

            if (this.yoyoRange < 0) {
               this.yoyoSpeed = this.yoyoMaxSpeed;
               this.yoyoState = 2;
            }
         } else if (this.yoyoState == 2) {
            // Returning: the target is the hand point, recomputed each step so the yoyo follows a
            // moving player.
            this.yoyoTargetX = centerX - 80;
            this.yoyoTargetY = centerY + 64;
            if (this.yoyoSpeed > this.yoyoMaxSpeed) {
               this.yoyoSpeed = this.yoyoMaxSpeed;
            }

            int offsetX = this.yoyoX - this.yoyoTargetX;
            int offsetY = this.yoyoY - this.yoyoTargetY;
            // Counts as caught within 44 units across and 40 up or down of the hand (32 scaled by
            // 22 and 20, over 16), or once its speed is below 16.
            int catchX = 32 * this.scaleX >> 4;
            int catchY = 32 * this.scaleY >> 4;
            if (this.yoyoSpeed < 16 || offsetX < catchX && offsetX > -catchX && offsetY < catchY && offsetY > -catchY) {
               this.yoyoState = 0;
            }
         }
      }
   }

   /**
    * One play step for the player and the systems tied to it, in a fixed order: rain, gates,
    * switches and yoyo first; then input, movement and collision; then what the player's tile
    * holds. The yoyo is re-aimed only while held, so the target follows the player until a throw.
    */
   private void updatePlayer(int elapsed, int keyState) {
      this.tick++;
      this.checkRainArea();
      this.updateRain(elapsed);
      this.updateGates();
      this.updateSwitches();
      this.updateYoyo();
      if (this.yoyoState != 1 && this.yoyoState != 2) {
         this.aimYoyo();
      }

      // A pending fire or up press is handled once. Kind 0 throws when held; kinds 1 and 2 throw
      // and revert to kind 0; up with kind 2 starts a climb facing the current way.
      if (this.firePressed || this.inputY < 0) {
         if (this.firePressed && this.yoyoType == 0 && this.yoyoState == 0) {
            this.yoyoState = 1;
         } else if (this.yoyoType == 2) {
            if (this.firePressed) {
               this.yoyoType = 0;
               this.yoyoState = 1;
               // Throwing with kind 2 also ends a climb.
               if (this.action == 7 || this.action == 8) {
                  this.action = 6;
               }
            }

            if (this.inputY < 0) {
               if (this.playerFrame < 5) {
                  this.action = 7;
               } else {
                  this.action = 8;
               }
            }
         } else if (this.yoyoType == 1 && this.firePressed) {
            this.yoyoType = 0;
            this.yoyoState = 1;
         }

         this.firePressed = false;
      }

      // nextAction starts from the current action. Only standing or walking can start a jump, and
      // only while velocityY is zero.
      int nextAction = this.action;
      this.hurtTime -= elapsed;
      if (nextAction == 0 || nextAction == 1 || nextAction == 2) {
         if (this.inputY < 0 && this.inputX < 0 && this.velocityY == 0) {
            nextAction = 3;
            this.jumpMoving = true;
            this.velocityY = this.jumpSpeed;
            this.airTime = 0;
            // Kind 1 boosts the jump to -124*165/100 = -204.
            if (this.yoyoType == 1) {
               this.velocityY = this.velocityY * 165 / 100;
            }
         } else if (this.inputY < 0 && this.inputX > 0 && this.velocityY == 0) {
            nextAction = 5;
            this.jumpMoving = true;
            this.velocityY = this.jumpSpeed;
            this.airTime = 0;
            if (this.yoyoType == 1) {
               this.velocityY = this.velocityY * 165 / 100;
            }
         } else if (this.inputY < 0 && this.velocityY == 0) {
            nextAction = 4;
            this.velocityY = this.jumpSpeed;
            this.airTime = 0;
            if (this.yoyoType == 1) {
               this.velocityY = this.velocityY * 165 / 100;
            }
         } else if (this.inputX < 0) {
            nextAction = 1;
         } else if (this.inputX > 0) {
            nextAction = 2;
         } else if (this.inputX == 0) {
            nextAction = 0;
         }
      }

      // Climbing keeps its facing unless a sideways key changes it.
      if (nextAction == 7 || nextAction == 8) {
         if (this.inputX < 0) {
            nextAction = 7;
         } else if (this.inputX > 0) {
            nextAction = 8;
         }
      }

      int dx = 0;
      int dy = 0;
      switch (nextAction) {
         case 1:
            dx = -this.walkSpeed;
            break;
         case 2:
            dx = this.walkSpeed;
            break;
         case 3:
         case 5:
            // A purely sideways key steers a diagonal jump and ends the drift; otherwise the jump
            // keeps drifting in its start direction.
            if (this.inputX < 0 && this.inputY == 0) {
               dx = -this.walkSpeed;
               this.jumpMoving = false;
            } else if (this.inputX > 0 && this.inputY == 0) {
               dx = this.walkSpeed;
               this.jumpMoving = false;
            } else if (this.jumpMoving) {
               // dx is still zero here, so subtracting walkSpeed equals setting it to -walkSpeed.
               if (nextAction == 3) {
                  dx -= this.walkSpeed;
               } else {
                  dx = this.walkSpeed;
               }
            }
            break;
         case 4:
         case 6:
            if (this.inputX < 0) {
               dx = -this.walkSpeed;
            } else if (this.inputX > 0) {
               dx = this.walkSpeed;
            }
            break;
         case 7:
         case 8:
            if (this.inputX < 0) {
               dx = -this.climbSpeed;
            } else if (this.inputX > 0) {
               dx = this.climbSpeed;
            }

            if (this.inputY < 0) {
               dy = -this.climbSpeed;
            } else if (this.inputY > 0) {
               dy = this.climbSpeed;
            }
            break;
         default:
            break;
      }

      // Gravity applies except while climbing. Only this step's move is clamped, not velocityY:
      // after a jump at -124 the first step has -106 but moves -50*45/30 = -75 units. The rise
      // keeps that speed until velocityY passes -50.
      if (nextAction != 7 && nextAction != 8) {
         this.velocityY += this.gravity;
         int fall;
         if (this.velocityY < -this.maxFallSpeed) {
            fall = -this.maxFallSpeed;
         } else if (this.velocityY > this.maxFallSpeed) {
            fall = this.maxFallSpeed;
         } else {
            fall = this.velocityY;
         }

         dy = fall * 45 / 30;
      }

      // Keeps the 160-unit-wide box inside the map's width.
      if (this.playerX + dx < 0) {
         dx = -this.playerX;
      } else if (this.playerX + 160 + dx > (this.map.getColumns() * 11 - 1 << 4)) {
         dx = (this.map.getColumns() * 11 - 1 << 4) - (this.playerX + 160);
      }

      // At the top of the map the move is trimmed and upward speed stops. Past the bottom row the
      // feet are pulled back to the last pixel row.
      if (this.playerY - 272 + dy < 0) {
         dy = -(this.playerY - 272);
         this.velocityY = 0;
      } else if (this.playerY > (this.map.getRows() * 10 - 1 << 4)) {
         dy = (this.map.getRows() * 10 - 1 << 4) - this.playerY;
      }

      boolean landed = false;
      int boxWidth = 160;
      int boxHeight = 272;
      // If the clipped vertical move differs from the request, the player hit a ceiling when
      // moving up, or landed when moving down. Landing ends any jump, fall or climb.
      if (this.physics.collide(this.playerX, this.playerY - boxHeight, boxWidth, boxHeight, dx, dy)) {
         if (dy != this.physics.getDy()) {
            if (dy < 0) {
               this.velocityY = 0;
            } else {
               landed = true;
               if (nextAction == 6 || nextAction == 3 || nextAction == 4 || nextAction == 5 || nextAction == 7 || nextAction == 8) {
                  nextAction = 0;
               }

               this.velocityY = 0;
            }
         }

         // Movement continues with the clipped step from the physics world.
         dx = this.physics.getDx();
         dy = this.physics.getDy();
      }

      // Any unblocked downward move outside the air and climb actions becomes a fall.
      if (!landed && nextAction != 6 && dy > 0 && nextAction != 3 && nextAction != 4 && nextAction != 5 && nextAction != 8 && nextAction != 7) {
         nextAction = 6;
      }

      // pressing down drops the player through a platform
      if (this.inputY > 0 && nextAction != 6 && nextAction != 7 && nextAction != 8) {
         // Takes the columns under the player's first and tenth pixels and the row at the feet
         // after the move. If neither tile has type 1 in the physics table, the player falls and
         // is pushed one pixel (16 units) down.
         int leftColumn = (this.playerX + dx >> 4) / 11;
         int rightColumn = ((this.playerX + dx >> 4) + 10 - 1) / 11;
         int row = (this.playerY + dy >> 4) / 10;
         byte[] tiles = this.map.getTiles();
         byte leftTile = tiles[leftColumn + row * this.map.getColumns()];
         byte rightTile = tiles[rightColumn + row * this.map.getColumns()];
         if (this.physics.getTileTypes()[leftTile] != 1 && this.physics.getTileTypes()[rightTile] != 1) {
            nextAction = 6;
            dy += 16;
         }
      }

      // Picks the sprite. Left-facing cells are 0 to 4 and right-facing 5 to 9. Walking alternates
      // two cells every three ticks, and standing uses 2 or 7, or 4 or 9 while the yoyo is out.
      switch (nextAction) {
         case 0:
            if (this.playerFrame < 5) {
               this.playerFrame = 2;
               if (this.yoyoState != 0) {
                  this.playerFrame = 4;
               }
            } else {
               this.playerFrame = 7;
               if (this.yoyoState != 0) {
                  this.playerFrame = 9;
               }
            }
            break;
         case 1:
            this.playerFrame = 0 + this.tick / 3 % 2;
            break;
         case 2:
            this.playerFrame = 5 + this.tick / 3 % 2;
            break;
         case 3:
         case 5:
            if (this.inputX < 0 && this.inputY == 0) {
               this.playerFrame = 0;
            } else if (this.inputX > 0 && this.inputY == 0) {
               this.playerFrame = 5;
            } else if (nextAction == 3) {
               this.playerFrame = 0;
            } else {
               this.playerFrame = 5;
            }

            // airTime mirrors the rise, so a jump action ends when the fall has lasted as many
            // steps as the rise.
            if (this.velocityY <= 0) {
               this.airTime++;
            } else {
               this.airTime--;
               if (this.airTime == 0) {
                  nextAction = 0;
               }
            }
            break;
         case 4:
            if (this.inputX < 0) {
               this.playerFrame = 0;
            } else if (this.inputX > 0) {
               this.playerFrame = 5;
            } else if (this.playerFrame < 5) {
               this.playerFrame = 1;
            } else {
               this.playerFrame = 6;
            }

            if (this.velocityY <= 0) {
               this.airTime++;
            } else {
               this.airTime--;
               if (this.airTime == 0) {
                  nextAction = 0;
               }
            }
            break;
         case 6:
            if (this.inputX < 0) {
               this.playerFrame = 0;
            } else if (this.inputX > 0) {
               this.playerFrame = 5;
            } else if (this.playerFrame < 5) {
               this.playerFrame = 1;
            } else {
               this.playerFrame = 6;
            }
            break;
         case 7:
            this.playerFrame = 3;
            break;
         case 8:
            this.playerFrame = 8;
            break;
         default:
            break;
      }

      this.action = nextAction;
      this.playerX += dx;
      this.playerY += dy;
      int pixelX = this.playerX >> 4;
      int pixelY = this.playerY >> 4;
      // Tile the player touches: the centre column (pixel x + 5) and the row 8 pixels above the
      // feet. Pickups, triggers, doors and hazards below all use this cell.
      int column = (pixelX + 5) / 11;
      int row = (pixelY - 8) / 10;
      int cell = column + row * this.map.getColumns();
      byte tile = this.map.getTiles()[cell];
      byte[] lifeList = this.lifePickups[this.room];

      for (int i = 0; i < lifeList.length; i += 2) {
         // A life pickup stays on the map while lives are full.
         if (lifeList[i] == column && lifeList[i + 1] == row && this.lives < this.maxLives) {
            lifeList[i] = -1;
            SoundManager.playPickItem();
            this.lives++;
         }
      }

      byte[] powerList = this.powerPickups[this.room];

      for (int i = 0; i < powerList.length; i += 2) {
         if (powerList[i] == column && powerList[i + 1] == row) {
            powerList[i] = -1;
            SoundManager.playPickItem();
            // The first power pickup, taken while power is still 1, opens text 3 as a single
            // message without a story record.
            if (this.yoyoPower == 1) {
               this.messageTime = -1;
               this.textBox.setText(GameMIDlet.getText(3));
               this.storyIndex = -1;
               this.speaker = 0;
               this.messagesLeft = 1;
               this.messageId = 3;
               this.state = 6;
            }

            this.yoyoPower++;
         }
      }

      byte[] containerList = this.containerPickups[this.room];

      for (int i = 0; i < containerList.length; i += 2) {
         if (containerList[i] == column && containerList[i + 1] == row) {
            containerList[i] = -1;
            SoundManager.playPickItem();
            // The first container pickup, taken while maxLives is still 5, opens text 2.
            if (this.maxLives == 5) {
               this.messageTime = -1;
               this.textBox.setText(GameMIDlet.getText(2));
               this.storyIndex = -1;
               this.speaker = 0;
               this.messagesLeft = 1;
               this.messageId = 2;
               this.state = 6;
            }

            this.maxLives++;
         }
      }

      byte[] yoyoList = this.yoyoPickups[this.room];

      for (int i = 0; i < yoyoList.length; i += 3) {
         // A yoyo pickup owns and selects the new kind and shows text 4 + kind - 1, so kind 1
         // gives text 4. Then every list entry of that kind, in all rooms, is marked collected.
         if (yoyoList[i] == column && yoyoList[i + 1] == row) {
            yoyoList[i] = -1;
            this.ownedYoyos[yoyoList[i + 2]] = true;
            byte kind = yoyoList[i + 2];
            // Holding kind 2 forces a fall first, so a climb does not continue with another kind.
            if (this.yoyoType == 2) {
               this.action = 6;
            }

            this.yoyoType = kind;
            SoundManager.playTitle();
            this.messageTime = -1;
            this.textBox.setText(GameMIDlet.getText(4 + this.yoyoType - 1));
            this.storyIndex = -1;
            this.speaker = 0;
            this.messagesLeft = 1;
            this.messageId = 4 + this.yoyoType - 1;
            this.state = 6;

            // the same yoyo can not be picked up in any other room
            for (int r = 0; r < this.yoyoPickups.length; r++) {
               byte[] other = this.yoyoPickups[r];

               for (int j = 0; j < other.length; j += 3) {
                  if (this.yoyoPickups[r][j + 2] == kind) {
                     this.yoyoPickups[r][j] = -1;
                  }
               }
            }
         }
      }

      // A spinning tile crossed with horizontal movement gets speed 64, which animateTiles then
      // lets decay.
      switch (tile) {
         case 33:
         case 34:
         case 35:
            for (int i = 0; i < this.spinTiles.length; i += 3) {
               if (this.spinTiles[i] == cell && dx != 0) {
                  this.spinTiles[i + 2] = 64;
               }
            }
            break;
         // Touching a sign clears its tile and opens its story record. Setting the record's cell
         // to -1 stops it firing again.
         case 36:
         case 37:
            this.map.setTile(column, row, (byte) 0);

            for (int i = 0; i < this.storyTriggers.length; i += 2 + this.storyTriggers[i + 1] * 2) {
               if (this.storyTriggers[i] == cell) {
                  this.messageTime = -1;
                  this.storyIndex = i;
                  this.messagesLeft = this.storyTriggers[i + 1];
                  this.messageId = this.storyTriggers[i + 2];
                  this.speaker = this.storyTriggers[i + 3];
                  this.textBox.setText(GameMIDlet.getText(this.messageId));
                  this.state = 6;
                  if (this.messagesLeft > 1) {
                     SoundManager.playStory();
                  }

                  this.storyTriggers[i] = -1;
                  break;
               }
            }
            break;
         // Doors act only on the step a down press arrived, and the first door record on this tile
         // wins.
         case 38:
         case 39:
            if (this.downPressed) {
               for (int i = 0; i < this.doors.length; i += this.doorStride) {
                  if (column == this.doors[i] && row == this.doors[i + 1]) {
                     this.room = this.doors[i + 2];
                     this.spawnX = this.doors[i + 3];
                     this.spawnY = this.doors[i + 4];
                     this.startLevel(this.room, 1);
                     break;
                  }
               }
            }
            break;
         // Tiles 40 to 42 hurt unless the player is still invulnerable.
         case 40:
         case 41:
         case 42:
            if (this.hurtTime <= 0) {
               this.hurtPlayer();
            }
            break;
         default:
            break;
      }

      // The one-shot down flag is consumed here, and messageTime keeps falling during play.
      this.downPressed = false;
      this.messageTime -= elapsed;
   }

   /**
    * Restarts the switch cooldown at 20 steps and flips the open flag of each gate listed after
    * the header. Gate numbers are record numbers, multiplied by the stride to index gates. Bosses
    * also call it with a switch record index taken from the level file.
    */
   private void toggleSwitch(int index) {
      this.switches[index] = 20;
      SoundManager.playKill();
      byte count = this.switches[index + 3];
      int pos = index + this.switchHeader;

      for (int i = 0; i < count; i++) {
         int gate = this.switches[pos] * this.gateStride;
         if (this.gates[gate] == 0) {
            this.gates[gate] = 1;
         } else {
            this.gates[gate] = 0;
         }

         pos++;
      }
   }

   /**
    * Plays the game-over sound on the first dying step and ends the game once more than 3000 ms
    * have passed.
    */
   private void updateDeath(int elapsed, int keyState) {
      this.tick++;
      if (this.deathTime == 0) {
         SoundManager.playGameOver();
      }

      this.deathTime += elapsed;
      if (this.deathTime > 3000) {
         this.running = false;
         this.ended = true;
      }
   }

   /**
    * Follows point (x, y) in a 96×65 view. The start tests cover every position, so following
    * stops only when x sits 46 to 50 pixels from the left. Within 36 pixels (46*4/5) of an edge
    * the camera snaps to keep 36; between 36 and 46 it moves one pixel per step. Vertically the
    * band is 30 to 35 pixels, with a 24-pixel snap zone. Hitting a map limit stops following on
    * that axis.
    */
   private void updateCamera(int x, int y, int viewX, int viewY, int viewWidth, int viewHeight) {
      if (!this.scrollingX) {
         this.scrollingX = x - viewX < this.scrollStartX || viewX + viewWidth - x < this.scrollStartX + 11;
      }

      if (!this.scrollingY) {
         this.scrollingY = y - viewY < this.scrollStartY || viewY + viewHeight - y < this.scrollStartY + 1;
      }

      if (this.scrollingX) {
         if (x - viewX >= this.scrollStopX && viewX + viewWidth - x >= this.scrollStopX) {
            this.scrollingX = false;
         } else if (x - viewX < this.scrollStopX * 4 / 5) {
            this.cameraX = x - this.scrollStopX * 4 / 5;
         } else if (viewX + viewWidth - x < this.scrollStopX * 4 / 5) {
            this.cameraX = x + this.scrollStopX * 4 / 5 - viewWidth;
         } else if (x - viewX < this.scrollStopX) {
            this.cameraX = this.cameraX - this.scrollStepX;
         } else if (viewX + viewWidth - x < this.scrollStopX) {
            this.cameraX = this.cameraX + this.scrollStepX;
         }
      }

      if (this.scrollingY) {
         if (y - viewY >= this.scrollStopY && viewY + viewHeight - y >= this.scrollStopY) {
            this.scrollingY = false;
         } else if (y - viewY < this.scrollStopY * 4 / 5) {
            this.cameraY = y - this.scrollStopY * 4 / 5;
         } else if (viewY + viewHeight - y < this.scrollStopY * 4 / 5) {
            this.cameraY = y + this.scrollStopY * 4 / 5 - viewHeight;
         } else if (y - viewY < this.scrollStopY) {
            this.cameraY = this.cameraY - this.scrollStepY;
         } else if (viewY + viewHeight - y < this.scrollStopY) {
            this.cameraY = this.cameraY + this.scrollStepY;
         }
      }

      if (this.cameraX < 0) {
         this.cameraX = 0;
         this.scrollingX = false;
      } else if (this.cameraX > this.cameraMaxX) {
         this.cameraX = this.cameraMaxX;
         this.scrollingX = false;
      }

      if (this.cameraY < this.cameraMinY) {
         this.cameraY = this.cameraMinY;
         this.scrollingY = false;
      } else if (this.cameraY > this.cameraMaxY) {
         this.cameraY = this.cameraMaxY;
         this.scrollingY = false;
      }
   }

   /**
    * Gathers elapsed time and runs one step once 20 ms have built up. The whole gathered time is
    * passed as the step, so a slow frame gives one longer step, not several.
    */
   public void update(int elapsed, int keyState) {
      this.frameTime += elapsed;
      if (this.frameTime < 20) {
         return;
      }

      this.updated = true;
      int step = this.frameTime;
      this.frameTime = 0;
      switch (this.state) {
         case 0:
            this.loadTicks++;
            // loadTicks is 1 after the increment, so loading happens on the first step after
            // startLevel. Tiles are cut once, the room and its images load, and the text pager is
            // made once from the player portrait's height.
            if (this.loadTicks > 0) {
               if (this.pendingLevel >= 0) {
                  if (this.tileImages == null) {
                     try {
                        this.tileImages = this.loadTiles();
                     } catch (Exception e) {
                     }
                  }

                  this.resetMarker = 0;
                  this.loadLevel(this.pendingLevel);
                  this.loadImages();
               }

               if (this.textBox == null) {
                  int textX = 76;
                  int textY = 45 - this.dialogYozoImage.getHeight() / 3 - 8;
                  this.textBox = new TextPager(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), textX, textY);
               }

               this.state = this.pendingState;
            }
            break;
         case 1:
            // Enemies update before the player, so their yoyo and contact tests see the yoyo state
            // left by the previous step.
            this.updateStones(step);
            this.updateGolems(step);
            this.updateBosses(step);
            this.updateBats(step);
            this.updateWorms(step);
            this.animateTiles(step, keyState);
            this.updatePlayer(step, keyState);
            break;
         case 2:
            this.updateDeath(step, keyState);
            break;
         // While a message is open, only the message clock and the talk animation advance; a step
         // over 50 ms advances talkTick twice.
         case 6:
            this.messageTime -= step;
            this.talkTick++;
            if (step > 50) {
               this.talkTick++;
            }
            break;
         default:
            break;
      }

      // The camera follows in every state, using the player's centre pixel and a point 8 pixels
      // above the feet.
      this.updateCamera((this.playerX >> 4) + 5, (this.playerY >> 4) - 8, this.cameraX, this.cameraY, 96, 65);
   }

   /**
    * Animates tiles by rewriting map cells: one spinning tile per step in turn, all water every
    * 100 ms, all spikes every 142 ms, and one sign entry per interval.
    */
   private void animateTiles(int elapsed, int keyState) {
      if (this.spinTiles.length != 0) {
         int columns = this.map.getColumns();
         // Round-robin over spinning tiles: with three of them, tick 7 advances the second, since
         // 7 % 3 = 1.
         int index = this.tick % (this.spinTiles.length / 3);
         short cell = this.spinTiles[index * 3];
         int x = cell % columns;
         int y = cell / columns;
         this.spinTiles[index * 3 + 1] += this.spinTiles[index * 3 + 2];
         if (this.spinTiles[index * 3 + 2] > 16) {
            this.spinTiles[index * 3 + 2]--;
         }

         // Each 64 of angle is a quarter turn; phases 0 to 3 show tiles 33, 34, 35, 34. At the
         // resting speed of 16, a quarter takes four visits.
         int phase = this.spinTiles[index * 3 + 1] / 64 % 4;
         int frame = 33;
         if (phase == 1) {
            frame = 34;
         } else if (phase == 2) {
            frame = 35;
         } else if (phase == 3) {
            frame = 34;
         }

         this.map.setTile(x, y, (byte) frame);
      }

      this.waterTimer -= elapsed;
      if (this.waterTimer < 0 && this.waterTiles.length != 0) {
         this.waterTimer = 100;
         byte[] tiles = this.map.getTiles();
         int columns = this.map.getColumns();

         for (int i = 0; i < this.waterTiles.length; i++) {
            short cell = this.waterTiles[i];
            int x = cell % columns;
            int y = cell / columns;
            byte tile = tiles[cell];
            if (tile == 13) {
               tile = 14;
            } else if (tile == 14) {
               tile = 15;
            } else if (tile == 15) {
               tile = 13;
            }

            this.map.setTile(x, y, tile);
         }
      }

      this.spikeTimer -= elapsed;
      if (this.spikeTimer < 0 && this.spikeTiles.length != 0) {
         this.spikeTimer = 142;
         byte[] tiles = this.map.getTiles();
         int columns = this.map.getColumns();

         for (int i = 0; i < this.spikeTiles.length; i++) {
            short cell = this.spikeTiles[i];
            int x = cell % columns;
            int y = cell / columns;
            byte tile = tiles[cell];
            if (tile == 41) {
               tile = 42;
            } else if (tile == 42) {
               tile = 41;
            }

            this.map.setTile(x, y, tile);
         }
      }

      this.signTimer -= elapsed;
      if (this.signTimer < 0 && this.storyTriggers.length != 0) {
         // The interval is 333 ms divided by the trigger array length. signIndex steps two entries
         // at a time, and a non-negative value there is toggled between tiles 36 and 37.
         this.signTimer = 333 / this.storyTriggers.length;
         byte[] tiles = this.map.getTiles();
         int columns = this.map.getColumns();
         short cell = this.storyTriggers[this.signIndex];
         this.signIndex = (this.signIndex + 2) % this.storyTriggers.length;
         if (cell >= 0) {
            int x = cell % columns;
            int y = cell / columns;
            byte tile = tiles[cell];
            if (tile == 36) {
               tile = 37;
            } else if (tile == 37) {
               tile = 36;
            }

            this.map.setTile(x, y, tile);
         }
      }
   }

   /**
    * Puts the held yoyo beside the player and picks the throw target. The default is 832 units (52
    * pixels) straight ahead; otherwise the nearest bat, stone, boss or golem in range, or a switch
    * only if no enemy qualifies. A candidate must be closer than the range by horizontal plus
    * vertical distance, and on equal distance the one tested later wins.
    */
   private void aimYoyo() {
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      this.yoyoX = centerX - 80;
      this.yoyoY = centerY + 64;
      this.yoyoRange = 832;
      this.yoyoTargetX = this.yoyoX + this.yoyoRange;
      this.yoyoTargetY = this.yoyoY;
      this.yoyoSpeed = this.yoyoMaxSpeed;
      this.yoyoDelay = 0;
      if (this.playerFrame < 5) {
         this.yoyoTargetX = this.yoyoX - this.yoyoRange;
      }

      // The search point sits 106 units from the centre, on the side away from the throw
      // direction.
      int searchX = centerX;
      if (this.playerFrame < 5) {
         searchX += 106;
      } else {
         searchX -= 106;
      }

      int batTarget = this.findEnemy(this.bats, this.batStride, searchX, this.yoyoY, this.playerFrame < 5 ? -1 : 1);
      int stoneTarget = this.findEnemy(this.stones, this.stoneStride, searchX, this.yoyoY, this.playerFrame < 5 ? -1 : 1);
      int golemTarget = this.findEnemy(this.golems, this.golemStride, searchX, this.yoyoY, this.playerFrame < 5 ? -1 : 1);
      int bossTarget = this.findEnemy(this.bosses, this.bossStride, searchX, this.yoyoY, this.playerFrame < 5 ? -1 : 1);
      int switchTarget = this.findSwitch(searchX, this.yoyoY, this.playerFrame < 5 ? -1 : 1);
      int bestX = this.yoyoTargetX;
      int bestY = this.yoyoTargetY;
      int range = this.yoyoRange;
      int bestDistance = this.yoyoRange;
      int type = 0;
      int index = 0;
      if (batTarget != -1) {
         int x = this.bats[batTarget + 1] + 80 - 80;
         int y = this.bats[batTarget + 2] - 64 + 64;
         int dx = this.yoyoX - x;
         if (dx < 0) {
            dx = -dx;
         }

         int dy = this.yoyoY - y;
         if (dy < 0) {
            dy = -dy;
         }

         if (dx + dy < range && dx + dy <= bestDistance) {
            bestDistance = dx + dy;
            bestX = x;
            bestY = y;
            type = 2;
            index = batTarget;
         }
      }

      if (stoneTarget != -1) {
         int x = this.stones[stoneTarget + 1] + 80 - 80;
         int y = this.stones[stoneTarget + 2] - 96 + 64;
         int dx = this.yoyoX - x;
         if (dx < 0) {
            dx = -dx;
         }

         int dy = this.yoyoY - y;
         if (dy < 0) {
            dy = -dy;
         }

         if (dx + dy < range && dx + dy <= bestDistance) {
            bestDistance = dx + dy;
            bestX = x;
            bestY = y;
            type = 3;
            index = stoneTarget;
         }
      }

      if (bossTarget != -1) {
         int x = this.bosses[bossTarget + 1] + 224 - 80;
         int y = this.bosses[bossTarget + 2] - 176 + 64;
         int dx = this.yoyoX - x;
         if (dx < 0) {
            dx = -dx;
         }

         int dy = this.yoyoY - y;
         if (dy < 0) {
            dy = -dy;
         }

         if (dx + dy < range && dx + dy <= bestDistance) {
            bestDistance = dx + dy;
            bestX = x;
            bestY = y;
            type = 5;
            index = bossTarget;
         }
      }

      if (golemTarget != -1) {
         int x = this.golems[golemTarget + 1] + 96 - 80;
         int y = this.golems[golemTarget + 2] - 96 + 64;
         int dx = this.yoyoX - x;
         if (dx < 0) {
            dx = -dx;
         }

         int dy = this.yoyoY - y;
         if (dy < 0) {
            dy = -dy;
         }

         if (dx + dy < range && dx + dy <= bestDistance) {
            bestDistance = dx + dy;
            bestX = x;
            bestY = y;
            type = 4;
            index = golemTarget;
         }
      }

      if (type == 0 && switchTarget != -1) {
         // Converts a switch tile to units: 176 units per column, and the row's bottom edge minus
         // 80 plus 64 units.
         int x = this.switches[switchTarget + 1] * 176 + 80 - 80;
         int y = (this.switches[switchTarget + 2] * 10 + 10 << 4) - 80 + 64;
         int dx = this.yoyoX - x;
         if (dx < 0) {
            dx = -dx;
         }

         int dy = this.yoyoY - y;
         if (dy < 0) {
            dy = -dy;
         }

         if (dx + dy < range && dx + dy <= bestDistance) {
            bestDistance = dx + dy;
            bestX = x;
            bestY = y;
            type = 1;
            index = switchTarget;
         }
      }

      // The target may not pass the default end point in the throw direction, so a lock never
      // reaches beyond 52 pixels ahead. It also stays within one range above or below.
      if (this.playerFrame >= 5 && bestX > this.yoyoTargetX) {
         bestX = this.yoyoTargetX;
      } else if (this.playerFrame < 5 && bestX < this.yoyoTargetX) {
         bestX = this.yoyoTargetX;
      }

      if (bestY > this.yoyoTargetY + this.yoyoRange) {
         bestY = this.yoyoTargetY + this.yoyoRange;
      } else if (bestY < this.yoyoTargetY - this.yoyoRange) {
         bestY = this.yoyoTargetY - this.yoyoRange;
      }

      this.yoyoTargetX = bestX;
      this.yoyoTargetY = bestY;
      this.targetType = type;
      this.targetIndex = index;
   }

   /**
    * Runs the rain phases. In phase 1 the shake shrinks with rainTime: at 3000 ms the strength is
    * 256 and each offset is -2 to 2 pixels, and at 1500 ms a strength of 128 gives -1 to 1. Below
    * 1000 ms the drops start and phase 2 begins.
    */
   private void updateRain(int elapsed) {
      if (this.rainState == 1) {
         this.rainTime -= elapsed;
         // Fires only on the step that crosses 1000, so a shake started at 3000 ms lasts about
         // 2000 ms.
         if (this.rainTime < 1000 && this.rainTime + elapsed >= 1000) {
            this.rainState = 2;
            this.rainTime = 3000;
            this.spawnDrops();
            this.shakeX = 0;
            this.shakeY = 0;
         } else {
            int strength = (this.rainTime << 8) / 3000;
            this.shakeX = this.random.nextInt() % 3 * strength >> 8;
            this.shakeY = this.random.nextInt() % 3 * strength >> 8;
         }
      }

      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      int width = 160;
      int height = 144;
      int active = this.drops.length / this.dropStride;

      for (int i = 0; i < this.drops.length; i += this.dropStride) {
         if (this.drops[i] == 2) {
            this.drops[i + 2] += this.drops[i + 3];
            // Falling drops collide only once below the top of the view. A drop that passes the
            // view's bottom moves to a random column in view and is lifted 1552 units (97 pixels).
            if (this.drops[i + 2] >> 4 > this.cameraY) {
               if (this.physics.collideWith(this.drops[i + 1], this.drops[i + 2] - height, width, height, 0, this.drops[i + 3], this.solidTiles)) {
                  this.drops[i] = 1;
                  this.drops[i + 2] += this.physics.getDy();
                  this.drops[i + 4] = 800;
               } else if (this.drops[i + 2] > this.cameraY + 65 << 4) {
                  int offset = this.random.nextInt() % 96;
                  if (offset < 0) {
                     offset = -offset;
                  }

                  this.drops[i + 1] = (short) (this.cameraX + offset << 4);
                  this.drops[i + 2] -= 1552;
               }

               int distX = centerX - (this.drops[i + 1] + 80);
               int distY = this.drops[i + 2] - 64 - centerY;
               // A falling drop hurts like an enemy when within 80 units across and 208 up or down
               // of the player's centre.
               if (distX >= -80 && distX <= 80 && distY >= -208 && distY <= 208 && this.hurtTime <= 0) {
                  this.hurtPlayer();
               }
            } else if (this.rainState == 3) {
               this.drops[i] = 0;
            }
         } else if (this.drops[i] == 1) {
            // A splash lasts 800 ms. Then, unless rain is stopping, it falls again from a random
            // column, lifted in 512-unit steps until it is more than 18 pixels above the view.
            this.drops[i + 4] -= elapsed;
            if (this.drops[i + 4] <= 0) {
               if (this.rainState != 3) {
                  this.drops[i] = 2;
                  int offset = this.random.nextInt() % 96;
                  if (offset < 0) {
                     offset = -offset;
                  }

                  this.drops[i + 1] = (short) (this.cameraX + offset << 4);

                  while (this.drops[i + 2] > this.cameraY - 18 << 4) {
                     this.drops[i + 2] -= 512;
                  }
                  continue;
               }

               this.drops[i] = 0;
            }
         } else if (this.drops[i] == 0) {
            active--;
         }
      }

      // Stopping ends only when every slot is idle.
      if (this.rainState == 3 && active == 0) {
         this.rainState = 0;
      }
   }

   /**
    * Decides from the player's tile whether rain should run. Entering an area in phase 0 or 3
    * starts phase 1 with a 3000 ms shake. Leaving during phase 1 or 2 starts stopping, unless
    * bossQuake is set.
    */
   private void checkRainArea() {
      boolean inside = false;
      int column = ((this.playerX >> 4) + 5) / 11;
      int row = ((this.playerY >> 4) - 8) / 10;

      for (int i = 0; i < this.rainAreas.length; i += this.areaStride) {
         if (column >= this.rainAreas[i] && column < this.rainAreas[i + 1] && row >= this.rainAreas[i + 2] && row < this.rainAreas[i + 3]) {
            inside = true;
            break;
         }
      }

      if (this.rainInverted) {
         inside = !inside;
      }

      if (inside && (this.rainState == 0 || this.rainState == 3)) {
         this.rainTime = 3000;
         this.rainState = 1;
      } else if (!this.bossQuake && !inside && (this.rainState == 1 || this.rainState == 2)) {
         this.shakeX = 0;
         this.shakeY = 0;
         this.rainState = 3;
      }
   }

   /**
    * Restarts every drop that is idle or outside the band from the view top to 56 pixels below it
    * (65 minus 9). Each gets a random column in the view, a start 0 to 53 pixels above the view
    * top, and a speed of 29 to 57 units per step.
    */
   private void spawnDrops() {
      for (int i = 0; i < this.drops.length; i += this.dropStride) {
         if (this.drops[i] != 2 && this.drops[i] != 1 || this.drops[i + 2] >> 4 < this.cameraY || this.drops[i + 2] >> 4 > this.cameraY + 65 - 9) {
            this.drops[i] = 2;
            this.random.nextInt();
            int offset = this.random.nextInt() % 96;
            if (offset < 0) {
               offset = -offset;
            }

            this.drops[i + 1] = (short) (this.cameraX + offset << 4);
            // random % 54 gives -53 to 53; positive values are negated below, so after adding the
            // camera offset the drop starts at or above the view top.
            this.drops[i + 2] = (short) (this.random.nextInt() % 54 << 4);
            int speed = this.random.nextInt() % this.dropSpeedRange;
            if (speed < 0) {
               speed = -speed;
            }

            this.drops[i + 3] = (short) (this.dropMinSpeed + speed);
            if (this.drops[i + 2] > 0) {
               this.drops[i + 2] = (short) -this.drops[i + 2];
            }

            this.drops[i + 2] += this.cameraY << 4;
         }
      }
   }

   /**
    * Falling drops alternate sprites 0 and 1, with neighbouring slots out of phase because slot
    * starts step by 5. Splashes pick a random frame from 13 to 15 on each paint.
    */
   private void drawDrops(Graphics g) {
      for (int i = 0; i < this.drops.length; i += this.dropStride) {
         if (this.drops[i] == 2) {
            this.drawSprite(g, (this.drops[i + 1] >> 4) - this.cameraX, (this.drops[i + 2] >> 4) - this.cameraY, 0 + (this.tick / 6 + i & 1));
         } else if (this.drops[i] == 1) {
            int x = (this.drops[i + 1] >> 4) - this.cameraX;
            int y = (this.drops[i + 2] >> 4) - this.cameraY;
            int frame = this.random.nextInt() % 3;
            if (frame < 0) {
               frame = -frame;
            }

            this.drawSprite(g, x, y, 13 + frame);
         }
      }
   }

   /**
    * Centres the 96×65 game area in the canvas. The loading screen draws at once, but the game
    * only after its first step has run.
    */
   public void paintScreen(Graphics g) {
      g.translate((this.getWidth() - 96) / 2, (this.getHeight() - 65) / 2);
      if (this.state == 0) {
         this.drawLoading(g);
      } else {
         if (!this.updated) {
            return;
         }

         this.drawGame(g);
      }
   }

   private void drawLoading(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      String text = GameMIDlet.getText(0);
      int y = 35;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 96, 65);
      g.setColor(255, 255, 255);
      g.drawString(text, 48, y, Graphics.HCENTER | Graphics.BOTTOM);
   }

   /**
    * Draws the map with the shake offset, then the world, then the HUD: full and empty life icons
    * 8 pixels apart, right-aligned power markers and the current yoyo. Death and message overlays
    * come last.
    */
   private void drawGame(Graphics g) {
      int left = 0;
      int top = 0;
      int width = 96;
      int height = 65;
      g.setClip(left, top, width, height);
      g.setClip(0, 0, width, height);
      this.map.draw(g, left, top, 96, 65, this.cameraX + this.shakeX, this.cameraY + this.shakeY);
      this.drawWorld(g, left, top);
      if (this.spriteImage != null) {
         int x = left + 2;
         int y = top + 2 + 6;

         for (int i = 0; i < this.lives; i++) {
            this.drawSprite(g, x, y, 2);
            x += 8;
         }

         for (int i = this.lives; i < this.maxLives; i++) {
            this.drawSprite(g, x, y, 4);
            x += 8;
         }
      }

      if (this.spriteImage != null) {
         // Right-aligns yoyoPower - 1 markers: with power 3, two markers start at 96 - 16 - 2 =
         // 78.
         int x = left + 96 - (this.yoyoPower - 1) * 8 - 2;
         int y = top + 2 + 7;

         for (int i = 0; i < this.yoyoPower - 1; i++) {
            this.drawSprite(g, x, y, 5);
            x += 8;
         }
      }

      if (this.yoyoImage != null) {
         int x = left + 2;
         int y = top + 2 + 6 + 2;
         g.setClip(x, y, 10, 9);
         // yoyos.png holds two 10-pixel frames per kind, so kind k starts 20k pixels in.
         int imageX = x - this.yoyoType * 2 * 10;
         g.drawImage(this.yoyoImage, imageX, y, Graphics.TOP | Graphics.LEFT);
      }

      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      if (this.state == 2) {
         g.setClip(left, top, 96, 65);
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getText(1), left, top);
      }

      if (this.state == 6) {
         g.setClip(left, top, 96, 65);
         g.setFont(font);
         int boxWidth = 84;
         int boxHeight = 48;
         int boxX = left + 6;
         int boxY = top + 65 - boxHeight - 4;
         int red = 0;
         int green = 0;
         int blue = 0;
         switch (this.speaker) {
            case 1:
               red = 29;
               green = 88;
               blue = 95;
               break;
            case 2:
               red = 115;
               green = 22;
               blue = 112;
               break;
            default:
               red = 110;
               green = 36;
               blue = 50;
               break;
         }

         // Packs the speaker's colour values with 0x80 in the alpha byte for a half-transparent
         // box.
         DirectUtils.getDirectGraphics(g).setARGBColor(red | green << 8 | blue << 16 | 0x80000000);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(255, 255, 255);
         g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
         int lineOffset = 6;
         this.textBox.draw(g, boxX + 4, boxY + 4 + lineOffset);
         // The player's portrait sits at the box's left and the others at its right, raised above
         // the box's top edge.
         int portraitY = boxY - lineOffset * 2;
         if (this.speaker == 0) {
            this.drawPortrait(g, boxX + this.dialogYozoImage.getWidth() / 5, portraitY, this.dialogYozoImage, 19, 10, 9, 7, 3, 8, 13, 9, 5);
         } else if (this.speaker == 1) {
            this.drawPortrait(
               g,
               boxX + boxWidth - this.dialogFriendImage.getWidth() / 5 - this.dialogFriendImage.getWidth(),
               portraitY,
               this.dialogFriendImage,
               19,
               6,
               8,
               7,
               3,
               7,
               14,
               5,
               1
            );
         } else if (this.speaker == 2) {
            this.drawPortrait(
               g,
               boxX + boxWidth - this.dialogGolemImage.getWidth() / 5 - this.dialogGolemImage.getWidth(),
               portraitY,
               this.dialogGolemImage,
               19,
               4,
               7,
               11,
               2,
               1,
               9,
               19,
               9
            );
         }
      }
   }

   /**
    * Draws the first row of a portrait sheet, then overlays eye and mouth patches from lower rows.
    * The eye patch comes from one row down and shows during one of every four 16-tick blocks. The
    * mouth comes from height + eyeHeight down and flaps every 4 ticks, but only during a message's
    * first 3000 ms.
    */
   private void drawPortrait(
      Graphics g, int x, int y, Image image, int height, int eyeX, int eyeY, int eyeWidth, int eyeHeight, int mouthX, int mouthY, int mouthWidth, int mouthHeight
   ) {
      g.setClip(x, y, image.getWidth(), height);
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      if (this.talkTick / 16 % 4 == 1) {
         g.setClip(x + eyeX, y + eyeY, eyeWidth, eyeHeight);
         int frameY = y - height;
         g.drawImage(image, x + eyeX, frameY + eyeY, Graphics.TOP | Graphics.LEFT);
         // Restores y, since the eye overlay only shifted the source.
         y = frameY + height;
      }

      if (this.talkTick / 4 % 2 == 1 && this.messageTime > -3000) {
         g.setClip(x + mouthX, y + mouthY, mouthWidth, mouthHeight);
         g.drawImage(image, x + mouthX, y - (height + eyeHeight) + mouthY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws a one-line banner near the bottom. Text wider than the view holds its left end for 7
    * calls, scrolls left a pixel per call, then holds its right end. For width 130, offsetX starts
    * at (96 - 130)/2 = -17, adding 17 gives 0 during the hold, and it ends at -34.
    */
   private void drawMessage(Graphics g, String text, int x, int y) {
      if (this.scrollText != text) {
         this.scrollText = text;
         this.scrollTick = 0;
      }

      this.scrollTick++;
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int width = font.stringWidth(text) + 4;
      int height = font.getHeight() + 2;
      int offsetX = (96 - width) / 2;
      int offsetY = 65 - height * 2 - 2;
      if (width > 96) {
         if (this.scrollTick < 7) {
            offsetX += (width - 96) / 2;
         } else if (this.scrollTick < 7 + width - 96) {
            offsetX += (width - 96) / 2 - this.scrollTick + 7;
            // While scrolling, a positive messageTime is held at 1000.
            if (this.messageTime > 0) {
               this.messageTime = 1000;
            }
         } else {
            offsetX -= (width - 96) / 2;
         }
      }

      g.setColor(110, 36, 50);
      g.fillRect(x + offsetX, y + offsetY, width, height);
      g.setColor(255, 255, 255);
      g.drawString(text, x + offsetX + 2, y + offsetY + 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the world at camera-relative pixels: the player and yoyo unless dying, then worms,
    * enemies, the boss group, drops, this room's pickups, switch flashes and the target mark.
    */
   private void drawWorld(Graphics g, int left, int top) {
      if (this.state != 2) {
         int x = left + (this.playerX >> 4) - this.cameraX;
         int y = top + (this.playerY >> 4) - this.cameraY - 17;
         // While climbing, the sprite bobs one pixel every 8 ticks, with an effect sprite below on
         // even ticks.
         if (this.action == 7 || this.action == 8) {
            y += this.tick / 8 & 1;
            if ((this.tick & 1) == 0) {
               int effectX = left + (this.playerX >> 4) - this.cameraX;
               int effectY = top + (this.playerY >> 4) - this.cameraY + 7 + (this.tick / 8 & 1);
               effectX++;
               this.drawSprite(g, effectX, effectY, 16);
            }
         }

         // While invulnerable, the player shows only on alternate pairs of ticks.
         if (this.hurtTime <= 0 || (this.tick / 2 & 1) == 0) {
            g.setClip(x, y, 10, 17);
            // Player cells are 10×17 pixels laid out row by row; with a 50-pixel sheet, frame 7 at
            // offset 70 is column 20 of row 1.
            int offset = this.playerFrame * 10;
            int imageX = x - offset % this.playerImage.getWidth();
            int imageY = y - offset / this.playerImage.getWidth() * 17;
            g.drawImage(this.playerImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
         }

         if (this.yoyoState == 1 || this.yoyoState == 2) {
            int handX = left + (this.playerX >> 4) - this.cameraX;
            int handY = top + (this.playerY >> 4) - this.cameraY - 17;
            int yoyoScreenX = left + (this.yoyoX >> 4) - this.cameraX;
            int yoyoScreenY = top + (this.yoyoY >> 4) - this.cameraY - 9;
            g.setClip(left, top, 96, 65);
            DirectUtils.getDirectGraphics(g).setARGBColor(-989855745);
            int handOffset = 9;
            if (this.playerFrame < 5) {
               handOffset = 1;
            }

            // Line from the yoyo centre to a hand point 1 or 9 pixels across the sprite, depending
            // on facing.
            g.drawLine(yoyoScreenX + 5, yoyoScreenY + 4, handX + handOffset, handY + 8);
            g.setClip(yoyoScreenX, yoyoScreenY, 10, 9);
            int frame = (this.tick >> 2 & 1) * 10;
            int imageX = yoyoScreenX - frame % this.yoyoImage.getWidth();
            int imageY = yoyoScreenY - frame / this.yoyoImage.getWidth() * 9;
            g.drawImage(this.yoyoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
         }
      }

      this.drawWorms(g);
      this.drawEnemies(g, this.batImage, this.bats, this.batStride, 10, 9);
      this.drawEnemies(g, this.stoneImage, this.stones, this.stoneStride, 11, 12);
      this.drawEnemies(g, this.golemImage, this.golems, this.golemStride, 13, 13);
      if (this.bosses.length > 0) {
         // A sinking boss is clipped by how far it has sunk since sinking began. After 68 steps of
         // 4 units (17 pixels), 6 of its 23 rows remain.
         if (this.bosses[0] == 2) {
            int x = (this.bosses[1] >> 4) - this.cameraX;
            int y = (this.bosses[2] >> 4) - this.cameraY - 23;
            g.setClip(x, y, 29, 23 - (this.bosses[2] - this.bosses[7] >> 4));
            int imageX = x - 29 * this.bosses[3];
            g.drawImage(this.largeGolemImage, imageX, y, Graphics.TOP | Graphics.LEFT);
            if (this.bosses[5] > 0) {
               this.drawSparks(g, (this.bosses[1] >> 4) - this.cameraX - 3, (this.bosses[2] >> 4) - this.cameraY + 3, 35, 29, 3, 0);
            }
         }

         if (this.bosses[0] == 1) {
            this.drawEnemies(g, this.largeGolemImage, this.bosses, this.bossStride, 29, 23);
         }

         // The friend is drawn while walking off and after finishing.
         if (this.bosses[0] == 1 || this.bosses[0] == -1) {
            int x = (this.bosses[8] >> 4) - this.cameraX;
            int y = (this.bosses[9] >> 4) - this.cameraY - 16;
            g.setClip(x, y, 12, 16);
            g.drawImage(this.friendImage, x, y, Graphics.TOP | Graphics.LEFT);
         }

         // Other active states show a 38-pixel health bar at full 30 points, so 15 points fill 19
         // pixels.
         if (this.bosses[0] > 0 && this.bosses[0] != 1 && this.bosses[0] != -1 && this.bosses[0] != 2) {
            this.drawEnemies(g, this.largeGolemImage, this.bosses, this.bossStride, 29, 23);
            g.setClip(left, top, 96, 65);
            int barX = 28;
            int barY = 59;
            int fill = 38 * this.bosses[4] / 30;
            g.setColor(208, 85, 0);
            g.fillRect(barX + 1, barY + 1, fill, 3);
            g.setColor(50, 50, 95);
            g.fillRect(barX + fill + 1, barY + 1, 39 - fill, 3);
            g.setColor(255, 240, 205);
            g.drawRect(barX, barY, 40, 4);
         }
      }

      this.drawDrops(g);
      byte[] lifeList = this.lifePickups[this.room];

      for (int i = 0; i < lifeList.length; i += 2) {
         if (lifeList[i] >= 0) {
            // Items sit 2 pixels above their tile's lower edge and blink between two sprites every
            // 8 ticks.
            this.drawSprite(g, lifeList[i] * 11 - this.cameraX, (lifeList[i + 1] + 1) * 10 - this.cameraY - 2, 2 + this.tick / 8 % 2);
         }
      }

      byte[] powerList = this.powerPickups[this.room];

      for (int i = 0; i < powerList.length; i += 2) {
         if (powerList[i] >= 0) {
            int x = powerList[i] * 11 - this.cameraX;
            int y = (powerList[i + 1] + 1) * 10 - this.cameraY - 2;
            if (x + 8 >= 0 && y >= 0 && x < 96 && y - 7 < 65) {
               this.drawSprite(g, x, y, 5 + this.tick / 8 % 2);
            }
         }
      }

      byte[] containerList = this.containerPickups[this.room];

      for (int i = 0; i < containerList.length; i += 2) {
         if (containerList[i] >= 0) {
            this.drawSprite(g, containerList[i] * 11 - this.cameraX, (containerList[i + 1] + 1) * 10 - this.cameraY - 2, 3 + this.tick / 8 % 2);
         }
      }

      byte[] yoyoList = this.yoyoPickups[this.room];

      for (int i = 0; i < yoyoList.length; i += 3) {
         if (yoyoList[i] >= 0) {
            int x = yoyoList[i] * 11 - this.cameraX;
            int y = (yoyoList[i + 1] + 1) * 10 - this.cameraY - 9 - 2;
            g.setClip(x, y, 10, 9);
            int imageX = x - (yoyoList[i + 2] * 10 * 2 + this.tick / 8 % 2 * 10);
            g.drawImage(this.yoyoImage, imageX, y, Graphics.TOP | Graphics.LEFT);
         }
      }

      for (int i = 0; i < this.switches.length; i += this.switchHeader + this.switches[i + 3]) {
         // A cooldown of 20 maps to frame 4, capped at 3. As it counts down the flash shows
         // sprites 10, 11 and 12, and it vanishes below 5.
         int frame = 4 * this.switches[i] / 20;
         if (frame > 0 && this.switches[i + 1] >= 0) {
            int x = this.switches[i + 1] * 11 - this.cameraX;
            int y = this.switches[i + 2] * 10 + 10 - this.cameraY;
            if (frame > 3) {
               frame = 3;
            }

            this.drawSprite(g, x + 1, y - 1, 12 - frame + 1);
         }
      }

      // The target mark shows while a target is locked and the yoyo is not returning.
      if (this.state != 2 && this.targetType != 0 && this.yoyoState != 2) {
         int x = (this.yoyoTargetX >> 4) - this.cameraX;
         int y = (this.yoyoTargetY >> 4) - this.cameraY;
         x += 5;
         y -= 4;
         int imageX = x - this.targetImage.getWidth() / 2;
         int imageY = y - this.targetImage.getHeight() / 2;
         g.setClip(imageX, imageY, this.targetImage.getWidth(), this.targetImage.getHeight());
         g.drawImage(this.targetImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Looks up a rectangle in sprite.png by index and draws it only if it touches the view, with y
    * as its bottom edge. Index 0 and unlisted values use the first 10×9 cell.
    */
   private void drawSprite(Graphics g, int x, int y, int sprite) {
      int offset;
      int width;
      int height;
      switch (sprite) {
         case 1:
            offset = 10;
            width = 10;
            height = 9;
            break;
         case 2:
            offset = 20;
            width = 8;
            height = 6;
            break;
         case 3:
            offset = 28;
            width = 8;
            height = 6;
            break;
         case 4:
            offset = 36;
            width = 8;
            height = 6;
            break;
         case 5:
            offset = 44;
            width = 8;
            height = 7;
            break;
         case 6:
            offset = 52;
            width = 8;
            height = 7;
            break;
         case 7:
            offset = 60;
            width = 8;
            height = 7;
            break;
         case 8:
            offset = 68;
            width = 8;
            height = 7;
            break;
         case 9:
            offset = 76;
            width = 8;
            height = 7;
            break;
         case 10:
            offset = 84;
            width = 8;
            height = 7;
            break;
         case 11:
            offset = 92;
            width = 8;
            height = 7;
            break;
         case 12:
            offset = 100;
            width = 8;
            height = 7;
            break;
         case 13:
            offset = 108;
            width = 10;
            height = 8;
            break;
         case 14:
            offset = 118;
            width = 10;
            height = 8;
            break;
         case 15:
            offset = 128;
            width = 10;
            height = 8;
            break;
         case 16:
            offset = 138;
            width = 7;
            height = 7;
            break;
         default:
            offset = 0;
            width = 10;
            height = 9;
            break;
      }

      int top = y - height;
      if (x + width >= 0 && top + height >= 0 && x < 96 && top < 65) {
         g.setClip(x, top, width, height);
         g.drawImage(this.spriteImage, x - offset, top, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Steps every bat: timers, yoyo hits, contact damage, then behaviour. State -1 waits 5000 ms to
    * respawn with one hit point, 0 waits for its home tile to come near the view, and 1 flies at
    * the player.
    */
   private void updateBats(int elapsed) {
      // Camera in tiles; a dormant bat wakes when its home tile is between one tile before and 10
      // tiles across, or 9 tiles down, from it.
      int tileX = this.cameraX / 11;
      int tileY = this.cameraY / 10;
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      int width = 160;
      int height = 144;

      for (int i = 0; i < this.bats.length; i += this.batStride) {
         if (this.bats[i + 5] >= 0) {
            this.bats[i + 5] -= elapsed;
         }

         // Once the hit flash is over, a bat with no points left turns dead and starts its respawn
         // timer.
         if (this.bats[i + 5] <= 0 && this.bats[i + 4] <= 0 && this.bats[i] != -1) {
            this.bats[i + 6] = 5000;
            this.bats[i] = -1;
         }

         // An outbound yoyo overlapping the bat turns back and does yoyoPower damage; a 700 ms
         // flash starts unless one is running.
         if (this.yoyoState == 1 && this.bats[i] > 0) {
            int yoyoCenterX = this.yoyoX + 80;
            int yoyoCenterY = this.yoyoY - 64;
            int distX = yoyoCenterX - (this.bats[i + 1] + 80);
            int distY = this.bats[i + 2] - 64 - yoyoCenterY;
            if (distX >= -80 && distX <= 80 && distY >= -64 && distY <= 64) {
               this.yoyoSpeed = this.yoyoMaxSpeed;
               this.yoyoState = 2;
               if (this.bats[i + 4] > 0) {
                  if (this.bats[i + 5] <= 0) {
                     this.bats[i + 5] = 700;
                  }

                  this.bats[i + 4] -= this.yoyoPower;
                  if (this.bats[i + 4] > 0) {
                     SoundManager.playHit();
                  } else {
                     SoundManager.playKill();
                  }

                  if (this.bats[i + 4] <= 0) {
                     this.bats[i] = 2;
                  }
               }
            }
         }

         if (this.bats[i] > 0 && this.bats[i + 4] > 0) {
            int distX = centerX - (this.bats[i + 1] + 80);
            int distY = this.bats[i + 2] - 64 - centerY;
            if (distX >= -80 && distX <= 80 && distY >= -208 && distY <= 208 && this.hurtTime <= 0) {
               this.hurtPlayer();
            }
         }

         switch (this.bats[i]) {
            case -1:
               this.bats[i + 6] -= elapsed;
               if (this.bats[i + 6] <= 0) {
                  this.bats[i + 4] = 1;
                  this.bats[i] = 0;
               }
               break;
            case 0: {
               int dx = this.bats[i + 7] - tileX;
               int dy = this.bats[i + 8] - tileY;
               if (dx > -2 && dx < 11 && dy > -2 && dy < 10) {
                  this.bats[i + 1] = (short) (this.bats[i + 7] * 11 + 0 << 4);
                  this.bats[i + 2] = (short) (this.bats[i + 8] * 10 + 0 << 4);
                  this.bats[i] = 1;
               }
               break;
            }
            case 1: {
               int distX = centerX - (this.bats[i + 1] + 80);
               int distY = centerY - (this.bats[i + 2] + 64);
               int stepX = 0;
               // Each axis moves batSpeed toward the player, or not at all when closer than that.
               if (distX >= this.batSpeed) {
                  stepX = this.batSpeed;
               } else if (distX <= -this.batSpeed) {
                  stepX = -this.batSpeed;
               }

               int stepY = 0;
               if (distY >= this.batSpeed) {
                  stepY = this.batSpeed;
               } else if (distY <= -this.batSpeed) {
                  stepY = -this.batSpeed;
               }

               if (this.physics.collide(this.bats[i + 1], this.bats[i + 2] - height, width, height, stepX, stepY)) {
                  stepX = this.physics.getDx();
                  stepY = this.physics.getDy();
               }

               this.bats[i + 1] += stepX;
               this.bats[i + 2] += stepY;
               // Frames 0 and 1 face left and 2 and 3 right, alternating every 6 ticks; with no
               // sideways move the last facing is kept.
               if (stepX < 0) {
                  this.bats[i + 3] = (short) (this.tick / 6 % 2);
               } else if (stepX > 0) {
                  this.bats[i + 3] = (short) (2 + this.tick / 6 % 2);
               } else if (this.bats[i + 3] < 2) {
                  this.bats[i + 3] = (short) (this.tick / 6 % 2);
               } else {
                  this.bats[i + 3] = (short) (2 + this.tick / 6 % 2);
               }

               // Past 96 pixels across or 65 up or down from the player, the bat goes dormant and
               // later reappears from its home tile.
               if (distX <= 1536 && distX >= -1536 && distY <= 1040 && distY >= -1040) {
                  break;
               }

               this.bats[i] = 0;
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Worms stay where they were placed. State 0 waits for the player within 24 pixels across and
    * 65 up or down. State 1 grows, holds and shrinks over 4200 ms, hurting on overlap. State -1
    * rests 3000 ms before waiting again.
    */
   private void updateWorms(int elapsed) {
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;

      for (int i = 0; i < this.worms.length; i += this.wormStride) {
         short x = this.worms[i + 1];
         short y = this.worms[i + 2];
         switch (this.worms[i]) {
            case -1:
               this.worms[i + 3] += elapsed;
               if (this.worms[i + 3] > 3000) {
                  this.worms[i] = 0;
               }
               break;
            case 0: {
               int distX = x - this.playerX;
               int distY = y - this.playerY;
               if (distX > -384 && distX < 384 && distY > -1040 && distY < 1040) {
                  this.worms[i + 3] = 0;
                  this.worms[i] = 1;
               }
               break;
            }
            case 1: {
               this.worms[i + 3] += elapsed;
               short time = this.worms[i + 3];
               int length = 0;
               // Length in pixels: rises to 50 over 500 ms (25 at 250 ms), holds until 3300 ms,
               // then falls 10 pixels per 100 ms.
               if (time < 500) {
                  length = 50 * time / 500;
               } else if (time < 3300) {
                  length = 50;
               } else if (time < 4200) {
                  length = 50 - 10 * 5 * (time - 3300) / 500;
               }

               // The hit box is centred half the length above the base: 11 pixels to each side,
               // and half of length + 17 pixels up and down.
               int distX = centerX - (this.worms[i + 1] + 96);
               int distY = this.worms[i + 2] - (length / 2 << 4) - centerY;
               if (distX >= -176 && distX <= 176 && distY >= -(length + 17 >> 1 << 4) && distY <= length + 17 >> 1 << 4
                     && this.hurtTime <= 0) {
                  this.hurtPlayer();
               }

               if (this.worms[i + 3] > 4200) {
                  this.worms[i + 3] = 0;
                  this.worms[i] = -1;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Draws a worm as stacked 10-pixel segments from the base up, the top one with head frames.
    * Each segment shifts sideways by the offset table at a phase set by tick and segment, giving a
    * wave. The lowest piece is clipped at the base line, so length 45 shows a 5-pixel piece.
    */
   private void drawWorms(Graphics g) {
      for (int i = 0; i < this.worms.length; i += this.wormStride) {
         if (this.worms[i] > 0) {
            short time = this.worms[i + 3];
            int length = 0;
            if (time < 500) {
               length = 50 * time / 500;
            } else if (time < 3300) {
               length = 50;
            } else if (time < 4200) {
               length = 50 - 10 * 5 * (time - 3300) / 500;
            }

            int segment = length / 10;
            int baseY = (this.worms[i + 2] >> 4) - this.cameraY;
            int y = baseY - length + segment * 10;
            int x = (this.worms[i + 1] >> 4) - this.cameraX;
            boolean clipped = false;

            while (segment >= 0) {
               int frame;
               if (segment == 0) {
                  frame = this.tick / 8 & 1;
               } else {
                  frame = 2 + (this.tick / 4 + segment) % 3;
               }

               int segmentX = x + this.wormOffsets[(this.tick / 2 + segment * 2) % this.wormOffsets.length];
               if (!clipped) {
                  g.setClip(segmentX, y, 13, baseY - y);
               } else {
                  g.setClip(segmentX, y, 13, 15);
               }

               clipped = true;
               g.drawImage(this.wormImage, segmentX - 13 * frame, y, Graphics.TOP | Graphics.LEFT);
               segment--;
               y -= 10;
            }
         }
      }
   }

   /**
    * Stone states: 0 dormant, 5 falling, 4 resting, 1 waiting and facing the player, 2 and 3
    * rolling left and right, 6 out of points, -1 gone.
    */
   private void updateStones(int elapsed) {
      int columns = this.map.getColumns();
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      int width = 176;
      int height = 192;
      byte[] tiles = this.map.getTiles();

      for (int i = 0; i < this.stones.length; i += this.stoneStride) {
         short x = this.stones[i + 1];
         short y = this.stones[i + 2];
         // A hit timer above 700 marks a blocked hit. When it would pass 700 it is cut to 0, so
         // 1400 shows the blocked sparks for 700 ms and no normal flash.
         if (this.stones[i + 5] > 700 && this.stones[i + 5] - elapsed <= 700) {
            this.stones[i + 5] = 0;
         }

         if (this.stones[i + 5] >= 0) {
            this.stones[i + 5] -= elapsed;
         }

         if (this.stones[i + 5] <= 0 && this.stones[i + 4] <= 0 && this.stones[i] > 0) {
            this.stones[i] = -1;
         }

         if (this.yoyoState == 1 && this.stones[i] > 0) {
            int yoyoCenterX = this.yoyoX + 80;
            int yoyoCenterY = this.yoyoY - 64;
            int distX = yoyoCenterX - (this.stones[i + 1] + 80);
            int distY = this.stones[i + 2] - 96 - yoyoCenterY;
            if (distX > -80 && distX < 80 && distY > -96 && distY < 96) {
               this.yoyoSpeed = this.yoyoMaxSpeed;
               this.yoyoState = 2;
               // Rolling stones take no damage; a hit only starts or renews the blocked timer.
               if (this.stones[i] != 2 && this.stones[i] != 3) {
                  if (this.stones[i + 4] > 0) {
                     if (this.stones[i + 5] <= 0 || this.stones[i + 5] > 700) {
                        this.stones[i + 5] = 700;
                     }

                     this.stones[i + 4] -= this.yoyoPower;
                     if (this.stones[i + 4] > 0) {
                        SoundManager.playHit();
                     } else {
                        SoundManager.playKill();
                     }

                     if (this.stones[i + 4] <= 0) {
                        this.stones[i] = 6;
                     }
                  }
               } else if (this.stones[i + 5] <= 700) {
                  this.stones[i + 5] = 1400;
               }
            }
         }

         if (this.stones[i] > 0 && this.stones[i + 4] > 0) {
            int distX = centerX - (this.stones[i + 1] + 80);
            int distY = this.stones[i + 2] - 96 - centerY;
            if (distX >= -80 && distX <= 80 && distY >= -224 && distY <= 224 && this.hurtTime <= 0) {
               this.hurtPlayer();
            }
         }

         switch (this.stones[i]) {
            case 0: {
               int distX = x - this.playerX;
               int distY = y - this.playerY;
               // Wakes within 96 pixels across and 65 up or down, starting with a fall.
               if (distX > -1536 && distX < 1536 && distY > -1040 && distY < 1040) {
                  this.stones[i + 3] = 0;
                  this.stones[i + 6] = 0;
                  this.stones[i] = 5;
               }
               break;
            }
            case 1: {
               this.stones[i + 6] -= elapsed;
               int distX = x - this.playerX;
               if (distX > 0) {
                  this.stones[i + 3] = 2;
               } else {
                  this.stones[i + 3] = 3;
               }

               // When the wait ends it rolls toward the player for 1000 to 3999 ms.
               if (this.stones[i + 6] <= 0) {
                  int wait = this.random.nextInt() % 3000;
                  if (wait < 0) {
                     wait = -wait;
                  }

                  this.stones[i + 6] = (short) (wait + 1000);
                  if (distX > 0) {
                     this.stones[i] = 2;
                  } else {
                     this.stones[i] = 3;
                  }
               }
               break;
            }
            case 2:
            case 3: {
               // Rolling also pushes down by half the walk speed, so the collision result shows
               // whether ground is still below.
               int stepY = this.walkSpeed / 2;
               int stepX = -this.stoneSpeed;
               this.stones[i + 3] = (short) (0 + (this.tick >> 2 & 1));
               if (this.stones[i] == 3) {
                  stepX = this.stoneSpeed;
                  this.stones[i + 3] = (short) (0 + (this.tick >> 2 & 1));
               }

               boolean turn = false;
               boolean rolling = true;
               if (x + stepX <= 0 || x + stepX + width > columns * 11 << 4) {
                  stepX = 0;
                  turn = true;
               }

               boolean hit = false;
               if (this.physics.collide(x, y - height, width, height, stepX, stepY)) {
                  hit = true;
                  // Blocked on both axes means a wall, so it turns; an unblocked downward move
                  // means no ground, so it starts falling.
                  if (stepX != this.physics.getDx() && stepY != this.physics.getDy()) {
                     turn = true;
                  }

                  if (stepY == this.physics.getDy() && this.physics.getDy() > 0) {
                     rolling = false;
                     this.stones[i + 6] = 0;
                     this.stones[i] = 5;
                  }

                  stepX = this.physics.getDx();
                  stepY = this.physics.getDy();
               }

               // turn around at the edge of a platform
               if (!turn && hit && rolling) {
                  if (this.stones[i] == 2) {
                     // Checks the tile one pixel below the base at the leading edge; flag 0 there
                     // makes it turn.
                     int cell = (x >> 4) / 11 + ((y >> 4) + 1) / 10 * columns;
                     if (this.tileFlags[tiles[cell]] == 0) {
                        turn = true;
                     }
                  } else if (this.stones[i] == 3) {
                     int cell = ((x >> 4) + 11) / 11 + (y + 16 >> 4) / 10 * columns;
                     if (this.tileFlags[tiles[cell]] == 0) {
                        turn = true;
                     }
                  }
               }

               // A turn only flips the state, and the move waits for the next step.
               if (rolling) {
                  if (turn) {
                     if (this.stones[i] == 2) {
                        this.stones[i] = 3;
                     } else if (this.stones[i] == 3) {
                        this.stones[i] = 2;
                     }
                  } else {
                     this.stones[i + 1] += stepX;
                     this.stones[i + 2] += stepY;
                     // When the rolling time runs out, it waits 500 to 2499 ms.
                     this.stones[i + 6] -= elapsed;
                     if (this.stones[i + 6] < 0) {
                        int wait = this.random.nextInt() % 2000;
                        if (wait < 0) {
                           wait = -wait;
                        }

                        this.stones[i + 6] = (short) (wait + 500);
                        this.stones[i] = 1;
                     }
                  }
               }

               int distX = x - this.playerX;
               int distY = y - this.playerY;
               // A rolling stone beyond 1689 units across (about 105 pixels) or 1144 up or down
               // (71 pixels) goes dormant.
               if (rolling && (distX < -1689 || distX > 1689 || distY < -1144 || distY > 1144)) {
                  this.stones[i + 3] = 0;
                  this.stones[i] = 0;
               }
               break;
            }
            case 4: {
               int distX = x - this.playerX;
               int distY = y - this.playerY;
               this.stones[i + 3] = 0;
               // A resting stone starts waiting once the player is within 48 pixels across and 32
               // up or down; the wait is 0 to 500 ms.
               if (distX > -768 && distX < 768 && distY > -512 && distY < 512) {
                  int wait = 1 + this.random.nextInt() % 500;
                  if (wait < 0) {
                     wait = -wait;
                  }

                  if (distX > 0) {
                     this.stones[i + 3] = 3;
                  } else {
                     this.stones[i + 3] = 2;
                  }

                  this.stones[i + 6] = (short) wait;
                  this.stones[i] = 1;
               }
               break;
            }
            // Falls under gravity against solidTiles, and rests when blocked.
            case 5: {
               this.stones[i + 6] += this.gravity;
               int fall;
               if (this.stones[i + 6] < -this.maxFallSpeed) {
                  fall = -this.maxFallSpeed;
               } else if (this.stones[i + 6] > this.maxFallSpeed) {
                  fall = this.maxFallSpeed;
               } else {
                  fall = this.stones[i + 6];
               }

               this.stones[i + 3] = (short) (0 + (this.tick >> 2 & 1));
               if (this.physics.collideWith(x, y - height, width, height, 0, fall, this.solidTiles)) {
                  if (fall != this.physics.getDy()) {
                     this.stones[i] = 4;
                  }

                  fall = this.physics.getDy();
               }

               this.stones[i + 2] += fall;
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Golem states: 0 dormant, 1 watching, 2 and 3 pausing facing left and right, 4 and 5 walking
    * left and right, 9 and 10 walking left and right at walkSpeed after a hit, 6 and 7 jumping, 8
    * out of points, -1 gone.
    */
   private void updateGolems(int elapsed) {
      int columns = this.map.getColumns();
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      int width = 208;
      int height = 208;
      byte[] tiles = this.map.getTiles();

      for (int i = 0; i < this.golems.length; i += this.golemStride) {
         short x = this.golems[i + 1];
         short y = this.golems[i + 2];
         if (this.golems[i + 5] >= 0) {
            this.golems[i + 5] -= elapsed;
         }

         if (this.golems[i + 5] <= 0 && this.golems[i + 4] <= 0 && this.golems[i] > 0) {
            this.golems[i] = -1;
         }

         if (this.yoyoState == 1 && this.golems[i] > 0) {
            int yoyoCenterX = this.yoyoX + 80;
            int yoyoCenterY = this.yoyoY - 64;
            int distX = yoyoCenterX - (this.golems[i + 1] + 96);
            int distY = this.golems[i + 2] - 96 - yoyoCenterY;
            if (distX > -96 && distX < 96 && distY > -96 && distY < 96) {
               this.yoyoSpeed = this.yoyoMaxSpeed;
               this.yoyoState = 2;
               if (this.golems[i + 4] > 0) {
                  if (this.golems[i + 5] <= 0) {
                     this.golems[i + 5] = 700;
                  }

                  this.golems[i + 4] -= this.yoyoPower;
                  if (this.golems[i + 4] > 0) {
                     SoundManager.playHit();
                  } else {
                     SoundManager.playKill();
                  }

                  // A hit sends the golem toward the player at walk speed, state 9 leftward when
                  // it is to the player's right and 10 otherwise. State 8 takes over when points
                  // run out.
                  if (x - this.playerX > 0) {
                     this.golems[i] = 9;
                  } else {
                     this.golems[i] = 10;
                  }

                  if (this.golems[i + 4] <= 0) {
                     this.golems[i] = 8;
                  }
               }
            }
         }

         if (this.golems[i] > 0 && this.golems[i + 4] > 0) {
            int distX = centerX - (this.golems[i + 1] + 96);
            int distY = this.golems[i + 2] - 96 - centerY;
            if (distX >= -80 && distX <= 80 && distY >= -240 && distY <= 240 && this.hurtTime <= 0) {
               this.hurtPlayer();
            }
         }

         switch (this.golems[i]) {
            case 0: {
               int distX = x - this.playerX;
               int distY = y - this.playerY;
               if (distX > -1536 && distX < 1536 && distY > -1040 && distY < 1040) {
                  this.golems[i] = 1;
               }
               break;
            }
            case 1: {
               int distX = x - this.playerX;
               int distY = y - this.playerY;
               // The watch zone reaches 96 pixels on the facing side and 48 behind. Seeing the
               // player starts a 1000 ms pause facing them.
               boolean facingRight = this.golems[i + 3] >= 3;
               if (facingRight && distX > -1536 && distX < 768 && distY > -1040 && distY < 1040
                     || !facingRight && distX > -768 && distX < 1536 && distY > -1040 && distY < 1040) {
                  this.golems[i + 6] = 1000;
                  if (distX > 0) {
                     this.golems[i] = 2;
                     this.golems[i + 3] = 2;
                  } else {
                     this.golems[i] = 3;
                     this.golems[i + 3] = 5;
                  }
               } else if (facingRight) {
                  this.golems[i + 3] = 4;
               } else {
                  this.golems[i + 3] = 1;
               }
               break;
            }
            case 2:
            case 3:
               this.golems[i + 6] -= elapsed;
               // After the pause it walks toward the player for up to 5000 ms.
               if (this.golems[i + 6] < 0) {
                  int distX = x - this.playerX;
                  this.golems[i + 6] = 5000;
                  if (distX > 0) {
                     this.golems[i] = 4;
                  } else {
                     this.golems[i] = 5;
                  }
               }
               break;
            case 4:
            case 5:
            case 9:
            case 10: {
               // Walking pushes down by half the walk speed so collisions report the ground.
               int stepY = this.walkSpeed / 2;
               int stepX = -this.golemSpeed;
               this.golems[i + 3] = (short) (0 + (this.tick >> 2 & 1));
               if (this.golems[i] == 9 || this.golems[i] == 10) {
                  stepX = -this.walkSpeed;
               }

               if (this.golems[i] == 5 || this.golems[i] == 10) {
                  stepX = -stepX;
                  this.golems[i + 3] = (short) (3 + (this.tick >> 2 & 1));
               }

               boolean turn = false;
               if (x + stepX <= 0 || x + stepX + width > columns * 11 << 4) {
                  stepX = 0;
                  turn = true;
               }

               boolean hit = false;
               if (this.physics.collide(x, y - height, width, height, stepX, stepY)) {
                  hit = true;
                  if (stepX != this.physics.getDx() && stepY != this.physics.getDy()) {
                     turn = true;
                  }

                  stepX = this.physics.getDx();
                  stepY = this.physics.getDy();
               }

               if (!hit && stepY == this.physics.getDy()) {
                  stepX = 0;
                  this.golems[i + 3] = 0;
                  if (this.golems[i] == 5 || this.golems[i] == 10) {
                     this.golems[i + 3] = 3;
                  }
               }

               // jump down when the platform ends and the player is below
               if (!turn && hit) {
                  if (this.golems[i] != 4 && this.golems[i] != 9) {
                     if (this.golems[i] == 5 || this.golems[i] == 10) {
                        int cell = ((x >> 4) + 13) / 11 + (y + 16 >> 4) / 10 * columns;
                        if (this.tileFlags[tiles[cell]] == 0 && this.playerY <= y) {
                           turn = true;
                        }
                     }
                  } else {
                     int cell = (x >> 4) / 11 + ((y >> 4) + 1) / 10 * columns;
                     if (this.tileFlags[tiles[cell]] == 0 && this.playerY <= y) {
                        turn = true;
                     }
                  }
               }

               // A turn becomes a jump in the walking direction with vertical speed jumpSpeed*2/3
               // = -82.
               if (turn) {
                  if (this.golems[i] != 4 && this.golems[i] != 9) {
                     if (this.golems[i] == 5 || this.golems[i] == 10) {
                        this.golems[i + 7] = (short) (this.jumpSpeed * 2 / 3);
                        this.golems[i] = 7;
                     }
                  } else {
                     this.golems[i + 7] = (short) (this.jumpSpeed * 2 / 3);
                     this.golems[i] = 6;
                  }
               } else {
                  this.golems[i + 1] += stepX;
                  this.golems[i + 2] += stepY;
                  this.golems[i + 6] -= elapsed;
                  // When the walking time runs out, it pauses for 1000 ms facing the same way.
                  if (this.golems[i + 6] < 0) {
                     this.golems[i + 6] = 1000;
                     if (this.golems[i] != 4 && this.golems[i] != 9) {
                        this.golems[i] = 3;
                        this.golems[i + 3] = 5;
                     } else {
                        this.golems[i] = 2;
                        this.golems[i + 3] = 2;
                     }
                  }
               }

               int distX = x - this.playerX;
               int distY = y - this.playerY;
               // Beyond about 105 pixels across or 71 up or down, the golem goes dormant.
               if (distX >= -1689 && distX <= 1689 && distY >= -1144 && distY <= 1144) {
                  break;
               }

               this.golems[i + 3] = 0;
               this.golems[i] = 0;
               break;
            }
            // Sideways motion stops while the raw speed is beyond -50; the first step has -82 + 18
            // = -64. Landing starts a 500 ms pause.
            case 6:
            case 7: {
               int stepX = -this.golemSpeed;
               this.golems[i + 3] = 0;
               if (this.golems[i] == 7) {
                  stepX = this.golemSpeed;
                  this.golems[i + 3] = 3;
               }

               this.golems[i + 7] += this.gravity;
               int fall;
               if (this.golems[i + 7] < -this.maxFallSpeed) {
                  fall = -this.maxFallSpeed;
                  stepX = 0;
               } else if (this.golems[i + 7] > this.maxFallSpeed) {
                  fall = this.maxFallSpeed;
               } else {
                  fall = this.golems[i + 7];
               }

               int stepY = fall * 45 / 30;
               if (this.physics.collide(x, y - height, width, height, stepX, stepY)) {
                  if (stepY != this.physics.getDy()) {
                     if (stepY < 0) {
                        this.golems[i + 7] = 0;
                     } else {
                        this.golems[i + 6] = 500;
                        if (this.golems[i] == 6) {
                           this.golems[i] = 2;
                           this.golems[i + 3] = 2;
                        } else {
                           this.golems[i] = 3;
                           this.golems[i + 3] = 5;
                        }
                     }
                  }

                  stepX = this.physics.getDx();
                  stepY = this.physics.getDy();
               }

               this.golems[i + 1] += stepX;
               this.golems[i + 2] += stepY;
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Boss states: 0 dormant, 5 standing, 3 and 4 jumping left and right, 2 sinking after defeat, 1
    * the released friend walking off, -1 finished. The box is 29×23 pixels. Moves use two thirds
    * of walkSpeed (19) and of gravity (12).
    */
   private void updateBosses(int elapsed) {
      int centerX = this.playerX + 80;
      int centerY = this.playerY - 128;
      int width = 464;
      int height = 368;
      int friendWidth = 192;
      int friendHeight = 256;
      int bossSpeed = this.walkSpeed * 2 / 3;

      for (int i = 0; i < this.bosses.length; i += this.bossStride) {
         short x = this.bosses[i + 1];
         short y = this.bosses[i + 2];
         if (this.bosses[i + 5] >= 0) {
            this.bosses[i + 5] -= elapsed;
         }

         // Defeat is resolved only from state 5, once the flash ends. Flag offset 10 set to 1
         // releases the friend near the boss's middle; otherwise the boss sinks, saving its y.
         if (this.bosses[i + 5] <= 0 && this.bosses[i + 4] <= 0 && this.bosses[i] >= 5) {
            this.rainState = 3;
            if (this.bosses[i + 10] == 1) {
               this.bosses[i] = 1;
               this.bosses[i + 6] = 0;
               this.bosses[i + 7] = (short) (this.jumpSpeed * 2 / 3);
               this.bosses[i + 8] = (short) (this.bosses[i + 1] + 224 - 96);
               this.bosses[i + 9] = (short) (this.bosses[i + 2] - 176 + 128);
            } else {
               this.bosses[i + 6] = 0;
               this.bosses[i + 7] = this.bosses[i + 2];
               this.bosses[i] = 2;
            }
         }

         // Hits land in states above 2, so a sinking boss or the friend ignore the yoyo.
         if (this.yoyoState == 1 && this.bosses[i] > 2) {
            int yoyoCenterX = this.yoyoX + 80;
            int yoyoCenterY = this.yoyoY - 64;
            int distX = yoyoCenterX - (this.bosses[i + 1] + 224);
            int distY = this.bosses[i + 2] - 176 - yoyoCenterY;
            if (distX > -224 && distX < 224 && distY > -176 && distY < 176) {
               this.yoyoSpeed = this.yoyoMaxSpeed;
               this.yoyoState = 2;
               if (this.bosses[i + 5] <= 0) {
                  this.bosses[i + 5] = 1000;
               }

               this.bosses[i + 4] -= this.yoyoPower;
               if (this.bosses[i + 4] > 0) {
                  SoundManager.playHit();
               } else {
                  SoundManager.playKill();
               }

               // A hit that leaves zero or more points starts a jump toward the player unless
               // already jumping.
               if (this.bosses[i + 4] >= 0 && this.bosses[i] != 3 && this.bosses[i] != 4) {
                  if (x - this.playerX > 0) {
                     this.bosses[i + 7] = (short) (this.jumpSpeed * 2 / 3);
                     this.bosses[i] = 3;
                  } else {
                     this.bosses[i + 7] = (short) (this.jumpSpeed * 2 / 3);
                     this.bosses[i] = 4;
                  }
               }
            }
         }

         if (this.bosses[i] > 0 && this.bosses[i + 4] > 0) {
            int distX = centerX - (this.bosses[i + 1] + 224);
            int distY = this.bosses[i + 2] - 176 - centerY;
            if (distX >= -144 && distX <= 144 && distY >= -320 && distY <= 320 && this.hurtTime <= 0) {
               this.hurtPlayer();
            }
         }

         switch (this.bosses[i]) {
            case -1:
               // The finished friend toggles its switch once, and -1 records that it is done.
               if (this.bosses[i + 12] >= 0) {
                  this.toggleSwitch(this.bosses[i + 12]);
                  this.bosses[i + 12] = -1;
               }
               break;
            case 0: {
               int distX = x - this.playerX;
               int distY = y - this.playerY;
               // Wakes within 96 pixels across and 65 up or down, then stands for 2000 ms.
               if (distX > -1536 && distX < 1536 && distY > -1040 && distY < 1040) {
                  SoundManager.playBossAppear();
                  this.bosses[i + 6] = 2000;
                  this.bosses[i] = 5;
               }
               break;
            }
            case 1: {
               // the freed friend jumps out and walks away
               int stepX = -bossSpeed;
               // The direction follows the facing frame; frames below 2 mean leftward.
               if (this.bosses[i + 3] < 2) {
                  this.bosses[i + 3] = 1;
               } else {
                  stepX = bossSpeed;
                  this.bosses[i + 3] = 3;
               }

               // Offset 6 counts time on the ground after landing; once non-zero the friend stands
               // still.
               if (this.bosses[i + 6] != 0) {
                  stepX = 0;
               }

               short friendX = this.bosses[i + 8];
               short friendY = this.bosses[i + 9];
               this.bosses[i + 7] += this.gravity * 2 / 3;
               int fall;
               if (this.bosses[i + 7] < -this.maxFallSpeed) {
                  fall = -this.maxFallSpeed;
                  stepX = 0;
               } else if (this.bosses[i + 7] > this.maxFallSpeed) {
                  fall = this.maxFallSpeed;
               } else {
                  fall = this.bosses[i + 7];
               }

               if (this.physics.collide(friendX, friendY - friendHeight, friendWidth, friendHeight, stepX, fall)) {
                  if (fall != this.physics.getDy()) {
                     if (fall < 0) {
                        this.bosses[i + 7] = 0;
                     } else {
                        this.bosses[i + 6] += elapsed;
                        if (this.bosses[i + 6] > 2000) {
                           this.storyIndex = 0;

                           // Finds the story record by skipping the number stored at offset 11 of
                           // records, each 2 + 2*count entries long; skipping one record with
                           // count 2 lands on index 6.
                           for (int j = 0; j < this.bosses[i + 11]; j++) {
                              this.storyIndex += 2 + this.storyTriggers[this.storyIndex + 1] * 2;
                           }

                           this.messageTime = -1;
                           this.messagesLeft = this.storyTriggers[this.storyIndex + 1];
                           this.messageId = this.storyTriggers[this.storyIndex + 2];
                           this.speaker = this.storyTriggers[this.storyIndex + 3];
                           this.textBox.setText(GameMIDlet.getText(this.messageId));
                           this.state = 6;
                           SoundManager.playStory();
                           this.bosses[i] = -1;
                        }
                     }
                  }

                  stepX = this.physics.getDx();
                  fall = this.physics.getDy();
               }

               this.bosses[i + 8] += stepX;
               this.bosses[i + 9] += fall;
               break;
            }
            case 2:
               // the defeated boss sinks into the ground
               this.bosses[i + 6]++;
               if (this.bosses[i + 6] < 68) {
                  this.bosses[i + 5] = 1000;
                  if (this.bosses[i + 3] < 2) {
                     this.bosses[i + 3] = 1;
                  } else {
                     this.bosses[i + 3] = 3;
                  }

                  if ((this.bosses[i + 6] & 1) == 0) {
                     this.bosses[i + 1]++;
                  } else {
                     this.bosses[i + 1]--;
                  }

                  this.bosses[i + 2] += 4;
                  break;
               }

               this.bosses[i + 5] = -1000;
               if (this.bosses[i + 3] < 2) {
                  this.bosses[i + 3] = 0;
               } else {
                  this.bosses[i + 3] = 2;
               }

               if (this.bosses[i + 6] == 78) {
                  this.storyIndex = 0;

                  for (int j = 0; j < this.bosses[i + 11]; j++) {
                     this.storyIndex += 2 + this.storyTriggers[this.storyIndex + 1] * 2;
                  }

                  this.messageTime = -1;
                  this.messagesLeft = this.storyTriggers[this.storyIndex + 1];
                  this.messageId = this.storyTriggers[this.storyIndex + 2];
                  this.speaker = this.storyTriggers[this.storyIndex + 3];
                  this.textBox.setText(GameMIDlet.getText(this.messageId));
                  this.state = 6;
                  SoundManager.playBossDefeat();
                  break;
               }

               if (this.bosses[i + 6] > 78) {
                  this.room = 0;
                  this.running = false;
                  this.ended = true;
               }
               break;
            case 3:
            case 4: {
               // Jumps use two-thirds gravity, and sideways motion stops while the raw speed is
               // beyond -50.
               int stepX = -bossSpeed;
               this.bosses[i + 3] = 1;
               if (this.bosses[i] == 4) {
                  stepX = bossSpeed;
                  this.bosses[i + 3] = 3;
               }

               this.bosses[i + 7] += this.gravity * 2 / 3;
               int fall;
               if (this.bosses[i + 7] < -this.maxFallSpeed) {
                  fall = -this.maxFallSpeed;
                  stepX = 0;
               } else if (this.bosses[i + 7] > this.maxFallSpeed) {
                  fall = this.maxFallSpeed;
               } else {
                  fall = this.bosses[i + 7];
               }

               if (this.physics.collide(x, y - height, width, height, stepX, fall)) {
                  if (fall != this.physics.getDy()) {
                     if (fall < 0) {
                        this.bosses[i + 7] = 0;
                     } else {
                        // landing shakes the ground
                        this.bosses[i + 6] = 6000;
                        this.bosses[i] = 5;
                        this.bossQuake = true;
                        this.rainTime = 2000;
                        this.rainState = 1;
                     }
                  }

                  stepX = this.physics.getDx();
                  fall = this.physics.getDy();
               }

               this.bosses[i + 1] += stepX;
               this.bosses[i + 2] += fall;
               break;
            }
            case 5: {
               this.bosses[i + 6] -= elapsed;
               if ((this.rainState == 1 || this.rainState == 2) && this.bosses[i + 6] < 3500) {
                  this.rainState = 3;
               }

               int distX = x - this.playerX;
               if (distX > 0) {
                  this.bosses[i + 3] = 0;
               } else {
                  this.bosses[i + 3] = 2;
               }

               this.bosses[i + 3] += this.tick / 8 & 1;
               // When its timer runs out and the player is within 96 pixels across and 65 up or
               // down, it jumps toward them.
               if (this.bosses[i + 6] <= 0) {
                  int distY = y - this.playerY;
                  if (distX > -1536 && distX < 1536 && distY > -1040 && distY < 1040) {
                     if (distX > 0) {
                        this.bosses[i + 7] = (short) (this.jumpSpeed * 2 / 3);
                        this.bosses[i] = 3;
                     } else {
                        this.bosses[i + 7] = (short) (this.jumpSpeed * 2 / 3);
                        this.bosses[i] = 4;
                     }
                  }
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Draws active records using frame offset 3 as the cell in a horizontal strip. Sparks show
    * while the hit timer runs or after points are gone, and a timer above 700 (a blocked stone
    * hit) uses the second spark set.
    */
   private void drawEnemies(Graphics g, Image image, short[] list, int stride, int width, int height) {
      for (int i = 0; i < list.length; i += stride) {
         if (list[i] > 0) {
            int x = (list[i + 1] >> 4) - this.cameraX;
            int y = (list[i + 2] >> 4) - this.cameraY - height;
            if (x + width >= 0 && y + height >= 0 && x < 96 && y < 65) {
               g.setClip(x, y, width, height);
               g.drawImage(image, x - width * list[i + 3], y, Graphics.TOP | Graphics.LEFT);
            }

            if (list[i + 5] > 0 || list[i + 4] <= 0) {
               int sparkX = (list[i + 1] >> 4) - this.cameraX;
               int sparkY = (list[i + 2] >> 4) - this.cameraY;
               if (list[i + 5] > 700) {
                  this.drawSparks(g, sparkX - 3, sparkY + 3, width + 6, height + 6, 3, 1);
               } else {
                  this.drawSparks(g, sparkX - 3, sparkY + 3, width + 6, height + 6, 3, 0);
               }
            }
         }
      }
   }

   /**
    * Scatters count sparks across the area, to the right and upward from the start, using sprites
    * 7 to 9 for kind 0 or 10 to 12 for kind 1. Sizes are cut by the spark size and kept at least
    * 1, so the modulo never divides by zero.
    */
   private void drawSparks(Graphics g, int x, int y, int width, int height, int count, int kind) {
      if (kind == 0) {
         width -= 8;
         height -= 7;
      } else {
         width -= 8;
         height -= 7;
      }

      if (width <= 0) {
         width = 1;
      }

      if (height <= 0) {
         height = 1;
      }

      for (int i = 0; i < count; i++) {
         int offsetX = this.random.nextInt() % width;
         if (offsetX < 0) {
            offsetX = -offsetX;
         }

         int offsetY = this.random.nextInt() % height;
         if (offsetY > 0) {
            offsetY = -offsetY;
         }

         int frame = this.random.nextInt() % 3;
         if (frame < 0) {
            frame = -frame;
         }

         this.drawSprite(g, x + offsetX, y + offsetY, 7 + kind * 3 + frame);
      }
   }

   public boolean isRunning() {
      return this.running;
   }

   public boolean isGameOver() {
      return this.ended;
   }

   /**
    * Cuts count cells of width×height from a sheet read left to right and top to bottom. Each new
    * image gets the sheet drawn shifted so its cell lands at the origin. With a 110-pixel sheet,
    * cell 12 has offset -132 and is drawn at x -22 and y -10, which is column 2 of row 1.
    */
   private Image[] splitImage(Image image, int offset, int count, int width, int height) {
      Image[] images = new Image[count];

      for (int i = 0; i < count; i++) {
         images[i] = Image.createImage(width, height);
         int x = offset % image.getWidth();
         int y = offset / image.getWidth() * height;
         images[i].getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         offset -= width;
      }

      return images;
   }

   /**
    * Cuts 44 tiles of 11×10 pixels from tiles.png.
    */
   public Image[] loadTiles() throws Exception {
      return this.splitImage(Image.createImage("/tiles.png"), 0, 44, 11, 10);
   }

   /**
    * Writes one record to the YOYO store: a flag for room past 0, then room, spawn tile, the four
    * pickup lists, maxLives, yoyoPower and the six owned flags. The first record is replaced if it
    * exists. All errors are ignored.
    */
   private void storeProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("YOYO", true);
         byte[] data = null;
         ByteArrayOutputStream stream = null;

         try {
            stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // Progress in room 0 saves only the false flag, which loadProgress does not apply.
            output.writeBoolean(this.room > 0);
            if (this.room > 0) {
               output.writeByte(this.room);
               output.writeByte(this.spawnX);
               output.writeByte(this.spawnY);
               this.writeArrays(output, this.lifePickups);
               this.writeArrays(output, this.powerPickups);
               this.writeArrays(output, this.containerPickups);
               this.writeArrays(output, this.yoyoPickups);
               output.writeByte(this.maxLives);
               output.writeByte(this.yoyoPower);

               for (int i = 0; i < this.ownedYoyos.length; i++) {
                  output.writeBoolean(this.ownedYoyos[i]);
               }
            }

            data = stream.toByteArray();
         } catch (Exception e) {
         } finally {
            if (stream != null) {
               stream.close();
            }
         }

         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Reads the fields in the order storeProgress writes them, starting lives full; a false flag
    * leaves every field unchanged.
    */
   private void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("YOYO", true);
         if (store.getNumRecords() != 0) {
            byte[] record = store.getRecord(1);
            DataInputStream stream = null;

            try {
               stream = new DataInputStream(new ByteArrayInputStream(record));
               if (stream.readBoolean()) {
                  this.running = true;
                  this.ended = false;
                  this.room = stream.readByte();
                  this.spawnX = stream.readByte();
                  this.spawnY = stream.readByte();
                  this.lifePickups = this.readArrays(stream);
                  this.powerPickups = this.readArrays(stream);
                  this.containerPickups = this.readArrays(stream);
                  this.yoyoPickups = this.readArrays(stream);
                  this.maxLives = stream.readByte();
                  this.lives = this.maxLives;
                  this.yoyoPower = stream.readByte();

                  for (int i = 0; i < this.ownedYoyos.length; i++) {
                     this.ownedYoyos[i] = stream.readBoolean();
                  }
               }
            } catch (Exception e) {
            } finally {
               if (stream != null) {
                  stream.close();
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Writes the array count, then each array's length and bytes, all as single bytes.
    */
   private void writeArrays(DataOutputStream stream, byte[][] arrays) throws Exception {
      stream.writeByte(arrays.length);

      for (int i = 0; i < arrays.length; i++) {
         stream.writeByte(arrays[i].length);

         for (int j = 0; j < arrays[i].length; j++) {
            stream.writeByte(arrays[i][j]);
         }
      }
   }

   /**
    * Mirrors writeArrays, reading counts and lengths back as bytes.
    */
   private byte[][] readArrays(DataInputStream stream) throws Exception {
      byte[][] arrays = new byte[stream.readByte()][];

      for (int i = 0; i < arrays.length; i++) {
         arrays[i] = new byte[stream.readByte()];

         for (int j = 0; j < arrays[i].length; j++) {
            arrays[i][j] = stream.readByte();
         }
      }

      return arrays;
   }
}
