/*
 * Runs one creature that picks its own actions in think and also reacts to keys in handleInput,
 * when those are called; update runs the base Creature tick and then updateState. updateState
 * advances the current action number as a small state machine, using sub-states, animation frames
 * and stateTicks. The level is kept in speed: gainExp and checkLevelUp raise it from the session's
 * levelTable. applyEquip then rebuilds stats from the session stat tables and the per-bracket
 * skill ids loaded from /data/lzs.bin, and applySkills adds the bonuses of the skills in
 * partnerEquipped. energy refills by power each tick and pays for the special (50) and finish
 * (100) moves, while a lazily created overlay sprite is shown only in actions 25, 26 and 42 and
 * drawn before the creature itself.
 */
package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;
import actor.Animation;
import actor.TileMap;
import script.ScriptManager;
import util.GameUtil;

public final class Enemy extends com.Creature {
    /**
     * When true, actions 22, 23 and 25 play fixed animations 16, 18 and 24 instead of skill slots,
     * and action 26 plays skill slot 3 instead of animation 27.
     */
    public boolean special = false;
    /**
     * Kept between 0 and 100: updateState adds power each tick and clamps at 100, and the special
     * and finish moves take 50 or 100 from it.
     */
    protected byte energy;
    /**
     * Experience toward the next level; checkLevelUp subtracts each threshold it crosses, so only
     * the remainder stays here, and it is pinned to the last threshold once the level reaches the
     * end of the table.
     */
    protected int exp;
    /**
     * -1 when nothing is queued; 0, 1 and 2 make think run a taunt, a plain clear, or an approach
     * to the hero before its normal logic.
     */
    protected byte pendingAction;
    /**
     * One flag per health band (below 10, below 30, between 50 and 80), so think rolls for a
     * strategy change at most once per band.
     */
    protected boolean[] triggered;
    /**
     * -1 until a band roll succeeds; 0, 1 or 2 then choose the bubbles, the attack odds and which
     * taunt record think reads.
     */
    protected byte strategy;
    /**
     * Skill ids whose enemyTypes rows applySkills adds onto the stats; -1 entries are skipped, and
     * snapshot resets an entry to -1 when its skill is no longer queued.
     */
    public byte[] partnerEquipped;
    public byte[] partnerSnapshot;
    /**
     * Only entry 0 is used here: a lazily created Vector of Integer skill ids that addItem,
     * removeItem and hasItem manage.
     */
    public Vector[] partnerLists;
    /**
     * Per slot, the queue position of the equipped skill as written by snapshot, or -1 when the
     * queue is empty; snapshot always sets entry 3 to -1.
     */
    public byte[] partnerSlots;
    /**
     * defense, reach, stamina and luck are rebuilt by applySkills from 0 (reach from 5); power and
     * agility are set by level bracket in applyEquip and then raised by skill bonuses.
     */
    protected byte defense;
    protected byte power;
    protected byte agility;
    protected byte reach;
    protected byte stamina;
    protected byte luck;

    // Skill ids per level bracket, picked by index into levelThresholds.
    private final short[] attackSkillIds;
    private final short[] guardSkillIds;
    private final short[] dodgeSkillIds;
    private final short[] specialSkillIds;
    private final short[] finishSkillIds;

    /**
     * Five animation ids: slot 0 comes from attackSkillIds, 1 from guardSkillIds, 2 from
     * dodgeSkillIds, 3 from specialSkillIds and 4 from finishSkillIds. A negative slot 2, 3 or 4
     * blocks the moves that check it in handleInput and updateState. The defaults are the first
     * entry of each array.
     */
    public short[] currentSkills;
    /**
     * Set to 24 whenever gainExp raises the level.
     */
    public byte timer;
    /**
     * Rows 0 to 4 give the minimum level for each skill bracket, row 5 for power and row 6 for
     * agility. Rows 0 to 4 must be no longer than the matching skill id array, because applyEquip
     * indexes that array with the row's index.
     */
    private short[][] levelThresholds;
    /**
     * Other creatures that think checks for contact; every element is cast to Creature there.
     */
    public Vector enemies;
    /**
     * Overlay actor, created on the first setSpriteAction and kept disabled until showSprite.
     */
    protected Actor sprite;
    /**
     * True while left or right is held, as set in handleInput; it makes jumps, falls and actions
     * 25 and 26 drift 6 per tick in the facing direction.
     */
    boolean engaged;
    /**
     * Fixed at construction from TileMap's tile size at that moment: three tiles wide and two
     * tiles high.
     */
    public final short cellWidth;
    public final short cellHeight;
    /**
     * At 3 or more, confirm starts action 23 instead of 22.
     */
    public byte comboCount;

    public Enemy(Animation animation, int type, boolean boss, int level) {
        super(animation, type, boss);
        this.pendingAction = -1;
        this.triggered = new boolean[3];
        this.strategy = -1;
        this.partnerEquipped = new byte[]{-1};
        // Sized from the one-entry partnerEquipped array set just above; partnerEquipped is replaced later, but this
        // array keeps that length.
        this.partnerSnapshot = new byte[this.partnerEquipped.length];
        this.partnerLists = new Vector[1];
        this.partnerSlots = new byte[]{-1, -1, -1, -1};
        this.defense = 0;
        this.power = 1;
        this.agility = 0;
        this.reach = 5;

        this.attackSkillIds = new short[]{14, 15, 16};
        this.guardSkillIds = new short[]{17, 18};
        this.dodgeSkillIds = new short[]{19, 20, 21};
        this.specialSkillIds = new short[]{22, 23, 24};
        this.finishSkillIds = new short[]{25, 26, 27};

        this.currentSkills = new short[]{14, 17, 19, 22, 25};
        this.enemies = new Vector();
        this.engaged = false;
        this.cellWidth = (short) (3 * TileMap.tileWidth);
        this.cellHeight = (short) (2 * TileMap.tileHeight);
        // Must run before applyEquip, which reads levelThresholds to pick skill ids, power and
        // agility.
        this.loadData();
        // level becomes speed and must be at least 1, because applyEquip reads the stat tables at
        // speed - 1.
        this.speed = (short) level;
        // Queues 48 only if enemyTypes row 48 has column 1 equal to 3; partnerEquipped is set to
        // 48 below either way.
        this.addItem(48);
        // Replaces the placeholder {-1} after addItem has queued skill 48, so applySkills in
        // applyEquip adds row 48's bonuses.
        this.partnerEquipped = new byte[]{48};
        this.applyEquip();
        // Starts with a full bar, so the finish move can be paid for at once.
        this.energy = 100;
        // Set after applyEquip so the creature starts at the max health just computed, skill
        // bonuses included.
        this.health = this.maxHealth;
        // Creates the overlay with action 6, which stays hidden until an action that shows it.
        this.setSpriteAction(6);
    }

    /**
     * think and handleInput are not called from here; the caller runs them separately.
     */
    public final void update() {
        super.update();
        this.updateState();
    }

    /**
     * Creates the overlay on first use from spriteBank, then restarts it at frame 0 and disables
     * it, so any call hides the overlay until showSprite runs.
     */
    protected final void setSpriteAction(int action) {
        if (this.sprite == null) {
            this.sprite = new Actor(this.spriteBank, 46, true);
        }
        this.sprite.setAction(action);
        this.sprite.setFrame(0);
        this.sprite.enabled = false;
    }

    /**
     * Only flips the enabled flag; position and frame are set later in paint.
     */
    public final void showSprite() {
        if (this.sprite != null && !this.sprite.enabled) {
            this.sprite.enabled = true;
        }
    }

    public final void hideSprite() {
        if (this.sprite != null && this.sprite.enabled) {
            this.sprite.enabled = false;
        }
    }

    /**
     * Ignores ids outside enemyTypes and rows whose column 1 is not 3. Adds the id at the end of
     * queue 0 only when hasItem returns true, which here means it is not yet queued, so each id
     * appears at most once.
     */
    public final void addItem(int skill) {
        if (skill >= 0 && skill <= com.GameCanvas.gameSession.enemyTypes.length - 1) {
            if (com.GameCanvas.gameSession.enemyTypes[skill][1] != 3) {
                return;
            }

            // Queue 0 is created on the first add; removeItem and hasItem treat a null queue as
            // empty.
            if (this.partnerLists[0] == null) {
                this.partnerLists[0] = new Vector();
            }

            if (this.hasItem(skill)) {
                this.partnerLists[0].addElement(new Integer(skill));
            }

        }
    }

    /**
     * Removes only the first match and stops; rows whose column 1 is not 3 are ignored, as in
     * addItem.
     */
    public final void removeItem(int skill) {
        if (skill >= 0 && skill <= com.GameCanvas.gameSession.enemyTypes.length - 1) {
            if (com.GameCanvas.gameSession.enemyTypes[skill][1] != 3) {
                return;
            }

            if (this.partnerLists[0] != null && this.partnerLists[0].size() > 0) {
                for (int pos = 0; pos < this.partnerLists[0].size(); ++pos) {
                    // Elements are unboxed from Integer, the type addItem stores.
                    if (skill == (Integer) this.partnerLists[0].elementAt(pos)) {
                        this.partnerLists[0].removeElementAt(pos);
                        return;
                    }
                }

            }
        }
    }

    /**
     * Returns true only for an in-range id whose row has column 1 equal to 3 and that is not yet
     * in queue 0; an id already queued gives false. addItem uses this to skip duplicates.
     */
    public final boolean hasItem(int skill) {
        if (skill >= 0 && skill <= com.GameCanvas.gameSession.enemyTypes.length - 1) {
            if (com.GameCanvas.gameSession.enemyTypes[skill][1] != 3) {
                return false;
            }
            if (this.partnerLists[0] != null && this.partnerLists[0].size() > 0) {
                for (int pos = 0; pos < this.partnerLists[0].size(); ++pos) {
                    if (skill == (Integer) this.partnerLists[0].elementAt(pos)) {
                        return false;
                    }
                }

            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites partnerSlots[slot] as the queue position of partnerEquipped[slot]. A slot whose skill is no
     * longer queued gets partnerEquipped[slot] = -1 and slot 0. Empty queues give -1.
     */
    public final void snapshot() {
        // A null partnerEquipped or partnerLists leaves partnerSlots unchanged.
        if (this.partnerEquipped != null && this.partnerLists != null) {

            // partnerLists has one entry, so only slot 0 is rebuilt here.
            for (int slot = 0; slot < this.partnerLists.length; ++slot) {
                Vector queue;
                if ((queue = this.partnerLists[slot]) != null && queue.size() != 0) {
                    // Position 0 stays when nothing matches. Example: with queue [48, 50] and
                    // partnerEquipped[0] = 50, the slot becomes 1; with 51 equipped it stays 0 and
                    // partnerEquipped[0] is cleared to -1.
                    this.partnerSlots[slot] = 0;
                    boolean found = false;

                    for (int pos = 0; pos < queue.size(); ++pos) {
                        int intValue = (Integer) queue.elementAt(pos);
                        if (this.partnerEquipped[slot] == intValue) {
                            this.partnerSlots[slot] = (byte) pos;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        this.partnerEquipped[slot] = -1;
                    }
                } else {
                    this.partnerSlots[slot] = -1;
                }
            }

            // Entry 3 is cleared on every call, even though the loop covers only slot 0.
            this.partnerSlots[3] = -1;
        }
    }

    /**
     * Makes at most one decision per call. A queued pendingAction takes priority unless a blocking
     * alert is up; otherwise the creature reacts to contacts, its health band and the hero's
     * position. It only calls setActionState and the bubble helpers, and updateState carries the
     * chosen action out.
     */
    public final void think(PlayerHero hero) {
        if (this.pendingAction >= 0 && !com.GameCanvas.blockingAlert) {
            // A pending action starts only from idle (0); while any other action runs, it waits.
            if (this.action == 0) {
                if (this.pendingAction == 0) {
                    this.setActionState(38);
                } else if (this.pendingAction == 1) {
                    // Pending action 1 is simply dropped.
                    this.pendingAction = -1;
                } else if (this.pendingAction == 2) {
                    this.faceTarget(hero.posX);
                    this.setTargetTile(hero.posX / TileMap.tileWidth,
                            hero.posY / TileMap.tileHeight, this.direction);
                    this.setActionState(40);
                }
            }

            // The approach ends once it has reached sub-state 2 and the creature shares the hero's
            // tile column. stateTicks advances only while the columns differ, so the approach also
            // ends once it passes 10.
            if (this.pendingAction == 2 && this.action == 40 && this.subState == 2) {
                if (this.posX / TileMap.tileWidth == hero.posX / TileMap.tileWidth || this.stateTicks++ > 10) {
                    this.clearBubble();
                    this.pendingAction = -1;
                    this.setActionState(0);
                }
            }

        } else {
            boolean stop;
            // Only lastDir values 0 to 3 run the logic below; any other value skips the whole
            // pass.
            switch (this.lastDir) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // While lying down (47), updateState alone decides what happens.
                    if (this.action == 47) {
                        return;
                    }

                    // Bands are tested from the lowest health up, so health 25 can only set
                    // strategy 2. Each band's flag is set whether or not the 50-of-100 roll
                    // passed, so a failed roll is not retried. Health from 30 to 50, or 80 and
                    // above, rolls nothing.
                    if (this.health < 10) {
                        if (!this.triggered[0]) {
                            if (GameUtil.randomBelow(100) >= 50) {
                                this.strategy = 0;
                            }

                            this.triggered[0] = true;
                        }
                    } else if (this.health < 30) {
                        if (!this.triggered[1]) {
                            if (GameUtil.randomBelow(100) >= 50) {
                                this.strategy = 2;
                            }

                            this.triggered[1] = true;
                        }
                    } else if (this.health > 50 && this.health < 80 && !this.triggered[2]) {
                        if (GameUtil.randomBelow(100) >= 50) {
                            this.strategy = 1;
                        }

                        this.triggered[2] = true;
                    }

                    stop = false;
                    boolean forceStop = false;
                    // Contact checks run only while idle or walking and not past the side limit.
                    // The scan stops at the first creature that is not in action 7, 8, 9, 21 or 30
                    // and that hitTest reports as touching.
                    if (this.enemies.size() > 0 && !this.isBeyondSide(this.direction) && (this.action == 0 || this.action == 34)) {
                        Creature other = null;

                        int idx = 0;
                        while (idx < this.enemies.size()) {
                            if (this.enemies.size() > 0) {
                                other = (Creature) this.enemies.elementAt(idx);
                            }

                            int collision;
                            if (other == null || other.action == 7 || other.action == 8 || other.action == 21 || other.action == 9 || other.action == 30
                                    || (collision = this.hitTest(other)) == -1) {
                                ++idx;
                                continue;
                            }

                            stop = true;
                            this.faceTarget(other.posX);
                            this.setTargetTile(other.posX / TileMap.tileWidth,
                                    other.posY / TileMap.tileHeight, this.direction);
                            // hitTest result 0 answers with action 22 or 23 at even odds. Result 1
                            // dashes (24) only when the other creature is within its own side and
                            // has a greater posX. Any contact that forces nothing still leaves
                            // stop set, which allows the random attack further down.
                            if (collision == 0) {
                                this.setActionState(GameUtil.randomBelow(2) == 0 ? 22 : 23);
                                forceStop = true;
                            } else if (collision == 1) {
                                if (!other.isBeyondSide(other.direction) && other.posX > this.posX) {
                                    this.setActionState(24);
                                    forceStop = true;
                                }
                            }
                            break;
                        }

                        // With no contact, a last action of 2 or hero state 49 or 50 triggers a
                        // charge: rolls below 4 of 10 dash (24), the rest approach the hero's tile
                        // (40).
                        if (!stop && (this.prevAction == 2 || hero.state == 49 || hero.state == 50)) {
                            if (GameUtil.randomBelow(10) < 4) {
                                this.faceTarget(hero.posX);
                                this.setActionState(24);
                            } else {
                                this.faceTarget(hero.posX);
                                this.setTargetTile(hero.posX / TileMap.tileWidth, hero.posY / TileMap.tileHeight, this.direction);
                                this.setActionState(40);
                            }

                            forceStop = true;
                        }
                    }

                    // Closes an approach started from either path once it reaches sub-state 2.
                    if (this.action == 40 && this.subState == 2) {
                        this.clearBubble();
                        this.pendingAction = -1;
                        this.setActionState(0);
                    }

                    if (this.action == 0 || this.action == 34) {
                        // Every 30th frame with no bubble showing, a roll above 50 shows a bubble
                        // for 30 ticks: 15 for strategy 2, 12 for strategy 0, 6 otherwise.
                        if (this.bubbleTime <= 0 && com.GameCanvas.frameCounter % 30 == 0 && GameUtil.randomBelow(100) > 50) {
                            this.showBubble(this.strategy == 2 ? 15 : (this.strategy == 0 ? 12 : 6), 30);
                        }

                        // Only when idle: strategy 1 shows bubble 4 on rolls below 70; strategy 0
                        // shows 14 below 30, 13 from 30 to 59, and nothing above.
                        if (this.action == 0 && com.GameCanvas.frameCounter % 20 == 0 && this.bubbleTime <= 0) {
                            if (this.strategy == 1) {
                                if (GameUtil.randomBelow(100) < 70) {
                                    this.showBubble(4, 30);
                                }
                            } else if (this.strategy == 0) {
                                int roll;
                                if ((roll = GameUtil.randomBelow(100)) < 30) {
                                    this.showBubble(14, 30);
                                } else if (roll < 60) {
                                    this.showBubble(13, 30);
                                }
                            }
                        }

                        // A random attack is tried only when an enemy blocked the way and nothing
                        // was forced. tauntRoll decides whether a taunt line is shown with it.
                        // Strategy 2 attacks most often (75%), strategy 0 least (30%). With no
                        // strategy set, nothing fires.
                        if (stop && !forceStop) {
                            int attackRoll = GameUtil.randomBelow(100);
                            int tauntRoll = GameUtil.randomBelow(100);
                            int choiceRoll = GameUtil.randomBelow(100);
                            boolean wantsAttack = false;
                            boolean wantsTaunt = false;
                            if (this.strategy == 0) {
                                wantsAttack = attackRoll < 30;
                                wantsTaunt = tauntRoll < 80;
                            } else if (this.strategy == 1) {
                                wantsAttack = attackRoll < 50;
                                wantsTaunt = tauntRoll < 80;
                            } else if (this.strategy == 2) {
                                wantsAttack = attackRoll < 75;
                                wantsTaunt = tauntRoll < 80;
                            }

                            // choiceRoll below 50 starts action 42, otherwise 43.
                            if (wantsAttack) {
                                if (choiceRoll < 50) {
                                    this.setActionState(42);
                                } else {
                                    this.setActionState(43);
                                }
                            }

                            // The taunt comes from table 16, using the record numbered by strategy
                            // and column 3 when action is 42, else column 2. The string is split
                            // on '/' and one random piece is shown for 30 ticks. Nothing is shown
                            // while another alert is active.
                            if (wantsAttack && wantsTaunt && !com.GameCanvas.alertActive) {
                                String[] lines = null;
                                if (this.strategy == 0) {
                                    lines = GameUtil.splitText(ScriptManager.table.getRecord(16, 0).getString(this.action == 42 ? 3 : 2), '/', 1000);
                                } else if (this.strategy == 1) {
                                    lines = GameUtil.splitText(ScriptManager.table.getRecord(16, 1).getString(this.action == 42 ? 3 : 2), '/', 1000);
                                } else if (this.strategy == 2) {
                                    lines = GameUtil.splitText(ScriptManager.table.getRecord(16, 2).getString(this.action == 42 ? 3 : 2), '/', 1000);
                                }

                                if (lines != null) {
                                    com.GameCanvas.showTimedAlert(1, new String[]{lines[GameUtil.randomBelow(lines.length)]}, null, 30);
                                }
                            }
                        }
                    }

                    // stop is reused from here with a new meaning: stand still facing the hero's
                    // direction.
                    stop = false;
                    if (forceStop) {
                        // A forced move skips all movement below; strategy 2 adds bubble 15 on
                        // rolls below 30, else bubble 7.
                        if (this.strategy == 2 && this.bubbleTime <= 0) {
                            this.showBubble(GameUtil.randomBelow(100) < 30 ? 15 : 7, 30);
                        }
                    } else if (this.isBeyondSide(this.direction)) {
                        this.setActionState(36);
                    } else if ((this.action == 0 || this.action == 34 || this.action == 35) && hero.state != 60) {
                        // Follows the hero sideways only while the hero is within one tile row
                        // above or below; hero state 60 turns following off.
                        if (hero.posY / TileMap.tileHeight <= this.posY / TileMap.tileHeight + 1 && hero.posY / TileMap.tileHeight >= this.posY / TileMap.tileHeight - 1) {
                            // Keeps posX in a band beside the hero, measured in tile heights. With
                            // tileHeight 16 and the hero at posX 100 facing 0, the creature walks
                            // when posX is below 116 or above 124 and stops from 116 to 124.
                            // Facing 1 mirrors this with a band of 76 to 84. Other hero directions
                            // change nothing here.
                            if (hero.direction == 0) {
                                if (this.posX < hero.posX + 2 * TileMap.tileHeight / 2) {
                                    this.setDirectionByFlag(hero.direction);
                                    this.setActionState(34);
                                } else if (this.posX > hero.posX + 3 * TileMap.tileHeight / 2) {
                                    this.setDirection(hero.direction);
                                    this.setActionState(34);
                                } else {
                                    stop = true;
                                }
                            } else if (hero.direction == 1) {
                                if (this.posX > hero.posX - 2 * TileMap.tileHeight / 2) {
                                    this.setDirectionByFlag(hero.direction);
                                    this.setActionState(34);
                                } else if (this.posX < hero.posX - 3 * TileMap.tileHeight / 2) {
                                    this.setDirection(hero.direction);
                                    this.setActionState(34);
                                } else {
                                    stop = true;
                                }
                            }

                            // A walk is cancelled at a missing floor or a map bound, even if it
                            // was just chosen.
                            if (this.noGroundAhead(this.direction) || !this.inBounds(this.direction)) {
                                this.setActionState(0);
                                stop = true;
                            }
                        } else if (hero.posY / TileMap.tileHeight < this.posY / TileMap.tileHeight && (this.getTileType() == 2 || this.getTileType() == 4)) {
                            this.setActionState(11);
                        } else if (hero.posY / TileMap.tileHeight > this.posY / TileMap.tileHeight && (this.getTileType() == 3 || this.getTileType() == 4)) {
                            this.setActionState(12);
                        } else {
                            if (this.action != 35 && (this.direction == 8 && this.posX > TileMap.pixelWidth / 2 || this.direction == 4 && this.posX < TileMap.pixelWidth / 2)) {
                                this.setDirectionByFlag(this.direction);
                            }

                            this.setActionState(35);
                        }
                    }

                    // Goes idle facing the hero's direction, whatever the hero's state.
                    if (stop) {
                        this.setDirection(hero.direction);
                        if (hero.state == 0) {
                            this.setActionState(0);
                        } else {
                            this.setActionState(0);
                        }
                    }

                    // updating is cleared only while running (35) or dashing (24).
                    if (this.action != 35 && this.action != 24) {
                        this.updating = true;
                    } else {
                        this.updating = false;
                    }
                default:
            }
        }
    }

    /**
     * Runs one run step at double speed, then restores moveSpeed. Returns true once within a
     * column of targetCol in the facing direction, or when noGroundAhead reports true.
     */
    private boolean isApproaching() {
        this.changeAction(30);
        this.advanceFrame(true);
        int savedSpeed = this.moveSpeed;
        this.moveSpeed *= 2;
        this.moveOnTile(this.direction);
        this.moveSpeed = savedSpeed;
        // Example with targetCol 10: facing 0 returns true at column 8 or lower, and facing 1 at
        // column 12 or higher. Other directions rely on noGroundAhead alone.
        return this.direction == 0 && this.posX / TileMap.tileWidth < this.targetCol - 1
                || this.direction == 1 && this.posX / TileMap.tileWidth > this.targetCol + 1
                || this.noGroundAhead(this.direction);
    }

    /**
     * Same run step as isApproaching at triple speed, with a stop line one column nearer. With
     * targetCol 10, facing 0 returns true at column 10 or lower and facing 1 at column 10 or
     * higher.
     */
    private boolean isRetreating() {
        this.changeAction(30);
        this.advanceFrame(true);
        int savedSpeed = this.moveSpeed;
        this.moveSpeed *= 3;
        this.moveOnTile(this.direction);
        this.moveSpeed = savedSpeed;
        return this.direction == 0 && this.posX / TileMap.tileWidth < this.targetCol + 1
                || this.direction == 1 && this.posX / TileMap.tileWidth > this.targetCol - 1
                || this.noGroundAhead(this.direction);
    }

    /**
     * Sub-states: 0 wind-up, 1 rush at 5x speed for up to 12 ticks or until the side is clamped, 2
     * wait for fallToGround, 3 play skill slot 2. Returns true two ticks after that animation ends.
     */
    private boolean runAttackSequence() {
        // Sub-states are tested with separate ifs, so a stage that finishes starts the next one in
        // the same tick.
        if (this.subState == 0) {
            this.changeAction(28);
            if (this.advanceFrame(false)) {
                this.setSubState(1);
                this.moveWithDir(this.direction, (byte) 2, this.direction, 0,
                        TileMap.tileHeight / 2);
            }
        }

        if (this.subState == 1) {
            this.changeAction(29);
            this.advanceFrame(true);
            // stateTicks is tested first, so clampSide is not called once 12 ticks have passed.
            if (this.stateTicks++ < 12 && !this.clampSide(this.direction)) {
                this.moveBy(this.direction, this.direction, 5 * this.moveSpeed, 0);
                this.snapToTile();
            } else {
                // Clears velocityY so the fall in sub-state 2 starts from zero vertical speed.
                this.velocityY = 0;
                this.setSubState(2);
            }
        }

        if (this.subState == 2) {
            if (this.fallToGround(false)) {
                this.setSubState(3);
            }
        }

        if (this.subState == 3) {
            this.changeAction(this.currentSkills[2]);
            if (this.advanceFrame(false)) {
                if (this.stateTicks++ > 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Advances the current action by one tick. Then, while the hero is engaged, it applies
     * key-driven follow-ups, followed by the tai chi lie-down rule and the overlay visibility.
     * Actions not listed here are left to the base update.
     */
    private void updateState() {
        // Example: energy 98 with power 3 gives 100, not 101; the clamp keeps the byte at or below
        // 100.
        this.energy = (byte) Math.min(this.energy + this.power, 100);
        // Action 42 moves toward targetCol via isRetreating for up to about 21 checks and plays
        // attack slot 0. It then pays for the finish (slot 4, 100) or the special (slot 3, 50) if
        // energy allows; otherwise it goes straight to recovery animation 10 and back to idle.
        if (this.action == 42) {
            if (this.subState == 0 && (this.isRetreating() || this.stateTicks++ > 20)) {
                this.setSubState(1);
            }

            if (this.subState == 1) {
                this.changeAction(this.currentSkills[0]);
                if (this.advanceFrame(false)) {
                    if (this.stateTicks++ > 1) {
                        if (this.energy >= 100 && this.currentSkills[4] >= 0) {
                            this.changeAction(this.currentSkills[4]);
                            this.energy = (byte) (this.energy - 100);
                            this.setSubState(2);
                        } else if (this.energy >= 50 && this.currentSkills[3] >= 0) {
                            this.changeAction(this.currentSkills[3]);
                            this.energy = (byte) (this.energy - 50);
                            this.setSubState(2);
                        } else {
                            this.setSubState(3);
                        }

                        // After a paid move: bubble 7 below 40, 15 from 40 to 79, none above.
                        if (this.subState == 2) {
                            int roll;
                            if ((roll = GameUtil.randomBelow(100)) < 40) {
                                this.showBubble(7, 30);
                            } else if (roll < 80) {
                                this.showBubble(15, 30);
                            }
                        }
                    }
                }
            }

            if (this.subState == 2) {
                if (this.advanceFrame(false)) {
                    this.setSubState(3);
                }
            } else if (this.subState == 3) {
                this.changeAction(10);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            }
        } else if (this.action == 43) {
            // Action 43 runs the same rush as a dash (24) but ends in recovery action 27 instead
            // of idle.
            if (this.runAttackSequence()) {
                this.setActionState(27);
            }
        } else if (this.action == 38) {
            // Action 38 is the pendingAction 0 taunt: the idle animation plays while bubble 12
            // shows for 50, then the creature returns to idle with the queue cleared.
            this.changeAction(0);
            this.advanceFrame(true);
            if (this.subState == 0) {
                this.showBubble(12, 50);
                this.setSubState(1);
            }

            if (this.subState == 1 && this.bubbleTime <= 0) {
                this.pendingAction = -1;
                this.setActionState(0);
            }
        } else if (this.action == 40) {
            if (this.subState == 0) {
                this.showBubble(15, 50);
                this.setSubState(1);
            }

            if (this.subState == 1) {
                // Pinned at 5 on every approach tick, so bubbleTime does not reach 0 during the
                // approach; it runs down only after the approach ends.
                this.bubbleTime = 5;
                if (this.isApproaching() || this.stateTicks++ > 20) {
                    this.setSubState(2);
                }
            }

            // Sub-state 2 only loops animation 10; think ends action 40 from here.
            if (this.subState == 2) {
                this.changeAction(10);
                this.advanceFrame(true);
            }
        } else if (this.action == 0) {
            this.changeAction(0);
            this.advanceFrame(true);
            this.snapToTile();
        } else if (this.action == 34) {
            // Walks at 1.5x: with moveSpeed 5 this step uses 7 (integer division), and 5 is
            // restored afterwards. Leaving a tile cell turns the walk into a fall (12).
            this.changeAction(30);
            this.advanceFrame(true);
            int savedSpeed = this.moveSpeed;
            this.moveSpeed = this.moveSpeed * 3 / 2;
            this.moveOnTile(this.direction);
            this.moveSpeed = savedSpeed;
            if (!this.isOnTileCell()) {
                this.setActionState(12);
            }
        } else if (this.action == 35) {
            this.changeAction(30);
            this.advanceFrame(true);
            int savedSpeed = this.moveSpeed;
            this.moveSpeed *= 2;
            this.moveOnTile(this.direction);
            this.moveSpeed = savedSpeed;
            // Runs at 2x. Going off screen or past the bounds hands over to 36; losing the tile
            // cell on tile type 3 or 4 drops (12).
            if (!this.isOffScreen() && this.inBounds(this.direction)) {
                if (!this.isOnTileCell() && (this.getTileType() == 3 || this.getTileType() == 4)) {
                    this.setActionState(12);
                }
            } else {
                this.setActionState(36);
            }
        } else if (this.action == 37) {
            // Action 37 rushes at 5x along the centre of targetRow, with posY forced there each
            // tick, until within one column of targetCol. It then lands at once if on a tile cell,
            // or falls first, and finishes with skill slot 2.
            if (this.subState == 0) {
                this.changeAction(29);
                this.advanceFrame(true);
                this.posY = this.targetRow * TileMap.tileHeight + TileMap.tileHeight / 2;
                this.moveBy(this.direction, this.direction, 5 * this.moveSpeed, 0);
                if (this.posX / TileMap.tileWidth >= this.targetCol - 1 && this.posX / TileMap.tileWidth <= this.targetCol + 1) {
                    this.setSubState(this.isOnTileCell() ? 2 : 1);
                    this.velocityY = 0;
                }
            } else if (this.subState == 1) {
                if (this.fallToGround(false)) {
                    this.setSubState(2);
                }
            } else if (this.subState == 2) {
                this.changeAction(this.currentSkills[2]);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            }
        } else if (this.action == 24) {
            if (this.runAttackSequence()) {
                this.setActionState(0);
            }
        } else if (this.action == 49) {
            this.actionLocked = true;
            this.changeAction(22);
            this.advanceFrame(true);
            // The creature stays locked in this pose while the wind-up plays up to frame 3 twice;
            // then it dashes (24).
            if (this.subState == 0 && !this.isBeforeFrame(3)) {
                this.setSubState(1);
                this.setFrame(0);
            }

            if (this.subState == 1 && !this.isBeforeFrame(3)) {
                this.setActionState(24);
            }
        } else if (this.action == 22) {
            // In 22, 23, 25 and 26, special picks fixed animations or swaps slots. Plain 22 and 23
            // also wait for stateTicks to pass 1 or 2 after the animation ends.
            if (this.special) {
                this.changeAction(16);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            } else {
                this.changeAction(this.currentSkills[0]);
                if (this.advanceFrame(false) && this.stateTicks++ > 1) {
                    this.setActionState(0);
                }
            }
        } else if (this.action == 23) {
            if (this.special) {
                this.changeAction(18);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            } else {
                this.changeAction(this.currentSkills[1]);
                if (this.advanceFrame(false) && this.stateTicks++ > 2) {
                    this.setActionState(0);
                }
            }
        } else if (this.action == 25) {
            if (this.special) {
                this.changeAction(24);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            } else {
                this.changeAction(this.currentSkills[4]);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            }
        } else if (this.action == 26) {
            if (this.special) {
                this.changeAction(this.currentSkills[3]);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            } else {
                this.changeAction(27);
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            }
        } else if (this.action == 27) {
            this.changeAction(10);
            if (this.advanceFrame(false)) {
                this.setActionState(0);
            }
        } else if (this.action == 29) {
            this.changeAction(10);
            if (this.advanceFrame(false)) {
                this.setActionState(0);
            }
        } else if (this.action == 28) {
            this.changeAction(12);
            if (this.advanceFrame(false)) {
                this.setActionState(0);
            }
        } else if (this.action == 47) {
            this.changeAction(5);
            // Revives only after the lie-down animation has ended and stateTicks has passed 80,
            // restoring 50 health through changeHealth and switching to action 8.
            if (this.advanceFrame(false) && this.stateTicks++ > 80) {
                this.changeHealth(50);
                this.setActionState(8);
                com.GameCanvas.showTimedAlert(1, new String[]{"哈哈，俺又活过来啦！"}, null, 30);
            }
        }

        // While the hero is engaged, held direction keys and the transitions below drive this
        // creature.
        if (com.GameCanvas.gameSession.hero.engaged) {
            if (this.action == 8) {
                this.startWalkOnKey();
            } else if (this.action == 7) {
                // Downed (7): once status 3 is set, zero health changes the stage and returns at
                // once, so that tick skips the overlay update at the end.
                if (this.hasStatus(3)) {
                    if (this.health <= 0) {
                        com.GameCanvas.gameSession.changeStage(1);
                        return;
                    }

                    this.setActionState(0);
                }
            } else if (this.action == 2) {
                if (!this.isBeforeFrame(2)) {
                    // The hit reaction ends at frame 2: zero health goes to 7, otherwise to idle.
                    this.setActionState(this.health <= 0 ? 7 : 0);
                }
            } else if (this.action == 11) {
                if (this.subState == 0) {
                    this.setSubState(1);
                    // The launch speed is set once, on entering the jump; later ticks only drift
                    // sideways.
                    this.velocityY = 28;
                }

                if (this.engaged) {
                    this.moveBy(this.direction, this.direction, 6, 0);
                }
            } else if (this.action == 12) {
                // A fall in sub-state 1 moves on to 2 here. Landing returns to idle and starts a
                // walk at once if a direction key is held.
                if (this.subState == 1) {
                    this.setSubState(2);
                }

                if (this.subState == 2) {
                    if (this.fallToGround(true)) {
                        this.setActionState(0);
                        this.startWalkOnKey();
                    }
                }

                if (this.engaged) {
                    this.moveBy(this.direction, this.direction, 6, 0);
                }
            } else if (this.action == 22 || this.action == 23) {
                this.startWalkOnKey();
                if (this.advanceFrame(false)) {
                    this.setActionState(0);
                }
            } else if ((this.action == 25 || this.action == 26) && this.engaged) {
                this.moveBy(this.direction, this.direction, 6, 0);
                this.snapToTile();
            }
        }

        // When the hero's tai chi is on and it is not engaged, a defeated creature lies down (47) rather than
        // staying down for good.
        if (!com.GameCanvas.gameSession.hero.engaged && com.GameCanvas.gameSession.hero.taiChiActive && this.action == 7 && this.health <= 0) {
            this.setActionState(47);
            com.GameCanvas.showTimedAlert(1, new String[]{"俺累了，俺躺会"}, null, 30);
        }

        // Evaluated every tick, so the overlay is hidden as soon as the action leaves 25, 26 or
        // 42.
        if ((this.action == 25 || this.action == 26 || this.action == 42)) {
            this.showSprite();
        } else {
            this.hideSprite();
        }

    }

    /**
     * Left wins over right; returns whether a walk (34) was started.
     */
    private boolean startWalkOnKey() {
        if (com.GameCanvas.leftPressed) {
            this.setDirection(0);
            this.setActionState(34);
            return true;
        } else if (com.GameCanvas.rightPressed) {
            this.setDirection(1);
            this.setActionState(34);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Direction keys set engaged, except during dash, hit and downed actions (24, 2, 7). Attack,
     * dash, jump, drop and energy moves start only from idle, walking or action 8.
     */
    public final void handleInput() {
        if (this.action != 24 && this.action != 2 && this.action != 7) {
            if (com.GameCanvas.leftPressed) {
                this.engaged = true;
                this.setDirection(0);
            } else if (com.GameCanvas.rightPressed) {
                this.engaged = true;
                this.setDirection(1);
            } else {
                this.engaged = false;
            }
        }

        if (this.action == 0) {
            if (com.GameCanvas.leftPressed) {
                this.setDirection(0);
                this.setActionState(34);
            } else if (com.GameCanvas.rightPressed) {
                this.setDirection(1);
                this.setActionState(34);
            }
        }

        // Releasing both direction keys ends a walk.
        if (this.action == 34 && !com.GameCanvas.leftPressed && !com.GameCanvas.rightPressed) {
            this.setActionState(0);
        }

        if (this.action == 0 || this.action == 34 || this.action == 8) {
            // Confirm, the two dash masks, up, down and the energy mask are checked in that order,
            // and only one fires per call. Confirm and the dashes clear the key state, so one
            // press starts one action.
            if (com.GameCanvas.confirmPressed) {
                this.setActionState(this.comboCount >= 3 ? 23 : 22);
                com.GameCanvas.clearKeyState();
            } else if (com.GameCanvas.keyMask == 2048) {
                if (this.currentSkills[2] >= 0) {
                    this.setDirection(0);
                    this.setActionState(24);
                }

                com.GameCanvas.clearKeyState();
            } else if (com.GameCanvas.keyMask == 8192) {
                if (this.currentSkills[2] >= 0) {
                    this.setDirection(1);
                    this.setActionState(24);
                }

                com.GameCanvas.clearKeyState();
            } else if (com.GameCanvas.upPressed) {
                this.setActionState(11);
            } else if (com.GameCanvas.downPressed) {
                // Drops only on tile types 3 or 4; on other tiles down does nothing.
                if (this.getTileType() == 3 || this.getTileType() == 4) {
                    this.setActionState(12);
                    return;
                }
            } else if (com.GameCanvas.keyMask == 524288) {
                // The finish (25) costs 100 and wins over the special (26) at 50; for example,
                // energy 100 buys the finish and leaves 0.
                if (this.energy >= 100 && this.currentSkills[4] >= 0) {
                    this.setActionState(25);
                    this.energy = (byte) (this.energy - 100);
                } else if (this.energy >= 50 && this.currentSkills[3] >= 0) {
                    this.setActionState(26);
                    this.energy = (byte) (this.energy - 50);
                }
            }

        }
    }

    /**
     * Raises speed recursively while exp covers the next threshold, subtracting each one. Example
     * with thresholds {0, 100, 250}, speed 1 and exp 380: 380 ≥ 100 gives exp 280 and speed 2; 280
     * ≥ 250 gives exp 30 and speed 3; speed 3 reaches the table length, so exp is pinned to 250.
     */
    private void checkLevelUp(int[] thresholds) {
        if (thresholds == null) {
            return;
        }
        if (this.speed >= thresholds.length) {
            this.exp = thresholds[thresholds.length - 1];
            return;
        }
        // thresholds[speed] is the cost of going from level speed to speed + 1.
        if (this.exp >= thresholds[this.speed - 1 + 1]) {
            this.exp -= thresholds[this.speed - 1 + 1];
            this.speed = (short) (this.speed + 1);
            this.checkLevelUp(thresholds);
        }
    }

    /**
     * Adds experience and, only if the level changed, rebuilds stats, refills energy, heals by
     * maxHealth through changeHealth and sets timer to 24. A null table or a level at or past its
     * length adds nothing.
     */
    protected final void gainExp(int amount) {
        int[] thresholds;
        if ((thresholds = com.GameCanvas.gameSession.levelTable[1]) == null) {
            return;
        }
        if (this.speed >= thresholds.length) {
            this.exp = thresholds[thresholds.length - 1];
            return;
        }
        this.exp += amount;
        short previousSpeed = this.speed;
        this.checkLevelUp(thresholds);
        if (this.speed != previousSpeed) {
            this.applyEquip();
            this.energy = 100;
            this.changeHealth(this.maxHealth);
            this.timer = 24;
        }
    }

    protected final void applyEquip() {
        // maxHealth, stepX and stepY are reset from statTables rows 3, 4 and 5 at column speed -
        // 1, so speed must be at least 1 and within those rows.
        this.maxHealth = com.GameCanvas.gameSession.statTables[3][this.speed - 1];
        this.stepX = com.GameCanvas.gameSession.statTables[4][this.speed - 1];
        this.stepY = com.GameCanvas.gameSession.statTables[5][this.speed - 1];
        if (this.levelThresholds != null && this.levelThresholds.length > 0) {
            int idx;
            // Each bracket row is scanned from its highest entry down, and the first threshold the
            // level meets is taken. Example: row {1, 5, 10} at speed 7 stops at index 1, giving
            // attackSkillIds[1] = 15. A level below every entry leaves that slot unchanged.
            for (idx = this.levelThresholds[0].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[0][idx]) {
                    this.currentSkills[0] = (byte) this.attackSkillIds[idx];
                    break;
                }
            }

            for (idx = this.levelThresholds[1].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[1][idx]) {
                    this.currentSkills[1] = (byte) this.guardSkillIds[idx];
                    break;
                }
            }

            for (idx = this.levelThresholds[2].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[2][idx]) {
                    this.currentSkills[2] = (byte) this.dodgeSkillIds[idx];
                    break;
                }
            }

            for (idx = this.levelThresholds[3].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[3][idx]) {
                    this.currentSkills[3] = (byte) this.specialSkillIds[idx];
                    break;
                }
            }

            for (idx = this.levelThresholds[4].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[4][idx]) {
                    this.currentSkills[4] = (byte) this.finishSkillIds[idx];
                    break;
                }
            }

            for (idx = this.levelThresholds[5].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[5][idx]) {
                    // power is the bracket index plus 1 and agility is the index itself, so the
                    // lowest bracket gives power 1 and agility 0, the constructor's defaults.
                    this.power = (byte) (idx + 1);
                    break;
                }
            }

            for (idx = this.levelThresholds[6].length - 1; idx >= 0; --idx) {
                if (this.speed >= this.levelThresholds[6][idx]) {
                    this.agility = (byte) idx;
                    break;
                }
            }
        }

        // Must come last: applySkills adds skill bonuses onto the base values just loaded. Calling
        // it again without applyEquip would add them a second time to stepX, stepY, maxHealth,
        // agility and power.
        this.applySkills(this.partnerEquipped);
    }

    /**
     * reach, defense, stamina and luck are reset and rebuilt here. Other stats add onto what
     * applyEquip set. Entries of -1 are skipped, and stepY never goes below 0.
     */
    public final void applySkills(byte[] skillIds) {
        this.reach = 5;
        this.defense = 0;
        this.stamina = 0;
        this.luck = 0;

        for (int idx = 0; idx < skillIds.length; ++idx) {
            if (skillIds[idx] != -1) {
                // Columns 4 to 12 of the skill's enemyTypes row are the bonuses: 4 stepX, 5 stepY,
                // 6 maxHealth, 7 agility, 8 reach, 9 defense, 10 power, 11 stamina, 12 luck. The
                // compound assignments narrow each sum back to the field's type.
                short[] row = com.GameCanvas.gameSession.enemyTypes[skillIds[idx]];
                this.stepX += row[4];
                this.stepY += row[5];
                // Clamped after each skill, so a later bonus starts from 0 rather than from a
                // negative running total.
                this.stepY = (short) Math.max(0, this.stepY);
                this.maxHealth += row[6];
                this.agility += row[7];
                this.power += row[10];
                this.reach += row[8];
                this.defense += row[9];
                this.stamina += row[11];
                this.luck += row[12];
            }
        }

    }

    /**
     * A read failure is only printed, which leaves levelThresholds null; applyEquip then keeps the
     * default partnerEquipped, power and agility.
     */
    private void loadData() {
        try {
            // openResource's reader goes into GameUtil's shared resourceReader field, which is
            // then passed to readJaggedShortArray.
            GameUtil.resourceReader = GameUtil.openResource("/data/lzs.bin");
            this.levelThresholds = GameUtil.readJaggedShortArray(GameUtil.resourceReader);
            GameUtil.closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void dispose() {
        super.dispose();
        // Releases the overlay's action images after the base cleanup; the actor reference itself
        // is kept.
        if (this.sprite != null) {
            this.sprite.releaseActionImages();
        }

    }

    protected final void paint(Graphics g, int x, int y) {
        // The overlay sits 5 pixels below posY, advances its own frame each time it is drawn, and
        // is mirrored when getOppositeDir returns 1. It is drawn before super.paint, so the
        // creature appears on top.
        if (this.sprite != null && this.sprite.enabled) {
            this.sprite.setPosition(this.posX, this.posY + 5);
            this.sprite.advanceFrame(true);
            this.sprite.paintAt(g, TileMap.viewX, TileMap.viewY, this.getOppositeDir() == 1);
        }

        super.paint(g, x, y);
    }
}
