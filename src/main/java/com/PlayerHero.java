/*
 * Runs the player hero. On each update, updateTimers regenerates energy, mana and health, counts
 * down status entries, the tai chi effect and the partner cycle, and then advances a state machine
 * keyed by numeric states. The states cover moving on tiles, rising and falling arcs, combo
 * chains, specials, knockback and the tai chi cast, and the parent update runs after all of that.
 * handleInput turns GameCanvas key flags into state changes, and paintEffects draws the aura,
 * charge and burst sprites around the parent's own painting. Skill ids sit in three category
 * queues fed by addItem, selected holds the equipped ids, and refresh rebuilds stats from the
 * session level tables, the tiers in levelThresholds and the equipment. gainXp levels up through
 * levelUpCheck and then calls refresh, while shields, damage zones, status entries and loot are
 * kept as short arrays inside Vectors.
 */
package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;
import actor.Animation;
import actor.TileMap;
import util.GameUtil;

public final class PlayerHero extends Creature {


    /**
     * Fixed in the constructor as three tile widths and two tile heights respectively.
     */
    public final short wideUnit;
    public final short tallUnit;
    /**
     * Read by handleInput: at 3 or more a confirm press picks stance 1, the single skillSlots[1]
     * action, instead of the comboTable chain.
     */
    public byte level;
    protected boolean ready;
    /**
     * Effect sprite whose current action selects its behaviour in paintEffects; showCharge builds
     * it once and reuses it afterwards.
     */
    protected Actor chargeSprite;
    /**
     * Built anew by showAura when a status 5 entry is added, and drawn behind the hero.
     */
    protected Actor auraSprite;
    /**
     * Built anew by showBurst when a status 6 entry is added, and drawn over the hero.
     */
    protected Actor burstSprite;
    /**
     * Knockback speeds used by states 50 and 51; they are set back to 18 and 16 whenever a
     * knockback begins.
     */
    private byte knockSpeedX;
    private byte knockSpeedY;

    /**
     * Phase counter shared by showCharge and paintEffects: a delay count for the repeating action
     * 2 effect, or 0 and 1 for the intro and the loop of other effects.
     */
    private int chargeTimer;

    /**
     * comboHits and comboBonus are cleared by updateTimers once comboTimer runs past 16.
     */
    public short comboHits;
    public short comboBonus;
    public short comboTimer;
    public byte rage;
    public boolean standby;
    /**
     * Each row is a chain of action indices that state 80 plays in order. skillSlots[0] picks the
     * row, so longer chains (3 up to 6 entries) come with higher combo tiers from refresh.
     */
    private final short[][] comboTable =
            new short[][] {
                new short[] {10, 11, 16},
                new short[] {
                    10, 11, 12, 16
                },
                new short[] {
                    10, 11, 12, 11, 16
                },
                new short[] {
                    10, 11, 12, 13, 11, 16
                },
            };

    /**
     * Action id per tier for the stance 1 attack; refresh stores lightTiers[tier] into
     * skillSlots[1].
     */
    private final short[] lightTiers =
            new short[] {
                18, 19, 20, 21
            };

    /// 跳打
    private final short[] dashTiers =
            new short[] {22, 23, 24};

    /**
     * Tier action ids for skillSlots[3], and below for skillSlots[4]; the length of each array
     * bounds how many tiers refresh can pick.
     */
    private final short[] heavyTiers =
            new short[] {25, 26, 27, 28};

    private final short[] ultimateTiers =
            new short[] {29, 30, 31, 32, 33, 34, 35, 36};

    /**
     * Index 0 holds a comboTable row index, while indices 1 to 4 hold action ids. -1 means the
     * tier was never reached, and handleInput then refuses the matching input; refresh fills these
     * from levelThresholds.
     */
    public short[] skillSlots =
            new short[] {
                -1, // 普通连击
                -1,
                -1, // 跳打
                -1, // 小必杀
                -1, // 大必杀
            };
    /**
     * Progress within the current level; levelUpCheck subtracts each threshold it crosses. prevXp
     * keeps the value from before the last gainXp.
     */
    protected int xp;
    protected int prevXp;
    /**
     * 0 plays the comboTable chain in state 80; 1 plays the single skillSlots[1] action.
     */
    public byte stance;
    /**
     * comboStep is the last chain index the current combo may reach, and hitStep is the index now
     * playing.
     */
    private byte comboStep, hitStep;
    /**
     * Ticks since the last combo ended, capped at 5 by updateTimers; a new press continues the
     * chain only while this is 4 or less.
     */
    private int idleTimer;
    /**
     * Action index that already extended the combo, so presses during one action extend the chain
     * only once.
     */
    private int lastComboHit;
    /**
     * Row r lists, for each tier, the minimum level (speed) needed. Rows 0 to 6 are read by
     * refresh; the table comes from /data/lc.bin and stays null if loading failed.
     */
    private short[][] levelThresholds;
    public short lastSkill;
    public short pendingSkill;

    /**
     * Helper created by createPartner and sent back in by updateTimers each time the burst
     * cooldown runs out.
     */
    public Enemy partner;
    public boolean inBurst;

    public boolean immune;

    public byte burstCooldown;

    /**
     * Equipped skill id per category queue, -1 for none. refresh passes it to applyEquipment, and
     * snapshot clears ids that are no longer in their queue.
     */
    public byte[] selected =
            new byte[] {// 装备中的技能索引
                -1,
                -1,
                -1,
            };
    public byte[] equipped;
    /**
     * Three queues of Integer skill ids indexed by skillTable[id][1]; addItem creates each one on
     * first use.
     */
    public Vector[] slotLists;
    /**
     * Rebuilt by snapshot: entries 0 to 2 are positions within slotLists and entry 3 is the tai
     * chi choice.
     */
    public byte[] slots;
    /**
     * Loot entries {id, amount}, merged by id in addLoot.
     */
    public Vector bag;
    public byte taiChiMax;
    /**
     * Index into taiChiNames used by state 110; a negative value makes handleInput ignore the tai
     * chi key.
     */
    public byte selectedTaiChi;
    /**
     * Copy of selectedTaiChi from the last finished cast, checked by the walking speed rule in
     * updateTimers.
     */
    public byte lastSelected;
    /**
     * Set when a cast finishes; while it is set, handleInput refuses another cast.
     */
    public boolean taiChiActive;
    public boolean locked;
    /**
     * Ticks left in the running tai chi effect; updateTimers counts it down and clears
     * taiChiActive when it reaches zero.
     */
    public short taiChiTimer;

    /// <summary>
    /// 技能名称
    /// </summary>
    public final String[] taiChiNames;

    /// <summary>
    /// 技能说明
    /// </summary>
    public final String[] taiChiDescs;


    // 太极能量
    protected byte mana;

    // MP
    protected byte energy;

    /// extra hp growth per tick
    protected byte reach;

    /**
     * Energy added on every ninth frame; refresh sets it to tier + 1 from row 5, and equipment
     * column 10 adds to it.
     */
    protected byte power;

    /**
     * Tier from levelThresholds row 6, plus equipment column 7.
     */
    protected byte agility;


    /**
     * Overrides the parent refresh and also loads six extra images into spriteBank.
     */
    public final void refresh() {
        // The palette is reset to 0 before the parent refresh and then reapplied from statusPalette,
        // so an active status tint survives.
        setPalette(0, false);
        super.refresh();
        spriteBank.loadImages(new short[] {
                    64,
                    65,
                    67,
                    37,
                    68,
                    69
                }, 6);
        setPalette(statusPalette, false);
    }


    /**
     * Rebuilt by applyEquipment from a base of 5.
     */
    protected byte defense;
    /**
     * Added to 200 to give the tick length of tai chi choice 2.
     */
    protected byte stamina;
    protected byte luck;
    /**
     * Mana added on every fourth frame; base 1 plus equipment column 13.
     */
    protected byte manaRegen;
    /**
     * True while up or down is held outside states 60, 49 and 50; it enables sideways drift in the
     * air states, the faster walk and sliding during the big special.
     */
    boolean engaged;
    protected int silver;
    /**
     * Palette restored after refresh and after a special ends; addStatus sets it to 6 for a new
     * status 5 entry, and tickStatus sets it back to 0 when that entry expires.
     */
    int statusPalette;

    /**
     * Four flags; each must equal 1 for its special key to work in handleInput.
     */
    public byte[] unlockedSkills;
    /**
     * Entries {actorId, remaining, duration, amount} built by addShield.
     */
    public Vector shieldList;


    /**
     * Decrements the remaining count of each shield with a matching id, up to the first one that
     * reaches zero; that one is removed and the method returns, so later matches are left as they
     * are. Example: a shield for id 7 added with duration 2 has 1 left after the first call and is
     * removed on the second.
     */
    public final void consumeShield(int shieldId) {
        if (shieldList != null && shieldList.size() > 0) {
            short[] shield = null;
            for (int index = 0;
                    index < shieldList.size();
                    index++) {
                shield = (short[]) shieldList.elementAt(index);
                if (shield[0] == shieldId) {
                    shield[1]--;
                    if (shield[1] <= 0) {
                        shieldList.removeElementAt(index);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Entries {actorId, amount, threshold percent} built by addDamageZone.
     */
    public Vector damageZones;

    /**
     * True only when both lists are empty; damageZones must be non-null here, while a null
     * shieldList is tolerated.
     */
    public final boolean hasNoEffects() {
        if (shieldList != null &&
                shieldList.size() != 0)
            return false;
        if (damageZones.size() != 0)
            return false;
        return true;
    }


    /// <summary>
    /// 添加护盾
    /// </summary>
    /// <param name="_actorId">护盾对象ID</param>
    /// <param name="_amount">护盾能量</param>
    /// <param name="_duration">持续时间</param>
    public final void addShield(
        int _actorId, int _amount, int _duration) {
        // Index 1 is the count that consumeShield decrements; index 2 keeps the starting duration.
        shieldList.addElement(new short[] {
                    (short) _actorId,
                    (short) _duration,
                    (short) _duration,
                    (short) _amount,
                });
    }

    /**
     * Clears all zones at once when any zone for this target sees its health fall below threshold
     * percent of maxHealth. Example: maxHealth 200 and threshold 30 give 200*30/100 = 60 in
     * integer math, so health 59 clears the list and health 60 does not.
     */
    public final void checkDamageZone(Creature _targetEntity) {
         if (damageZones != null) {
            if (damageZones.size() == 0)
                return;
            short[] bloodZone = null;
            for (int i = 0; i < damageZones.size(); i++) {
                bloodZone = (short[]) damageZones.elementAt(i);
                if (bloodZone[0] == _targetEntity.getActorId() &&
                    _targetEntity.
                        health < _targetEntity.maxHealth * bloodZone[2]
                        / 100)
                {
                    damageZones.removeAllElements();
                    return;
                }
            }
        } else
            return;
    }


     /// <summary>
    /// 添加守护
    /// </summary>
    /// <param name="_actorId">目标化Id</param>
    /// <param name="_amount">单次守护能量</param>
    /// <param name="_threshold">保护阈值（血量少于多少就会失败）</param>
    public final void addDamageZone(
        int _actorId, int _amount, int _threshold) {
        damageZones.addElement(new short[] {
                    (short) _actorId,
                    (short) _amount,
                    (short) _threshold,
                });
    }

    /**
     * Empties shields and damage zones, tolerating a null list on either side.
     */
    public final void clearEffects() {
        if ((shieldList != null &&
             shieldList.size() > 0))
            shieldList.removeAllElements();
        if (damageZones != null &&
            damageZones.size() > 0)
            damageZones.removeAllElements();
    }


    /// <summary>
    /// 注册技能
    /// </summary>
    public final void addItem(int skillId) {
        // Ids outside skillTable are ignored. hasItem rejects category 3 and ids already queued,
        // so addItem never adds a duplicate.
        if ((skillId < 0) ||
            (skillId > GameCanvas.gameSession.skillTable.length - 1))
            return;
        short category = GameCanvas.gameSession.skillTable[skillId][1];
        // The queue is created the first time an accepted id of its category arrives.
        if (hasItem(skillId) && slotLists[category] == null) {
            slotLists[category] = new Vector();
        }
        if (hasItem(skillId))
            slotLists[category].
                addElement(new Integer(skillId));
    }

    /// <summary>
    /// 检查能否注册技能
    /// </summary>
    public final boolean hasItem(int skillId) {
        if ((skillId < 0) ||
            (skillId > GameCanvas.gameSession.skillTable.length - 1))
            return false;
        short category = GameCanvas.gameSession.skillTable[skillId][1];
        // Category 3 in skillTable[id][1] never enters a queue. Other categories index
        // slotLists, so they must be 0..2.
        if (category == 3)
            return false;
        // An absent or empty queue accepts any id of its category.
        if (slotLists[category] == null ||
            slotLists[category].size() <= 0)
            return true;
        for (int i = 0;
                i < slotLists[category].size();
                i++) {
            if (skillId ==
                ((Integer) slotLists[category].elementAt(i)).
                intValue()) {
                return false;
            }
        }
        return true;
    }

    /// <summary>
    /// 注销技能
    /// </summary>
    public final void removeItem(int skillId) {
        // Removes only the first occurrence; out-of-range ids, category 3 and empty or missing
        // queues are ignored.
        if ((skillId < 0) ||
            (skillId > GameCanvas.gameSession.skillTable.length - 1))
            return;
        short category = GameCanvas.gameSession.skillTable[skillId][1];
        if (category == 3)
            return;
        if (slotLists[category] == null ||
            slotLists[category].size() <= 0)
            return;
        for (int i = 0;
                i < slotLists[category].size();
                i++) {
            if (skillId ==
                ((Integer) slotLists[category].elementAt(i)).
                intValue()) {
                slotLists[category].removeElementAt(i);
                break;
            }
        }
    }

    public final void snapshot() {
        // slots must have one more entry than slotLists, since entry 3 holds the tai chi choice.
        if (selected == null ||
            slotLists == null)
            return;
        // Rebuilds slots: for each queue, the position of the equipped skill, or -1 if the
        // queue is empty. An equipped id that is missing from a non-empty queue is unequipped,
        // while slots stays 0. Entry 3 mirrors selectedTaiChi.
        for (int i = 0;
                i <
                slotLists.length;
                i++) {
            if (slotLists[i] == null ||
                slotLists[i].size() == 0) {
                slots[i] = -1;
                continue;
            }
            slots[i] = 0;
            boolean found = false;
            for (int j = 0;
                    j <
                    slotLists[i].size();
                    j++) {
                int nextSkill = ((Integer) slotLists[i].
                                    elementAt(j)).
                                    intValue();
                if (selected[i] !=
                    nextSkill)
                    continue;
                slots[i] = (byte) j;
                found = true;
                break;
            }
            if (!found) {
                selected[i] = -1;
            }
        }
        slots[3] = selectedTaiChi;
    }

    /**
     * Entries are {remaining, duration, type, active}. Type 5 starts inactive, so tickStatus does
     * not count it down until activateStatus marks it; every other type counts from the start.
     */
    public final void addStatus(int duration, int type) {
        if (statusEffects == null)
            return;
        short[] statusEntry;
        if (statusEffects.size() == 0) {
            statusEffects.
                addElement(new short[] {
                            (short) duration,
                            (short) duration,
                            (short) type,
                            (short) ((type ==
                                     5)
                                        ? 0
                                        : 1)
                        });
        } else {
            // A type that is already present only has its remaining time reset. The return then
            // skips the palette, aura, burst and trim steps, so those visuals start once per
            // entry.
            statusEntry = null;
            for (int index = 0;
                    index <
                    statusEffects.size();
                    index++) {
                statusEntry = (short[]) statusEffects.elementAt(index);
                if (statusEntry[2] == type) {
                    statusEntry[0] = (short) duration;
                    return;
                }
            }
            statusEffects.
                addElement(new short[] {
                            (short) duration,
                            (short) duration,
                            (short) type,
                            (short) ((type ==
                                     5)
                                        ? 0
                                        : 1)
                        });
        }
        // Visuals for a newly added entry: type 5 tints the hero with palette 6 and shows the
        // aura, and type 6 shows the burst sprite.
        if (type == 5) {
            statusPalette = 6;
            setPalette(statusPalette, false);
            showAura(2);
        } else if (type == 6) {
            showBurst(0);
        }
        statusEffects.trimToSize();
    }

    /**
     * Only active entries count down, and only while the session clock runs. An expired entry
     * first undoes its visual: type 8 restarts the action 2 charge effect, type 5 restores palette
     * 0 and hides the aura, and type 6 hides the burst. The entry is then removed.
     */
    public final void tickStatus() {
        if (statusEffects == null ||
            statusEffects.size() == 0)
            return;
        short[] statusEntry = null;
        for (int index = 0;
                index <
                statusEffects.size();
                index++) {
            statusEntry = (short[]) statusEffects.elementAt(index);
            if ((statusEntry[3] !=
                 0))
            {
                if (GameCanvas.gameSession.clockRunning)
                    statusEntry[0]--;
                if (statusEntry[0] <= 0) {
                    if (statusEntry[2] == 8) {
                        showCharge(2, 0);
                    } else if (statusEntry[2] == 5) {
                        statusPalette = 0;
                        setPalette(statusPalette, false);
                        hideAura();
                    } else if (statusEntry[2] == 6) {
                        hideBurst();
                    }
                    statusEffects.
                        removeElementAt(index);
                    // Stepping back keeps the entry that shifted into this index from being
                    // skipped.
                    index--;
                }
            }
        }
    }

     /// 激活状态
    public final void activateStatus(int type) {
        // Marks the first entry of this type active so that tickStatus starts its countdown;
        // nothing changes if the type is absent.
        if (statusEffects == null ||
            statusEffects.size() == 0)
            return;
        short[] statusEntry = null;
        for (int index = 0;
                index <
                statusEffects.size();
                index++) {
            statusEntry = (short[]) statusEffects.elementAt(index);
            if (statusEntry[2] == type) {
                statusEntry[3] = 1;
                break;
            }
        }
    }

    /**
     * A negative action hides the effect. Otherwise the single sprite is reset to frame 0 of the
     * chosen action and enabled, and chargeTimer returns to 0, so paintEffects restarts its phase
     * logic: action 2 repeats, action 3 plays once, and any other action plays an intro and then
     * loops.
     */
    protected final void showCharge(int actionIndex, int animSlot) {
        if (actionIndex < 0) {
            if (chargeSprite != null) {
                chargeSprite.enabled = false;
            }
            return;
        }
        if (chargeSprite == null) {
            chargeSprite = new Actor(spriteBank, 46, false);
        }
        chargeSprite.setAction(actionIndex);
        chargeSprite.applyFrameAt(actionIndex);
        chargeSprite.setFrame(0);
        chargeSprite.enabled = true;
        chargeTimer = 0;
    }

    protected final void showAura(int auraAction) {
        // Each call builds a fresh Actor and replaces any earlier aura sprite.
        auraSprite = new Actor(spriteBank, 49, true);
        auraSprite.setAction(auraAction);
        auraSprite.enabled = true;
    }

    protected final void showBurst(int id) {
        // Palette 1 is applied to the burst sprite itself, not to the hero.
        burstSprite = new Actor(spriteBank, 60, true);
        burstSprite.setPalette(1, true);
        burstSprite.setAction(id);
        burstSprite.enabled = true;
    }

    protected final void hideAura() {
        auraSprite.enabled = false;
    }

    protected final void hideBurst() {
        burstSprite.enabled = false;
    }

    public PlayerHero(Animation sprites, int startX, boolean flip) {
        super(sprites, startX, flip);
        // With 16-pixel tiles these come to 48 and 32.
        wideUnit =
            (short) (3 * TileMap.tileWidth);
        tallUnit =
            (short) (2 * TileMap.tileHeight);
        ready = false;
        knockSpeedX = 18;
        knockSpeedY = 16;
        idleTimer = 4;
        lastComboHit = -1;
        lastSkill = -1;
        pendingSkill = -1;
        inBurst = false;
        immune = false;
        burstCooldown = 0;
        // selected starts empty before the starting skills are registered, and equipped is given
        // the same length of three.
        selected =
            new byte[] {// 装备中的技能索引
                -1,
                -1,
                -1,
            };
        equipped =
            new byte[selected.length];
        // Category queues start null; addItem creates them on demand.
        slotLists = new Vector[3];
        slots =
            new byte[] {
                -1,
                -1,
                -1,
                -1,
            };
        bag = new Vector();
        // addStatus returns early on a null Vector, so this must be set before any status is
        // added.
        statusEffects = new Vector();

        taiChiMax = -1;
        selectedTaiChi = -1;
        lastSelected = -1;
        taiChiActive = false;

        taiChiNames =
            new String[] {
                "排山倒海",
                "时间停止",
                "扭转乾坤"
            };

        taiChiDescs =
            new String[] {
                "全屏敌人瞬间倒地",
                "时间停止20秒",
                "扭转局势，并霸体无敌20秒"
            };

        // Mana starts full, so a cast is possible as soon as a tai chi choice is set.
        mana = 100;
        reach = 0;
        power = 1;
        agility = 0;
        defense = 5;
        engaged = false;

        silver = 0;
        statusPalette = 0;
        unlockedSkills =
            new byte[4];
        shieldList = new Vector();
        damageZones = new Vector();



        // Level thresholds must be loaded before refresh. If loading fails, skill tiers are
        // left at -1.
        loadLevelData();

        // Registers skills 0 to 2 in the queues named by their skillTable categories, then equips
        // the same three ids.
        addItem(0);
        addItem(1);
        addItem(2);
        // 装备中的技能
        selected =
            new byte[] {
                0,
                1,
                2,
            };
        taiChiMax = -1;
        selectedTaiChi = -1;
        lastSelected = -1;
        // refresh runs after the equipped skills are set, so the starting stats already include
        // their bonuses.
        refresh(false);

        // Set after refresh(false), so health matches the maxHealth that already includes
        // equipment; energy and health both start full.
        energy = 100;
        health = maxHealth;

        silver = 1000;
    }

    /**
     * Record (0,1) of the script table gives stompable and the hit box size in tiles from columns
     * 3, 4 and 5. For example, 2 and 3 tiles with 16-pixel tiles give a 32 by 48 box.
     */
    public final void createPartner(int partnerLevel) {
        partner = new Enemy(
                spriteBank, 28, true, partnerLevel);
        partner.setAction(1);
        partner.setFrame(0);
        int value =
            script.ScriptManager.table.getRecord(0, 1).getInt(3);
        int tilesWide =
            script.ScriptManager.table.getRecord(0, 1).getInt(4);
        int tilesHigh =
            script.ScriptManager.table.getRecord(0, 1).getInt(5);
        partner.stompable = (byte) value;
        partner.hitWidth =
            (short) (tilesWide *
                     TileMap.tileWidth);
        partner.hitHeight =
            (short) (tilesHigh *
                     TileMap.tileHeight);
    }

    @Override
    public final void update() {
        // Timers and the state machine run before the parent update.
        updateTimers();
        super.update();
    }

    /**
     * Turns key flags into state changes; the motion for each state happens in updateTimers.
     * Special keys are compared to keyMask with ==, so they match only when keyMask holds exactly
     * that value.
     */
    public final void handleInput() {
        // Up and down steer (direction 0 and 1) in every state except 60, 49 and 50, and engaged
        // records whether either one is held.
        if (state != 60 &&
            state != 49 &&
            state !=
            50)
        {
            if (GameCanvas.upPressed) {
                engaged = true;
                setDirection(0);

            } else if (GameCanvas.downPressed) {
                engaged = true;
                setDirection(1);
            } else {
                engaged = false;
            }
        }
        // States 0 and 1 swap according to whether up or down is held.
        if (state == 0) {
            if (GameCanvas.
                upPressed) {
                setDirection(0);
                setState(1);

            } else if (GameCanvas.
                    downPressed) {
                setDirection(1);

                setState(1);
            }
        }
        if (state ==
            1) {
            if (!GameCanvas.
                    upPressed &&
                !GameCanvas.
                    downPressed) {
                setState(0);

            }
        }
        // Attacks and specials start only from states 0, 1 and 30. The branches are tried in
        // order, so confirm takes priority over every other key.
        if (state ==
                0 ||
            state ==
            1 ||
            state ==
            30) {
            if (GameCanvas.
                confirmPressed) {
                stance =
                    (byte) ((level >=
                             3)
                                ? 1
                                : 0);
                setState(80);

                GameCanvas.
                    clearKeyState();

            } else if (GameCanvas.
                        keyMask ==
                    2048) {
                // The jump attack needs its unlock flag and a learned dash tier. The key state is
                // cleared either way, so a held key does not trigger it again.
                if (unlockedSkills[0] ==
                        1 &&
                    skillSlots[2] >=
                    0) {
                    setDirection(0);
                    setState(60);

                }
                GameCanvas.
                    clearKeyState();

            } else if (unlockedSkills[1] ==
                        1 &&
                    GameCanvas.
                        keyMask == 8192)
            {
                if (skillSlots[2] >=
                    0) {
                    setDirection(1);
                    setState(60);

                }
                GameCanvas.
                    clearKeyState();

            } else if (GameCanvas.
                    leftPressed) {
                // Left starts the rising arc of state 40; right starts state 45 only on tile types
                // 3 or 4.
                setState(40);

            } else if (GameCanvas.
                    rightPressed) {
                if ((getTileType() ==
                        3) ||
                    getTileType() ==
                    4)
                {
                    setState(45);

                }
            } else if ((unlockedSkills[2] ==
                        1 &&
                    GameCanvas.
                        keyMask == 131072))
            {
                // A cast costs the full 100 mana and needs a selected choice with no effect
                // already running.
                if (!taiChiActive &&
                    selectedTaiChi >=
                    0) {
                    if (mana >= 100) {
                        setState(110);
                        mana -= 100;

                    } else {
                        GameCanvas.
                            showDialog(new String[] {
                                        "太极能量未满"
                                    }, 100, GameUtil.viewWidth /
                                    2, GameUtil.viewHeight /
                                    5, 16776960);

                    }
                }
            } else if ((unlockedSkills[3] ==
                        1 &&
                    GameCanvas.
                        keyMask == 524288))
            {
                boolean alreadyUsed = false;
                // The big special wins when both are learned and affordable. Example: with energy
                // 70 and both learned, 70 < 100, so the small special runs and energy drops to 20.
                if (energy >= 100 &&
                    skillSlots[4] >=
                    0) {
                    /// 大必杀
                    setState(
                        100);
                    showCharge(0, 0);
                    energy -= 100;

                    alreadyUsed = true;
                } else if (energy >= 50 &&
                        skillSlots[3] >=
                        0) {
                    /// 小必杀
                    setState(
                        90);
                    showCharge(0, 0);
                    energy -= 50;

                    alreadyUsed = true;
                }
                // The warning appears only when at least one special is learned but neither could
                // be paid for.
                if (!alreadyUsed && (skillSlots[4] >=
                                        0 ||
                                    skillSlots[3] >=
                                    0)) {
                    GameCanvas.
                        showDialog(new String[] {
                                    "MP不够"
                                }, 100, GameUtil.viewWidth /
                                2, GameUtil.viewHeight /
                                5, 16776960);

                }
            }
        } else {
            // State 20 holds while right is held and otherwise moves to state 30.
            if (state ==
                20) {
                if (GameCanvas.
                    rightPressed) {
                    return;
                }
                setState(30);
                return;
            }
            // A confirm press during the chain only sets subState 2; updateTimers decides whether
            // the combo can be extended.
            if (state ==
                80) {
                if (GameCanvas.
                    confirmPressed) {
                    if (stance == 0) {
                        setSubState(2);
                    }
                    GameCanvas.
                        clearKeyState();
                    return;
                }
            } else if ((state == 40 ||
                        state == 45 ||
                        state == 70) &&
                    GameCanvas.
                        confirmPressed &&
                    subState == 1) {
                // In these airborne states, subState 100 makes updateTimers play action 45 once.
                subState = 100;
            }
        }
    }

    /**
     * Runs on every update in this order: regeneration, combo and tai chi timers, status ticks,
     * the partner cycle, then the motion and animation for the current state, and last the check
     * that starts a fall and the walking step.
     */
    private void updateTimers() {
        // Status 4 keeps energy pinned at 100.
        if (hasStatus(4)) {
            energy = 100;
        }


        /// 能量值累计
        /// 使用必杀时不会增加能量
        if (state != 90 &&
            state != 100) {
            // Example: with power 2, energy climbs from 0 to 100 in 50 steps, which is 450 frames.
            // Math.min keeps the value at most 100 before the byte cast.
            if (GameCanvas.frameCounter %
                9 == 0) {
                energy =
                    (byte) Math.min(energy +
                                    power, 100);
            }
        }
        /// 自然回血
        if (health > 0)
            health = Math.min(health + reach,
                                maxHealth);

        /// 太极能量
        if (GameCanvas.frameCounter % 4 == 0) {
            // Mana fills by manaRegen on every fourth frame, capped at 100.
            mana =
                (byte) Math.min(mana + manaRegen, 100);
        }


        /// 闲置时间用于判定连击时机
        idleTimer =
            Math.min(idleTimer + 1, 5);
        // The timer is compared before it is incremented. Once it is past 16 it is held at 16, so
        // the counters are cleared on every later tick until comboTimer is set lower.
        if (comboTimer++ > 16) {
            comboHits = 0;
            comboBonus = 0;
            comboTimer = 16;
        }


        // When the effect runs out, the charge effect restarts in its repeating action 2 form.
        if (taiChiActive && taiChiTimer > 0) {
            taiChiTimer--;
            if (taiChiTimer ==
                0) {
                taiChiTimer = 0;
                taiChiActive = false;
                showCharge(2, 0);
            }
        }

        tickStatus();


        // A burst ends when the partner reaches action 36, and 20 ticks of cooldown follow. When
        // the cooldown runs out the burst starts again, and a partner sitting at action 36 is sent
        // back in with action state 37.
        if (inBurst) {
            if (partner != null &&
                partner.action ==
                36)
            {
                inBurst = false;
                burstCooldown =
                    20;
            }
        } else if (burstCooldown > 0) {
            if (--burstCooldown <=
                0) {
                burstCooldown =
                    0;
                inBurst = true;
                if (partner != null &&
                    partner.action ==
                    36)
                {
                    partner.
                        setActionState(
                            37);

                    // The partner targets the tile one row above the hero and faces the hero's
                    // way. It starts two tiles above the hero, at the right edge of the view when
                    // its direction is 0 and at the left edge otherwise.
                    partner.setTargetTile((posX /
                                    TileMap.tileWidth), (posY /
                                    TileMap.tileHeight) -
                            1,
                        getOppositeDir());

                        partner.setDirectionByFlag(direction);

                    partner.setPosition((partner.direction ==
                                    0)
                                    ? (TileMap.viewX +
                                    GameUtil.viewWidth)
                                    : TileMap.viewX,
                                posY - 2 *
                                TileMap.tileHeight);

                }
            }
        }
        // State 20 loops action 2 until up or down hands control to state 1.
        if (state ==
            20) {
            changeAction(2);
            advanceFrame(false);
            resumeIdle();

        } else if (state ==
                60) {
            // State 60 rises, may hold the attack pose, then falls and lands.
            if (subState ==
                0) {
                velocityY =
                    24;
                setSubState(1);

            }
            if (subState ==
                1) {
                changeAction(
                    skillSlots[2]);
                // velocityY drops by 12 per tick, so starting from 24 the hero moves 24 and then
                // 12. The rise ends once velocityY reaches 0, or earlier if the animation
                // finishes.
                if (velocityY >=
                    0) {
                    moveWithDir(direction, (byte) 2, direction, 6, velocityY);
                    velocityY -= 12;

                }
                if (advanceFrame(false) ||
                    velocityY <=
                    0)
                {
                    setSubState(2);

                }
            } else if (subState ==
                    2) {
                boolean descending = true;
                // Dash tiers above 22 (23 and 24) drift forward and hold action 46 until
                // stateTicks reaches 2, while tier 22 holds it until stateTicks reaches 1.
                // stateTicks grows each time the looping advanceFrame reports true.
                if (skillSlots[2] >
                    22) {
                    moveBy(direction, direction, 2, 0);
                    if (stateTicks <
                        2) {
                        descending = false;

                        setFrame(1);

                    }
                } else if (stateTicks <
                        1) {
                    descending = false;

                } else {
                    setFrame(1);


                }
                if (!descending) {
                    changeAction(46);
                    if (advanceFrame(true)) {
                        stateTicks++;

                    }
                } else {
                    changeAction(39);
                    setFrame(0);
                    // On a walkable cell the hero snaps to it and lands on frame 2 of action 39.
                    // Otherwise the fall speeds up by 4 times fallSpeed per tick, down to -24.
                    if (isOnTileCell())
                    {
                        snapToTile();
                        setSubState(3);
                        changeAction(39);
                        setFrame(2);
                    } else {
                        moveWithDir(direction, (byte) 2, direction, 13, velocityY);
                        velocityY -= 4 *
                            fallSpeed;
                        if (velocityY <
                            -24) {
                            velocityY = -24;


                        }
                    }
                }
            } else if (subState ==
                        3 &&
                    advanceFrame(false))
            {
                // The landing ends when its animation completes.
                setState(0);

            }
        } else if (state ==
                30) {
            // Plays action 3 once; up or down can cut it short through resumeIdle.
            changeAction(3);
            if (advanceFrame(false)) {
                setState(0);

            }
            resumeIdle();

        } else if (state ==
                70) {
            // State 70 falls from zero vertical speed, drifts sideways while engaged, and lands
            // through fallToGround without a delay.
            if (subState ==
                0) {
                velocityY =
                    0;
                setSubState(1);

            }
            if (subState ==
                    1 ||
                subState ==
                100) {
                if ((engaged)) {
                    moveBy(direction, direction, 6, 0);


                }
                if (subState ==
                    100) {
                    changeAction(45);
                    if (advanceFrame(false)) {
                        subState = 1;

                    }
                } else {
                    changeAction(42);
                    advanceFrame(true);
                }
                if (fallToGround(false)) {
                    setSubState(2);

                }
            }
            if (subState ==
                2) {
                changeAction(44);
                if (advanceFrame(false)) {
                    setState(0);

                }
                resumeIdle();

            }
        } else if (state ==
                40) {
            // State 40 plays takeoff action 41, then rises from velocityY 24, which drops by
            // fallSpeed each tick. At the top, action 43 plays and control passes to state 70 for
            // the fall.
            if (subState ==
                0) {
                changeAction(41);
                if (advanceFrame(false)) {
                    setSubState(1);

                    velocityY = 24;
                }
            }
            if (subState ==
                    1 ||
                subState ==
                100) {
                if ((engaged)) {
                    moveBy(direction, direction, 6, 0);

                }
                if (subState ==
                    100) {
                    changeAction(45);
                    if (advanceFrame(false)) {
                        setSubState(1);

                    }
                }
                if (velocityY >
                    0) {
                    if (subState ==
                        1) {
                        changeAction(42);
                        advanceFrame(true);
                    }
                    moveWithDir(direction, (byte) 2, direction, 0, velocityY);
                    velocityY -= fallSpeed;

                }
                if (velocityY <=
                    0) {
                    velocityY = 0;
                    if (subState ==
                        1) {
                        changeAction(43);

                    }
                    if (advanceFrame(false)) {
                        setState(70);

                    }
                }
            }
        } else if (state ==
                45) {
            // Works like state 70, but first plays action 43 with no vertical speed, then lands
            // through fallToGround(true), which ignores ground for the first few ticks.
            if (subState ==
                0) {
                velocityY = 0;
                changeAction(43);
                if (advanceFrame(false)) {
                    setSubState(1);

                }
            }
            if (subState ==
                    1 ||
                subState ==
                100) {
                if ((engaged)) {
                    moveBy(direction, direction, 6, 0);

                }
                if (subState ==
                    100) {
                    changeAction(45);
                    if (advanceFrame(false)) {
                        subState = 1;

                    }
                } else {
                    changeAction(42);
                    advanceFrame(true);
                }
                if (fallToGround(true)) {
                    setSubState(2);

                }
            }
            if (subState ==
                2) {
                changeAction(44);
                if (advanceFrame(false)) {
                    setState(0);

                }
                resumeIdle();

            }
        } else if (state ==
                80) {
            // In subState 0 the code decides whether this press continues the chain. Example with
            // row {10, 11, 16}: a fresh press resets to step 0 and plays 10. A press inside the
            // idle window raises comboStep to 1, and since hitStep has already moved to 1 it plays
            // 11. A third press plays 16, and a fourth finds no room (3 > 2) and starts again at
            // 10.
            if (stance ==
                    0) {
                if (subState ==
                    0) {
                    // The chain continues only if the last hit ended recently and the row still
                    // has a next entry.
                    if (idleTimer <=
                            4 &&
                        (comboStep +
                                    1) <=
                        (comboTable[skillSlots[stance]].
                                length -
                            1)) {
                        comboStep++;
                    } else {
                        hitStep = 0;
                        comboStep = 0;
                        lastComboHit = -1;
                    }
                    setSubState(1); /// 起手段
                }
                // 连击输入
                if (subState ==
                    2) {
                    // A press during a hit extends the chain only within the last frames of the
                    // current action and only once per action; subState 3 then waits for the next
                    // press.
                    if (isNearLastFrame(5) &&
                        (comboStep +
                                    1) <=
                        (comboTable[skillSlots[stance]].
                                length -
                            1) &&
                        (lastComboHit !=
                        actionIndex)) {
                        comboStep++;
                        lastComboHit =
                            actionIndex;
                    }
                    setSubState(3);

                }
                changeAction(comboTable[skillSlots[stance]][hitStep]);
                // Each finished action moves hitStep on. The last allowed action resets idleTimer,
                // so the next press can continue the chain, and then returns to state 0.
                if (hitStep <=
                        comboStep &&
                    advanceFrame(false)) {
                    if (hitStep >=
                        comboStep) {
                        idleTimer =
                            0;
                        hitStep++;
                        setState(0);

                    } else {
                        hitStep++;
                    }
                }
                // Up or down breaks off the combo into state 1.
                resumeIdle();

            } else if (stance ==
                        1 &&
                    skillSlots[1] >=
                    0)
            {
                // Stance 1 plays the learned skillSlots[1] action once.
                changeAction(skillSlots[1]);
                if (advanceFrame(false)) {
                    setState(0);

                }
            }
        } else if (state ==
                100) {
            // The big special plays the skillSlots[4] action. It slides at half moveSpeed while
            // engaged and ground continues ahead, and when it ends it restarts the charge effect
            // in its action 2 form.
            if (skillSlots[4] >
                0) {
                changeAction(skillSlots[4]);
                if (engaged &&
                    !noGroundAhead(direction))
                {
                    moveBy(direction, direction, ((this).moveSpeed /
                                    2),
                            0);
                    snapToTile();

                }
                if (advanceFrame(false)) {
                    setState(0);

                    showCharge(2, 0);
                }
            } else {
                setState(0);
                setPalette(statusPalette, false);
            }
        } else if (state ==
                90) {
            // The small special plays the skillSlots[3] action once, with the same ending as the
            // big one.
            if (skillSlots[3] >
                0) {
                changeAction(skillSlots[3]);
                if (advanceFrame(false)) {
                    setState(0);

                    showCharge(2, 0);
                }
            } else {
                setState(0);
                setPalette(statusPalette, false);
            }
        }
        // Plays action 4 once, then goes to state 50 when health is gone and back to 0 otherwise.
        if (state ==
            49) {
            changeAction(4);
            if (advanceFrame(false)) {
                if (health <= 0)
                    setState(50);
                else setState(0);
            }
        }
        // State 51 plays action 5, then an airborne knockback arc in action 6, then action 7 with
        // a one-step slide while it plays.
        if (state ==
                51) {
            if (subState ==
                0) {
                changeAction(5);
                if (advanceFrame(false)) {
                    setSubState(1);

                    knockSpeedX = 18;
                    knockSpeedY = 16;
                }
            } else if (subState ==
                    1) {
                changeAction(6);
                advanceFrame(true);
                // Knockback moves away from the facing direction while vertical speed drops by 8
                // each tick, down to -16.
                moveWithDir(getOppositeDir(), (byte) 2,
                    direction, knockSpeedX, knockSpeedY);

                snapToTile();
                // Only the first airborne tick uses the full horizontal speed of 18; later ticks
                // use 4.
                knockSpeedX = 4;
                if (isOnTileCell()) {
                    setSubState(2);

                } else {
                    knockSpeedY -= 8;
                    if (knockSpeedY <=
                        -16) {
                        knockSpeedY =
                            -16;

                    }
                }
            } else if (subState ==
                    2) {
                changeAction(7);
                if (!advanceFrame(false)) {
                    // Moves one step against the facing direction while action 7 is still playing.
                    moveBy(direction ==
                        0
                            ? 1
                            : 0, direction, 1, 0);

                }
            }
        } else if (state ==
                50) {
            // With standby set and health left, the hero is thrown back at a fixed horizontal
            // speed of 18 and recovers through action 2 into state 30. Once health is gone,
            // standby is cleared and the path below runs on later ticks.
            if (standby) {
                if (health <= 0) {
                    standby = false;
                } else {
                    if (subState ==
                        0) {
                        changeAction(4);
                        knockSpeedX = 18;
                        knockSpeedY = 16;
                        setSubState(1);

                    }
                    if (subState ==
                        1) {
                        changeAction(4);
                        advanceFrame(true);
                        moveWithDir(getOppositeDir(), (byte)
                                                    2,
                                        direction, 18, knockSpeedY);

                        snapToTile();
                        knockSpeedX = (byte) Math.max(0,
                                knockSpeedX -
                                8);
                        if (isOnTileCell()) {
                            setSubState(2);

                        } else {
                            knockSpeedY -= 8;

                            if (knockSpeedY <=
                                -16) {
                                knockSpeedY =
                                    -16;

                            }
                        }
                    }
                    if (subState ==
                        2) {
                        changeAction(2);
                        if (advanceFrame(false)) {
                            if (stateTicks++ >
                                2) {
                                setState(30);
                            }
                        }
                        resumeIdle();

                    }
                }
            } else if (subState ==
                    0) {
                // Without standby the sequence matches state 51, but after action 7 has completed
                // several more times it ends in endGame(0) if health is gone, or in state 30
                // otherwise.
                changeAction(5);
                if (advanceFrame(false)) {
                    setSubState(1);

                    knockSpeedX = 18;
                    knockSpeedY = 16;
                }
            } else {
                if (subState ==
                    1) {
                    changeAction(6);
                    advanceFrame(true);
                    moveWithDir(getOppositeDir(), (byte)
                                                    2,
                            direction, knockSpeedX, knockSpeedY);

                    snapToTile();
                    knockSpeedX = 4;
                    if (isOnTileCell()) {
                        setSubState(2);

                    } else {
                        knockSpeedY -= 8;
                        if (knockSpeedY <=
                            -16) {
                            knockSpeedY =
                                -16;

                        }
                    }
                } else if (subState ==
                        2) {
                    changeAction(7);
                    if (advanceFrame(false))
                    {
                        if (stateTicks++ >
                            4) {
                            if (health <= 0) {
                                GameCanvas.
                                    gameSession.endGame(0);
                                return;
                            } else {
                                setSubState(3);

                                    setState(30);

                            }
                        }
                    } else {
                        moveBy(direction ==
                            0
                                    ? 1
                                    : 0,
                                direction, 1, 0);
                    }
                }
            }
        } else if (state ==
                85) {
            // Loops action 17 until the charge effect is no longer running its action 3 form,
            // which paintEffects ends after one play.
            changeAction(16 + 1);
            advanceFrame(true);
            if (chargeSprite !=
                    null &&
                ((!chargeSprite.enabled ||
                    chargeSprite.getActionIndex() !=
                    3)))
                setState(0);

        } else if (state ==
                110) {
            // After the animation, taiChiTimer holds the effect duration and taiChiActive is set.
            // updateTimers then counts it down and clears taiChiActive when it reaches zero.
            changeAction((selectedTaiChi ==
                                    0)
                            ? 37 + 1
                            : 36 + 1);
            if (advanceFrame(false)) {
                taiChiTimer =
                    0;
                // Choice 1 lasts 100 ticks. Choice 2 lasts stamina + 200 ticks and also restores
                // full health and energy. Choice 0 leaves the timer at 0.
                if (selectedTaiChi ==
                    -5) {
                    taiChiTimer =
                        ((short) (stamina +
                                200));
                    showCharge(0, 1);
                } else if (selectedTaiChi ==
                        0) {
                } else if (selectedTaiChi ==
                        1) {
                    taiChiTimer =
                        100;
                } else if (selectedTaiChi ==
                        -6) {
                    taiChiTimer =
                        200;
                } else if (selectedTaiChi ==
                        2) {
                    taiChiTimer =
                        ((short) (stamina +
                                200));
                    changeHealth(maxHealth);
                    energy = 100;
                    showCharge(0, 1);
                }
                // The name shown is taken from taiChiNames, so selectedTaiChi must be 0 to 2 at
                // this point.
                GameCanvas.
                    showDialog(new String[] {
                                taiChiNames[
                                    selectedTaiChi]
                            }, 100,
                            GameUtil.viewWidth /
                            2, GameUtil.viewHeight /
                            5, 16777215);

                taiChiActive = true;
                setState(0);
                lastSelected =
                    selectedTaiChi;
            }
        }
        // Idle on a cell that is not walkable turns into a fall.
        if (state ==
                    0 &&
                !isOnTileCell())
        {
            setState(70);

        }
        // While engaged, the hero walks with action 40 at speed 12 under status 7 or while an
        // effect started by lastSelected -6 is active, and at 6 otherwise; moveSpeed is put back
        // right after the step. Stepping off walkable cells starts a fall.
        if (state ==
            1) {
            if ((engaged)) {
                changeAction(40);
                advanceFrame(true);
                int savedSpeed = this.moveSpeed;
                this.moveSpeed = ((taiChiActive &&
                                (lastSelected ==
                                    -6)) ||
                                hasStatus(7))
                                ? 12
                                : 6;
                moveOnTile(direction);

                this.moveSpeed = savedSpeed;
                if (!isOnTileCell()) {
                    setState(70);
                    return;
                }
            } else {
                changeAction(1);
                advanceFrame(true);
                moveOnTile(direction);

                if (!isOnTileCell())
                {
                    setState(70);

                }
            }
        }
    }

    /**
     * Lets up or down interrupt the current state by switching to state 1 in that direction;
     * returns whether it did.
     */
    private boolean resumeIdle() {
        if (GameCanvas.upPressed) {
            setDirection(0);
            setState(1);

            return true;
        } else {
            if (GameCanvas.downPressed) {
                setDirection(1);

                    setState(1);


                return true;
            }
            return false;
        }
    }

    /**
     * Returns true on landing, after snapping to the tile. With useDelay, the ground check waits
     * until stateTicks, counted once per call, has passed 4. Speed is capped at -24 before the
     * move and then lowered by fallSpeed + 2, so one move never exceeds 24 downward even when
     * velocityY has gone past -24.
     */
    protected final boolean fallToGround(boolean useDelay) {
        if (useDelay) {
            if (stateTicks++ > 4 &&
                    isOnTileCell()) {
                    snapToTile();

                return true;
            }
        } else if (isOnTileCell()) {
            snapToTile();
            return true;
        }
        if (velocityY < -24) {
            velocityY = -24;
        }
        moveWithDir(direction, (byte) 2, direction, 0, velocityY);
        velocityY -= fallSpeed +
            2;
        return false;
    }

    /**
     * speed acts as the 1-based level: thresholds[speed] is the xp needed to leave that level. The
     * method recurses while xp covers the next threshold and pins xp to the last entry at the top
     * level. Example: thresholds {0, 100, 250}, speed 1 and xp 370 give 270 at speed 2, then 20 at
     * speed 3, and since 3 reaches the length, xp becomes 250.
     */
    private void levelUpCheck(int[] thresholds) {
        if (thresholds == null)
            return;

        if (speed >= thresholds.length) {
            xp = thresholds[thresholds.length -
                1];

        } else if (xp >= thresholds[(speed -
                    1) +
                1])
        {
            xp -= thresholds[(speed -
                        1) +
                    1];

            speed++;
            levelUpCheck(thresholds);
        }
    }

    /**
     * Uses the first xpTable row of the session. A level change reloads stats with the unlock
     * message, refills energy and health, sets rage to 40 and starts the one-shot charge action 3;
     * on the ground it also enters state 85, which waits for that effect.
     */
    protected final void gainXp(int amount) {
        int[] thresholds =
            GameCanvas.gameSession.xpTable[0];
        if (thresholds == null)
            return;

        prevXp = xp;
        if (this.speed >= thresholds.length) {
            xp = thresholds[thresholds.length -
                1];
        } else {
            xp += amount;
            short currentLevel = this.speed;
            levelUpCheck(thresholds);
            if (this.speed !=
                currentLevel) {
                refresh(true);
                energy = 100;
                changeHealth(maxHealth);
                rage = 40;
                if (isOnTileCell()) {
                    setState(85);

                }
                showCharge(3, 0);
            }
        }
    }

    /**
     * Reads maxHealth, stepX and stepY for level speed from levelStats rows 0 to 2, so speed must
     * be at least 1. It then derives each tier from levelThresholds and finally adds the equipment
     * bonuses.
     */
    protected final void refresh(boolean showMessage) {
        maxHealth = GameCanvas.gameSession.
                        levelStats[0][speed -
                        1];
        stepX =
            GameCanvas.gameSession.
                levelStats[1][speed -
                1];
        stepY =
            GameCanvas.gameSession.
                levelStats[2][speed -
                1];
        if (levelThresholds !=
                null &&
            levelThresholds.length >
            0) {
            short prevCombo =
                skillSlots[0];
            short prevDash = skillSlots[2];
            short prevHeavy =
                skillSlots[3];
            short prevUltimate =
                skillSlots[4];
            byte prevEnergyRegen = power;
            // Each scan walks the tiers from the highest down and takes the first whose minimum
            // level is met. If none is met, the slot keeps its old value, which is -1 at the
            // start. Row 0 stores the tier index itself, which becomes the comboTable row.
            for (int tierIdx = levelThresholds[0].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[0][tierIdx]) {
                    skillSlots[0] = (byte) tierIdx;
                    break;
                }
            }

            for (int tierIdx = levelThresholds[1].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[1][tierIdx]) {
                    skillSlots[1] = (byte) lightTiers[tierIdx];
                    break;
                }
            }

            // Example: a row {2, 5, 9} at speed 6 gives tier 1 and so dashTiers[1] = 23. Each row
            // must be no longer than its tier array, or than comboTable for row 0.
            for (int tierIdx = levelThresholds[2].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[2][tierIdx]) {
                    skillSlots[2] = (byte) dashTiers[tierIdx];
                    break;
                }
            }

            for (int tierIdx = levelThresholds[3].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[3][tierIdx]) {
                    skillSlots[3] = (byte) heavyTiers[tierIdx];
                    break;
                }
            }

            for (int tierIdx = levelThresholds[4].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[4][tierIdx]) {
                    skillSlots[4] = (byte) ultimateTiers[tierIdx];
                    break;
                }
            }

            // Row 5 sets power to tier + 1; row 6 sets agility to the tier.
            for (int tierIdx = levelThresholds[5].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[5][tierIdx]) {
                    power = (byte) (tierIdx +
                                1);
                    break;
                }
            }

            for (int tierIdx = levelThresholds[6].length - 1;
                    tierIdx >= 0;
                    tierIdx--) {
                if (speed >=
                    levelThresholds[6][tierIdx]) {
                    agility = (byte) tierIdx;
                    break;
                }
            }

            // At most one message shows per refresh, in this priority: combo, first dash, small
            // special, big special, MP regeneration. Nothing shows at level 1 or when showMessage
            // is false.
            if ((speed >
                    1 &&
                showMessage))
            {
                if (prevCombo <
                    skillSlots[
                        0]) {
                    GameCanvas.
                        showDialog(new String[] {
                                    "普通连击增加"
                                }, 100, GameUtil.viewWidth /
                                2, GameUtil.viewHeight /
                                5, 16776960);

                } else if (prevDash <
                        skillSlots[
                            2] &&
                    prevDash ==
                        -1)
                {
                    GameCanvas.
                        showDialog(new String[] {
                                    "习得跳打技！"
                                }, 100, GameUtil.viewWidth /
                                2, GameUtil.viewHeight /
                                5, 16776960);

                    // Learning the dash adds key prompts for the same two masks, 2048 and 8192,
                    // that start state 60 in handleInput.
                    GameCanvas.gameSession.addKeyPrompt(
                            new short[] {
                            2048,
                            1,
                            150,
                            0,
                            1
                        });
                    GameCanvas.gameSession.addKeyPrompt(
                            new short[] {
                            8192,
                            1,
                            150,
                            1,
                            1
                        });
                } else if (prevHeavy <
                        skillSlots[
                            3])
                {
                    GameCanvas.
                        showDialog(new String[] {
                                    (prevHeavy ==
                                            -1)
                                            ? "习得小必杀！"
                                            : "小必杀升级"
                                }, 100, GameUtil.viewWidth /
                                2, GameUtil.viewHeight /
                                5, 16776960);

                } else if (prevUltimate <
                        skillSlots[
                            4])
                {
                    GameCanvas.
                        showDialog(new String[] {
                                    (prevUltimate ==
                                            -1)
                                            ? "习得大必杀！"
                                            : "大必杀升级"
                                }, 100, GameUtil.viewWidth /
                                2, GameUtil.viewHeight /
                                5, 16776960);

                } else if (prevEnergyRegen <
                            power)
                {
                    GameCanvas.
                        showDialog(new String[] {
                                    "MP回复速度增加"
                                }, 100, GameUtil.viewWidth /
                                2, GameUtil.viewHeight /
                                5, 16776960);

                }
            }
        }
        // Equipment bonuses are added on top of the stats just loaded from levelStats, so this
        // call must come after those reads or the bonuses would be lost. agility and
        // power, however, keep accumulating when no tier resets them.
        applyEquipment(selected);

    }

    /**
     * Resets the stats that come only from equipment to their bases, then adds skillTable columns
     * 4 to 13 for each equipped id, skipping -1 entries. stepX, stepY and maxHealth are added to
     * rather than reset, so refresh must have reloaded them first. The parameter hides the field
     * of the same name.
     */
    public final void applyEquipment(byte[] equipped) {
        defense = 5;
        reach = 0;
        stamina = 0;
        luck = 0;
        manaRegen = 1;
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] !=
                -1) {
                short[] equip =
                    GameCanvas.
                    gameSession.skillTable[equipped[i]];
                stepX +=
                    equip[4];

                stepY +=
                    equip[5];
                // Clamped after each item. Example: stepY 2 plus a column 5 value of -3 leaves 0.
                stepY =
                    (short) Math.max(0, stepY);

                maxHealth +=
                    equip[6];

                agility +=
                    (byte) equip[7];

                power +=
                    (byte) equip[10];

                defense +=
                        equip[8];

                reach += (byte) equip[9];

                stamina += (byte) equip[11];

                luck += (byte) equip[12];

                manaRegen += (byte) equip[13];

            }
        }
    }

    /**
     * Loot entries are {id, amount}. A repeated id adds to the existing amount instead of creating
     * a new entry.
     */
    public final void addLoot(int goodsId, int amount) {
        if (bag == null)
            return;

        if (bag.size() == 0) {
            bag.addElement(
                new short[] {
                        (short) goodsId, (short) amount
                });
        } else {
            short[] entry = null;
            for (int index = 0;
                    index < bag.size();
                    index++) {
                entry = (short[]) bag.elementAt(index);
                if (entry[0] ==
                    goodsId) {
                    entry[1] +=
                        (short) amount;

                    return;
                }
            }
            bag.
                addElement(new short[] {
                            (short) goodsId, (short) amount
                        });
        }
    }

    /**
     * Stores the jagged table in levelThresholds. On any exception the stack trace is printed and
     * levelThresholds keeps its previous value, which is null when called from the constructor.
     */
    private void loadLevelData() {
        try {
            util.GameUtil.resourceReader =
                util.GameUtil.
                    openResource("/data/lc.bin");

            levelThresholds =
                    util.GameUtil.
                        readJaggedShortArray(util.GameUtil.
                            resourceReader);
            util.GameUtil.closeResource();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the bag and releases the action images of each effect sprite that was ever created.
     */
    public final void dispose() {
        super.dispose();
        if(bag != null) {
            bag.removeAllElements();
            bag.trimToSize();
        }
        if (chargeSprite != null)
            chargeSprite.releaseActionImages();

        if (auraSprite != null)
            auraSprite.releaseActionImages();

        if (burstSprite != null)
            burstSprite.releaseActionImages();
    }

    /**
     * Nothing advances or draws unless live. The aura is drawn before the hero, the burst and
     * charge after it, and all are mirrored when getOppositeDir() is 1; the charge sprite's action
     * picks one of three behaviours driven by chargeTimer.
     */
    protected final void paintEffects(Graphics g,
            int x, int y, boolean live) {
        if (live &&
            auraSprite != null &&
            auraSprite.enabled) {
            auraSprite.advanceFrame(true);
            auraSprite.setPosition(posX, posY);
            auraSprite.paintAt(g,
                    TileMap.viewX, TileMap.viewY,
                    getOppositeDir() == 1);


        }
        if (live &&
            chargeSprite != null) {
            // Action 2 repeats: after one play it is disabled, chargeTimer counts the disabled
            // paints from 0, and on the 17th paint it is enabled again.
            if (chargeSprite.
                    getActionIndex() ==
                2) {
                if (!chargeSprite.
                        enabled &&
                    chargeTimer++ >
                    15) {
                    chargeTimer = 0;
                    chargeSprite.
                        enabled = true;
                }
                if (chargeSprite.
                        enabled) {
                    chargeSprite.setPosition(posX, posY -
                        10);

                    if (chargeSprite.
                            advanceFrame(true)) {
                        chargeSprite.
                            enabled = false;
                    }
                }
            } else if (chargeSprite.
                        getActionIndex() ==
                    3)
            {
                // Action 3 plays once, 12 above the hero, and then turns into the repeating action
                // 2 form.
                chargeSprite.setPosition(posX, posY -
                    12);

                if (chargeSprite.
                        advanceFrame(false)) {
                    chargeSprite.
                        enabled = false;
                    showCharge(2, 0);
                }
            } else {
                // Any other action plays action 4 once as an intro while chargeTimer is 0, then
                // loops action 0 once chargeTimer is 1, 18 above the hero.
                chargeSprite.setPosition(posX, posY -
                    18);


                if (chargeTimer ==
                    0) {
                    chargeSprite.changeAction(
                        4);

                    if (chargeSprite.
                            advanceFrame(false))
                        chargeTimer = 1;
                }
                if (chargeTimer ==
                    1) {
                    chargeSprite.changeAction(
                        0);

                    chargeSprite.advanceFrame(
                            true);
                }
            }
        }
        super.paint(g, x, y);
        if (live &&
            burstSprite != null)
        {
            if (burstSprite.enabled)
            {
                burstSprite.advanceFrame(
                        true);

                burstSprite.setPosition(posX, posY -
                    12);

                    burstSprite.paintAt(g, TileMap.viewX,
                        TileMap.viewY,
                    getOppositeDir() == 1);

            }
        }
        if (live &&
            chargeSprite != null && chargeSprite.enabled)
        {

            // The two images are loaded on first use, before the charge sprite is painted.
            if (spriteBank.images[86][0] ==
                null)
                spriteBank.loadImage(86);

            if (spriteBank.images[87][0] ==
                null)
                spriteBank.loadImage(87);

            chargeSprite.paintAt(g,
                    TileMap.viewX, TileMap.viewY,
                    getOppositeDir() == 1);

        }
    }
}
