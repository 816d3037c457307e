/*
 * Moves a creature over a tile map one tick at a time and draws it with its speech bubble, hit
 * flash and floating numbers. update() branches on state (idle, walk, walk or run to a target
 * column, stun). In state 4 it branches on action instead: recoil, knockback, lift, fall, landing,
 * climb, drop, walking back into view and flying off. setState, setActionState and setSubState all
 * zero stateTicks, and each phase reuses stateTicks, subState, airTime and velocityY as its own
 * counters and vertical speed, so entering a phase restarts them. Movement goes through
 * moveWithDir and moveBy, while moveOnTile and snapToTile keep posY on flat and sloped cells.
 * chase() picks the next action from where its target is.
 */
package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;
import actor.Animation;
import actor.TileMap;
import util.GameUtil;

/**
 * Direction 0 faces and moves left and 1 right; paint mirrors the sprite when direction is 1.
 */
public class Creature extends Actor implements GameCallback {
  public boolean visible;
  public int points;
  
  protected boolean actionLocked = false;
  public boolean active;
  public boolean flipped = false;
  
  public boolean immortal = false;
  /**
   * Pixels above posY at which the speech bubble is drawn; isOffScreen also allows this much below
   * the view's bottom before the creature counts as gone.
   */
  public short labelOffset = 64;
  protected int health = 1;
  protected int maxHealth;
  /**
   * Floating numbers as short[] entries: [0] is the value drawn, [1] an age counter advanced by
   * paint, [2] how far it has risen so far.
   */
  protected Vector effects = new Vector();
  /**
   * Entries are short[] whose element 2 holds a status type; hasStatus treats null like an empty
   * list.
   */
  public Vector statusEffects;
  protected short speed = 1;
  protected short stepX;
  protected short stepY;
  protected byte lastDir = -1;
  protected byte moveCount;
  protected byte attackScale = 1;
  protected byte airTime;
  protected byte jumpPower = 20;
  protected byte dashSpeed = 8;
  protected byte fallSpeed = 4;
  protected int moveSpeed = 4;
  protected final byte stepSize;
  protected byte velocityY;
  protected byte drawOffsetY = 0;
  protected byte moveDir = 0;
  protected byte direction = 0;
  /**
   * Created on the first showBubble and drawn only while bubbleTime is above zero; update counts
   * bubbleTime down once per tick and clears the bubble at zero.
   */
  protected Actor speechBubble;
  protected int bubbleTime = 0;
  /**
   * Stays null until createFlash; its enabled flag marks an effect in progress, and paint turns it
   * off when the animation ends.
   */
  protected Actor flash;
  /**
   * Goal cell for states 2 and 6: alignTo walks to targetCol, isAtTarget checks targetRow, and
   * targetDir becomes the facing on arrival.
   */
  protected short targetCol;
  protected short targetRow;
  protected byte targetDir;
  protected short stunAction;
  protected byte count;
  protected byte afterState;
  protected int[] xs = new int[4];
  protected int[] ys = new int[4];
  protected int[] values = new int[4];
  protected byte phase;
  protected byte state;
  protected byte prevState;
  protected byte action;
  protected byte prevAction;
  /**
   * When 1, hitTest also reports a hit from the enlarged box above the body.
   */
  protected byte stompable;
  protected short hitWidth; //xSize
  protected short hitHeight; //ySize
  protected short targetX;
  protected short targetY;
  protected byte hitCount;
  protected byte subState;
  protected short stateTicks;
  protected short combo;
  protected boolean updating = true;
  protected byte ticks;
  /**
   * Low end of the current slope, set by snapToTile and -1 until then; moveOnTile derives posY on
   * slope types 7 and 8 from the values left by the last snap.
   */
  protected int anchorX = -1;
  protected int anchorY = -1;

  public Creature(Animation animation, int actorId, boolean loop) {
    super(animation, actorId, loop);
    // stepSize is one tile width, so noGroundAhead and inBounds look exactly one cell ahead.
    this.stepSize = ((byte)TileMap.tileWidth);
    // Actor ids 38 and 39 get the bubble 75 pixels above posY, ids 31 and 32 get it 92 pixels
    // above.
    if ((actorId == 38) || (actorId == 39)) {
      this.labelOffset = 75;
    } else if ((actorId == 31) || (actorId == 32)) {
      this.labelOffset = 92;
  	}
  }
  
  /**
   * Keeps the old state in prevState and restarts the counters, so a state driven by stateTicks or
   * subState starts from zero each time it is entered, even when it is the same state again.
   */
  public final void setState(int state) {
    this.prevState = this.state;
    this.state = ((byte)state);
    this.subState = 0;
    this.stateTicks = 0;
  }
  
  /**
   * Same reset for the action run by state 4; prevAction lets actions 2, 5 and 10 know what came
   * before and lets actions 11 and 12 return to it.
   */
  public final void setActionState(int action) {
    this.prevAction = this.action;
    this.action = ((byte)action);
    this.subState = 0;
    this.stateTicks = 0;
  }
  
  /**
   * Zeroes stateTicks too, so tick counts are per sub-phase.
   */
  public final void setSubState(int subState) {
    this.subState = ((byte)subState);
    this.stateTicks = 0;
  }
  
  public final void setPositionDir(byte dir, int x, int y) {
    this.posX = x;
    this.posY = y;
    this.direction = dir;
  }
  
  public final void setDirection(int dir) {
    this.direction = ((byte)dir);
  }
  
  /**
   * Flag 1 gives direction 0 (left); any other value gives 1.
   */
  public final void setDirectionByFlag(int flag) {
    this.direction = (byte)(flag == 1 ? 0 : 1);
  }
  
  public final byte getOppositeDir() {
    return this.direction == 1 ? 0 : (byte)1;
  }
  
  /**
   * An equal x leaves the facing unchanged.
   */
  public final void faceTarget(int targetX) {
	  if (this.posX > targetX) {
      this.direction = 0;
	  } else if (this.posX < targetX) {
	    this.direction = 1;
	  }
  }
  
  /**
   * Centres the creature in the cell; a dir other than 0 or 1, such as -1, keeps the current
   * facing. Example: col 3 with 16-pixel tiles gives posX 56.
   */
  public final void setTilePosition(int dir, int col, int row) {
	  this.posX = (col * TileMap.tileWidth + TileMap.tileWidth / 2);
	  this.posY = (row * TileMap.tileHeight + TileMap.tileHeight / 2);
	  if ((dir == 0) || (dir == 1)) {
      this.direction = ((byte)dir);
	  }
  }
  
  /**
   * Because it ends in setState, subState and stateTicks restart, so passing state 2 or 6 begins a
   * fresh walk toward the cell.
   */
  public final void setTarget(int targetCol, int targetRow, int targetDir, int state) {
	  this.targetCol = ((short)targetCol);
	  this.targetRow = ((short)targetRow);
	  this.targetDir = ((byte)targetDir);
	  setState(state);
  }
  
  public final void setTargetTile(int col, int row, int dir) {
	  this.targetCol = ((short)col);
	  this.targetRow = ((short)row);
	  this.targetDir = ((byte)dir);
  }
  
  /**
   * The bubble actor shares this creature's sprite bank and is reused across calls; time is
   * counted in update ticks.
   */
  public final void showBubble(int action, int time) {
	  if (this.speechBubble == null) {
	    this.speechBubble = new Actor(this.spriteBank, 25, true);
	  }
	  this.speechBubble.setAction(action);
	  this.bubbleTime = time;
  }
  
  public final void clearBubble() {
	  if (this.speechBubble != null) {
	    this.speechBubble = null;
	  }
	  this.bubbleTime = 0;
  }
  
  /**
   * Forces the facing to dir before the stun animation runs.
   */
  public final void setStun(int action, int dir, int count, int afterState) {
	  setState(-1);
	  this.stunAction = ((short)action);
	  this.count = ((byte)count);
	  this.afterState = ((byte)afterState);
	  this.direction = ((byte)dir);
  }
  
  /**
   * One tick: bubble countdown, then the branch for state (and for state 4, for action). Unless
   * the branch moved the creature itself or updating is false, posX is then clamped to the level
   * or to the map, or left alone when the session clamps to the screen.
   */
  public void update() {
    // Cleared by branches that handle their own bounds; while true, the end of update clamps posX.
    boolean movedDirectly = true;
    if (this.speechBubble != null) {
      if (this.bubbleTime > 0) {
        this.speechBubble.advanceFrame(true);
        this.bubbleTime -= 1;
      } else {
        clearBubble();
      }
    }
	// Idle snaps posY again every tick, so the creature stays on its flat or sloped cell.
	if (this.state == 0) { // Idle
      changeAction(0);
	  advanceFrame(true);
      snapToTile();
	} else if (this.state == 3) { // Walking
	  changeAction(1);
	  advanceFrame(true);
	  moveBy(this.direction, this.direction, this.moveSpeed, 0);
	  movedDirectly = false;
	} else if (this.state == 2) {
      movedDirectly = false;
      if (this.subState == 0) {
        changeAction(1);
        advanceFrame(true);
        // On arrival it turns to targetDir and idles; alignTo has already moved one step this
        // tick.
        if (alignTo(true)) {
          setDirection(this.targetDir);
          setState(0);
        } else if (!isOnTileCell()) {
          // The fall starts at zero vertical speed, and fallToGround speeds it up by fallSpeed
          // each tick.
          this.velocityY = 0;
          setSubState(1);
        }
      }
      // A separate if, so the fall can begin in the same tick that subState became 1.
      if ((this.subState == 1) && 
    		  (fallToGround(false))) {
        setSubState(0);
      }
	} else if (this.state == 6) {
      movedDirectly = false;
      if (this.subState == 0) {
        if (this.actorId == 28) {
          changeAction(30);
		} else if (this.actorId == 41) {
          changeAction(2);
        } else {
          changeAction(1);
        }
        advanceFrame(true);
        // alignTo reads moveSpeed through moveOnTile, so it is raised to 6 only around that call
        // and restored afterwards.
        int saveSpeed = this.moveSpeed;
        this.moveSpeed = 6;
        if (alignTo(true)) {
          setDirection(this.targetDir);
          setState(0);
        } else if (!isOnTileCell()) {
          this.velocityY = 0;
          setSubState(1);
        }
        this.moveSpeed = saveSpeed;
      }
      if ((this.subState == 1) && 
    		  (fallToGround(false))) {
        setSubState(0);
      }
	} else if (this.state == -1) {
      // While stunned, stunAction is used as the animation index. count is how many loops still need
      // to play before afterState is applied.
      changeAction(this.stunAction);
      if (this.count > 0) {
    	if (advanceFrame(true)) {
          this.count = ((byte)(this.count - 1));
    	}
      }
      // afterState 0 returns to idle. Any other value calls setFrameFromEnd(1) on every tick and
      // leaves the creature in state -1 until something else changes state.
      if (this.count <= 0) {
        if (this.afterState == 0) {
          setState(0);
        } else {
        	setFrameFromEnd(1);
        }
      }
    } else if (this.state == 4) {
        // Action 45 walks back into the view: it faces right while within a tile of the left edge,
        // left while within a tile of the right edge, and otherwise switches to action 0. It still
        // moves one step in the tick it switches.
        if (this.action == 45) {
            movedDirectly = false;
            changeAction(1);
            advanceFrame(true);
            if (this.posX < TileMap.viewX + TileMap.tileWidth) {
              setDirection(1);
            } else if (this.posX > TileMap.viewX + GameUtil.viewWidth - TileMap.tileWidth) {
              setDirection(0);
            } else {
                setActionState(0);
            }
            moveBy(this.direction, this.direction, this.moveSpeed, 0);
        } else if (this.action == 2) {
            changeAction(2);
            // Restarts the frames when the index is invalid or on first entry from another action;
            // entering again from action 2 keeps the current frame.
            if ((this.frameIndex < 0) || ((this.stateTicks == 0) && (this.prevAction != 2))) {
                setFrame(0);
            }
            if (this.stateTicks == 0) {
                moveWithDir(getOppositeDir(), (byte)-1, this.direction, 4 * this.attackScale, 0);
                snapToTile();
            } else if (this.stateTicks < 7) {
                moveWithDir(this.stateTicks % 2 == 0 ? this.direction : getOppositeDir(), (byte)-1, this.direction, 5 * this.attackScale, 0);
                snapToTile();
            }
            if ((advanceFrame(false)) && (this.stateTicks > 10)) {
                setActionState(0);
            }
            this.stateTicks = ((short)(this.stateTicks + 1));
            // These checks run in order and each setActionState resets stateTicks, so the last
            // match wins: leaving standable ground (action 6) beats health at zero (41), which
            // beats the normal end.
            if (this.health <= 0) {
              setActionState(41);
            }
            if (!isOnTileCell()) {
                setActionState(6);
            }
        } else if (this.action == 41) {
            if (this.subState == 0) {
              changeAction(2);
              if (advanceFrame(false)) {
                setSubState(1);
              }
            }
            if (this.subState == 1) {
              changeAction(3);
              // stateTicks advances only on ticks where advanceFrame reports true, because &&
              // skips the increment otherwise.
              if ((advanceFrame(false)) && (this.stateTicks++ > 2)) {
                setSubState(2);
              }
              moveWithDir(getOppositeDir(), (byte)-1, this.direction, 8 * this.attackScale, 0);
              snapToTile();
            }
            if (this.subState == 2) {
              snapToTile();
              setActionState(7);
            }
          } else if (this.action == 5) {
            changeAction(3);
            advanceFrame(false);
            if ((this.prevAction != 5) && (this.prevAction != 6)) {
              if (this.subState == 0) {
                if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                  this.airTime = 10;
                } else {
                  this.airTime = 15;
                }
                setSubState(1);
              } else {
                if (this.airTime >= 0) {
                  if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                    moveWithDir(this.direction, (byte)2, this.direction, 0, this.airTime);
                    this.airTime = ((byte)(this.airTime - 5));
                    if (this.airTime < 0) {
                      if (this.stateTicks > 2) {
                        setActionState(6);
                      } else {
                        moveWithDir(-1, (byte)2, this.direction, 0, 2 * this.attackScale);
                      }
                    }
                  } else if (this.stateTicks % 2 == 0) {
                    moveWithDir(this.direction, (byte)2, this.direction, 0, this.airTime);
                    this.airTime = ((byte)(this.airTime - 5));
                  } else {
                    moveWithDir(this.direction, (byte)3, this.direction, 0, 3);
                  }
                  if (this.airTime < 0) {
                    this.stateTicks = 0;
                  }
                } else if (this.stateTicks > 2) {
                  this.airTime = 0;
                  setActionState(6);
                }
                this.stateTicks = ((short)(this.stateTicks + 1));
              }
            } else if (this.subState == 0) {
              if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                if (this.stateTicks > 2) {
                  setActionState(6);
                }
                moveWithDir(-1, (byte)2, this.direction, 0, 3 * this.attackScale);
                this.stateTicks = ((short)(this.stateTicks + 1));
              } else if (this.airTime >= 0) {
                if (this.stateTicks % 2 == 0) {
                  moveWithDir(this.direction, (byte)2, this.direction, 0, this.airTime);
                  this.airTime = ((byte)(this.airTime - 5));
                } else {
                  moveWithDir(this.direction, (byte)3, this.direction, 0, 3);
                }
                this.stateTicks = ((short)(this.stateTicks + 1));
              } else {
                moveWithDir(-1, (byte)2, this.direction, 0, 4 * this.attackScale);
                setSubState(1);
              }
            } else if (this.subState == 1) {
              if (this.stateTicks > 2) {
                setActionState(6);
              }
              moveWithDir(-1, this.stateTicks % 2 == 0 ? (byte)2 : (byte)3, this.direction, 0, 3 * this.attackScale);
              this.stateTicks = ((short)(this.stateTicks + 1));
            }
            // Keeps the creature at least one tile inside the view horizontally.
            clampToScreen();
          } else if (this.action == 6) {
            changeAction(4);
            advanceFrame(true);
            if (isOnTileCell()) {
              snapToTile();
              setActionState(7);
              // Only the landing of actor 31, 32 or 38 switches the session to game state 8.
              if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38)) {
                GameCanvas.gameSession.setGameState(8);
              }
            } else {
              moveWithDir(getOppositeDir(), (byte)2, this.direction, this.attackScale, this.airTime);
              if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                this.airTime = ((byte)(this.airTime - 10));
                if (this.airTime < -30) {
                  this.airTime = -26;
                }
              } else {
                this.airTime = ((byte)(this.airTime - 5));
                if (this.airTime < -15) {
                  this.airTime = -15;
                }
              }
            }
            clampToScreen();
          } else if (this.action == 7) {
            changeAction(5);
            if ((advanceFrame(false)) && (this.stateTicks++ > 8)) {
              if ((this.health <= 0) && (getActorId() != 28)) {
                setActionState(9);
              } else {
                setActionState(8);
              }
            }
          } else if (this.action == 8) {
            changeAction(6);
            if (advanceFrame(false)) {
              setActionState(0);
            }
          } else if (this.action == 10) {
            changeAction(3);
            if (this.prevAction == 6) {
              setFrameFromEnd(1);
            }
            if (advanceFrame(false)) {
              // If the creature already stands on a standable cell, subState 1 is skipped and the
              // else-if below starts the throw in the same tick.
              if (this.subState == 0) {
                this.airTime = 15;
                setSubState(1);
                if (isOnTileCell()) {
                  setSubState(2);
                }
              }
              if (this.subState == 1) {
                if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                  this.airTime = 0;
                  setSubState(2);
                } else {
                  // Moves dashSpeed away from the facing and 5 pixels down each tick.
                  moveWithDir(getOppositeDir(), (byte)3, this.direction, this.dashSpeed, 5);
                  // probe the current row and half a tile above and below for ground
                  int landed = 0;
                  if (isOnTileCell()) {
                    landed = 1;
                  }
                  if (landed == 0) {
                    this.posY -= TileMap.tileHeight / 2;
                    if (isOnTileCell()) {
                      landed = 1;
                    }
                    this.posY += TileMap.tileHeight / 2;
                  }
                  if (landed == 0) {
                    this.posY += TileMap.tileHeight / 2;
                    if (isOnTileCell()) {
                      landed = 1;
                    }
                    this.posY -= TileMap.tileHeight / 2;
                  }
                  // A hit lowers the creature two thirds of a tile (10 pixels for 16-pixel tiles)
                  // and starts the throw with airTime 15.
                  if (landed != 0) {
                    this.posY += 2 * TileMap.tileHeight / 3;
                    this.airTime = 15;
                    setSubState(2);
                  }
                }
              } else if (this.subState == 2) {
                if (this.airTime > 0) {
                  if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                    // The first throw tick rises a whole tile, and later ticks rise a fifth (ids
                    // 31, 32, 38, 39) or a third. Example for the others with 24-pixel tiles and
                    // jumpPower 20: up 24, 8, 8, 8 while moving 80 back, after which airTime is
                    // zeroed.
                    moveWithDir(getOppositeDir(), (byte)2, this.direction, this.jumpPower, this.stateTicks == 0 ? TileMap.tileHeight : TileMap.tileHeight / 5);
                  } else {
                    moveWithDir(getOppositeDir(), (byte)2, this.direction, this.jumpPower, this.stateTicks == 0 ? TileMap.tileHeight : TileMap.tileHeight / 3);
                  }
                  if (this.stateTicks >= 3) {
                    this.airTime = 0;
                  }
                  this.stateTicks = ((short)(this.stateTicks + 1));
                }
                // Runs in the same tick airTime reaches zero. Landing snaps and goes to action 7;
                // otherwise the creature keeps drifting back. Reaching the screen edge or
                // exceeding maxTicks turns it into a fall, and since this test also runs after a
                // landing, an edge clamp in that tick replaces action 7 with 6.
                if (this.airTime <= 0) {
                  int maxTicks = 8;
                  if (isOnTileCell()) {
                    snapToTile();
                    setActionState(7);
                  } else {
                    if ((this.actorId == 31) || (this.actorId == 32) || (this.actorId == 38) || (this.actorId == 39)) {
                      moveWithDir(getOppositeDir(), (byte)-1, this.direction, this.jumpPower / 4, 0);
                      maxTicks = 3;
                    } else {
                      moveWithDir(getOppositeDir(), (byte)-1, this.direction, this.jumpPower, 0);
                    }
                  }
                  if ((clampToScreen()) || (this.stateTicks++ > maxTicks)) {
                    setActionState(6);
                  }
                }
              }
            }
          } else if (this.action == 31) {
            movedDirectly = false;
            changeAction(3);
            if (advanceFrame(false)) {
              if (this.subState == 0) {
                this.airTime = 15;
                setSubState(1);
              }
              if (this.subState == 1) {
                if (this.airTime >= 0) {
                  this.airTime = ((byte)(this.airTime - 10));
                  // A speedX of -1 with the opposite direction moves 1 pixel toward the facing,
                  // because the sign is flipped twice.
                  moveWithDir(getOppositeDir(), (byte)2, this.direction, -1, TileMap.tileHeight / 2);
                }
                if (this.airTime < 0) {
                  moveWithDir(getOppositeDir(), (byte)2, this.direction, this.jumpPower, 0);
                  if ((this.posX < TileMap.viewX - 8 * TileMap.tileWidth) || (this.posX > TileMap.viewX + GameUtil.screenWidth + 8 * TileMap.tileWidth)) {
                    setActionState(0);
                  }
                }
              }
            }
          } else if (this.action == 12) {
            if (this.actorId == 39) {
              if (this.subState == 0) {
                changeAction(7);
                if (advanceFrame(false)) {
                  setSubState(1);
                }
              }
              if (this.subState == 1) {
                if ((this.stateTicks++ > 3) && (isOnTileCell())) {
                  snapToTile();
                  setSubState(2);
                } else {
                  // Caps the fall at 24 pixels a tick; vertDir 2 subtracts a negative velocityY,
                  // which moves the creature down.
                  if (this.velocityY < -24) {
                    this.velocityY = -24;
                  }
                  moveWithDir(this.direction, (byte)2, this.direction, 0, this.velocityY);
                  this.velocityY = ((byte)(this.velocityY - this.fallSpeed / 2));
                }
              } else if (this.subState == 2) {
                changeAction(8);
                if (advanceFrame(false)) {
                  setActionState(this.prevAction);
                }
              }
            } else {
              if (this.subState == 0) {
                this.velocityY = 0;
                setSubState(1);
              }
              if ((this.subState <= 1) && 
                (fallToGround(true))) {
                setActionState(this.prevAction);
              }
            }
          } else if (this.action == 11) {
            if (this.actorId == 39) {
              boolean animDone = false;
              if (this.subState < 3) {
                changeAction(7);
                animDone = advanceFrame(false);
              }
              if ((this.subState == 0) && (animDone)) {
                setSubState(1);
                this.velocityY = 28;
              }
              if (this.subState == 1) {
                if (this.velocityY >= 0) {
                  moveWithDir(this.direction, (byte)2, this.direction, 0, this.velocityY);
                  this.velocityY = ((byte)(this.velocityY - this.fallSpeed));
                } else {
                  // For actor 39 the fall starts from the -fallSpeed left by the rise rather than
                  // from zero.
                  setSubState(2);
                }
              } else if (this.subState == 2) {
                if (isOnTileCell()) {
                  snapToTile();
                  setSubState(3);
                } else {
                  if (this.velocityY < -24) {
                    this.velocityY = -24;
                  }
                  moveWithDir(this.direction, (byte)2, this.direction, 0, this.velocityY);
                  this.velocityY = ((byte)(this.velocityY - this.fallSpeed / 2));
                }
              } else if (this.subState == 3) {
                changeAction(8);
                if (advanceFrame(false)) {
                  setActionState(this.prevAction);
                }
              }
            } else {
              if (this.subState == 0) {
                changeAction(7);
                if (advanceFrame(false)) {
                  setSubState(1);
                  this.velocityY = 28;
                }
              }
              if (this.subState == 1) {
                changeAction(8);
                advanceFrame(true);
                if (this.velocityY >= 0) {
                  moveWithDir(this.direction, (byte)2, this.direction, 0, this.velocityY);
                  this.velocityY = ((byte)(this.velocityY - this.fallSpeed));
                } else {
                  this.velocityY = 0;
                  setSubState(2);
                }
              } else if ((this.subState == 2) && 
            		  (fallToGround(false))) {
                setActionState(this.prevAction);
              }
            }
          }
    }
    if ((!movedDirectly) || (!this.updating)) {
      return;
    }
    // clampLevel takes precedence. Under clampScreen nothing is clamped here; only the branches
    // that call clampToScreen keep to the view.
    if (GameCanvas.gameSession.clampLevel) {
      clampToLevel();
      return;
    } else if (GameCanvas.gameSession.clampScreen) {
      return;
    }
    clampToMap();
  }
  
  /// 是否有状态
    public final boolean hasStatus(int type) {
        if (statusEffects == null ||
            statusEffects.size() == 0)
            return false;
        for (int index = 0;
                index <
                statusEffects.size();
                index++) {
            short[] effect = (short[]) statusEffects.elementAt(index);
            if (effect[2] ==
                type)
                return true;
        }
        return false;
    }

  /**
   * Plays the idle animation and counts calls. Because of the post-increment, from stateTicks 0
   * with limit 3 it returns false four times and true on the fifth call.
   */
  public final boolean waitTicks(int limit) {
    changeAction(0);
    advanceFrame(true);
    if (this.stateTicks++ > limit) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns 0 when the other creature's position lies in a hitWidth by hitHeight box centred on
   * posX, posY. Returns 1 when this creature is stompable and the point lies in a box twice as
   * wide and tall, centred one tile above posY. Otherwise returns -1. The body box is tested
   * first, so it wins where the boxes overlap.
   */
  public final int hitTest(Creature creature) {
    if (GameUtil.isInsideRect(creature.posX, creature.posY, this.posX - this.hitWidth / 2, this.posY - this.hitHeight / 2, this.hitWidth, this.hitHeight)) {
      return 0;
    }
    if ((this.stompable == 1) && 
      (GameUtil.isInsideRect(creature.posX, creature.posY, this.posX - this.hitWidth, this.posY - TileMap.tileHeight - this.hitHeight, 2 * this.hitWidth, 2 * this.hitHeight))) {
      return 1;
    }
    return -1;
  }
  
  /**
   * True when the other creature's position lies in a box 4 tiles wide centred on posX, reaching
   * from two tiles above posY to one tile below.
   */
  public final boolean isNear(Creature creature) {
    if (GameUtil.isInsideRect(creature.posX, 
    		creature.posY, this.posX - 2 * TileMap.tileWidth, 
    		this.posY - TileMap.tileHeight - 1 * TileMap.tileHeight, 
    		4 * TileMap.tileWidth, 3 * TileMap.tileHeight)) {
      return true;
    }
    return false;
  }
  
  public final void setChaseTarget(int x, int y) {
	  this.targetX = ((short)x);
	  this.targetY = ((short)y);
  }
  
  /**
   * tick must be above zero because it is the divisor. The remembered target is refreshed on every
   * tick-th call, starting with the call made while stateTicks is 0.
   */
  public final void chase(Creature creature, int tick) {
    if (this.stateTicks++ % tick == 0) {
        setChaseTarget(creature.posX, creature.posY);
    }
    // A target outside a 20 by 10 tile box centred on the creature is given up, and the creature
    // stops with action 0.
    if (!GameUtil.isInsideRect(this.targetX, 
    		this.targetY, this.posX - 10 * TileMap.tileWidth, 
    		this.posY - 5 * TileMap.tileHeight, 
    		20 * TileMap.tileWidth, 10 * TileMap.tileHeight)) {
        setActionState(0);
        return;
    }
    int linedUp = 0;
    // Within one tile column of the target's column the creature counts as lined up.
    if (this.posX / TileMap.tileWidth > this.targetX / TileMap.tileWidth + 1) {
        this.direction = 0;
    } else if (this.posX / TileMap.tileWidth < this.targetX / TileMap.tileWidth - 1) {
        this.direction = 1;
    } else {
    	linedUp = 1;
    }
    moveOnTile(this.direction);
    // Being near the creature itself, not the remembered point, switches to action 14 before any
    // blocking test.
    if (isNear(creature)) {
        setActionState(14);
        return;
    }
    // Blocked when no standable cell lies one tile ahead or a clamp pushed the creature back.
    boolean blocked = noGroundAhead(this.direction);
    if (GameCanvas.gameSession.clampScreen && clampToScreen()) {
        blocked = true;
    }
    if (GameCanvas.gameSession.clampLevel && clampToLevel()) {
        blocked = true;
    }
    // Only when lined up or blocked, and never for actor 36, a gap of more than one row chooses a
    // vertical move. A higher target climbs (action 11) from tile types 2 or 4, and a lower one
    // drops (action 12) from types 3 or 4. Otherwise a blocked creature stops.
    if ((linedUp != 0) || (blocked)) {
        if (this.actorId != 36) {
        	byte tileType = getTileType();
        	if (Math.abs(this.targetY / TileMap.tileHeight - this.posY / TileMap.tileHeight) > 1) {
        		if ((this.targetY / TileMap.tileHeight < this.posY / TileMap.tileHeight) && 
        				((tileType == 2) || (tileType == 4))) {
        			setActionState(11);
            return;
        		}
        		if ((this.targetY / TileMap.tileHeight > this.posY / TileMap.tileHeight) && 
        				((tileType == 3) || (tileType == 4))) {
        			setActionState(12);
            return;
          }
        }
      }
      if (blocked) {
        setActionState(0);
      }
    }
  }
  
  /**
   * Builds the flash actor (id 46) hidden; showEffect does nothing until this has run.
   */
  protected final void createFlash() {
	  this.flash = new Actor(this.spriteBank, 46, true);
	  this.flash.enabled = false;
	  this.flash.setAction(1);
  }
  
  /**
   * Starts the flash at action from frame 0, 10 pixels above posY unless keepPos is set. A call
   * while an effect is still playing is ignored, so effects never overlap or restart.
   */
  protected final void showEffect(int action, boolean keepPos) {
    if ((this.flash == null) || (this.flash.enabled)) {
      return;
    }
    if (!keepPos) {
      this.flash.setPosition(this.posX, this.posY - 10);
    }
    this.flash.setAction(action);
    this.flash.setFrame(0);
    this.flash.enabled = true;
  }
  
  /**
   * Drop onto ground. With useDelay set, the first 5 ticks are never checked for landing, so a
   * creature can fall through a ledge it starts on. Falling speed is capped at 24 pixels per tick.
   * velocityY is a byte, so the cap also keeps it from wrapping around.
   */
  protected boolean fallToGround(boolean useDelay) {
    changeAction(9);
    advanceFrame(false);
    if (useDelay) {
      if ((this.stateTicks++ > 4) && (isOnTileCell())) {
        snapToTile();
        return true;
      }
    } else if (isOnTileCell()) {
      snapToTile();
      return true;
    }
    if (this.velocityY < -24) {
    	this.velocityY = -24;
    }
    // Since vertDir 2 subtracts velocityY, a negative value moves down: 0, 4, 8 and so on with
    // fallSpeed 4, up to 24.
    moveWithDir(this.direction, (byte)2, this.direction, 0, this.velocityY);
    this.velocityY = ((byte)(this.velocityY - this.fallSpeed));
    return false;
  }

  /**
   * Asking for the animation already set leaves it running, so branches can call this every tick
   * without restarting frames; that case returns false.
   */
  public final boolean changeAction(int action) {
    if (action == this.actionIndex) {
      return false;
    }
    return setActionIndex(action, false);
  }
  
  /**
   * Positive amounts heal even when immortal, and health stays within 0 to maxHealth. Example:
   * with health 3 and maxHealth 5, +4 gives 5 and -10 gives 0.
   */
  protected final void changeHealth(int amount) {
    if ((amount <= 0) && (this.immortal)) {
      return;
    }
    this.health = Math.max(0, Math.min(this.maxHealth, this.health + amount));
  }
  
  /**
   * moveDir 0 moves left and any other non-negative value moves right. vertDir 2 moves up and any
   * other non-negative value moves down. Passing -1 for an axis leaves it unchanged.
   */
  public final void moveWithDir(int moveDir, byte vertDir, byte direction, int speedX, int speedY) {
    if (direction >= 0) {
      this.direction = direction;
    }
    if (moveDir >= 0) {
      this.posX += (moveDir == 0 ? -speedX : speedX);
    }
    if (vertDir >= 0) {
      this.posY += (vertDir == 2 ? -speedY : speedY);
    }
  }
  
  /**
   * Unlike moveWithDir, this stores moveDir across calls and uses it on both axes: 0 moves left
   * and any other value right; 2 moves up and any other value down. Passing -1 reuses the stored
   * value.
   */
  public final void moveBy(int moveDir, byte direction, int speedX, int speedY) {
    if (direction >= 0) {
      this.direction = direction;
    }
    if (moveDir >= 0) {
      this.moveDir = ((byte)moveDir);
    }
    this.posX += (this.moveDir == 0 ? -speedX : speedX);
    this.posY += (this.moveDir == 2 ? -speedY : speedY);
  }
  
  /**
   * Faces toward targetCol when outside it and takes one moveOnTile step even when already in that
   * column, then reports isAtTarget.
   */
  public final boolean alignTo(boolean throughCorner) {
    if (this.posX / TileMap.tileWidth > this.targetCol) {
      this.direction = 0;
    } else if (this.posX / TileMap.tileWidth < this.targetCol) {
      this.direction = 1;
    }
    moveOnTile(this.direction);
    return isAtTarget(throughCorner);
  }
  
  /**
   * Steps in dir by the cell underfoot. Flat types 1 to 4 move moveSpeed and snap again. Types 5
   * and 6 move diagonally at moveSpeed-1 on both axes, 5 rising to the right and 6 to the left.
   * Types 7 and 8 move moveSpeed across and take posY from the slope anchor. Other cells do not
   * move the creature.
   */
  protected final void moveOnTile(int dir) {
    byte tileType = getTileType();
    if ((tileType == 1) || (tileType == 2) || (tileType == 3) || (tileType == 4)) {
      moveBy(dir, this.direction, this.moveSpeed, 0);
      snapToTile();
    } else if (tileType == 5) {
      if (dir == 1) {
        moveWithDir(dir, (byte)2, this.direction, this.moveSpeed - 1, this.moveSpeed - 1);
      } else if (dir == 0) {
        moveWithDir(dir, (byte)3, this.direction, this.moveSpeed - 1, this.moveSpeed - 1);
      }
    } else if (tileType == 6) {
      if (dir == 1) {
        moveWithDir(dir, (byte)3, this.direction, this.moveSpeed - 1, this.moveSpeed - 1);
      } else if (dir == 0) {
        moveWithDir(dir, (byte)2, this.direction, this.moveSpeed - 1, this.moveSpeed - 1);
      }
    } else if ((tileType == 7) || (tileType == 8)) {
      moveWithDir(dir, (byte)-1, this.direction, this.moveSpeed, 0);

      // follow a 30 degree slope from the anchor point
      int offset = Math.abs(this.posX - this.anchorX);
      // Multiplies before dividing to keep integer precision; sin over cos is tan 30°, about
      // 0.577, so a point 32 pixels from anchorX sits about 18 pixels above anchorY.
      offset = offset * GameUtil.sinDegrees(30) / GameUtil.cosDegrees(30);
      this.posY = (this.anchorY - offset);
    }
  }
  
  /**
   * With throughCorner the creature must be in targetCol and between three rows above targetRow
   * and targetRow itself; otherwise only the column counts.
   */
  public final boolean isAtTarget(boolean throughCorner) {
    if (throughCorner) {
      if ((this.posX / TileMap.tileWidth == this.targetCol) &&
        (this.posY / TileMap.tileHeight <= this.targetRow) && (this.posY / TileMap.tileHeight >= this.targetRow - 3)) {
        return true;
      }
    } else if (this.posX / TileMap.tileWidth == this.targetCol) {
      return true;
    }
    return false;
  }
  
  protected final byte tileAt(int x, int y) {
    return TileMap.getTile(x, y);
  }
  
  protected final byte getTileType() {
    return TileMap.getTile(this.posX, this.posY);
  }
  
  protected final byte getTileAboveType() {
    return TileMap.getTileUp(this.posX, this.posY);
  }
  
  protected final byte getTileLeftType() {
    return TileMap.getTileLeft(this.posX, this.posY);
  }
  
  /**
   * Depends on the inherited collectBoxes finding exactly one box. When it does while facing right,
   * the box's x is mirrored about posX. For example, posX 100 with box x 90 and width 8 gives 102.
   * Otherwise the box is zeroed.
   */
  public final int getFacingBox(int[] area, int boxType) {
    
    int result = 0;
    
    if ((result = super.collectBoxes(area, boxType)) == 1) {
        if (this.direction == 1) {
          area[0] += 2 * (this.posX - area[0]) - area[2];
        }
    } else {
        area[0] = 0;
        area[1] = 0;
        area[2] = 0;
        area[3] = 0;
    }
    return result;
  }
  
  /**
   * Types 5 and 6 are 45-degree slopes: the offset from the cell's left (5) or right (6) edge is
   * subtracted from the row centre, or from one tile lower when the cell above differs. Example
   * with 16-pixel tiles, type 5, posX 37, posY 40 and a different cell above: anchorX 32, offset
   * 5, posY 51.
   */
  protected final void snapToTile() {
    byte tileId = getTileType();
    if (tileId == 5) {
      this.anchorX = (this.posX / TileMap.tileWidth * TileMap.tileWidth);
      int offset = Math.abs(this.posX - this.anchorX);
      this.posY = (getTileAboveType() == 5 ? 
        this.posY / TileMap.tileHeight * TileMap.tileHeight + 
        TileMap.tileHeight / 2 - offset : this.posY / TileMap.tileHeight * TileMap.tileHeight + 
        TileMap.tileHeight / 2 + TileMap.tileHeight - offset);
    } else if (tileId == 6) {
      this.anchorX = ((this.posX / TileMap.tileWidth + 1) * TileMap.tileWidth);
      int offset = Math.abs(this.posX - this.anchorX);
      this.posY = (getTileAboveType() == 6 ? 
        this.posY / TileMap.tileHeight * TileMap.tileHeight + 
        TileMap.tileHeight / 2 - offset : this.posY / TileMap.tileHeight * TileMap.tileHeight + 
        TileMap.tileHeight / 2 + TileMap.tileHeight - offset);
    } else if (tileId == 7) {
      // Types 7 and 8 are 30-degree slopes two cells long. anchorX is the low end of the pair, the
      // left edge of the first cell for 7 and the right edge of the second for 8, found by
      // checking whether the left neighbour has the same type. anchorY is the centre of this row
      // or the next, depending on the cell above.
      if (getTileLeftType() == 7) {
        this.anchorX = ((this.posX / TileMap.tileWidth - 1) * TileMap.tileWidth);
      } else {
        this.anchorX = (this.posX / TileMap.tileWidth * TileMap.tileWidth);
      }
      if (getTileAboveType() == 7) {
        this.anchorY = (this.posY / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight / 2);
      } else {
        this.anchorY = ((this.posY / TileMap.tileHeight + 1) * TileMap.tileHeight + TileMap.tileHeight / 2);
      }
      int offset = Math.abs(this.posX - this.anchorX);
      offset = offset * GameUtil.sinDegrees(30) / GameUtil.cosDegrees(30);
      this.posY = (this.anchorY - offset);
    } else if (tileId == 8) {
      if (getTileLeftType() == 8) {
        this.anchorX = ((this.posX / TileMap.tileWidth + 1) * TileMap.tileWidth);
      } else {
        this.anchorX = ((this.posX / TileMap.tileWidth + 2) * TileMap.tileWidth);
      }
      if (getTileAboveType() == 8) {
        this.anchorY = (this.posY / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight / 2);
      } else {
        this.anchorY = ((this.posY / TileMap.tileHeight + 1) * TileMap.tileHeight + TileMap.tileHeight / 2);
      }
      int offset = Math.abs(this.posX - this.anchorX);
      offset = offset * GameUtil.sinDegrees(30) / GameUtil.cosDegrees(30);
      this.posY = (this.anchorY - offset);
    } else {
      // Every other cell, empty ones included, centres posY in the current row.
      this.posY = (this.posY / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight / 2);
    }
  }
  
  /**
   * Types 1 to 8 are the standable cells; every other value counts as air.
   */
  protected final boolean isOnTileCell() {
    byte tileId = getTileType();
    if ((tileId == 1) || (tileId == 2) || (tileId == 3) || (tileId == 4) || 
    		(tileId == 5) || (tileId == 6) || (tileId == 7) || (tileId == 8)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns true when the cell one stepSize ahead holds none of the standable tile types 1 to 8.
   * chase() treats that result as being blocked. A dir other than 0 or 1 probes the current cell.
   */
  protected final boolean noGroundAhead(int dir) {
    int nextX = this.posX;
    int nextY = this.posY;
    if (dir == 0) {
      nextX = this.posX - this.stepSize;
    } else if (dir == 1) {
      nextX = this.posX + this.stepSize;
    }
    boolean noGround = true;
    byte tile = tileAt(nextX, nextY);
    if ((tile == 1) || (tile == 2) || (tile == 3) || (tile == 4) || (tile == 5) || (tile == 6) || (tile == 7) || (tile == 8)) {
      noGround = false;
    }
    return noGround;
  }
  
  /**
   * True when the point one stepSize to the side (or the current point for other dir values) lies
   * strictly inside the map's pixel width.
   */
  protected final boolean inBounds(int dir) {
    int nextX = this.posX;
    if (dir == 0) {
      nextX = this.posX - this.stepSize;
    } else if (dir == 1) {
      nextX = this.posX + this.stepSize;
    }
    boolean inside = true;
    if ((nextX >= TileMap.pixelWidth) || (nextX <= 0)) {
      inside = false;
    }
    return inside;
  }
  
  /**
   * Keeps posX at least one tile inside the session's level columns and reports whether it moved.
   * Example: levelMinTile 2 with 16-pixel tiles gives a minimum posX of 48.
   */
  protected final boolean clampToLevel() {
    boolean flag = false;
    if (this.posX <= GameCanvas.gameSession.levelMinTile * TileMap.tileWidth + TileMap.tileWidth) {
      this.posX = (GameCanvas.gameSession.levelMinTile * TileMap.tileWidth + TileMap.tileWidth);
      flag = true;
    }
    if (this.posX >= GameCanvas.gameSession.levelMaxTile * TileMap.tileWidth - TileMap.tileWidth) {
      this.posX = (GameCanvas.gameSession.levelMaxTile * TileMap.tileWidth - TileMap.tileWidth);
      flag = true;
    }
    return flag;
  }
  
  /**
   * Keeps posX at least one tile inside the camera view; the return value tells chase and actions
   * 5, 6 and 10 that an edge was hit.
   */
  protected final boolean clampToScreen() {
    boolean flag = false;
    if (this.posX - TileMap.viewX - TileMap.tileWidth <= 0) {
      this.posX = (TileMap.viewX + TileMap.tileWidth);
      flag = true;
    }
    if (this.posX - TileMap.viewX + TileMap.tileWidth >= GameUtil.viewWidth) {
      this.posX = (TileMap.viewX + GameUtil.viewWidth - TileMap.tileWidth);
      flag = true;
    }
    return flag;
  }
  
  /**
   * Side 0 checks only the left edge and side 1 only the right.
   */
  protected final boolean clampSide(int side) {
    boolean flag = false;
    if ((side == 0) && (this.posX - TileMap.viewX - TileMap.tileWidth <= 0)) {
      this.posX = (TileMap.viewX + TileMap.tileWidth);
      flag = true;
    }
    if ((side == 1) && (this.posX - TileMap.viewX + TileMap.tileWidth >= GameUtil.viewWidth)) {
      this.posX = (TileMap.viewX + GameUtil.viewWidth - TileMap.tileWidth);
      flag = true;
    }
    return flag;
  }
  
  /**
   * True once more than a tile past the given view edge; unlike clampSide it never moves the
   * creature.
   */
  protected final boolean isBeyondSide(int side) {
    if (((side == 0) && (this.posX < TileMap.viewX - TileMap.tileWidth)) || ((side == 1) && (this.posX > TileMap.viewX + GameUtil.viewWidth + TileMap.tileWidth))) {
      return true;
    }
    return false;
  }
  
  /**
   * The horizontal test looks only at the side the creature faces, so a creature facing back
   * toward the view is not off screen. Vertically it is off above viewY or more than labelOffset
   * below the view's bottom.
   */
  protected final boolean isOffScreen() {
	  return (((this.direction == 0) && (this.posX < TileMap.viewX - TileMap.tileWidth)) || 
			  ((this.direction == 1) && (this.posX > TileMap.viewX + GameUtil.viewWidth + TileMap.tileWidth)) || 
			  (this.posY < TileMap.viewY) || 
			  (this.posY > TileMap.viewY + GameUtil.viewHeight + this.labelOffset));
  }
  
  /**
   * Keeps posX at least one tile inside the whole map and, unlike clampToLevel, reports nothing.
   */
  protected final void clampToMap() {
    if (this.posX - TileMap.tileWidth < 0) {
      this.posX = TileMap.tileWidth;
    }
    if (this.posX + TileMap.tileWidth > TileMap.pixelWidth) {
      this.posX = (TileMap.pixelWidth - TileMap.tileWidth);
    }
  }
  
  /**
   * True when more than one tile past the map's left (side 0) or right (side 1) edge.
   */
  protected final boolean isOutside(int side) {
    if (((side == 0) && (this.posX < -TileMap.tileWidth)) || ((side == 1) && (this.posX > TileMap.pixelWidth + TileMap.tileWidth))) {
      return true;
    }
    return false;
  }

  /**
   * Releases the bubble's images, drops the flash and the floating numbers, then frees this
   * actor's own images; effects becomes null, which paint checks for.
   */
  protected void dispose() {
    if (this.speechBubble != null) {
      this.speechBubble.releaseActionImages();
      this.speechBubble = null;
    }
    if (this.flash != null) {
      this.flash = null;
    }
    if (this.effects != null) {
      this.effects.removeAllElements();
      this.effects = null;
    }
    releaseActionImages();
    release();
  }
  
  /**
   * The sprite is drawn drawOffsetY lower and mirrored when facing right; the flash animation
   * advances here rather than in update.
   */
  protected void paint(Graphics g, int offsetX, int offsetY) {
    super.paintAt(g, offsetX, offsetY + this.drawOffsetY, this.direction == 1);
    
    if ((this.speechBubble != null) && (this.bubbleTime > 0)) {
      // Bubble actions 12 and above sit 20 pixels right of posX and are never mirrored. Lower ones
      // sit 25 right when facing right or 35 left when facing left, and are mirrored when facing
      // left.
      this.speechBubble.setPosition(this.speechBubble.getActionIndex() >= 12 ? this.posX + 20 : this.direction == 1 ? this.posX + 25 : this.posX - 35, this.posY - this.labelOffset);
      this.speechBubble.paintAt(g, TileMap.viewX, TileMap.viewY, 
      (this.speechBubble.getActionIndex() < 12) && (getOppositeDir() == 1));
    }
    
    if ((this.flash != null) && (this.flash.enabled)) {
      // showEffect has already placed the flash unless keepPos was set; this only repositions it
      // while the creature sits at 0,0.
      if ((this.posX == 0) && (this.posY == 0)) {
        this.flash.setPosition(this.posX, this.posY - 10);
      }
      // The last frame is still drawn below before the flash is disabled.
      if (this.flash.advanceFrame(false)) {
        this.flash.enabled = false;
      }
      this.flash.paintAt(g, TileMap.viewX, TileMap.viewY, getOppositeDir() == 1);
    }
    if ((this.effects != null) && (this.effects.size() > 0)) {
      g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      short[] effect = null;
      for (int i = 0; i < this.effects.size(); i++) {
        effect = (short[])this.effects.elementAt(i);
        // With the post-increment, an entry seen at ages 0 to 5 is drawn six times and is removed
        // when its age was 6. Stepping i back after a removal keeps the next entry from being
        // skipped.
        if (effect[1]++ > 5) {
          this.effects.removeElementAt(i);
          i--;
        } else {
          // The rise slows each frame: from age 0 it adds 16, 12, 8, 4, 0 and -4, 36 pixels in
          // all.
          effect[2] += (5 - effect[1]) * 4;
          g.setColor(16711680);
          GameUtil.drawNumber(g, GameUtil.getGameImage(4), effect[0], this.posX - offsetX, this.posY - offsetY - 40 - effect[2], 11, 14, 0);
        }
      }
    }
  }
}
