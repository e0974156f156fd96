/*
 * Runs the hero selection scene: init builds sliding panels and a carousel of seven hero columns,
 * update and paint run each frame, and onTouch and onKey mostly set flags that update acts on.
 * Each hero's stats[28] value decides, through refreshHeroStates, which controls its column shows,
 * and buying, paid unlocks and selection either change or read it. Choosing a hero plays a zoom in
 * paint and records it in currentHero and GameScreen.instance.lastLevel. Leaving goes through
 * switchPending or unlockPending: update slides the panels out, waits for the animation, then
 * changes scene, and release saves currentHero, pendingHero and useCurrent under saveKey for the
 * next init. The static ItemCarousel.focusIndex names the centred column, which the touch, update
 * and paint code act on.
 */
package app.screen2;

import app.game.AchievementManager;
import app.game.GameScreen;
import app.battle.HeroStats;
import app.battle.MapObject;
import app.sound.SoundManager;
import app.store.SaveStream;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.TextTable;
import com.valvotia.particle.ParticleSystem;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ItemCarousel;
import com.valvotia.ui.ItemColumn;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RichText;
import com.valvotia.ui.RoundedSprite;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.TextLabel;
import wp.display.PaintCanvas;

import java.util.Enumeration;
import java.util.Vector;

public final class HeroSelectScreen implements Scene {
    public static byte STATE_INIT = 0;
    public static byte STATE_ACTIVE = 1;
    /**
     * A nonzero value sets the focused hero at the next init; 0 means no override, so hero 0
     * itself cannot be forced. release puts it back to 0.
     */
    public static int forcedHero = 0;
    public AnimatedSprite heroSprite;
    public AnimatedSprite subSprite;
    public AnimatedSprite bottomSprite;
    /**
     * Point the zoom of the chosen hero's badge is scaled around; focusHero sets it and paint
     * moves shotY up each frame until the zoom ends.
     */
    int shotX;
    int shotY;
    ParticleSystem effect;
    /**
     * Copy of GameScreen.dragging taken after each touch on the list; while it is true, the next
     * touch skips all tap handling on the centred column.
     */
    public boolean busy;
    public PagedPanel frameLayer;
    public PagedPanel heroLayer;
    public PagedPanel menuLayer;
    public PagedPanel effectLayer;
    public ItemCarousel heroList;
    public Button2 titleFrame;
    public Button2 attackIcon;
    public Button2 defenseIcon;
    public Button2 magicIcon;
    public Button2 armorIcon;
    public Button2 speedIcon;
    public ProgressBar attackStat;
    public ProgressBar defenseStat;
    public ProgressBar magicStat;
    public ProgressBar armorStat;
    public ProgressBar speedStat;
    public RichText nameLabel;
    public Button2 rightPanel;
    public Button2 headerFrame;

    public Button2 footerFrame;
    public TextLabel countText;
    public AnimatedSprite footerIcon;
    /**
     * Atlas rect 4,14; the hero panel's off-screen placements take their y, width and height from
     * it.
     */
    public Rect2 heroSlot;
    public Rect2 listSlot;

    public String[] heroNames = new String[7];
    /**
     * Key of the saved record; release writes three values under it in the same order init reads
     * them.
     */
    public String saveKey = "HeroSelecteID";
    /**
     * switchPending asks update to start the slide-out toward scene 124; switchDone then waits for
     * heroLayer to finish before the scene change.
     */
    public boolean switchPending = false;
    public boolean switchDone = false;
    public boolean unlockPending = false;
    public Vector pendingList = new Vector<>();
    /**
     * Frame rect 4,4 of the atlas; heroSlotClip is the area the unlock particle effect is confined
     * to in update.
     */
    public short[] heroSlotData = Atlas.getFrameRect(4, 4);
    public Rect2 heroSlotClip = new Rect2(heroSlotData);
    /**
     * labelState goes to PENDING when the centred hero differs from lastShownHero; update then
     * sets the name text once and marks it SHOWN, so setText does not run every frame.
     */
    public byte LABEL_PENDING = 1;
    public byte LABEL_SHOWN = 2;
    public byte LABEL_NONE = 0;
    public byte labelState = LABEL_NONE;
    public int lastShownHero = -1;
    /**
     * Hero chosen by focusHero, or -1 when none; most per-frame column work in update only runs
     * once it is set.
     */
    public int currentHero = -1;
    public boolean justUnlocked = false;
    /**
     * Hero whose unlock started the particle effect; it is cleared to -1 as soon as focus moves
     * away, so the effect is not shown again on return.
     */
    public int effectHero = -1;
    /**
     * Hero picked for the switch through rightPanel; saved by release and used by init as the
     * focus when useCurrent is false.
     */
    public int pendingHero = -1;
    public boolean useCurrent = true;
    /**
     * Growing step taken off shotY each frame (0, 10, 20, ...), so the zoom shrinks faster as it
     * goes.
     */
    int shotOffset = 0;
    /**
     * STATE_INIT here marks that the zoom has just ended; update then resets the select button and
     * returns to STATE_ACTIVE.
     */
    public byte phase = STATE_ACTIVE;
    public boolean shotActive = false;
    public boolean unlockDone = false;

    // stats[28] holds the hero's unlock state (0, 1 or 2)
    private void refreshHeroStates() {
        Enumeration enumeration = GameScreen.heroTable.keys();
        while (enumeration.hasMoreElements()) {
            int intValue = (Integer) enumeration.nextElement();
            HeroStats hero = (HeroStats) GameScreen.heroTable.get(intValue);
            if (hero.stats[28] == 1) {
                ((ItemColumn) heroList.items.get(intValue)).children[2].setFrame(intValue);
                ((ItemColumn) heroList.items.get(intValue)).children[3].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[5].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[10].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[6].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[7].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[8].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[9].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[11].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[12].setVisible(false);
                // Hero 6's star sprite starts hidden in init; states 1 and 2 show it, state 0
                // leaves it hidden.
                if (intValue == 6) {
                    ((ItemColumn) heroList.items.get(intValue)).children[2].setVisible(true);
                }
            } else if (hero.stats[28] == 0) {
                ((ItemColumn) heroList.items.get(intValue)).children[2].setFrame(intValue);
                ((ItemColumn) heroList.items.get(intValue)).children[3].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[5].setVisible(false);
                // Hero 0 never gets the paid unlock button; onTouch has no payment case for it
                // either.
                if (intValue != 0) {
                    ((ItemColumn) heroList.items.get(intValue)).children[10].setVisible(true);
                }
                ((ItemColumn) heroList.items.get(intValue)).children[6].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[7].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[8].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[9].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[11].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[12].setVisible(true);
            } else if (hero.stats[28] == 2) {
                ((ItemColumn) heroList.items.get(intValue)).children[2].setFrame(intValue);
                ((ItemColumn) heroList.items.get(intValue)).children[3].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[5].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[10].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[6].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[7].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[8].setVisible(true);
                ((ItemColumn) heroList.items.get(intValue)).children[9].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[11].setVisible(false);
                ((ItemColumn) heroList.items.get(intValue)).children[12].setVisible(false);
                if (intValue == 6) {
                    ((ItemColumn) heroList.items.get(intValue)).children[2].setVisible(true);
                }
            }
        }
    }

    public static void setForcedHero(int hero) {
        forcedHero = hero;
    }

    /**
     * Marks the centred column as chosen: pressed frame on its select button, child 1 shown,
     * currentHero set and the hero's voice played. The zoom starts at the badge (child 4) anchor
     * moved 70 down, so its first scale is (anchor + 70) / anchor; paint then shrinks it back to
     * the anchor.
     */
    private void focusHero() {
        ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[5].setFrame(1);
        ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[1].setVisible(true);
        currentHero = ItemCarousel.focusIndex;
        // init reads this back as currentHero.
        GameScreen.instance.lastLevel = currentHero;
        // each hero has its own sound id, counted from 5082
        int soundId = ItemCarousel.focusIndex + 5082;
        GameScreen.audio.play(soundId);
        shotX = ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].bounds.getAnchorPosition(((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].layoutMode)[0];
        shotY = ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].bounds.getAnchorPosition(((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].layoutMode)[1] + 70;
        shotOffset = 0;
        shotActive = true;
    }

    /**
     * Counts columns showing neither the buy button (6) nor the paid unlock button (10), which
     * covers owned heroes; a locked hero 0 shows neither, so it is counted as well. It reads
     * visibility, so call it only after refreshHeroStates has run.
     */
    private int countUnlockedHeroes() {
        Enumeration enumeration = heroList.items.elements();
        int count = 0;
        while (enumeration.hasMoreElements()) {
            ItemColumn column = (ItemColumn) enumeration.nextElement();
            if (!column.children[6].visible && !column.children[10].visible) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final void onKey(int keyCode, byte action) {
        // Only this key code and action, while the game is not frozen, start the same exit to the
        // hub as the header button; the slide-out itself runs in update.
        if (keyCode == 32768 && action == 6 && !GameScreen.frozen) {
            unlockPending = true;
        }
    }

    @Override
    public final void onTouch(int x, int y, byte action) {
        // The carousel sees each touch first; taps on a column's controls are then checked only
        // for the centred column.
        if (heroList.contains(x, y, action)) {
            if (!busy && action == 1) {
                // The three branches are tried by visibility in order: select button, buy button,
                // paid unlock button.
                if (((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[5].visible) {
                    // Selecting is refused while the badge is visible, that is, for the hero
                    // already chosen.
                    if (((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[5].contains(x, y, action) && action == 1 && !((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].visible) {
                        focusHero();
                    }
                } else if (((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[6].visible) {
                    if (((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[6].contains(x, y, action) && action == 1) {
                        int gold = GameScreen.instance.getGold();
                        // Buying needs gold at least the price in stats[35], a nonzero price, and
                        // state 2. Example: gold 500 and price 300 leave 200, which goes to the
                        // gold store and the gold label.
                        if (gold >= ((HeroStats) GameScreen.heroTable.get(ItemCarousel.focusIndex)).stats[35] && ((HeroStats) GameScreen.heroTable.get(Integer.valueOf(ItemCarousel.focusIndex))).stats[35] != 0 && ((HeroStats) GameScreen.heroTable.get(Integer.valueOf(ItemCarousel.focusIndex))).stats[28] == 2) {
                            HeroStats hero = (HeroStats) GameScreen.heroTable.get(ItemCarousel.focusIndex);
                            hero.stats[28] = 1;
                            hero.addScore(hero.getStat(39));
                            int remaining = gold - ((HeroStats) GameScreen.heroTable.get(ItemCarousel.focusIndex)).stats[35];
                            GameScreen.instance.setGold(remaining);
                            countText.text = Integer.toString(remaining);
                            justUnlocked = true;
                            ((HeroStats) GameScreen.heroTable.get(ItemCarousel.focusIndex)).stats[28] = 1;
                            // effectHero together with justUnlocked makes update create the unlock
                            // particle effect over this hero.
                            effectHero = ItemCarousel.focusIndex;
                            // refreshHeroStates must come before countUnlockedHeroes, which counts
                            // from the visibility it sets.
                            refreshHeroStates();
                            GameScreen.logMessage("恭喜你获得英雄" + TextTable.heroNames[ItemCarousel.focusIndex][0]);
                            AchievementManager.setCounter(AchievementManager.INDEX_9, countUnlockedHeroes());
                            // A freshly bought hero is chosen at once, with the zoom, unless its
                            // badge already shows.
                            if (!((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].visible) {
                                focusHero();
                            }
                        } else {
                            // Not enough gold or not in a buyable state: the confirm prompt opens
                            // and the gold panel shakes.
                            GameScreen.instance.showBuyConfirm();
                            menuLayer.shake(6, 10, 0);
                        }
                    }
                } else if (((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[10].visible && ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[10].contains(x, y, action)) {
                    // Paid unlocks are refused until SettingsStore.values[0] reaches 3.
                    if (SettingsStore.values[0] < 3) {
                        GameScreen.logMessage("教学未完成！！！");
                    } else if (ItemCarousel.focusIndex == 1) {
                        // Hero 1 opens scene 126 instead of a payment request; heroes 2 to 6 send
                        // request codes 7, 6, 8, 9 and 10. update unlocks the centred hero
                        // whenever GameScreen.itemsBought is set.
                        GameScreen.selectIndex(126);
                    } else if (ItemCarousel.focusIndex == 2) {
                        GameScreen.payRequest.request((byte) 7);
                    } else if (ItemCarousel.focusIndex == 3) {
                        GameScreen.payRequest.request((byte) 6);
                    } else if (ItemCarousel.focusIndex == 4) {
                        GameScreen.payRequest.request((byte) 8);
                    } else if (ItemCarousel.focusIndex == 5) {
                        GameScreen.payRequest.request((byte) 9);
                    } else if (ItemCarousel.focusIndex == 6) {
                        GameScreen.payRequest.request((byte) 10);
                    }
                }
            }
            busy = GameScreen.dragging;
        }
        // The header button exits to the hub through the unlock path in update.
        if (headerFrame.contains(x, y, action) && action == 1) {
            unlockPending = true;
        }
        if (rightPanel.contains(x, y, action) && action == 1) {
            // Switching needs the hero out of the buy state and stats[28] equal to 1. pendingHero
            // is the value release stores.
            if (!((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[6].visible) {
                if (((HeroStats) GameScreen.heroTable.get(Integer.valueOf(ItemCarousel.focusIndex))).stats[28] == 1) {
                    pendingHero = ItemCarousel.focusIndex;
                    switchPending = true;
                    // EquipScreen.heroIndex is set here, before update changes scene.
                    EquipScreen.heroIndex = ItemCarousel.focusIndex;
                } else {
                    GameScreen.logMessage("未解锁英雄");
                }
            } else {
                GameScreen.logMessage("未购买英雄");
            }
        }
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        // Clears the whole 800 by 480 screen, then draws back to front: title, frame panel, hero
        // panel, list, zoom, gold panel, header panel, particles, and the countdown overlay last.
        canvas.setColor(0);
        canvas.fillRect(0, 0, 800, 480);
        titleFrame.draw(canvas);
        frameLayer.draw(canvas);
        heroLayer.draw(canvas);
        heroList.draw(canvas);
        if (shotActive) {
            // The zoom reuses the centred column's badge (child 4), made visible at the start so
            // it stays as the chosen marker afterwards.
            Sprite heroSprite = ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4];
            // The float cast keeps the ratio from being cut to a whole number. Example: with the
            // anchor at y 200 and shotY starting at 270, the frames draw at 1.35, 1.35, 1.30, 1.20
            // and 1.05, and the zoom stops once shotY has fallen to 170.
            float scale = (float) shotY / heroSprite.bounds.getAnchorPosition(heroSprite.layoutMode)[1];
            if (!heroSprite.visible) {
                heroSprite.setVisible(true);
            }
            // Either test ends the zoom once shotY reaches the anchor; the scale matrix only
            // applies between scaleCanvas and resetMatrix.
            if (shotY > heroSprite.bounds.getAnchorPosition(heroSprite.layoutMode)[1] && scale > 1.0) {
                canvas.scaleCanvas(scale, scale, shotX, shotY);
                heroSprite.texture.setPosition(shotX, shotY);
                heroSprite.draw(canvas);
                canvas.resetMatrix();
                shotY -= shotOffset;
                shotOffset += 10;
            } else {
                // End of the zoom: seal sound, screen shake, and phase STATE_INIT so update hides
                // the select button on the next frame.
                phase = STATE_INIT;
                GameScreen.audio.play(SoundManager.sealSoundId);
                GameScreen.instance.shake(5, 6, 6);
                shotActive = false;
            }
        }
        menuLayer.draw(canvas);
        effectLayer.draw(canvas);
        if (effect != null) {
            effect.renderWithTouch(canvas);
        }
        if (GameScreen.instance.showCountdown) {
            canvas.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
    }

    @Override
    public final void update() {
        // A finished paid unlock is applied to whichever hero is centred when the flag is seen,
        // saved, and the flag cleared; the rest of update waits until the next frame.
        if (GameScreen.itemsBought) {
            justUnlocked = true;
            HeroStats hero = (HeroStats) GameScreen.heroTable.get(ItemCarousel.focusIndex);
            hero.stats[28] = 1;
            hero.addScore(hero.getStat(39));
            effectHero = ItemCarousel.focusIndex;
            refreshHeroStates();
            GameScreen.logMessage("恭喜你获得英雄" + TextTable.heroNames[ItemCarousel.focusIndex][0]);
            GameScreen.instance.saveState();
            GameScreen.itemsBought = false;
        } else {
            // Runs on the first update after the zoom ends.
            if (phase == STATE_INIT) {
                ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[5].setFrame(0);
                ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[5].setVisible(false);
                phase = STATE_ACTIVE;
            }
            if (switchPending) {
                // Each layer keeps its old bounds in rect, then gets off-screen bounds: the menu
                // moves left by its own width, the hero panel goes to minus the sprite width, and
                // the frame goes to x 800. rect is then passed to animateTo with speed 6, and the
                // scene change waits for isDone below.
                Rect2 rect = new Rect2(0, 0, 0, 0);
                rect.set(menuLayer.bounds);
                menuLayer.bounds.setBounds(menuLayer.bounds.getX() - menuLayer.bounds.getWidth(), menuLayer.bounds.getY(), menuLayer.bounds.getWidth(), menuLayer.bounds.getHeight());
                menuLayer.animateTo(rect, 6);
                rect.set(heroLayer.bounds);
                heroLayer.bounds.setBounds(-heroSprite.bounds.getWidth(), heroSlot.getY(), heroSlot.getWidth(), heroSlot.getHeight());
                heroLayer.animateTo(rect, 6);
                rect.set(frameLayer.bounds);
                frameLayer.bounds.setBounds(800, frameLayer.bounds.getY(), frameLayer.bounds.getWidth(), frameLayer.bounds.getHeight());
                frameLayer.animateTo(rect, 6);
                switchPending = false;
                switchDone = true;
            }
            // With useCurrent false, the next init selects pendingHero instead of currentHero,
            // and release skips the main menu music.
            if (switchDone && heroLayer.isDone()) {
                switchDone = false;
                useCurrent = false;
                GameScreen.selectIndex(124);
            }
            // Same slide as the switch path plus the header panel moved above the screen by its
            // own height; the hub change waits on menuLayer instead of heroLayer.
            if (unlockPending) {
                Rect2 rect = new Rect2(0, 0, 0, 0);
                rect.set(menuLayer.bounds);
                menuLayer.bounds.setBounds(menuLayer.bounds.getX() - menuLayer.bounds.getWidth(), menuLayer.bounds.getY(), menuLayer.bounds.getWidth(), menuLayer.bounds.getHeight());
                menuLayer.animateTo(rect, 6);
                rect.set(effectLayer.bounds);
                effectLayer.bounds.setBounds(effectLayer.bounds.getX(), -effectLayer.bounds.getHeight(), effectLayer.bounds.getWidth(), effectLayer.bounds.getHeight());
                effectLayer.animateTo(rect, 6);
                rect.set(heroLayer.bounds);
                heroLayer.bounds.setBounds(-heroSprite.bounds.getWidth(), heroSlot.getY(), heroSlot.getWidth(), heroSlot.getHeight());
                heroLayer.animateTo(rect, 6);
                rect.set(frameLayer.bounds);
                frameLayer.bounds.setBounds(800, frameLayer.bounds.getY(), frameLayer.bounds.getWidth(), frameLayer.bounds.getHeight());
                frameLayer.animateTo(rect, 6);
                unlockPending = false;
                unlockDone = true;
            }
            // useCurrent true makes the next init focus currentHero and makes release play the
            // main menu music.
            if (unlockDone && menuLayer.isDone()) {
                unlockDone = false;
                useCurrent = true;
                GameScreen.selectIndex(GameScreen.SCENE_HUB);
            }
            // A new particle system is made for each unlock and starts hidden; it is shown below
            // only while its hero is centred.
            if (justUnlocked) {
                effect = new ParticleSystem("30");
                effect.setVisible(false);
                justUnlocked = false;
            }
            // Moving focus off the unlocked hero drops effectHero to -1, so the effect does not
            // come back when scrolling back.
            if (effectHero == ItemCarousel.focusIndex && currentHero != -1) {
                if (effect != null) {
                    effect.setVisible(true);
                    effect.createRect.set(heroSlotClip);
                    effect.update();
                }
            } else {
                if (effect != null) {
                    effect.setVisible(false);
                }
                effectHero = -1;
            }
            // Runs only after a hero has been chosen. Each other owned column gets its select
            // button back and loses the chosen markers (children 1 and 4) and children 7 and 9, so
            // one hero stays marked.
            if (currentHero != -1) {
                Enumeration enumeration = heroList.items.elements();
                while (enumeration.hasMoreElements()) {
                    ItemColumn column = (ItemColumn) enumeration.nextElement();
                    int columnIndex = heroList.items.indexOf(column);
                    if (columnIndex != currentHero && !column.children[6].visible && !column.children[10].visible) {
                        column.children[5].setVisible(true);
                        column.children[4].setVisible(false);
                        column.children[1].setVisible(false);
                        column.children[7].setVisible(false);
                        column.children[9].setVisible(false);
                    }
                    // Once the centred hero shows its badge, its select, buy and unlock buttons
                    // are hidden; this check does not depend on the loop column.
                    if (((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[4].visible) {
                        ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[5].setVisible(false);
                        ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[6].setVisible(false);
                        ((ItemColumn) heroList.items.get(ItemCarousel.focusIndex)).children[10].setVisible(false);
                    }
                    // The centred column's row sprite takes frame 1, the others frame 0. Its bars
                    // are retargeted each frame straight from the table, without the 0-to-5
                    // default used in init.
                    if (columnIndex == ItemCarousel.focusIndex) {
                        column.children[0].setFrame(1);
                        if (lastShownHero == -1 || lastShownHero != ItemCarousel.focusIndex) {
                            labelState = LABEL_PENDING;
                        }
                        attackStat.setTarget(TextTable.heroAttributes[ItemCarousel.focusIndex][1]);
                        defenseStat.setTarget(TextTable.heroAttributes[ItemCarousel.focusIndex][4]);
                        magicStat.setTarget(TextTable.heroAttributes[ItemCarousel.focusIndex][8]);
                        armorStat.setTarget(TextTable.heroAttributes[ItemCarousel.focusIndex][5]);
                        // Speed is scaled by 10, the same as its initial bar value in init.
                        speedStat.setTarget(TextTable.heroAttributes[ItemCarousel.focusIndex][0] * 10);
                    } else {
                        column.children[0].setFrame(0);
                    }
                }
            }
            if (labelState == LABEL_PENDING) {
                nameLabel.setText(heroNames[ItemCarousel.focusIndex]);
                lastShownHero = ItemCarousel.focusIndex;
                labelState = LABEL_SHOWN;
            }
        }
    }

    @Override
    public final void release() {
        // Nothing is saved until a hero has been chosen. The writes must keep the order init reads
        // them: currentHero, pendingHero, useCurrent.
        if (currentHero != -1) {
            SaveStream stream = SaveStream.getInstance();
            stream.beginWrite(saveKey);
            stream.writeInt(currentHero);
            stream.writeInt(pendingHero);
            stream.writeBoolean(useCurrent);
            stream.endWrite();
        }
        heroList.release();
        frameLayer.release();
        heroLayer.release();
        headerFrame.release();
        // Main menu music plays only on the hub exit; the switch path has set useCurrent to false.
        if (useCurrent) {
            GameScreen.audio.play((int) SoundManager.mainMenuMusicId);
        }
        pendingList.clear();
        // Clearing the override makes it apply to one visit only.
        forcedHero = 0;
        GameScreen.audio.unloadChampionSounds();
    }

    @Override
    public final void init() {
        SaveStream stream = SaveStream.getInstance();
        // Without a saved record, pendingHero and useCurrent keep their current values.
        if (SaveStream.fileExists(saveKey)) {
            stream.beginRead(saveKey);
            currentHero = stream.readInt();
            pendingHero = stream.readInt();
            useCurrent = stream.readBoolean();
            stream.closeRead();
        }
        // currentHero then takes GameScreen.instance.lastLevel whatever the file held; only
        // pendingHero and useCurrent come from the file.
        currentHero = GameScreen.instance.lastLevel;
        headerFrame = new Button2(4, 20);
        headerFrame.pressSoundId = SoundManager.buttonSoundId;
        effectLayer = new PagedPanel(headerFrame.bounds);
        effectLayer.addChild(headerFrame);
        // Each panel is built at its atlas position and given a speed-6 slide toward an off-screen
        // position: header above the screen, gold panel left by its own width, hero panel left by
        // the sprite width, frame panel at x 800.
        effectLayer.animateTo(effectLayer.bounds.getX(), -effectLayer.bounds.getHeight(), effectLayer.bounds.getWidth(), effectLayer.bounds.getHeight(), 6);
        footerFrame = new Button2(4, 31);
        footerIcon = new AnimatedSprite(4, 32);
        // The gold text is read once here; the buy path in onTouch rewrites it after spending.
        countText = new TextLabel(4, 34, GameScreen.instance.font, Integer.toString(GameScreen.instance.getGold()), 0);
        menuLayer = new PagedPanel(footerFrame.bounds);
        menuLayer.addChild(footerFrame);
        menuLayer.addChild(footerIcon);
        menuLayer.addChild(countText);
        menuLayer.animateTo(menuLayer.bounds.getX() - menuLayer.bounds.getWidth(), menuLayer.bounds.getY(), menuLayer.bounds.getWidth(), menuLayer.bounds.getHeight(), 6);
        // Names shown by nameLabel come from entry 1 of each of the seven heroes' description
        // rows.
        for (int idx = 0; idx < 7; idx++) {
            heroNames[idx] = TextTable.heroDescriptions[idx][1];
        }
        // Built only when missing, so a reused screen keeps its existing label.
        if (nameLabel == null) {
            nameLabel = new RichText(4, 30);
            nameLabel.scrollOffset = 0;
            nameLabel.setPalette(0xFFFFFF);
            nameLabel.setMaxWidth(250);
            nameLabel.startDrag();
            nameLabel.setText(heroNames[ItemCarousel.focusIndex]);
            nameLabel.setTextStyle();
            nameLabel.clearTextColor();
        }
        short[] slotBuf = Atlas.getFrameRect(4, 14);
        heroSlot = new Rect2(slotBuf);
        titleFrame = new Button2(4, 1);
        attackIcon = new Button2(4, 15);
        // The bars start from hero 0's values, with 0 shown as 5, and update retargets them to the
        // centred hero once one is chosen. Maxima are 100 for attack, 1000 for defence, 100 for
        // magic, 150 for armour and 100 for speed.
        short atkLevel = TextTable.heroAttributes[0][1];
        short atkRank = atkLevel == 0 ? (short) 5 : atkLevel;
        attackStat = new ProgressBar(4, 23, atkRank, 100, "gongji");
        defenseIcon = new Button2(4, 16);
        short defLevel = TextTable.heroAttributes[0][4];
        short defRank = defLevel == 0 ? (short) 5 : defLevel;
        defenseStat = new ProgressBar(4, 27, defRank, 1000, "fangyu");
        magicIcon = new Button2(4, 17);
        short magLevel = TextTable.heroAttributes[0][8];
        short magRank = magLevel == 0 ? (short) 5 : magLevel;
        magicStat = new ProgressBar(4, 26, magRank, 100, "fashu");
        armorIcon = new Button2(4, 18);
        short armLevel = TextTable.heroAttributes[0][5];
        short armRank = armLevel == 0 ? (short) 5 : armLevel;
        armorStat = new ProgressBar(4, 25, armRank, 150, "fangwei");
        speedIcon = new Button2(4, 19);
        short spdLevel = TextTable.heroAttributes[0][0];
        short spdRank = spdLevel == 0 ? (short) 5 : spdLevel;
        // Speed is kept ten times smaller than its bar: a value of 7 starts the bar at 70 of 100.
        speedStat = new ProgressBar(4, 24, spdRank * 10, 100, "yidong");
        heroSprite = new AnimatedSprite(4, 14);
        subSprite = new AnimatedSprite(4, 30);
        heroLayer = new PagedPanel(heroSprite.bounds);
        heroLayer.addChild(heroSprite);
        heroLayer.addChild(subSprite);
        heroLayer.addChild(attackIcon);
        heroLayer.addChild(attackStat);
        heroLayer.addChild(defenseIcon);
        heroLayer.addChild(defenseStat);
        heroLayer.addChild(magicIcon);
        heroLayer.addChild(magicStat);
        heroLayer.addChild(armorIcon);
        heroLayer.addChild(armorStat);
        heroLayer.addChild(speedIcon);
        heroLayer.addChild(speedStat);
        heroLayer.addChild(nameLabel);
        heroLayer.animateTo(-heroSprite.bounds.getWidth(), heroSlot.getY(), heroSlot.getWidth(), heroSlot.getHeight(), 6);
        rightPanel = new Button2(4, 21);
        rightPanel.pressSoundId = SoundManager.buttonSoundId;
        bottomSprite = new AnimatedSprite(4, 28);
        frameLayer = new PagedPanel(rightPanel.bounds);
        frameLayer.addChild(rightPanel);
        frameLayer.addChild(bottomSprite);
        frameLayer.animateTo(800, frameLayer.bounds.getY(), frameLayer.bounds.getWidth(), frameLayer.bounds.getHeight(), 6);
        short[] listBuf = Atlas.getFrameRect(4, 6);
        listSlot = new Rect2(listBuf);
        // The carousel gets half the list slot width and currentHero as its starting item.
        heroList = new ItemCarousel(4, 13, listSlot.getWidth() / 2, currentHero);
        int nextIndex = 0;
        // Builds one column per hero 0 to 6; heroTable must hold an entry for each, since stats
        // are read by slot.
        for (int slot = 0; slot < 7; slot++) {
            ItemColumn column = heroList.addItem();
            AnimatedSprite rowSprite = new AnimatedSprite(4, 9);
            rowSprite.setFrame2(1);
            rowSprite.setLoopMode(0);
            AnimatedSprite lockSprite = new AnimatedSprite(4, 4);
            lockSprite.setVisible(false);
            AnimatedSprite indexSprite = new AnimatedSprite(4, 29);
            indexSprite.setFrame2(1);
            indexSprite.setLoopMode(slot);
            indexSprite.setVisible(false);
            Button2 badge = new Button2(4, 7);
            badge.setVisible(false);
            AnimatedSprite starSprite = new AnimatedSprite(4, 10);
            starSprite.setFrame2(1);
            // nextIndex counts up with slot, so the star and index sprites both take the hero
            // index.
            starSprite.setLoopMode(nextIndex);
            AnimatedSprite cornerSprite = new AnimatedSprite(4, 13);
            cornerSprite.pressSoundId = SoundManager.buttonSoundId;
            cornerSprite.setFrame2(1);
            cornerSprite.setLoopMode(0);
            cornerSprite.setVisible(false);
            AnimatedSprite glowSprite = new AnimatedSprite(4, 2);
            glowSprite.pressSoundId = SoundManager.buttonSoundId;
            glowSprite.setFrame2(1);
            glowSprite.setLoopMode(0);
            glowSprite.setVisible(false);
            AnimatedSprite shadowSprite = new AnimatedSprite(4, 3);
            shadowSprite.pressSoundId = SoundManager.buttonSoundId;
            shadowSprite.setFrame2(1);
            shadowSprite.setLoopMode(0);
            shadowSprite.setVisible(true);
            AnimatedSprite hintSprite = new AnimatedSprite(4, 22);
            AnimatedSprite flagSprite = new AnimatedSprite(4, 11);
            flagSprite.setFrame2(1);
            flagSprite.setLoopMode(0);
            // Hero 6 gets the other flag mode and starts with its star hidden.
            if (slot == 6) {
                flagSprite.setLoopMode(1);
                starSprite.setVisible(false);
            }
            RoundedSprite highlight = new RoundedSprite(4, 10, -1726480127);
            highlight.shape = 0;
            highlight.setCorners(50, 100);
            // Shows the gold price stats[35] if nonzero, else stats[36], else 0. Example: price 0
            // and stats[36] 50 show "50".
            int count = ((HeroStats) GameScreen.heroTable.get(Integer.valueOf(slot))).stats[35] != 0 ? ((HeroStats) GameScreen.heroTable.get(Integer.valueOf(slot))).stats[35] : ((HeroStats) GameScreen.heroTable.get(Integer.valueOf(slot))).stats[36] != 0 ? ((HeroStats) GameScreen.heroTable.get(Integer.valueOf(slot))).stats[36] : 0;
            TextLabel countLabel = new TextLabel(4, 12, GameScreen.instance.font, Integer.toString(count), 0);
            AnimatedSprite bubbleSprite = new AnimatedSprite(4, 35);
            TextLabel penaltyText = new TextLabel(4, 36, GameScreen.instance.font, 0);
            int maxHp = ((HeroStats) GameScreen.heroTable.get(slot)).stats[40];
            // Text is the value of MapObject.readAnimVelocity() over stats[40], for example
            // "12/30".
            penaltyText.text = (int) MapObject.readAnimVelocity() + "/" + maxHp;
            // A locked hero with a gold price can be bought once the stars reach its 星级解锁 (stats[40]).
            if (((HeroStats) GameScreen.heroTable.get(slot)).stats[28] == 0 && ((HeroStats) GameScreen.heroTable.get(slot)).stats[35] != 0 && MapObject.readAnimVelocity() >= maxHp) {
                ((HeroStats) GameScreen.heroTable.get(slot)).setState(2);
            }
            nextIndex++;
            // Child order fixes the indices used throughout: 0 rowSprite, 1 lockSprite, 2
            // starSprite, 3 indexSprite, 4 badge, 5 cornerSprite (select button), 6 glowSprite
            // (buy button), 7 countLabel (price), 8 hintSprite, 9 flagSprite, 10 shadowSprite
            // (paid unlock button), 11 bubbleSprite, 12 penaltyText.
            column.addChild(rowSprite);
            column.addChild(lockSprite);
            column.addChild(starSprite);
            column.addChild(indexSprite);
            column.addChild(badge);
            column.addChild(cornerSprite);
            column.addChild(glowSprite);
            column.addChild(countLabel);
            column.addChild(hintSprite);
            column.addChild(flagSprite);
            column.addChild(shadowSprite);
            column.addChild(bubbleSprite);
            column.addChild(penaltyText);
        }
        // useCurrent chooses between the last chosen hero and the one picked for the switch; a
        // nonzero forcedHero overrides both, and recenter runs only when one of them set the
        // focus.
        if (currentHero != -1) {
            if (useCurrent) {
                ItemCarousel.focusIndex = currentHero;
            } else {
                ItemCarousel.focusIndex = pendingHero;
            }
        }
        if (forcedHero != 0) {
            ItemCarousel.focusIndex = forcedHero;
        }
        if (currentHero != -1 || forcedHero != 0) {
            heroList.recenter();
        }
        // The chosen hero starts marked, with lock and badge shown and no select button, without
        // replaying the zoom.
        if (currentHero != -1) {
            ((ItemColumn) heroList.items.get(currentHero)).children[1].setVisible(true);
            ((ItemColumn) heroList.items.get(currentHero)).children[4].setVisible(true);
            ((ItemColumn) heroList.items.get(currentHero)).children[5].setVisible(false);
        }
        // Selection music plays on entry; release plays the main menu music only when returning to
        // the hub.
        GameScreen.audio.play((int) SoundManager.xuanrenMusicId);
        // The voices that release() unloads are loaded again for this visit.
        GameScreen.audio.loadChampionSounds();
        GameScreen.audio.enableEffects();
        // Runs last so the columns match the states, including any heroes just moved to state 2
        // above.
        refreshHeroStates();
    }
}
