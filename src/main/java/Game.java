/*
 * Runs one loaded level. loadMap reads a tile stream and keeps every tile for drawing and
 * collision. Tiles of certain types also become pickups, hazards, actors, props, doors, effects, a
 * friend marker or the player start, and centerCamera then places the camera on that start. Each
 * update advances the player, makes the camera follow and clamps it to the map, recomputes the
 * visibility (dirty) flags, runs the prop flicker timer and steps the actor and hazard state
 * machines. collideHero resolves the player against platform and solid tiles, pickups and hazards,
 * and render draws everything in a fixed back-to-front order ending with the HUD. Entity positions
 * are 16.16 fixed point, except friend and the player start, which are plain pixels, and several
 * scratch fields (cellX, halfW, tmpX, spriteX and others) are shared by these methods and mean
 * nothing between calls.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game 
{
  /**
   * Pixel size of one grid cell, 8 from the constructor. Tile, actor, hazard, effect and friend
   * positions are grid coordinates multiplied by it, while addDoor and appendSprite multiply by 8
   * directly.
   */
  int tileSize;
  /**
   * Extra vertical offset added only to tile drawing in render; the constructor sets it to 0.
   */
  int groundY;
  /**
   * Reset to 0 at the start of each tile scan; checkTileCollision stops once it equals 2 and
   * collideHero once it equals 3.
   */
  byte scanHits;
  /**
   * Horizontal 16.16 difference left by the last isFacing call.
   */
  int facingDelta;
  /**
   * Scratch tile screen coordinates written by render and updateVisibleRange.
   */
  int x;
  int y;
  /**
   * Scratch box of the tile or object under test: cellX and cellY hold its top-left in pixels,
   * halfW and halfH half its size. collideHero and checkTileCollision both overwrite them, so no
   * value outlasts the call that set it.
   */
  int halfH;
  int halfW;
  int cellX;
  int cellY;
  /**
   * Owning screen: supplies the images and sprite sheets, the random source, sounds, levelIndex,
   * the saved player values and the sub-state changes.
   */
  GameScreen game;
  /**
   * Created in the constructor; loadMap builds a new one only if this is null.
   */
  Hero player;
  /**
   * Four-entry buffer filled by setActorFrame: a start entry, a frame count and a speed from the
   * *_START, *_FRAMES and *_SPEED tables, then a Mover flag. It is allocated on first use and
   * reused on every later call.
   */
  int animParams[];
  /**
   * Pickup markers from tile types 20..29: level holds the type, or -1 once collected, extra
   * indexes pickupImages and dirty holds visibility. The constructor gives an empty array so loops
   * can read length without a null check.
   */
  Vec2 pickups[];
  /**
   * Prop markers from tile types 60 and above; level holds the type, possibly adjusted by
   * appendSprite, extra the levelImages index and spare a lift or anchor read by render.
   */
  Vec2 props[];
  /**
   * Door markers from tile types 5 and 8; mode selects the door image and decides whether type-6
   * tiles block the player.
   */
  Vec2 doors[];
  /**
   * Permutation of 0..4 that render uses to choose which hazard's position and frame is drawn for
   * a kind-9 slot; it is indexed by the hazard loop index.
   */
  int drawOrder[];
  
  /**
   * Walking speed in pixels per kind index (kind minus 51), shifted to 16.16 before it becomes
   * maxSpeed. Sleeping actors other than kind 55 use the last entry.
   */
  static final byte ACTOR_SPEEDS[] = 
  {
    10, 10, 32, 12, 10
  };
  /**
   * Frame count of the state-1 (attack) animation per kind index, read by setActorFrame.
   */
  static final byte TURN_FRAMES[] = 
  {
    2, 2, 2, 2, 2
  };
  /**
   * Two-row tables: row 0 when direction is -1, row 1 otherwise.
   */
  static final byte TURN_START[][] = 
  {
    {
      0, 0, 0, 0, 0
    },
    {
      2, 2, 2, 2, 2
    }
  };
  /**
   * Start frame of the state-2 (hit) animation, row chosen by direction as in TURN_START;
   * setActorFrame pairs it with a count of 0.
   */
  static final byte HURT_START[][] = 
  {
    {
      3, 2, 2, 3, 3
    },
    {
      7, 5, 5, 7, 7
    }
  };
  /**
   * Frame count for the looping state-0 (walking) animation per kind index.
   */
  static final byte WALK_FRAMES[] = 
  {
    3, 2, 2, 3, 3
  };
  /**
   * Speed entry for states 0 and 1, shifted to 16.16 by setActorFrame, so 8 becomes 0x80000.
   */
  static final byte WALK_SPEED[] = 
  {
    8, 8, 8, 8, 4
  };
  /**
   * Start frame for states -1 and 0, row chosen by direction; render also reads it to pick the
   * fixed frame shown during state 3.
   */
  static final byte WALK_START[][] = 
  {
    {
      0, 0, 0, 0, 0
    },
    {
      4, 3, 3, 4, 4
    }
  };
  
  /**
   * Actors spawned from tile types 51..55, in map order. checkTileCollision and the kind-9 branch
   * of update read actors[0] directly, so those paths expect at least one actor.
   */
  Mover actors[];
  
  /**
   * Actor box heights in pixels per kind index. update's player tests use a box centred a quarter
   * width right of the actor's x, with half extents of half the width and half the height.
   */
  static final byte ACTOR_HEIGHTS[] = 
  {
    46, 51, 30, 25, 47
  };
  /**
   * Widths for the same index: kind 51 gives 30, so its player-test box is centred 7 px right of x
   * with a half width of 15.
   */
  static final byte ACTOR_WIDTHS[] = 
  {
    30, 31, 24, 42, 29
  };
  
  /**
   * Five countdowns, in steps of 100, for one flicker sequence; each one that runs out toggles
   * flickerOn.
   */
  int flickerDelays[];
  /**
   * Hazards from tile types 9, 30..32 and 34 and from type-83 props; a kind of -1 marks one
   * retired by update.
   */
  Mover hazards[];
  
  /**
   * Indexed by a hazard's kindIndex, 0..5.
   */
  static final byte HAZARD_HEIGHTS[] = 
  {
    32, 32, 16, 16, 16, 12
  };
  /**
   * Widths for the same index. addHazard also indexes it with type minus 30 to place types 30 and
   * 32.
   */
  static final byte HAZARD_WIDTHS[] = 
  {
    32, 32, 16, 16, 16, 32
  };
  
  /**
   * Effect markers from type-11 tiles: mode holds the frame width and spare its height, used both
   * as the inView size in update and as the clip rectangle in render.
   */
  Vec2 effects[];
  /**
   * True while a flicker sequence runs; update then counts down flickerDelays instead of
   * flickerTimer.
   */
  boolean bflickerActive;
  /**
   * Read by render for props of level 60 and 85, which are drawn only while it is true. It starts
   * false, turns true when a sequence starts and ends false after the fifth delay.
   */
  boolean flickerOn = false;
  /**
   * Counts boss respawns on level index 3, from 0 up to 4; the death at stage 4 ends the level.
   */
  byte bossStage;
  /**
   * Scratch imageSet row chosen in render, starting from the actor's state.
   */
  byte actorAnim;
  /**
   * One byte per tile, zeroed by loadMap and centerCamera.
   */
  byte dirtyFlags[];
  /**
   * Type code of each tile, in map order. Tiles of types 51..55 are rewritten to 1 once their
   * actor is spawned, so from then on they act as type-1 tiles.
   */
  byte tileTypes[];
  /**
   * Index of the flickerDelays slot being counted; its parity sets flickerOn, off when odd and on
   * when even.
   */
  byte flickerCount;
  
  /**
   * Starting health per kind index; damageActor clamps health to 0..100.
   */
  static final byte ACTOR_HEALTH[] = 
  {
    30, 30, 50, 50, 100
  };
  // Damage dealt to the player by each actor kind
  static final byte ACTOR_DAMAGE[] = 
  {
    -5, -10, -10, -15, -20
  };
  
  /**
   * Per-tile arrays of length tileCount filled by loadMap: frame index into tileSheet, row as a
   * signed byte (rows above 127 read as negative) and column as an unsigned 16-bit char.
   */
  byte tileFrames[];
  byte tileYs[];
  char tileXs[];
  /**
   * Tile set number from the map header; it names the tile image and data files and selects the
   * row of levelImages and doorImages. Set 1 gets a filled background band and no flicker.
   */
  int tileSetIndex;
  /**
   * Map size in pixels, grown by Math.max over every tile's right and bottom edge; camera clamping
   * reads it.
   */
  int mapWidth;
  int mapHeight;
  /**
   * Number of tiles given by the map header.
   */
  int tileCount;
  /**
   * Top-left of the 176 by 220 view in map pixels.
   */
  int cameraX;
  int cameraY;
  /**
   * Index of the first tile whose right edge is not left of the camera. Tile scans start here and
   * stop at the first tile more than 176 px right of the camera, so they rely on the map storing
   * tiles in ascending x.
   */
  int firstVisibleTile;
  /**
   * Image for the current tile set, loaded from /ts<n>.
   */
  Image tileImage;
  /**
   * Scratch kind in setActorFrame, turned into a table index.
   */
  int actorKind;
  /**
   * Countdown in steps of 100 to the next flicker sequence; set to 5000..7499 when a sequence
   * ends.
   */
  int flickerTimer = 5000;
  /**
   * Scratch actor screen position in render.
   */
  int actorX;
  int actorY;
  /**
   * Player pixel position relative to the camera, computed in update before the camera is clamped;
   * falling hazards compare it with their own screen position.
   */
  int playerScreenX;
  int playerScreenY;
  /**
   * Scratch values reused by update for screen positions, door image sizes and distances.
   */
  int tmpX;
  int tmpY;
  /**
   * Marker from the type-56 tile, in plain pixels rather than 16.16; it stays null when the map
   * has none. Only its visibility flag changes after loading.
   */
  Vec2 friend;
  /**
   * Sheet for the tile set; data holds four bytes per frame, of which bytes 2 and 3 are read as
   * the frame width and height.
   */
  SpriteSheet tileSheet;
  /**
   * Player position in whole pixels, taken at the start of collideHero and used for the pickup
   * tests.
   */
  int playerPixelX;
  int playerPixelY;
  /**
   * Result of the last isFacing call.
   */
  boolean facingMatch;
  /**
   * Scratch screen position for images drawn in render.
   */
  int spriteX;
  int spriteY;

  /**
   * Starts with empty entity arrays so every loop can read length before a map is loaded; the
   * player is built last, once game is set.
   */
  public Game(GameScreen game)
  {
    flickerDelays = new int[5];
    bflickerActive = false;
    bossStage = 0;
    props = (new Vec2[0]);
    pickups = (new Vec2[0]);
    // Order in which render draws kind-9 hazards: slot h draws hazard drawOrder[h].
    drawOrder = (new int[]
    {
      0, 2, 4, 1, 3
    });
    hazards = (new Mover[0]);
    actors = (new Mover[0]);
    effects = (new Vec2[0]);
    player = null;
    tileSize = 8;
    groundY = 0;
    doors = (new Vec2[0]);
    this.game = game;
    cameraY = 0;
    cameraX = 0;
    player = new Hero(this);
  }
  
  /**
   * Reads two bytes as a little-endian unsigned value: bytes 0x34 then 0x12 give 0x1234. At end of
   * stream read returns -1, which as a char sets every bit, so the result becomes 0xFFFF.
   */
  final char readChar(DataInputStream dataInputStream)
  {
    char c = 0;
    try
    {
      c |= (char) dataInputStream.read();
      c |= (char) dataInputStream.read() << 8;
    }
    catch (IOException ex) { }
    // An IOException returns whatever bytes were combined before it.
    return c;
  }
  
  /**
   * Reads four bytes as a little-endian int: 0x2C, 0x01, 0, 0 give 300. A -1 from end of stream
   * sets every bit, so the result becomes -1; an IOException returns the bytes combined so far.
   */
  final int readInt(DataInputStream dataInputStream)
  {
    int value = 0;
    try
    {
      value |= dataInputStream.read();
      value |= dataInputStream.read() << 8;
      value |= dataInputStream.read() << 16;
      value |= dataInputStream.read() << 24;
    }
    catch (IOException ex) { }
    return value;
  }
  
  /**
   * Drops the tile image and per-tile arrays only; tileSheet and the entity arrays keep their
   * contents, and loadMap appends the new map's entities to them.
   */
  final void clearTileData()
  {
    this.tileImage = null;
    this.tileXs = null;
    this.tileYs = null;
    this.tileFrames = null;
    this.tileTypes = null;
    this.dirtyFlags = null;
  }
  
  /**
   * Appends a door marker for tile types 5 and 8, using 8 px cells.
   */
  private void addDoor(int tileIndex, int tileX, int tileY, byte tileType)
  {
    // Shift precedence: (tileY*8 - height) is converted to 16.16 as a whole. The door sits one
    // image height above its tile, with the height taken from the current level's images.
    Vec2 door = new Vec2(tileX * 8 << 16, tileY * 8 - this.game.doorImages[this.game.levelIndex][0].getHeight() << 16);
    // level keeps the tile type, 5 or 8.
    door.level = tileType;
    // Mode 0 selects doorImages frame 0 in render and makes type-6 tiles block the player in
    // collideHero while the door is visible.
    door.mode = 0;
    // Grows the array by one: the old entries go to a temporary copy, then into an array one
    // longer, and the new door goes last. Each add costs a full copy, and addActor, appendSprite,
    // addHazard and addEffect repeat the same pattern.
    Vec2 oldDoors[] = new Vec2[this.doors.length];
    System.arraycopy(this.doors, 0, oldDoors, 0, this.doors.length);
    this.doors = new Vec2[this.doors.length + 1];
    System.arraycopy(oldDoors, 0, this.doors, 0, oldDoors.length);
    this.doors[this.doors.length - 1] = door;
    // Requests a collection so the discarded arrays can be freed before the next tile allocates
    // more.
    System.gc();
  }
  
  /**
   * Appends a sleeping actor for tile types 51..55, placed by the sheet 4 frame size because
   * render draws sleeping actors from that sheet: x is half a frame width left of the tile, y one
   * frame height above it. With tileSize 8, tileX 10 and a 30 px frame, x is 80 - 15 = 65 px
   * before the shift to 16.16.
   */
  private void addActor(int tileIndex, int tileX, int tileY, int actorType)
  {
    Mover actor = new Mover(tileX * this.tileSize - (this.game.imageSet[4][0].tileW >> 1) << 16, tileY * this.tileSize - this.game.imageSet[4][0].tileH << 16);
    // New actors start asleep, inactive and idle (state -1) facing -1. The 250 timer loses 100 per
    // call in update's idle case, going 150, 50, -50, so the actor starts walking on its fourth
    // call in view unless an out-of-view reset changes the timer first.
    actor.frameIndex = 0;
    actor.awake = false;
    actor.active = false;
    actor.direction = -1;
    actor.state = -1;
    actor.timer = 250;
    actor.kind = actorType;
    // Kind index 0..4 for types 51..55, the index into every per-kind table.
    actor.kindIndex = actorType - 51;
    actor.health = ACTOR_HEALTH[actor.kindIndex];
    Mover oldActors[] = new Mover[this.actors.length];
    System.arraycopy(this.actors, 0, oldActors, 0, this.actors.length);
    this.actors = new Mover[this.actors.length + 1];
    System.arraycopy(oldActors, 0, this.actors, 0, oldActors.length);
    this.actors[this.actors.length - 1] = actor;
    System.gc();
  }

  // добавить хп
  private void damageActor(Mover actor, int delta)
  {
    // delta is added, so negative values hurt and positive ones heal. Kind 51 starts with 30, so a
    // -30 hit leaves 0 and does not start dying; the next such hit does.
    actor.health += delta;
    // Only a result below zero starts dying (state 4). Health is clamped to 0..100.
    if(actor.health < 0)
    {
      actor.state = 4;
      actor.health = 0;
    }
    // A large positive delta, such as the +200 from checkTileCollision, only refills to 100.
    if(actor.health > 100)
    {
      actor.health = 100;
    } 
  }
  
  /**
   * Builds a pickup or prop marker at the tile's top-left and returns a new array one longer with
   * it last, so the caller must store the result. groupBase is subtracted from the type to get the
   * image index for pickups.
   */
  private Vec2[] appendSprite(Vec2 list[], byte groupBase, int tileIndex, int tileX, int tileY, byte tileType)
  {
    // Uses 8 px cells; spare 0 means render adds no lift.
    Vec2 sprite = new Vec2(tileX * 8 << 16, tileY * 8 << 16);
    sprite.spare = 0;
    sprite.level = tileType;
    
    // Pickups (20..29): extra indexes pickupImages, and the sprite is lifted by one pickup image
    // height.
    if(tileType >= 20 && tileType < 30)
    {
      // Pickup image index is type minus groupBase, so type 21 with base 20 uses pickupImages[1].
      sprite.extra = (byte) (sprite.level - groupBase);
      sprite.coordY -= this.game.pickupImages[1].getHeight() << 16;
    } 
    else if (tileType >= 60)
    {
      // Props take the type minus its decade as image index: 63 gives 3, 73 gives 3, 81 gives 1.
      if(sprite.level < 70)
      {
        sprite.extra = (byte) (sprite.level - 60);
        if(sprite.level == 67)
        {
          // Type 67 adds a random 0..3, so its image index is 7..10; Math.abs keeps the remainder
          // non-negative.
          sprite.extra += Math.abs(this.game.random.nextInt() % 4);
        }
      } 
      else if(sprite.level < 80)
      {
        sprite.extra = (byte) (sprite.level - 70);
      } 
      else
      {
        sprite.extra = (byte) (sprite.level - 80);
        if(sprite.level == 83)
        {
          // Type 83 also spawns a kind-84 hazard at the same tile, sized from levelImages[2][4],
          // the image render draws for that hazard.
          addHazard(tileIndex, tileX, tileY, (byte) 84, (byte) this.game.levelImages[2][4].getWidth(), (byte) this.game.levelImages[2][4].getHeight());
        }
      } 
      // Most props are lifted by their image height so their bottom sits on the tile top; types
      // 60, 64, 67, 74 and 83 keep the tile top as their top edge.
      if(tileType != 64 && tileType != 60 && tileType != 67 && tileType != 74 && tileType != 83)
      {
        sprite.coordY -= this.game.levelImages[this.tileSetIndex][sprite.extra].getHeight() << 16;
      } 
      else
      {
        if(tileType == 67)
        {
          // Rewrites level to 67 + extra - 7, so update's frame lookup, level minus (60 +
          // tileSetIndex * 10), gives extra again on tile set 0: extra 9 makes level 69 and frame
          // 9.
          sprite.level += sprite.extra - 7;
          if(sprite.extra < 9)
          {
            // Images 7 and 8 sit 8 px lower, as 0x80000 is 8 in 16.16.
            sprite.coordY += 0x80000;
          }
        }
        if(tileType == 60 && this.tileSetIndex == 2)
        {
          // On tile set 2 type 60 becomes 85; update's lookup then gives 85 - 80 = 5, the image
          // render draws for levels 60 and 85 outside tile set 0.
          sprite.level = 85;
        }
        if(tileType == 83)
        {
          // render draws non-80 props spare pixels higher, so this one is raised 16 px.
          sprite.spare = 16;
        }
      } 
    } 
    // A null list is treated as empty.
    if(list == null)
    {
      list = new Vec2[0];
    }
    Vec2 oldList[] = new Vec2[list.length];
    System.arraycopy(list, 0, oldList, 0, list.length);
    list = new Vec2[list.length + 1];
    System.arraycopy(oldList, 0, list, 0, oldList.length);
    list[list.length - 1] = sprite;
    System.gc();
    return list;
  }
  
  /**
   * Appends a hazard for map types 9, 30, 31, 32 and 34, or 84 from appendSprite; any other type
   * returns without adding. tileWidth is the tile frame width cast to a byte.
   */
  private void addHazard(int tileIndex, int tileX, int tileY, byte hazardType, byte tileWidth, byte tileHeight)
  {
    Mover hazard = null;
    switch(hazardType)
    {
      case 34:
      case 9:
        // Fire types 9 and 34 are centred on the tile's right edge with their bottom on the tile
        // top, and use kindIndex 4, a 16 by 16 box.
        hazard = new Mover(tileX * this.tileSize + this.tileSize - (this.game.fireSprite.tileW >> 1) << 16, tileY * this.tileSize - this.game.fireSprite.tileH << 16);
        hazard.frameIndex = 0;
        hazard.kind = hazardType;
        hazard.kindIndex = 4;
      break;
      
      case 30:
      case 32:
        // Types 30 and 32 end at the tile's centre: the hazard width is subtracted from it and the
        // whole pixel sum is shifted. tileX 5, tileWidth 16 and type 30 give 40 + 8 - 32 = 16 px;
        // y is one pixel below the tile top.
        hazard = new Mover(tileX * this.tileSize + (tileWidth >> 1) - HAZARD_WIDTHS[hazardType - 30] << 16, tileY * this.tileSize + 1 << 16);
        hazard.kind = hazardType;
        // kindIndex 0 or 2 selects a 32 by 32 or 16 by 16 box.
        hazard.kindIndex = hazardType - 30;
        hazard.frameIndex = 0;
      break;
      
      case 31:
        // Type 31 sits at the tile's top-left with kindIndex 1, a 32 by 32 box.
        hazard = new Mover(tileX * this.tileSize << 16, tileY * this.tileSize << 16);
        hazard.kind = hazardType;
        hazard.kindIndex = hazardType - 30;
        hazard.frameIndex = 0;
      break;
      
      case 84:
        // Kind 84 also sits at the tile's top-left; kindIndex 5 gives a 32 by 12 box, and
        // collideHero and render shift it 16 px up.
        hazard = new Mover(tileX * this.tileSize << 16, tileY * this.tileSize << 16);
        hazard.frameIndex = 0;
        hazard.kind = hazardType;
        hazard.kindIndex = 5;
      break;
      
      default:
      return;
    }
    Mover newHazards[] = new Mover[this.hazards.length];
    System.arraycopy(this.hazards, 0, newHazards, 0, this.hazards.length);
    this.hazards = new Mover[this.hazards.length + 1];
    System.arraycopy(newHazards, 0, this.hazards, 0, newHazards.length);
    this.hazards[this.hazards.length - 1] = hazard;
    System.gc();
  }
  
  /**
   * Appends a type-11 effect at the tile's top-left. sizeX and sizeY arrive as bytes, so frame
   * sizes above 127 are stored negative.
   */
  private void addEffect(int tileIndex, int tileX, int tileY, byte effectType, byte sizeX, byte sizeY)
  {
    Vec2 effect = new Vec2(tileX * this.tileSize << 16, tileY * this.tileSize << 16);
    // spare carries the height and mode the width, and update and render read them in those roles.
    effect.spare = sizeY;
    effect.mode = sizeX;
    effect.level = effectType;
    effect.extra = 0;
    Vec2 newEffects[] = new Vec2[this.effects.length];
    System.arraycopy(this.effects, 0, newEffects, 0, this.effects.length);
    this.effects = new Vec2[this.effects.length + 1];
    System.arraycopy(newEffects, 0, this.effects, 0, newEffects.length);
    this.effects[this.effects.length - 1] = effect;
    System.gc();
  }

  //Collision Tiles
  final boolean checkTileCollision(int x, int y, int xRad, int yRad, byte skipType, boolean actorMove)
  {
    // Tests a box given by its top-left (x, y) and full size (xRad, yRad) against tiles of types
    // 1, 4, 9 and 10 and returns true at the first overlap. actorMove leaves out type 1, and
    // skipType leaves out one more type: walking actors pass 10 when moving -1 and 4 when moving
    // 1, so each of those types stops them in one direction only.
    this.scanHits = 0;
    
    for(int t = this.firstVisibleTile; t < this.tileCount; t++)
    {
      switch(this.tileTypes[t])
      {
        default:
        break;
        
        // Type 1 falls through to the shared test unless actorMove is set; actor spawn tiles
        // become type 1, so walking actors pass over them.
        case 1:
        if(actorMove)
        {
          break;
        }
        
        case 4:
        case 9:
        case 10:
        // With skipType 30, as falling hazards pass, nothing is skipped because 30 is not among
        // these cases.
        if(this.tileTypes[t] == skipType)
        {
          break;
        }
        
        this.cellX = this.tileXs[t] * this.tileSize;
        // Tiles more than 176 px right of the camera end the scan, since the list is ordered by x.
        if(this.cellX - this.cameraX > 176 || this.scanHits == 2)
        {
          return false;
        }
        
        this.cellY = this.tileYs[t] * this.tileSize;
        // Half sizes come from bytes 2 and 3 of the frame's four-byte entry in the sheet data.
        this.halfW = (byte) (this.tileSheet.data[(this.tileFrames[t] << 2) + 2] >> 1);
        this.halfH = (byte) (this.tileSheet.data[(this.tileFrames[t] << 2) + 3] >> 1);
        
        // Type-9 tiles are tested one cell higher than they are stored.
        if(this.tileTypes[t] == 9)
        {
          this.cellY -= this.tileSize;
        }
        
        // overlaps takes centres and half sizes, so both boxes are converted: a tile at x 40 with
        // width 16 becomes centre 48, half 8.
        if(overlaps(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, x + (xRad >> 1), y + (yRad >> 1), xRad >> 1, yRad >> 1))
        {
          // With actorMove, a type-9 tile stops actors[0] where it stands and adds 200 health,
          // clamped to 100, unless it is dying; the test then reports no collision.
          if(actorMove && this.tileTypes[t] == 9 && this.actors[0].state != 4)
          {
            this.actors[0].target.coordX = this.actors[0].position.coordX;
            this.actors[0].arrived = true;
            this.actors[0].maxSpeed = 0;
            damageActor(this.actors[0], 200);
            return false;
          }
          else
          {
            return true;
          }
        }
        
        break;
      }
    }
    
    return false;
  }

  /**
   * Runs the passes in order: platform tiles through keepOnPlatform, solid tiles through slideOut
   * unless the player is on a slope, then pickups and hazards. The player box is centred on worldX
   * and worldY in pixels with half sizes hitHalfW and hitHalfH, except where noted.
   */
  final void collideHero(int dt)
  {
    this.scanHits = 0;
    // Pixel position taken once, before the tile passes; the pickup tests use it, while the tile
    // passes reread worldX and worldY.
    this.playerPixelX = this.player.worldX >> 16;
    this.playerPixelY = this.player.worldY >> 16;
    
    for(int t = this.firstVisibleTile; t < this.tileCount; t++)
    {
      // Only types 2 and 3 are platforms; the tile type is handed on to keepOnPlatform.
      if(this.tileTypes[t] != 2 && this.tileTypes[t] != 3)
      {
        continue;
      }

      this.cellX = this.tileXs[t] * this.tileSize;
      // Stops at the first tile past the right edge; scanHits is reset before each pass.
      if(this.cellX - this.cameraX > 176 || this.scanHits == 3)
      {
        break;
      }

      this.cellY = this.tileYs[t] * this.tileSize;
      this.halfW = (byte) (this.tileSheet.data[(this.tileFrames[t] << 2) + 2] >> 1);
      this.halfH = (byte) (this.tileSheet.data[(this.tileFrames[t] << 2) + 3] >> 1);
      
      // The platform test uses half of hitHalfW as the half width: with hitHalfW 12 the player box
      // is 12 px wide here.
      if(overlaps(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, this.player.worldX >> 16, this.player.worldY >> 16, this.player.hitHalfW >> 1, this.player.hitHalfH))
      {
        this.player.keepOnPlatform(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, dt, this.tileTypes[t]);
      }
    
    }

    this.scanHits = 0;
    // A player on a slope skips all solid-tile pushes.
    if(!this.player.onSlope)
    {
      // Labelled so the right-edge stop can leave the loop; a plain break inside the switch only
      // ends the current tile.
      outer:
      for(int t = this.firstVisibleTile; t < this.tileCount; t++)
      {
        // Solid types. Tiles 51..55 are already rewritten to 1 by loadMap, and 56 is the friend
        // tile.
        switch(this.tileTypes[t])
        {
          case 1:
          case 6:
          case 9:
          case 11:
          case 30:
          case 33:
          case 34:
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
          this.cellX = this.tileXs[t] * this.tileSize;
          if(this.cellX - this.cameraX > 176 || this.scanHits == 3)
          {
            break outer;
          }

          this.cellY = this.tileYs[t] * this.tileSize;
          this.halfW = (byte) (this.tileSheet.data[(this.tileFrames[t] << 2) + 2] >> 1);
          this.halfH = (byte) (this.tileSheet.data[(this.tileFrames[t] << 2) + 3] >> 1);
          
          // Type-6 tiles block only while a visible door is in mode 0; the push is applied once
          // per such door.
          if(this.tileTypes[t] == 6 && this.doors != null)
          {
            for(int i = 0; i < this.doors.length; i++)
            {
              if(this.doors[i].dirty && this.doors[i].mode == 0)
              {
                if(overlaps(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, this.player.worldX >> 16, this.player.worldY >> 16, this.player.hitHalfW, this.player.hitHalfH))
                {
                  this.player.slideOut(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, dt);
                }
              }
            }

            // This break leaves the switch only, so type-6 tiles never take the general push
            // below.
            break;
          }

          if(!overlaps(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, this.player.worldX >> 16, this.player.worldY >> 16, this.player.hitHalfW, this.player.hitHalfH))
          {
            break;
          }

          // Touching a type-56 tile ends the level through advanceStage instead of pushing the
          // player.
          if(this.tileTypes[t] == 56)
          {
            advanceStage();
            break;
          }

          // Any other overlapping solid tile pushes the player out; slideOut receives the tile's
          // centre and half sizes.
          this.player.slideOut(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, dt);
          break;
          
          default:
          break;
        }
      }
    }

    // Pickups are tested only while visible, as a 12 by 16 box from their top-left, against the
    // player position taken before the tile passes.
    for(int i = 0; i < this.pickups.length; i++)
    {
      if(!this.pickups[i].dirty)
      {
        continue;
      }

      this.cellX = this.pickups[i].coordX >> 16;
      this.cellY = this.pickups[i].coordY >> 16;
      this.halfW = 6;
      this.halfH = 8;
      
      if(!overlaps(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, this.playerPixelX, this.playerPixelY, this.player.hitHalfW, this.player.hitHalfH))
      {
        continue;
      }

      // Power pickup, taken only while the player lacks the power. It then hides while spare 10000
      // drops by 100 per update, 100 calls, and afterwards can be seen and taken again, since
      // level stays 20.
      if(this.pickups[i].level == 20 && !this.player.canUsePower)
      {
        this.player.canUsePower = true;
        this.pickups[i].spare = 10000;
        this.pickups[i].mode = 5;
        this.game.playSound((byte) 1);
        continue;
      }

      // Health pickup: adds 25 and is removed (level -1) only while health is below 100; at full
      // health it stays.
      if(this.pickups[i].level == 21)
      {
        if(this.player.mover.health < 100)
        {
          this.player.adjustHealth((byte) 25);
          this.pickups[i].level = -1;
          this.game.playSound((byte) 1);
          continue;
        }

        continue;
      }

      if(this.pickups[i].level == 22)
      {
        // Key pickup: taken and removed on any contact.
        this.player.hasKey = true;
        this.pickups[i].level = -1;
        this.game.playSound((byte) 1);
        continue;
      }
    }

    // Only active hazards hurt. Their box starts 4 px right of and below their position, and the
    // player box centre is moved right by hitHalfW.
    for(int i = 0; i < this.hazards.length; i++)
    {
      if(!this.hazards[i].active)
      {
        continue;
      }

      this.cellX = (this.hazards[i].position.coordX >> 16) + 4;
      this.cellY = (this.hazards[i].position.coordY >> 16) + 4;
      
      // Matches render drawing kind 84 16 px above its position.
      if(this.hazards[i].kind == 84)
      {
        this.cellY -= 16;
      }
      
      if(this.hazards[i].kind == 32)
      {
        // Kind 32 is tested 8 px further right.
        this.cellX += 8;
      }
      
      // Half sizes come from the per-index tables: kindIndex 5 gives 16 and 6.
      this.halfW = (byte) (HAZARD_WIDTHS[this.hazards[i].kindIndex] >> 1);
      this.halfH = (byte) (HAZARD_HEIGHTS[this.hazards[i].kindIndex] >> 1);
      
      if(!overlaps(this.cellX + this.halfW, this.cellY + this.halfH, this.halfW, this.halfH, this.playerPixelX + this.player.hitHalfW, this.playerPixelY, this.player.hitHalfW, this.player.hitHalfH))
      {
        continue;
      }

      // Entered unless the hazard is type 30 or 84 and still falling (state 1). Only a falling
      // 30 or 84 reaches the landing code below.
      if(this.hazards[i].kind != 30 && this.hazards[i].kind != 84 || this.hazards[i].state != 1)
      {
        // Types 34 and 9 hurt by 1 on every update while not on frame 0. Types 31 and 32 hurt only
        // in their active phase, state 1.
        if((this.hazards[i].kind == 34 || this.hazards[i].kind == 9) && this.hazards[i].frameIndex != 0)
        {
          this.player.adjustHealth((byte) -1);
          if(this.player.state != 2)
          {
            this.player.startHurt(34);
          }

          continue;
        }

        if(this.hazards[i].kind == 31 && this.hazards[i].state == 1)
        {
          this.player.adjustHealth((byte) -1);
          if(this.player.state != 2)
          {
            this.player.startHurt(31);
          }
        }
        else
        {
          if(this.hazards[i].kind == 32 && this.hazards[i].state == 1)
          {
            this.player.adjustHealth((byte) -1);
            if(this.player.state != 2)
            {
              this.player.startHurt(32);
            }

            continue;
          }
        }

        continue;
      }

      // A falling 30 or 84 that reaches the player lands on the spot as update would land it, with
      // a 500 timer, and costs 20 health.
      this.hazards[i].state = 2;
      
      if(this.hazards[i].kind == 30)
      {
        this.hazards[i].setAnimation(1, 1, 0, Mover.FLAG_NONE);
      }
      
      // target is set to the position object itself, so the two hold the same value afterwards.
      this.hazards[i].target = this.hazards[i].position;
      this.hazards[i].arrived = true;
      this.hazards[i].timer = 500;
      this.player.adjustHealth((byte) -20);
      
      // The hurt reaction starts only from player state 0.
      if(this.player.state == 0)
      {
        this.player.startHurt(30);
      }
    }

  }

  // Tells whether the player lies on the side the mover looks at (dir 1 or -1)
  private boolean isFacing(Mover mover, boolean targetPlayer, int dir)
  {
    // Both modes take the sign of a 16.16 x difference. With targetPlayer true, a player at 100 px
    // and a mover at 150 px give a negative delta, so dir 1 returns true and dir -1 false; equal
    // positions give 0, which matches only dir -1. With targetPlayer false the sign is reversed.
    if(targetPlayer)
    {
      this.facingDelta = this.player.worldX - mover.position.coordX;
    }
    else
    {
      this.facingDelta = mover.position.coordX - this.player.worldX;
    }

    this.facingMatch = false;
    
    if(this.facingDelta < 0 && dir == 1)
    {
      this.facingMatch = true;
    } 
    else if(this.facingDelta >= 0 && dir == -1)
    {
      this.facingMatch = true;
    } 
    else
    {
      this.facingMatch = false;
    } 

    return this.facingMatch;
  }
  
  /**
   * True when a box whose top-left is (x, y) relative to the camera, with the given width and
   * height, reaches into the 176 by 220 view; edges count as inside. A 20 px wide sprite at x -20
   * is in view, at -21 it is not.
   */
  static final boolean inView(int x, int y, int spriteWidth, int spriteHeight)
  {
    if(x >= -spriteWidth && x <= 176 && y >= -spriteHeight && y <= 220)
    {
      return true;
    } 
    else
    {
      return false;
    } 
  }

  /**
   * Box test on centres and half sizes. Boxes that only touch do not overlap: centres 10 and 20
   * with half widths 5 and 5 are 10 apart, which is not below 10, so the result is false.
   */
  final boolean overlaps(int x1, int y1, int xRad1, int yRad1, int x2, int y2, int xRad2, int yRad2)
  {
    if(Math.abs(x1 - x2) >= xRad1 + xRad2)
    {
      return false;
    }
    
    if(Math.abs(y1 - y2) >= yRad1 + yRad2)
    {
      return false;
    }
    
    return true;
  }

  /**
   * Draws back to front: background band, tiles, friend, props except level 80, pickups, doors,
   * actors, the player, door overlays, level-80 props, effects, hazards and the HUD. Later items
   * cover earlier ones, so this order decides what appears in front.
   */
  final void render(Graphics g)
  {     
    if(this.tileSetIndex == 1)
    {
      g.setColor(118, 87, 49);
      // Fills a 176 by 112 band that starts 16 px above map row 0 and moves with the camera.
      g.fillRect(0, -this.cameraY - 16, 176, 112);
    }
    
    // Refreshes firstVisibleTile for the current camera before the tile loop starts from it.
    updateVisibleRange();
    
    for(int t = this.firstVisibleTile; t < this.tileCount; t++) //Tiles
    {        
      this.x = this.tileXs[t] * this.tileSize - this.cameraX;
      
      if(this.x > 176)
      {
        break;
      }
      
      this.y = this.tileYs[t] * this.tileSize;
      // Tiles use the sheet's own clip, set to the view in loadMap.
      this.tileSheet.drawFrame(g, this.tileFrames[t], this.x, this.y + this.groundY - this.cameraY, false);
    
    }
    
    // Drawn only below level index 3 and while update has marked it in view; friend is in pixels,
    // so no shift is needed.
    if(this.friend != null && this.game.levelIndex < 3 && this.friend.dirty)
    {
      this.game.friendSprite.drawX = this.friend.coordX - this.cameraX;
      this.game.friendSprite.drawY = this.friend.coordY - this.cameraY;
      // The friend's frame is the tile set number.
      this.game.friendSprite.index = this.tileSetIndex;
      this.game.friendSprite.drawTiles(g);
    }
    
    if(this.props != null)
    {
      // Each image group resets the clip to the whole view, because the effects pass narrows it.
      g.setClip(0, 0, 176, 220);
      for(int t = 0; t < this.props.length; t++)
      {
        // Level-80 props are held back until after the player.
        if(this.props[t].dirty && this.props[t].level != 80)
        {
          this.spriteX = (this.props[t].coordX >> 16) - this.cameraX;
          this.spriteY = (this.props[t].coordY >> 16) - this.cameraY;
          // Levels 60 and 85 show only while flickerOn, using image 0 on tile set 0 and image 5
          // otherwise.
          if(this.props[t].level == 60 || this.props[t].level == 85)
          {
            if(this.flickerOn)
            {
              if(this.tileSetIndex == 0)
              {
                g.drawImage(this.game.levelImages[this.tileSetIndex][0], this.spriteX, this.spriteY, 0);
              }
              else
              {
                g.drawImage(this.game.levelImages[this.tileSetIndex][5], this.spriteX, this.spriteY, 0);
              }
            }
          }
          else
          {
            // Other props draw their extra image raised by spare, 16 for type 83 and 0 otherwise.
            g.drawImage(this.game.levelImages[this.tileSetIndex][this.props[t].extra], this.spriteX, this.spriteY - this.props[t].spare, 0);
          }
        }
      }
    }
    
    if(this.pickups != null && this.pickups.length > 0)
    {
      g.setClip(0, 0, 176, 220);
      
      for(int t = 0; t < this.pickups.length; t++)
      {
        // Collected pickups have level -1 and are skipped.
        if(this.pickups[t].level != -1 && this.pickups[t].dirty)
        {
          this.spriteX = (this.pickups[t].coordX >> 16) - this.cameraX;
          this.spriteY = (this.pickups[t].coordY >> 16) - this.cameraY;
          g.drawImage(this.game.pickupImages[this.pickups[t].extra], this.spriteX, this.spriteY, 0);
        }
      }
    }
    
    if(this.doors != null)
    {
      g.setClip(0, 0, 176, 220);
      for(int t = 0; t < this.doors.length; t++)
      {
        if(this.doors[t].dirty)
        {
          this.spriteX = (this.doors[t].coordX >> 16) - this.cameraX;
          this.spriteY = (this.doors[t].coordY >> 16) - this.cameraY;
          // Anchor 24 is RIGHT|TOP, so the door image hangs to the left of its point. update
          // subtracts the width for mode 1 to match.
          g.drawImage(this.game.doorImages[this.tileSetIndex][this.doors[t].mode], this.spriteX, this.spriteY, 24);
        }
      }
    }
    
    if(this.actors != null && this.actors.length > 0)
    {
      for(int i = 0; i < this.actors.length; i++)
      {
        // Only active actors are drawn; update sets active from their visibility.
        if(!this.actors[i].active)
        {
          continue;
        }
        
        // The row starts as the state; the next checks turn it into row 0 or 1.
        this.actorAnim = this.actors[i].state;
        this.actorX = (this.actors[i].position.coordX >> 16) - this.cameraX;
        this.actorY = (this.actors[i].position.coordY >> 16) - this.cameraY;
        
        // While attacking, the sprite shifts by the per-kind offset, mirrored by the walking
        // direction.
        if(this.actors[i].state == 1)
        {
          this.actorX += this.actors[i].direction * this.game.offsets[this.actors[i].kindIndex][0];
          this.actorY += this.game.offsets[this.actors[i].kindIndex][1];
        }
        
        // States -1 to 3 draw a body sprite: idle, hit and waking use row 0, walking row 0 and
        // attacking row 1, while kinds 53 and 54 use row 0 in every one of these states.
        if(this.actors[i].state < 4)
        {
          if(this.actorAnim == -1 || this.actorAnim == 3 || this.actorAnim == 2 || this.actors[i].kind == 53 || this.actors[i].kind == 54)
          {
            this.actorAnim = 0;
          }
          
          // Sleeping actors other than kind 55 are drawn with sheet 4, as setActorFrame also uses
          // kind 55's tables for them.
          if(this.actors[i].kind == 55 || !this.actors[i].awake)
          {
            if(this.actors[i].state == 4)
            {
              this.actorAnim = 2;
            }

            this.game.imageSet[4][this.actorAnim].drawX = this.actorX;
            this.game.imageSet[4][this.actorAnim].drawY = this.actorY;
            // While waking, the body shows a fixed frame from WALK_START column 4 by direction,
            // and the transform overlay drawn next covers it.
            if(this.actors[i].state == 3)
            {
              this.game.imageSet[4][this.actorAnim].index = WALK_START[this.actors[i].direction == -1 ? 0 : 1][4];
            }
            else
            {
              this.game.imageSet[4][this.actorAnim].index = this.actors[i].frameIndex;
            }

            this.game.imageSet[4][this.actorAnim].drawTiles(g);
          }
          else
          {
            // Awake actors other than kind 55 use their own sheet, kind minus 51.
            this.game.imageSet[this.actors[i].kind - 51][this.actorAnim].drawX = this.actorX;
            this.game.imageSet[this.actors[i].kind - 51][this.actorAnim].drawY = this.actorY;
            if(this.actors[i].state == 3)
            {
              this.game.imageSet[this.actors[i].kind - 51][this.actorAnim].index = WALK_START[this.actors[i].direction == -1 ? 0 : 1][this.actors[i].kind - 51];
            }
            else
            {
              this.game.imageSet[this.actors[i].kind - 51][this.actorAnim].index = this.actors[i].frameIndex;
            }

            this.game.imageSet[this.actors[i].kind - 51][this.actorAnim].drawTiles(g);
          } 

          // While waking (state 3), transformSprite is drawn over the actor.
          if(this.actors[i].state == 3)
          {
            this.game.transformSprite.drawX = this.actorX;
            this.game.transformSprite.drawY = this.actorY;
            this.game.transformSprite.index = this.actors[i].frameIndex;
            this.game.transformSprite.drawTiles(g);
          }
        } 
        else if(this.actors[i].kind == 55)
        {
          // Dying kind 55 uses sheet 4 row 2, raised 10 px. Other dying actors show only
          // transformSprite.
          this.game.imageSet[4][2].drawX = this.actorX;
          this.game.imageSet[4][2].drawY = this.actorY - 10;
          this.game.imageSet[4][2].index = this.actors[i].frameIndex;
          this.game.imageSet[4][2].drawTiles(g);
        }
        else
        {
          // Dying actors other than kind 55 show only transformSprite at the actor's position.
          this.game.transformSprite.drawX = this.actorX;
          this.game.transformSprite.drawY = this.actorY;
          this.game.transformSprite.index = this.actors[i].frameIndex;
          this.game.transformSprite.drawTiles(g);
        }
      }
    }
    
    // Draw order matters: door overlays and level-80 props drawn after the player cover it.
    this.player.paint(g, this.cameraX, this.cameraY);
    
    // Second door pass over the same visible doors, after the player.
    if(this.doors != null)
    {
      g.setClip(0, 0, 176, 220);
      for(int t = 0; t < this.doors.length; t++)
      {
        if(this.doors[t].dirty)
        {
          this.spriteX = (this.doors[t].coordX >> 16) - this.cameraX;
          this.spriteY = (this.doors[t].coordY >> 16) - this.cameraY;
          // Anchor 20 is LEFT|TOP; image 2 is drawn over the player at each visible door.
          g.drawImage(this.game.doorImages[this.tileSetIndex][2], this.spriteX, this.spriteY, 20);
        }
      }
    }
    
    // Level-80 props are drawn after the player so they cover it; spare, which appendSprite leaves
    // at 0 for these, is passed as the anchor.
    if(this.props != null)
    {
      g.setClip(0, 0, 176, 220);
      for(int t = 0; t < this.props.length; t++)
      {
        if(this.props[t].dirty && this.props[t].level == 80) 
        {
          this.spriteX = (this.props[t].coordX >> 16) - this.cameraX;
          this.spriteY = (this.props[t].coordY >> 16) - this.cameraY;
          g.drawImage(this.game.levelImages[this.tileSetIndex][this.props[t].extra], this.spriteX, this.spriteY, this.props[t].spare);
        }
      }
    }
    
    // Each visible effect clips to its own width and height and draws door image 2 through that
    // window. The clip stays narrowed afterwards; the HUD and some hazard cases reset it.
    if(this.effects != null)
    {
      for(int t = 0; t < this.effects.length; t++)
      {
        if(this.effects[t].dirty)
        {
          this.spriteX = (this.effects[t].coordX >> 16) - this.cameraX;
          this.spriteY = (this.effects[t].coordY >> 16) - this.cameraY;
          g.setClip(this.spriteX, this.spriteY, this.effects[t].mode, this.effects[t].spare);
          g.drawImage(this.game.doorImages[this.tileSetIndex][2], this.spriteX, this.spriteY, 0);
        }
      }
    }
    
    // Retired or inactive hazards are skipped. Kinds 34, 31 and 32 are drawn only in their active
    // phase, state 1, while kinds 9, 84 and 30 are drawn whenever active.
    if(this.hazards != null && this.hazards.length > 0)
    {
      for(int h = 0; h < this.hazards.length; h++)
      {
        // kind -1 marks a retired hazard.
        if(this.hazards[h].kind == -1 || !this.hazards[h].active)
        {
          continue;
        }
        switch(this.hazards[h].kind)
        {
          
          case 34:
          if(this.hazards[h].state == 1)
          {
            this.game.fireSprite.drawX = (this.hazards[h].position.coordX >> 16) - this.cameraX;
            this.game.fireSprite.drawY = (this.hazards[h].position.coordY >> 16) - this.cameraY;
            this.game.fireSprite.index = this.hazards[h].frameIndex;
            this.game.fireSprite.drawTiles(g);
          }
          
          break;
          
          case 31:
          if(this.hazards[h].state == 1)
          {
            g.setClip(0, 0, 176, 220);
            g.drawImage(this.game.level0HazardImage, (this.hazards[h].position.coordX >> 16) - this.cameraX, (this.hazards[h].position.coordY >> 16) - this.cameraY, 0);
          }
          
          break;
          
          case 32:
          if(this.hazards[h].state == 1)
          {
            this.game.level1HazardSprite.drawX = (this.hazards[h].position.coordX >> 16) - this.cameraX;
            this.game.level1HazardSprite.drawY = (this.hazards[h].position.coordY >> 16) - this.cameraY;
            this.game.level1HazardSprite.index = this.hazards[h].frameIndex;
            this.game.level1HazardSprite.drawTiles(g);
          }
          
          break;
          
          case 9:
          // Kind 9 draws the hazard at drawOrder[h] rather than hazard h, so h must stay below 5.
          this.game.fireSprite.drawX = (this.hazards[this.drawOrder[h]].position.coordX >> 16) - this.cameraX;
          this.game.fireSprite.drawY = (this.hazards[this.drawOrder[h]].position.coordY >> 16) - this.cameraY;
          this.game.fireSprite.index = this.hazards[this.drawOrder[h]].frameIndex;
          this.game.fireSprite.drawTiles(g);
          break;
          
          case 84:
          g.setClip(0, 0, 176, 220);
          // Drawn 16 px above its position, the same shift collideHero applies.
          g.drawImage(this.game.levelImages[2][4], (this.hazards[h].position.coordX >> 16) - this.cameraX, (this.hazards[h].position.coordY >> 16) - 16 - this.cameraY, 0);
          break;
          
          case 30:
          // The falling block's frame is its own animation frame, which changes when update or
          // collideHero lands it.
          this.game.fallingBlockSprite.drawX = (this.hazards[h].position.coordX >> 16) - this.cameraX;
          this.game.fallingBlockSprite.drawY = (this.hazards[h].position.coordY >> 16) - this.cameraY;
          this.game.fallingBlockSprite.index = this.hazards[h].frameIndex;
          this.game.fallingBlockSprite.drawTiles(g);
          break;
        }
      }
    }
    
    // The HUD is drawn last so nothing covers it.
    drawHud(g);
  }
  
  private void drawHud(Graphics g)
  {
    // Restores the full view clip, which the effects and hazard passes may have narrowed.
    g.setClip(0, 0, 176, 220);
    // Near-black boxes the size of the two bar images sit behind the bars, so the empty part of a
    // bar shows dark.
    g.setColor(0x10101);
    g.fillRect(36, 1, this.game.hudImages[1].getWidth(), this.game.hudImages[1].getHeight());
    g.fillRect(47, 20, this.game.hudImages[2].getWidth(), this.game.hudImages[2].getHeight());
    if(this.player.mover.health > 0)
    {
      // 16.16 scale: healthBarScale 0x8000 with health 50 clips the bar to 25 px.
      g.setClip(36, 1, (this.game.healthBarScale * this.player.mover.health) >> 16, this.game.hudImages[1].getHeight());
      g.drawImage(this.game.hudImages[1], 36, 1, 0);
    }

    if(this.player.powerTimer > 0)
    {
      // The power bar is clipped the same way: its width is powerBarScale times powerTimer,
      // shifted down 16.
      g.setClip(47, 20, (this.game.powerBarScale * this.player.powerTimer) >> 16, this.game.hudImages[2].getHeight());
      g.drawImage(this.game.hudImages[2], 47, 20, 0);
    }

    g.setClip(0, 0, 176, 220);
    // Anchor 17 is HCENTER|TOP, so this image is centred on x 88, the middle of the 176 px view.
    g.drawImage(this.game.hudImages[0], 88, 0, 17);
    // Lives are drawn as text at (13, 4).
    this.game.drawFontTextUpper(g, "" + this.player.lives, 13, 4, 0);
    // The power and key icons appear while the player holds them.
    if(this.player.canUsePower)
    {
      g.setClip(0, 0, 176, 220);
      g.drawImage(this.game.pickupImages[0], 150, 3, 0);
    }

    if(this.player.hasKey)
    {
      g.setClip(0, 0, 176, 220);
      g.drawImage(this.game.pickupImages[2], 149, 17, 0);
    }
  }
  
  /**
   * Moves firstVisibleTile back 49 tiles, clamped at 0, then forward past each tile whose right
   * edge lies left of the camera. Stepping back lets tiles return when the camera moves left, up
   * to 49 per call: from 100 it drops to 51, then climbs to the first tile reaching x 0 or more.
   */
  final void updateVisibleRange()
  {
    this.firstVisibleTile -= 49;
    if(this.firstVisibleTile < 0)
    {
      this.firstVisibleTile = 0;
    }
    
    for(int t = this.firstVisibleTile; t < this.tileCount; t++)
    {
      this.x = this.tileXs[t] * this.tileSize - this.cameraX;
      
      // Right edge is column times tileSize minus cameraX plus the frame width from the sheet
      // data.
      if(this.x + this.tileSheet.data[(this.tileFrames[t] << 2) + 2] < 0)
      {
        this.firstVisibleTile++;
      }
      else
      {
        break;
      }
    }
  }
  
  /**
   * Reads /<path>.map: one discarded byte, then a little-endian tile count and tile set number of
   * four bytes each, then five bytes per tile: column (two bytes, little-endian), row, frame and
   * type. A map of 300 tiles is 9 + 1500 = 1509 bytes. Every tile is kept for drawing and
   * collision, and entity types also create markers.
   */
  final void loadMap(String path)
  {
    System.gc();
    DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path + ".map"));
    
    // Scanning restarts at tile 0 for the new map.
    this.firstVisibleTile = 0;
    clearTileData();
    
    try
    {
      // The first byte of the file is read and discarded.
      input.read();
      this.tileCount = readInt(input);
      this.tileSetIndex = readInt(input);
      // Tile set n loads the image /ts<n> and the frame data /ts<n>.dat.
      this.tileImage = Image.createImage("/ts" + this.tileSetIndex);
      this.tileSheet = new SpriteSheet(this.tileImage, "/ts" + this.tileSetIndex + ".dat");
      this.tileSheet.setClip(0, 0, 176, 220);
      this.tileXs = new char[this.tileCount];
      this.tileYs = new byte[this.tileCount];
      this.tileFrames = new byte[this.tileCount];
      this.tileTypes = new byte[this.tileCount];
      this.dirtyFlags = new byte[this.tileCount];
      
      for(int i = 0; i < this.tileCount; i++)
      {
        this.tileXs[i] = readChar(input);
        this.tileYs[i] = (byte) input.read();
        this.tileFrames[i] = (byte) input.read();
        this.tileTypes[i] = (byte) input.read();
        
        this.dirtyFlags[i] = 0;
        // Types 5 and 8 become doors. The rest are sorted by range below, and types such as 1..4,
        // 6, 7 and 10 create no marker and stay plain tiles.
        if(this.tileTypes[i] != 5 && this.tileTypes[i] != 8)
        {
          if(this.tileTypes[i] >= 20 && this.tileTypes[i] < 30)
          {
            this.pickups = appendSprite(this.pickups, (byte) 20, i, this.tileXs[i], this.tileYs[i], this.tileTypes[i]);
          }
          else if(this.tileTypes[i] >= 30 && this.tileTypes[i] < 50 || this.tileTypes[i] == 9)
          {
            // The tile frame's width and height are cast to bytes before they reach addHazard.
            addHazard(i, this.tileXs[i], this.tileYs[i], this.tileTypes[i], (byte) this.tileSheet.getWidth(this.tileFrames[i]), (byte) this.tileSheet.getHeight(this.tileFrames[i]));
          }
          else if(this.tileTypes[i] >= 50 && this.tileTypes[i] < 60)
          {
            switch(this.tileTypes[i])
            {
              case 51:
              case 52:
              case 53:
              case 54:
              case 55:
              this.addActor(i, this.tileXs[i], this.tileYs[i], this.tileTypes[i]);
              // After spawning, the tile becomes type 1, so collideHero and falling hazards test
              // it as a type-1 tile while walking actors pass over it.
              this.tileTypes[i] = 1;
              break;
              
              case 56:
              // The friend is placed in pixels with its bottom on the tile top and stays hidden
              // until update tests its visibility.
              this.friend = new Vec2();
              this.friend.coordX = this.tileXs[i] * this.tileSize;
              this.friend.coordY = this.tileYs[i] * this.tileSize - this.game.friendSprite.tileH;
              this.friend.dirty = false;
              break;
              
              case 50:
              // Type 50 marks the player start; a Hero is created only if none exists.
              if(this.player == null)
              {
                this.player = new Hero(this);
              }
              
              setPlayerStart(this.tileXs[i], this.tileYs[i]);
              break;
            }
          }
          else if(this.tileTypes[i] >= 60)
          {
            this.props = appendSprite(this.props, (byte) 60, i, this.tileXs[i], this.tileYs[i], this.tileTypes[i]);
          }
          else if(this.tileTypes[i] == 11)
          {
            // Type-11 tiles get an effect sized to their frame; collideHero also treats type 11 as
            // solid.
            addEffect(i, this.tileXs[i], this.tileYs[i], this.tileTypes[i], (byte) this.tileSheet.getWidth(this.tileFrames[i]), (byte) this.tileSheet.getHeight(this.tileFrames[i]));
          }
        }
        else
        {
          addDoor(i, this.tileXs[i], this.tileYs[i], this.tileTypes[i]);
        }
        // Every tile, including those that became markers, extends the map size.
        this.mapWidth = Math.max(this.tileXs[i] * this.tileSize + this.tileSheet.getWidth(this.tileFrames[i]), this.mapWidth);
        this.mapHeight = Math.max(this.tileYs[i] * this.tileSize + this.tileSheet.getHeight(this.tileFrames[i]), this.mapHeight);
      }
      
    }
    catch(Exception ex) { }
    // The stream is closed even after a failed read. A read that throws leaves the remaining tiles
    // at the arrays' default zeros, and a stream that ends early gives all-ones values from
    // readChar and readInt.
    try { input.close(); } catch(Exception ex) { }
    
    // centerCamera reads player.startPosition, so a type-50 tile must have set it in this map or
    // an earlier load.
    centerCamera();
  }

  /**
   * Moves game.levelIndex on by one. Reaching 4 poses the player by facing and switches to
   * sub-state 6 with sound 6; any other value saves lives, health, key and power and switches to
   * sub-state 1. collideHero calls it on touching a type-56 tile, and update calls it when the
   * boss dies at stage 4.
   */
  public final void advanceStage()
  {
    this.game.levelIndex++;      
    if(this.game.levelIndex == 4)
    {
      // Facing -1 uses start frame 0 and any other facing start frame 5, each with a count of 0.
      if(this.player.facing == -1)
      {
        this.player.mover.setAnimation(0, 0, 0, Mover.FLAG_NONE);
      }
      else
      {
        this.player.mover.setAnimation(5, 0, 0, Mover.FLAG_NONE);
      }
      
      this.game.setSubState((byte) 6);
      this.game.playSound((byte) 6);
    }
    else
    {
      // Carries lives, health, key and power to the next level: the saved fields hold them.
      this.game.savedLives = this.player.lives;
      this.game.savedHealth = this.player.mover.health;
      this.game.savedHasKey = this.player.hasKey;
      this.game.savedCanUsePower = this.player.canUsePower;
      this.game.setSubState((byte) 1);
    }
  }
  
  /**
   * Puts the player at startPosition and places the camera so the player sits 88 px from the left
   * and 165 px from the top of the view, then derives the player's hit box from the hero frame
   * size and refreshes the visible range.
   */
  final void centerCamera()
  {
    this.cameraX = 0;
    this.cameraY = 0;
    // Offsets are half the hero frame; offsetX is added to the start column's pixel x.
    this.player.offsetX = this.game.heroSprite.tileW >> 1;
    this.player.offsetY = this.game.heroSprite.tileH >> 1;
    // Shift precedence converts start plus offset as a whole to 16.16; startPosition is in pixels.
    this.player.worldX = this.player.startPosition.coordX + this.player.offsetX << 16;
    this.player.worldY = this.player.startPosition.coordY << 16;
    // Example: a player at 300 px on a 1000 px map gives cameraX 212; at 50 px the value -38 is
    // clamped to 0, and past 912 px it is clamped to mapWidth - 176.
    this.cameraX = (this.player.worldX >> 16) - 88;
    this.cameraY = (this.player.worldY >> 16) - 165;
    
    if(this.cameraX < 0)
    {
      this.cameraX = 0;
    } 
    else if(this.cameraX > this.mapWidth - 176)
    {
      this.cameraX = this.mapWidth - 176;
    } 
    
    // Only the bottom is clamped, so cameraY can be negative near the top of a map or on a map
    // shorter than 220 px.
    if(this.cameraY + 220 > this.mapHeight)
    {
      this.cameraY = this.mapHeight - 220;
    } 
    
    // Three quarters of the hero frame width: for 32 px that is 16 + 8 = 24, giving hitHalfW 12.
    this.player.interactRange = (this.game.heroSprite.tileW >> 1) + (this.game.heroSprite.tileW >> 2);
    // The hit box is two pixels shorter than the hero frame.
    this.player.hitHeight = this.game.heroSprite.tileH - 2;
    this.player.hitHalfW = this.player.interactRange >> 1;
    this.player.hitHalfH = this.player.hitHeight >> 1;
    updateVisibleRange();
    
    // Loops over tileCount and needs dirtyFlags allocated, so it must run after loadMap has
    // allocated the tile arrays.
    for(int i = 0; i < this.tileCount; i++)
    {
      this.dirtyFlags[i] = 0;
    }
  }
  
  /**
   * Chooses an animation for the mover from its state (mode) and kind and applies it through
   * setAnimation. The tables are indexed by kind minus 51, except that sleeping actors other than
   * kind 55 use index 4.
   */
  private void setActorFrame(Mover mover, byte mode, int variant)
  {
    this.actorKind = mover.kind;
    if(this.animParams == null)
    {
      this.animParams = new int[4];
    }
    
    // Sleeping actors other than kind 55 use kind 55's tables (index 4).
    if(this.actorKind != 55 && !mover.awake)
    {
      this.actorKind = 55;
    } 
    
    // Turns kind 51..55 into table index 0..4.
    this.actorKind -= 51;
    // mode is the actor's state; direction -1 selects row 0 of the direction tables. A mode not
    // listed reapplies the previous call's values, because animParams is reused.
    switch(mode)
    {
      case -1:
      // Idle: the walking start frame with count 0 and speed 0.
      this.animParams[0] = WALK_START[mover.direction == -1 ? 0 : 1][this.actorKind];
      this.animParams[1] = 0;
      this.animParams[2] = 0;
      this.animParams[3] = Mover.FLAG_NONE;
      break;
      
      case 0:
      // Walking: start, frame count and speed from the WALK tables, looping.
      this.animParams[0] = WALK_START[mover.direction == -1 ? 0 : 1][this.actorKind];
      this.animParams[1] = WALK_FRAMES[this.actorKind];
      this.animParams[2] = WALK_SPEED[this.actorKind];
      this.animParams[3] = Mover.FLAG_LOOP;
      break;
      
      case 1:
      // Attack: start from TURN_START, count from TURN_FRAMES, and the same speed as walking.
      this.animParams[0] = TURN_START[mover.direction == -1 ? 0 : 1][this.actorKind];
      this.animParams[1] = TURN_FRAMES[this.actorKind];
      this.animParams[2] = WALK_SPEED[this.actorKind];
      this.animParams[3] = Mover.FLAG_NONE;
      break;
      
      case 2:
      // Hit: the HURT_START frame with count 0.
      this.animParams[0] = HURT_START[mover.direction == -1 ? 0 : 1][this.actorKind];
      this.animParams[1] = 0;
      this.animParams[2] = 0;
      this.animParams[3] = Mover.FLAG_NONE;
      break;
      
      case 3:
      // Waking: five frames from 0 at speed 6; update's case 3 watches for frameIndex 3 during it.
      this.animParams[0] = 0;
      this.animParams[1] = 5;
      this.animParams[2] = 6;
      this.animParams[3] = Mover.FLAG_NONE;
      break;
      
      case 4:
      // Dying: three frames from 2 for every kind but 55, which plays five from 0; update's case 4
      // waits for finished.
      if(mover.kind != 55)
      {
        this.animParams[0] = 2;
        this.animParams[1] = 3;
        this.animParams[2] = 3;
        this.animParams[3] = Mover.FLAG_NONE;
      } 
      else
      {
        this.animParams[0] = 0;
        this.animParams[1] = 5;
        this.animParams[2] = 3;
        this.animParams[3] = Mover.FLAG_NONE;
      } 
      break;
    }
    // Speed is shifted to 16.16, so WALK_SPEED 8 becomes 0x80000.
    mover.setAnimation(this.animParams[0], this.animParams[1], this.animParams[2] << 16, this.animParams[3]);
  }
  
  private void setPlayerStart(int x, int y)
  {
   // The start column in pixels; centerCamera later adds half the hero width.
   int startX = x * this.tileSize;
   // Stored in pixels and lifted half a hero frame height; centerCamera converts to 16.16.
   int startY = y * this.tileSize - (this.game.heroSprite.tileH >> 1);
   // An existing startPosition is updated in place rather than replaced.
   if(this.player.startPosition == null)
   {
     this.player.startPosition = new Vec2(startX, startY);
   }
   else
   {
     this.player.startPosition.coordX = startX;
     this.player.startPosition.coordY = startY;
   } 
  }
  
  /**
   * One step of the level. dt goes only to the player and the movers; every timer here drops by
   * 100 per call, so the timings below count calls. The camera and visibility flags are set before
   * actors and hazards read them, and the whole step is skipped while the player's state is -66.
   */
  final void update(int dt)
  {
    // Uses the camera from the previous call; the camera moves below.
    updateVisibleRange();
    if(this.player.state != -66)
    {
      this.player.update(dt);
      // The camera follows the player as in centerCamera, with the same clamping.
      this.cameraX = (this.player.worldX >> 16) - 88;
      this.cameraY = (this.player.worldY >> 16) - 165;
      // Computed before the clamps below, from the unclamped camera.
      this.playerScreenX = (this.player.worldX >> 16) - this.cameraX;
      this.playerScreenY = (this.player.worldY >> 16) - this.cameraY;
      if(this.cameraX < 0)
      {
        this.cameraX = 0;
      } 
      else if(this.cameraX > this.mapWidth - 176)
      {
        this.cameraX = this.mapWidth - 176;
      } 
      
      if(this.cameraY + 220 > this.mapHeight)
      {
        this.cameraY = this.mapHeight - 220;
      } 
      
      if(this.pickups != null && this.pickups.length > 0)
      {
        for(int t = 0; t < this.pickups.length; t++)
        {
          // A taken power pickup (mode 5) stays hidden while its spare count runs down, then
          // returns to mode 1 and normal visibility.
          if(this.pickups[t].level == 20 && this.pickups[t].mode == 5)
          {
            this.pickups[t].dirty = false;
            if(this.pickups[t].spare > 0)
            {
              this.pickups[t].spare -= 100;
            } 
            else
            {
              this.pickups[t].spare = 0;
              this.pickups[t].mode = 1;
            }
            continue;
          } 
          
          // Pickups use a fixed 20 by 16 size for the view test.
          this.pickups[t].dirty = inView((this.pickups[t].coordX >> 16) - this.cameraX, (this.pickups[t].coordY >> 16) - this.cameraY, 20, 16);
        }

      }
      if(this.friend != null)
      {
        // Friend coordinates are pixels; the test uses a 56 by 47 size.
        this.friend.dirty = inView(this.friend.coordX - this.cameraX, this.friend.coordY - this.cameraY, 56, 47);
      } 
      
      if(this.effects != null)
      {
        for(int j = 0; j < this.effects.length; j++)
        {
          this.effects[j].dirty = inView((this.effects[j].coordX >> 16) - this.cameraX, (this.effects[j].coordY >> 16) - this.cameraY, this.effects[j].mode, this.effects[j].spare);
        }

      }
      if(this.props != null && this.props.length > 0)
      {
        for(int t = 0; t < this.props.length; t++)
        {
          // Frame index rebuilt from level: on tile set 1, type 73 gives 73 - 70 = 3. appendSprite
          // rewrites level for type 67 and, on tile set 2, type 60 with this lookup in mind.
          int frame = this.props[t].level - (60 + this.tileSetIndex * 10);
          this.props[t].dirty = inView((this.props[t].coordX >> 16) - this.cameraX, (this.props[t].coordY >> 16) - this.cameraY, this.game.levelImages[this.tileSetIndex][frame].getWidth(), this.game.levelImages[this.tileSetIndex][frame].getHeight());
        }

      }
      if(this.doors != null && this.doors.length > 0)
      {
        for(int t = 0; t < this.doors.length; t++)
        {
          this.tmpY = 0;
          this.tmpX = 0;
          if(this.doors[t].mode == 1)
          {
            this.tmpX = this.game.doorImages[this.tileSetIndex][this.doors[t].mode].getWidth();
            this.tmpY = this.game.doorImages[this.tileSetIndex][this.doors[t].mode].getHeight();
          } 
          
          // Mode 1 doors are tested one image width further left, because render draws them
          // right-anchored. Other modes are tested with a zero size.
          this.doors[t].dirty = inView((this.doors[t].coordX >> 16) - this.cameraX - this.tmpX, (this.doors[t].coordY >> 16) - this.cameraY, this.tmpX, this.tmpY);
        }
      } 
      // Flicker cycle, skipped on tile set 1. flickerTimer 5000 lasts 50 calls; then five delays
      // are drawn, even slots 0..400 and odd slots 0..100. Counting starts in the same call, and
      // each delay that runs out advances flickerCount and toggles flickerOn: off at 1, on at 2,
      // off at 3, on at 4 and off at 5, where the sequence ends.
      if(this.tileSetIndex != 1)
      {
        if(this.flickerTimer > 0 && !this.bflickerActive)
        {
          this.flickerTimer -= 100;
        }
        else
        {
          if(!this.bflickerActive)
          {
            this.bflickerActive = true;
            this.flickerDelays[0] = Math.abs(this.game.random.nextInt() % 5) * 100;
            this.flickerDelays[1] = Math.abs(this.game.random.nextInt() % 2) * 100;
            this.flickerDelays[2] = Math.abs(this.game.random.nextInt() % 5) * 100;
            this.flickerDelays[3] = Math.abs(this.game.random.nextInt() % 2) * 100;
            this.flickerDelays[4] = Math.abs(this.game.random.nextInt() % 5) * 100;
            this.flickerCount = 0;
            this.flickerOn = true;
            this.game.playSound((byte) 8);
          } 
          
          if(this.bflickerActive)
          {
            if(this.flickerDelays[this.flickerCount] > 0)
            {
              this.flickerDelays[this.flickerCount] -= 100;
            } 
            else
            {
              this.flickerCount++;
              if(this.flickerCount % 2 == 1)
              {
                this.flickerOn = false;
              } 
              else
              {
                this.flickerOn = true;
              } 
              
              if(this.flickerCount >= this.flickerDelays.length)
              {
                this.bflickerActive = false;
                // The next wait is 5000..7499, that is 50 to 75 calls.
                this.flickerTimer = 5000 + Math.abs(this.game.random.nextInt() % 2500);
              } 
            } 
          } 
        } 
      }
      
      // Each actor is reset while out of view (except on level index 3), then checked for a player
      // hit, turned if walking away with the player level with it, and stepped through its state
      // machine before its own update.
      if(this.actors != null && this.actors.length > 0)
      { 
        for(int t = 0; t < this.actors.length; t++)
        {
          if(this.actors[t].state == 5)
          {
            // state 5 marks a dead actor, kept in the array but inactive.
            this.actors[t].active = false;
            continue;
          }
          
          this.tmpX = (this.actors[t].position.coordX >> 16) - this.cameraX;
          this.tmpY = (this.actors[t].position.coordY >> 16) - this.cameraY;
          
          // An out-of-view actor, judged by its sheet's frame size, stops where it is, turns
          // inactive and goes idle with timer 40, so it walks again on its second call back in
          // view.
          if(this.game.levelIndex != 3 && !inView(this.tmpX, this.tmpY, this.game.imageSet[this.actors[t].kindIndex][0].tileW, this.game.imageSet[this.actors[t].kindIndex][0].tileH))
          {
            this.actors[t].maxSpeed = 0;
            this.actors[t].active = false;
            this.actors[t].target.coordX = this.actors[t].position.coordX;
            this.actors[t].arrived = true;
            this.actors[t].state = -1;
            this.actors[t].timer = 40;
            this.actors[t].setAnimation(0, 0, 0, Mover.FLAG_NONE);
          }
          else
          {
            this.actors[t].active = true;
            
            // The player only hits an idle or walking awake actor while in state 1, turned toward
            // it, on attack frame 0 or 2.
            if((this.actors[t].state == -1 || this.actors[t].state == 0) && this.actors[t].awake && 
            
            overlaps((this.actors[t].position.coordX >> 16) + (ACTOR_WIDTHS[this.actors[t].kindIndex] >> 2), this.actors[t].position.coordY >> 16, ACTOR_WIDTHS[this.actors[t].kindIndex] >> 1, 
            ACTOR_HEIGHTS[this.actors[t].kindIndex] >> 1, (this.player.worldX >> 16) - (this.player.hitHalfW >> 1), this.player.worldY >> 16, this.player.hitHalfW, this.player.hitHalfH) && 
            this.player.state == 1 && 
            isFacing(this.actors[t], true, this.player.facing) && (this.player.mover.frameIndex == 0 || this.player.mover.frameIndex == 2))
            {
              // State 2 is the hit reaction; the actor is held in place except kind 55, which is
              // knocked back.
              this.actors[t].state = 2;
              this.game.playSound((byte) 2);
              this.actors[t].target.coordX = this.actors[t].position.coordX;
              // Kind 55 takes no damage; it is pushed 64 px (tileSize << 19 is 8 tiles in 16.16)
              // in the player's facing direction at maxSpeed 0x200000, with timer 1000.
              if(this.actors[t].kind == 55)
              {
                this.actors[t].timer = 1000;
                this.actors[t].arrived = false;
                this.actors[t].target.coordX += this.player.facing * this.tileSize << 19;
                this.actors[t].maxSpeed = 0x200000;
              }
              else
              {
                this.actors[t].timer = 200;
                // Other kinds lose 30 health and stay put while timer 200 counts down over two
                // calls.
                this.damageActor(this.actors[t], -30);
                this.actors[t].maxSpeed = 0;
                this.actors[t].arrived = true;
              }
              
              setActorFrame(this.actors[t], this.actors[t].state, 0);
            }
            
            // Within 48 px vertically (0x300000) of the player and with the player behind it, a
            // walking actor turns and idles with timer 98; the break also skips this actor's own
            // update call.
            if(this.actors[t].state == 0 && Math.abs(this.actors[t].position.coordY - this.player.worldY) < 0x300000 && !isFacing(this.actors[t], false, this.actors[t].direction))
            {
              this.actors[t].state = -1;
              this.actors[t].timer = 98;
              this.actors[t].direction = this.actors[t].direction == -1 ? 1 : -1;
              // Stops updating the remaining actors for this frame
              break;
            }
            
            // States as used below: -1 waiting on a timer, 0 walking, 1 attacking, 2 hit, 3
            // waking, 4 dying and 5 dead.
            switch(this.actors[t].state)
            {
              case -1:
              // Waiting: the timer drops 100 per call; at 0 or below the actor walks, and kind 55
              // wakes here rather than through state 3.
              if(this.actors[t].timer > 0)
              {
                this.actors[t].timer -= 100;
                break;
              }
              
              this.actors[t].timer = 0;
              this.actors[t].state = 0;
              this.actors[t].arrived = true;
              if(this.actors[t].kind == 55)
              {
                this.actors[t].awake = true;
              } 
              // falls through to the walking state
              
              case 0:
              // An awake actor facing the player and overlapping it attacks; the player box is
              // moved left by hitHalfW when player.facing is 1.
              if(this.actors[t].awake && isFacing(this.actors[t], false, this.actors[t].direction) && overlaps((this.actors[t].position.coordX >> 16) + (ACTOR_WIDTHS[this.actors[t].kindIndex] >> 2), this.actors[t].position.coordY >> 16, 
              ACTOR_WIDTHS[this.actors[t].kindIndex] >> 1, ACTOR_HEIGHTS[this.actors[t].kindIndex] >> 1, (this.player.worldX >> 16) - (this.player.facing == 1 ? this.player.hitHalfW : 0), this.player.worldY >> 16, this.player.hitHalfW, this.player.hitHalfH))
              {
                // A player that is not in state 0, or is flashing, airborne or powered, makes the
                // actor back off and wait with timer 200 instead.
                if(this.player.state != 0 || this.player.flashing || this.player.airborne || this.player.powerActive)
                {
                  this.actors[t].state = -1;
                  this.actors[t].timer = 200;
                  setActorFrame(this.actors[t], this.actors[t].state, 1);
                  break;
                }
                else
                {
                  // Attack: the actor stops and plays its state-1 animation.
                  this.actors[t].state = 1;
                  this.actors[t].target.coordX = this.actors[t].position.coordX;
                  this.actors[t].maxSpeed = 0;
                  
                  setActorFrame(this.actors[t], this.actors[t].state, 2);
                  
                  this.actors[t].arrived = true;
                } 
              } 
              else
              {
                if(this.actors[t].arrived)
                {
                  // A new leg is 132 px in the walking direction.
                  this.actors[t].target.coordX = this.actors[t].position.coordX + (this.actors[t].direction * 132 << 16);
                  
                  int k;
                  // Speed index: sleeping non-55 actors use kind 55's entry, as in setActorFrame;
                  // kind 52 awake gives index 1, 10 px, 0xA0000.
                  if((k = this.actors[t].kind) != 55 && !this.actors[t].awake)
                  {
                    k = 55;
                  } 
                  
                  k -= 51;
                  this.actors[t].maxSpeed = ACTOR_SPEEDS[k] << 16;
                  setActorFrame(this.actors[t], this.actors[t].state, 3);
                  this.actors[t].arrived = false;
                } 
                
                // Tests a box starting a quarter width right of x, half the width wide and the
                // full height tall. skipType is 10 when walking -1 and 4 when walking 1; a hit or
                // the end of a leg turns the actor round onto a new 132 px leg.
                if(checkTileCollision((this.actors[t].position.coordX >> 16) + (ACTOR_WIDTHS[this.actors[t].kindIndex] >> 2), this.actors[t].position.coordY >> 16, ACTOR_WIDTHS[this.actors[t].kindIndex] >> 1, ACTOR_HEIGHTS[this.actors[t].kindIndex], this.actors[t].direction == -1 ? (byte) 10 : (byte) 4, true) || this.actors[t].arrived)
                {
                  int l;
                  if((l = this.actors[t].kind) != 55 && !this.actors[t].awake)
                  {
                    l = 55;
                  } 
                  
                  l -= 51;
                  // A dying actor keeps its direction and target.
                  if(this.actors[t].state < 4)
                  {
                    this.actors[t].maxSpeed = ACTOR_SPEEDS[l] << 16;
                    this.actors[t].direction = this.actors[t].direction == -1 ? 1 : -1;
                    this.actors[t].target.coordX = this.actors[t].position.coordX + (this.actors[t].direction * 132 << 16);
                  } 
                  
                  setActorFrame(this.actors[t], this.actors[t].state, 4);
                  this.actors[t].arrived = false;
                } 
                
                if(!this.actors[t].awake && this.actors[t].kind != 55)
                {
                  this.tmpX = this.player.worldX - this.actors[t].position.coordX;
                  this.tmpY = Math.abs(this.player.worldY - (this.actors[t].position.coordY + (ACTOR_HEIGHTS[4] << 15)));
                  // 2883584 is 44 px: a sleeping actor wakes when the player is between 44 px
                  // left and 44 + 29 px right of it, and within 47 px vertically of its
                  // mid-height.
                  if(this.tmpX > -2883584 && this.tmpX < 2883584 + (ACTOR_WIDTHS[4] << 16) && this.tmpY < ACTOR_HEIGHTS[4] << 16)
                  {
                    this.actors[t].maxSpeed = 0;
                    this.actors[t].target.coordX = this.actors[t].position.coordX;
                    this.actors[t].state = 3;
                    
                    setActorFrame(this.actors[t], this.actors[t].state, 5);
                  }
                } 
              }
              
              // A finished animation restarts for the current state.
              if(this.actors[t].finished)
              {
                setActorFrame(this.actors[t], this.actors[t].state, 5);
              } 
              
              break;
              
              case 1:
              // Attack hits land on odd frames only, while the player is in state 0 or 1. The box
              // centre is half a width right of x when facing -1 and a full width when facing 1,
              // so kind 51 gives 15 or 30 px; the player box centre is moved right by hitHalfW.
              if(this.actors[t].frameIndex % 2 == 1 && this.player.state >= 0 && this.player.state < 2 && overlaps((this.actors[t].position.coordX >> 16) + (ACTOR_WIDTHS[this.actors[t].kindIndex] >> (this.actors[t].direction == -1 ? 1 : 0)), this.actors[t].position.coordY >> 16, ACTOR_WIDTHS[this.actors[t].kindIndex] >> 1, ACTOR_HEIGHTS[this.actors[t].kindIndex] >> 1, (this.player.worldX >> 16) + this.player.hitHalfW, this.player.worldY >> 16, this.player.hitHalfW, this.player.hitHalfH))
              {
                this.player.adjustHealth(ACTOR_DAMAGE[this.actors[t].kindIndex]);
                this.player.startHurt(this.actors[t].kind);
              }
              
              // The attack ends when its animation finishes or the player reaches state -1, which
              // makes the actor wait 15000, 150 calls, instead of 500.
              if(this.actors[t].finished || this.player.state == -1)
              {
                this.actors[t].state = -1;
                this.actors[t].timer = 500;
                if(this.player.state == -1)
                {
                  this.actors[t].timer = 15000;
                }
                
                setActorFrame(this.actors[t], this.actors[t].state, 7);
              }
              
              break;
              
              case 2:
              // The hit reaction counts its timer down, then waits idle with timer 300.
              if(this.actors[t].timer > 0)
              {
                this.actors[t].timer -= 100;
              }
              else
              {
                this.actors[t].state = -1;
                this.actors[t].timer = 300;
                setActorFrame(this.actors[t], this.actors[t].state, 6);
              } 
              break;
              
              case 3:
              // At wake frame 3 the actor becomes awake and, except kind 53, moves down by the
              // height difference between sheet 4 and its own sheet; target y is set to match.
              if(!this.actors[t].awake && this.actors[t].frameIndex == 3)
              {
                this.actors[t].awake = true;
                if(this.actors[t].kind != 53)
                {
                  this.actors[t].position.coordY += Math.abs(this.game.imageSet[4][0].tileH - this.game.imageSet[this.actors[t].kindIndex][0].tileH) << 16;
                } 
                
                this.actors[t].target.coordY = this.actors[t].position.coordY;
                break;
              } 
              
              // Once the wake animation finishes, the actor walks a new 132 px leg at its own
              // speed.
              if(this.actors[t].awake && this.actors[t].finished)
              {
                this.actors[t].state = 0;
               
                setActorFrame(this.actors[t], this.actors[t].state, 7);
                
                this.actors[t].target.coordX = this.actors[t].position.coordX + (this.actors[t].direction * 132 << 16);
                
                int k;
                if((k = this.actors[t].kind) != 55 && !this.actors[t].awake)
                {
                  k = 55;
                } 
                
                k -= 51;
                this.actors[t].maxSpeed = ACTOR_SPEEDS[k] << 16;
                this.actors[t].arrived = false;
              }
              
              break;
              
              case 4:
              if(this.actors[t].finished)
              {
                // Below level index 3 a finished death marks the actor dead, state 5.
                if(this.game.levelIndex < 3)
                {
                  this.actors[t].state = 5;
                } 
                else
                {
                  this.actors[t].arrived = true;
                  // Each stage below 4 respawns the same mover as the next kind, with kind and
                  // kindIndex one higher. Starting from kind 51 (index 0), the fifth form uses index
                  // 4, the last entry in the five-entry tables. The death at stage 4 ends the
                  // level.
                  if(this.bossStage == 4)
                  {
                    this.actors[t].target.coordX = this.actors[t].position.coordX;
                    this.actors[t].active = false;
                    this.actors[t].state = 5;
                    advanceStage();
                  }
                  else
                  {                 
                    this.bossStage++;
                    if(this.actors[t].kind != 53)
                    {
                      // Moves by this form's sheet height minus sheet 4's, read before kind is
                      // raised.
                      this.actors[t].position.coordY += this.game.imageSet[this.actors[t].kindIndex][0].tileH - this.game.imageSet[4][0].tileH << 16;
                    } 
                    
                    this.actors[t].kind++;
                    this.actors[t].kindIndex++;
                    // The next stage enters from alternating screen sides
                    if(this.bossStage % 2 == 0)
                    {
                      // Even stages start one actor width left of the camera and walk 0x1080000,
                      // 264 px or two legs, to the right; odd stages start at cameraX + 176 +
                      // width and walk 264 px left. Shift precedence converts the whole pixel sum.
                      this.actors[t].position.coordX = this.cameraX - ACTOR_WIDTHS[this.actors[t].kindIndex] << 16;
                      this.actors[t].target.coordX = this.actors[t].position.coordX + 0x1080000;
                      this.actors[t].direction = 1;
                    }
                    else
                    {
                      this.actors[t].position.coordX = this.cameraX + 176 + ACTOR_WIDTHS[this.actors[t].kindIndex] << 16;
                      this.actors[t].target.coordX = this.actors[t].position.coordX - 0x1080000;
                      this.actors[t].direction = -1;
                    } 
                    
                    // The new form starts like a freshly spawned actor: asleep, idle with timer
                    // 250 and full table health for its index.
                    this.actors[t].frameIndex = 0;
                    this.actors[t].awake = false;
                    this.actors[t].active = true;
                    this.actors[t].state = -1;
                    this.actors[t].timer = 250;
                    this.actors[t].health = ACTOR_HEALTH[this.actors[t].kindIndex];
                  }
                } 
              }
              
              break;
              
              case 5:
              // Dead actors stay inactive.
              this.actors[t].active = false;
              break;
            }
          }
          // Movement and animation advance here for each actor not skipped by the state-5 continue
          // or the turn-around break.
          this.actors[t].update(dt);
        }

      }
      // Hazards out of view are deactivated and their animation reset, except kind 9, which keeps
      // running; the rest run per kind below.
      if(this.hazards != null && this.hazards.length > 0)
      {
        for(int t = 0; t < this.hazards.length; t++)
        {
          this.tmpX = (this.hazards[t].position.coordX >> 16) - this.cameraX;
          this.tmpY = (this.hazards[t].position.coordY >> 16) - this.cameraY;
          if(!inView(this.tmpX, this.tmpY, HAZARD_WIDTHS[this.hazards[t].kindIndex], HAZARD_HEIGHTS[this.hazards[t].kindIndex]) && this.hazards[t].kind != 9)
          {
            this.hazards[t].active = false;
            this.hazards[t].setAnimation(0, 0, 0, Mover.FLAG_NONE);
          }
          else
          {
            switch(this.hazards[t].kind)
            {
              default:
              break;
              
              case 30:
              case 84:
              // A 30 or 84 that was set inactive while falling or lying, by the out-of-view branch
              // on an earlier call, is retired for good.
              if(!this.hazards[t].active && this.hazards[t].state > 0)
              {
                this.hazards[t].active = false;
                this.hazards[t].kind = -1;
                continue;
              }
              
              this.hazards[t].active = true;
              // Falls once the player walks underneath
              if((this.playerScreenX - this.tmpX < 3 + HAZARD_WIDTHS[this.hazards[t].kindIndex] && this.playerScreenX - this.tmpX > -5) && 
              (this.playerScreenY - this.tmpY > 0 && this.playerScreenY - this.tmpY < 110) && 
              this.hazards[t].state == 0)
              {
                // Trigger window: player x from 4 px left to 2 + width px right of the hazard, and
                // 1..109 px below it. The fall records the start in anchor and aims 20 tiles (160
                // px) down at maxSpeed 0x200000.
                this.hazards[t].anchor.coordX = this.hazards[t].position.coordX;
                this.hazards[t].anchor.coordY = this.hazards[t].position.coordY;
                this.hazards[t].target.coordX = this.hazards[t].position.coordX;
                this.hazards[t].target.coordY = this.hazards[t].position.coordY + (0x14 * this.tileSize << 16);
                this.hazards[t].maxSpeed = 0x200000;
                
                this.hazards[t].arrived = false;
                this.hazards[t].state = 1;
                this.game.playSound((byte) 4);
              } 
              
              if(this.hazards[t].state == 1)
              {
                // Lands only after falling more than 16 px (0x100000), on touching a solid tile or
                // reaching the target. skipType 30 skips nothing, and kind 84's box is raised 16
                // px.
                if(this.hazards[t].position.coordY - this.hazards[t].anchor.coordY > 0x100000 && 
                
                (checkTileCollision(this.hazards[t].position.coordX >> 16, (this.hazards[t].position.coordY >> 16) - (this.hazards[t].kind == 84 ? 16 : 0), HAZARD_WIDTHS[this.hazards[t].kindIndex], HAZARD_HEIGHTS[this.hazards[t].kindIndex], (byte)30, false) || this.hazards[t].arrived))
                {
                  this.hazards[t].state = 2;
                  if(this.hazards[t].kind == 30)
                  {
                    this.hazards[t].setAnimation(1, 1, 0, Mover.FLAG_NONE);
                  } 
                  
                  this.hazards[t].maxSpeed = 0;
                  this.hazards[t].arrived = true;
                  // As in collideHero, target becomes the position object itself.
                  this.hazards[t].target = this.hazards[t].position;
                  this.hazards[t].timer = 500;
                } 
              } 
              else 
              if(this.hazards[t].state == 2)
              {
                // 500 at 100 per update is five updates of lying still before retirement. kind
                // -1 makes render and this switch ignore the hazard.
                if(this.hazards[t].timer > 0)
                {
                  this.hazards[t].timer -= 100;
                }
                else
                {
                  this.hazards[t].state = -1;
                  this.hazards[t].active = false;
                  this.hazards[t].kind = -1;
                } 
              } 
              break;
              
              case 31:
              case 32:
              case 34:
              if(!this.hazards[t].active)
              {
                // A hazard coming into view restarts idle with a random 0..499 countdown, up to
                // five calls, so hazards entering together fire out of step.
                this.hazards[t].timer = Math.abs(this.game.random.nextInt() % 500);
                this.hazards[t].state = 0;
              } 
              
              this.hazards[t].active = true;
              if(this.hazards[t].timer > 0)
              {
                this.hazards[t].timer -= 100;
                
                // If the active animation finishes during the rest countdown, the hazard returns
                // to state 0 with its animation reset.
                if(this.hazards[t].finished)
                {
                  this.hazards[t].state = 0;
                  this.hazards[t].setAnimation(0, 0, 0, Mover.FLAG_NONE);
                } 
              }
              else
              {
                // The active phase plays its three frames once. state goes back to 0 only when
                // the animation reports finished; the hazard then rests until the 2000..4999
                // counts, 20..50 updates in all, run out.
                this.hazards[t].state = 1;             
                this.hazards[t].setAnimation(0, 3, 0x50000, Mover.FLAG_NONE);              
                this.hazards[t].timer = 2000 + Math.abs(this.game.random.nextInt() % 3000);
              } 
              
              break;
              
              case 9:
              // Kind 9 stops once actors[0] is dying or dead (state above 3) at boss stage 4;
              // otherwise it stays active and restarts on a random frame 0..2 each call.
              if(this.actors[0].state > 3 && 
              this.bossStage == 4)
              {
                this.hazards[t].active = false;
              }
              else
              {
                this.hazards[t].active = true;
                this.hazards[t].setAnimation(Math.abs(this.game.random.nextInt() % 3), 0, 0, Mover.FLAG_NONE);
              } 
              
              break;
            }
          }
          // Every hazard is updated, including retired and out-of-view ones.
          this.hazards[t].update(dt);
        }
      
      }
    }
  }
}
