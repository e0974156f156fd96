/*
 * Runs the hero equipment screen: init builds the stat panel, six equip slots, header, bag grid
 * and sell zone, then fills them through refreshStats. onTouch routes each touch to the exchange
 * popup while popupGroup is non-null, otherwise to tooltip buttons, drags and drops. Drags come
 * from bag cells (MODE_EQUIP) or from slots (MODE_DRAG) and end in equipFromBag, a slot move or
 * swap, or unequipSelected. selectedSlot, selectedIndex and pendingSlotIndex are set by touches
 * and read later by those actions and by update. update finishes slot purchases signalled through
 * GameScreen.rewardShown, closes the popup on wantsExit, runs the exit animation on pendingExit
 * and switches scene when it ends. init must run before onTouch, paint or update, because all
 * three dereference views that init creates.
 */
package app.screen2;

import app.game.GameScreen;
import app.game.MathUtil;
import app.game.AchievementManager;
import app.battle.HeroStats;
import app.sound.SoundManager;
import com.valvotia.font.SpriteFont;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.DialogHelper;
import com.valvotia.ui.ListEntry;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar2;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RichText;
import com.valvotia.ui.RoundedSprite;
import com.valvotia.ui.ScrollList;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.UnitView;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

import java.util.Vector;

public final class EquipScreen implements Scene {
    /**
     * Index into GameScreen.heroTable for the hero being equipped. In practice mode init
     * overwrites it with the template's stats[26]. It is also passed as the loop mode of levelIcon
     * and rankIcon.
     */
    public static int       heroIndex      = 0;
    /**
     * Set true by init and false by release.
     */
    public static boolean   active         = false;
    /**
     * Chooses where hero data comes from (the practice template or heroTable), how the header is
     * placed, and which scene update switches to after the exit animation. release clears it after
     * calling endPractice.
     */
    public static boolean   practiceMode   = false;
    // Panels & groups
    PagedPanel        statPanel;       // left stat panel
    PagedPanel        slotGroup;       // 6 equip slots
    Button2           closeButton;     // close/back button
    PagedPanel        headerGroup;
    AnimatedSprite    titleIcon;
    AnimatedSprite    levelIcon;
    AnimatedSprite    rankIcon;

    // Bag list (right side)
    ScrollList         bagList;
    ProgressBar2       bagScrollbar;
    AnimatedSprite     bagFrame;
    
    /**
     * A drag is in progress while this view holds a non-null card. Its group records the source,
     * MODE_EQUIP for a bag cell and MODE_DRAG for an equip slot, and a drop (action 1) clears the
     * card again.
     */
    UnitView           dragItem;        // currently dragged item
    /**
     * Written by taps and drag starts on bag cells and slots. equipFromBag takes its item from
     * here, and unequipSelected sells this view's card.
     */
    UnitView           selectedSlot;    // slot or bag cell the current action refers to
    /**
     * Slot index paired with selectedSlot when a slot was touched; unequipSelected and the
     * slot-to-slot move clear hero.gems at this index.
     */
    int                selectedIndex;
    RichText           tooltip;
    TextLabel         maxDamageText;
    TextLabel         minDamageText;
    TextLabel         armorText;
    TextLabel         dodgeText;
    TextLabel         hitText;
    TextLabel         critText;
    com.valvotia.particle.ParticleSystem sparkEffect;
    /**
     * Stays null until the popup is first built; after that update rewrites it with getGold on
     * every frame.
     */
    public TextLabel  countLabel;       // diamond count in the exchange popup

    // Honor point exchange popup
    public PagedPanel popupGroup;
    RenderTarget digitImage;
    SpriteFont   digitFont;
    public Button2      prevPageButton;
    public Button2      tutorialButton;
    public Button2      backButton;
    public ScrollList   pageList;
    public ProgressBar2 pageScrollbar;
    /**
     * Filled by buildGemRows, which adds five TileCell rows per build, and emptied in update when
     * the popup closes, so each opening starts with a fresh set.
     */
    public Vector gemRows = new Vector();       // TileCell rows of the exchange popup
    /**
     * Incremented once per paint; modulo 360 it gives equipFrame its rotation in degrees.
     */
    int         frameCounter   = 0;

    // Highlight column rising over the slot under the dragged item
    int         shakeAmount    = 0;

    /**
     * Slot the column is drawn over. It keeps its last value after isHolding clears, so the
     * shrinking column stays over the same slot.
     */
    int         holdSlotIndex  = 0;
    boolean     isHolding      = false;
    int[]       shakeColors    = {0xffffbd00, 0x00ffbd00};

    // Item ids along the upgrade chain of the item being bought
    Vector      chainIds       = new Vector();
    /**
     * Set by equipFromBag when the only free slots are locked. Both callers check it, clear it and
     * open the unlock tooltip for pendingSlotIndex.
     */
    public boolean  needUnlockSlot = false;
    /**
     * -1 until a locked slot is involved. showUnlockTooltip and equipFromBag set it; the buyroom
     * tag needs it to be at least 0, and update clears stats[pendingSlotIndex + 29] when a
     * purchase completes.
     */
    public int      pendingSlotIndex = -1;
    /**
     * Asks update to close the popup. update clears it only while the popup exists, and onKey and
     * the close button set it together with pendingExit.
     */
    boolean     wantsExit      = false;
    boolean     dirty          = false;

    // Hero's two type-2 items shown over the header
    public UnitView              leftSlot;
    public UnitView              rightSlot;
    public PagedPanel leftSlotGroup;
    public PagedPanel rightSlotGroup;

    /**
     * Hero whose lock stats decide whether a touched slot is locked, and whose lock stat update
     * clears after a slot purchase.
     */
    HeroStats           heroData;       // current hero's stat data

    // Stat value fonts
    RenderTarget       numberImage;
    SpriteFont         numberFont;
    public AnimatedSprite         selectFrame;
    public AnimatedSprite         panelFrame;
    public AnimatedSprite         listFrame;
    
    // Sell drop zone
    PagedPanel bagGroup;       // container for drop zone + backdrop
    RoundedSprite      bagCursor;
    AnimatedSprite     bagBackdrop;
    
    // Main UI panels
    AnimatedSprite     equipFrame;
    AnimatedSprite     heartFrame;
    AnimatedSprite     weaponFrame;
    AnimatedSprite     armorFrame;
    AnimatedSprite     modelFrame;

    RoundedSprite      heroCursor;

    // Main panel group
    PagedPanel mainGroup;
    
    // Honor points display
    Button2            rightPanelBg;
    TextLabel          levelText;
    Button2            rightPanelButton;
    PagedPanel levelGroup;
    
    AnimatedSprite    heroFrame;
    RoundedSprite     heroPortraitCursor;
    
    // Decorations of the slot panel
    AnimatedSprite     slotBg;
    AnimatedSprite     weaponIcon;
    AnimatedSprite     armorIcon;
    AnimatedSprite     ringIcon;
    AnimatedSprite     amuletIcon;
    AnimatedSprite     bootsIcon;
    AnimatedSprite     gloveIcon;

    // Equipment slots
    UnitView[]         slots;
    /**
     * One lock frame per slot. refreshStats shows frame i only while stats[29 + i] is positive.
     */
    AnimatedSprite[]   slotFrames;

    // Flags
    public boolean          introDone  = false;
    /**
     * Exit request. update starts playIntroAnimation once the popup is gone or in state 1, then
     * clears this flag so the animation starts just once.
     */
    public boolean           pendingExit   = false;

    // Drag item modes
    int                MODE_BAG       = 100;
    int                MODE_EQUIP     = 200;
    int                MODE_DRAG      = 300;

    // Stat value labels
    TextLabel       blockText;
    TextLabel         speedText;
    TextLabel         penaltyText;
    TextLabel     plusAttackLabel;
    TextLabel     plusDefenseLabel;
    TextLabel     plusHpLabel;
    TextLabel     plusMagicLabel;
    TextLabel     plusSpeedLabel;
    TextLabel     plusCritLabel;
    TextLabel     plusDodgeLabel;
    TextLabel     plusCritDmgLabel;
    TextLabel     minusSpeedLabel;

    // Frames behind leftSlot / rightSlot
    public AnimatedSprite leftSlotFrame;
    public AnimatedSprite rightSlotFrame;

    // Show tooltip to unlock new equip slot
    private void showUnlockTooltip(int slotIndex, int x, int y) {
        // The slot number shown counts from 1, so slotIndex 2 shows 3. The markup segments ending
        // in cancel and buyroom carry the same words onTouch compares against the tags of touched
        // tooltip children.
        String tip = "\u89e3\u9501\u88c5\u5907\u680f" + (slotIndex + 1) + "#0,5,16,2,cancel#";
        tip += "|-|";
        tip += "|#0,5,64,2,buyroom#";
        tooltip.setTextAt(tip, x, y, null);
        // Stored so that the buyroom button, and the purchase completion handled in update, know
        // which slot to unlock.
        pendingSlotIndex = slotIndex;
    }

    // Display bonus stat labels for current item
    private void showBonusLabels(Item item) {
        // Null is passed every time the tooltip is hidden, so all nine preview labels are blanked
        // together.
        if (item == null) {
            plusAttackLabel.text     = "";
            plusDefenseLabel.text    = "";
            plusHpLabel.text         = "";
            plusMagicLabel.text      = "";
            plusSpeedLabel.text      = "";
            plusCritLabel.text       = "";
            plusDodgeLabel.text      = "";
            plusCritDmgLabel.text    = "";
            minusSpeedLabel.text     = "";
        } else {
            // Only stat indices 0, 1, 3, 4, 6, 7, 8, 10 and 11 have a label; other indices fall
            // through the switch. A zero value blanks the label so the previous item's number does
            // not linger. An item with a shorter stats array leaves the labels of the missing
            // indices as they were.
            for (int i = 0; i < item.stats.length; i++) {
                switch (i) {
                case 0:
                    if (item.stats[i] == 0) {
                        plusAttackLabel.text = "";
                    } else {
                        plusAttackLabel.text = "+" + item.stats[i];
                    }
                    break;
                case 1:
                    if (item.stats[i] == 0) {
                        plusDefenseLabel.text = "";
                    } else {
                        plusDefenseLabel.text = "+" + item.stats[i];
                    }
                    break;
                case 3:
                    if (item.stats[i] == 0) {
                        plusCritLabel.text = "";
                    } else {
                        // Crit is shown as a percentage, so a value of 5 shows "+5%".
                        plusCritLabel.text = "+" + item.stats[i] + "%";
                    }
                    break;
                case 4:
                    if (item.stats[i] == 0) {
                        plusDodgeLabel.text = "";
                    } else {
                        plusDodgeLabel.text = "+" + item.stats[i];
                    }
                    break;
                case 6:
                    if (item.stats[i] == 0) {
                        plusSpeedLabel.text = "";
                    } else {
                        plusSpeedLabel.text = "+" + item.stats[i];
                    }
                    break;
                case 7:
                    if (item.stats[i] == 0) {
                        minusSpeedLabel.text = "";
                    } else {
                        // Index 7 is shown with a minus sign and a percent sign, so 12 shows
                        // "-12%".
                        minusSpeedLabel.text = "-" + item.stats[i] + "%";
                    }
                    break;
                case 8:
                    if (item.stats[i] == 0) {
                        plusHpLabel.text = "";
                    } else {
                        plusHpLabel.text = "+" + item.stats[i];
                    }
                    break;
                case 10:
                    if (item.stats[i] == 0) {
                        plusMagicLabel.text = "";
                    } else {
                        // Only the last two digits are kept: 250 shows "-50" and 7 shows "-7".
                        plusMagicLabel.text = "-" + item.stats[i] % 100;
                    }
                    break;
                case 11:
                    if (item.stats[i] == 0) {
                        plusCritDmgLabel.text = "";
                    } else {
                        plusCritDmgLabel.text = "+" + item.stats[i];
                    }
                    break;
                }
            }
        }
    }

    // Equip item from bag to hero slot
    private void equipFromBag(UnitView bagSlot, int targetIndex) {
        // Counts equipped slots after the purchase, for the achievement counter.
        int newScore = 0;
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(heroIndex);
        // The stat spent on purchases; refreshStats shows the same stat in levelText.
        int heroScore = hero.getStat(23);   // honor points
        // A bag cell with no card skips every step below except the final saveState.
        Item item = bagSlot.getCard();
        chainIds.clear();

        // Collect item ids of the upgrade chain
        if (item != null) {
            // Walks the upgrade chain starting from stats[9], reading column 9 of upgradeTable at
            // each step until it reaches 0. With stats[9] = 12, upgradeTable[12][9] = 15 and
            // upgradeTable[15][9] = 0, chainIds becomes [12, 15].
            short affix = item.stats[9];
            while (affix != 0) {
                chainIds.add(Short.valueOf(affix));
                affix = (short) TextTable.upgradeTable[affix][9];
            }

            // Find slot holding an item of the same chain
            int foundSlot = -1;
            if (chainIds.size() > 0) {
                // Chain ids are checked in order against every slot, so the earliest chain id held
                // by any slot wins. The foundSlot == -1 test ends both loops at the first match.
                for (int i = 0; i < chainIds.size() && foundSlot == -1; i++) {
                    for (int j = 0; j < hero.gems.length && foundSlot == -1; j++) {
                        short chainAffix = ((Short) chainIds.get(i)).shortValue();
                        if (hero.gems[j] != null && chainAffix == hero.gems[j].getId()) {
                            foundSlot = j;
                        }
                    }
                }
            }

            // Find first empty slot (or record locked slot)
            int lockedSlot = -1;
            boolean worseThanEmpty = false;
            if (foundSlot == -1) {
                // With no chain match, the first empty slot whose lock stat stats[j + 29] is zero
                // or less is taken, and the first empty but locked slot is remembered. With gems
                // [X, null, null] and lock stats [0, 1, 0], slot 1 is recorded as locked and slot
                // 2 is chosen.
                for (int j = 0; j < hero.gems.length && foundSlot == -1; j++) {
                    if (hero.gems[j] == null) {
                        if (hero.stats[j + 29] <= 0) {
                            foundSlot = j;
                        } else if (!worseThanEmpty) {
                            worseThanEmpty = true;
                            lockedSlot = j;
                        }
                    }
                }
            }

            // No usable slot was found. A locked empty slot raises needUnlockSlot so the caller
            // can offer the unlock; otherwise every slot holds an unrelated item. In both cases
            // slotGroup shakes and nothing is spent or saved.
            if (foundSlot == -1) {
                // Only locked slots are free
                if (worseThanEmpty) {
                    if (lockedSlot >= 0) {
                        needUnlockSlot = true;
                        pendingSlotIndex = lockedSlot;
                    }
                    GameScreen.logMessage("\u82f1\u96c4\u88c5\u5907\u680f\u9700\u8981\u89e3\u9501!");
                } else {
                    GameScreen.logMessage("\u82f1\u96c4\u88c5\u5907\u680f\u65e0\u7a7a\u4f4d\u6216\u65e0\u53ef\u5347\u7ea7\u88c5\u5907!");
                }
                slotGroup.shake(6, 10, 0);
                return;
            }

            // Calculate cost
            int equipCost;
            // A new item in an empty slot costs its full base price. Replacing a chain item
            // subtracts 70% of the old price, truncated: new 500 over old 333 costs 500 - 233 =
            // 267. When the old item is priced high enough the cost goes below zero, and
            // addScore(-equipCost) then adds points.
            if (hero.gems[foundSlot] == null) {
                // Empty slot — use full price
                equipCost = item.getBasePrice();
            } else {
                // Replace — 70% of the current item's price is credited
                equipCost = item.getBasePrice() - hero.gems[foundSlot].getBasePrice() * 70 / 100;
            }

            // Check if player can afford it
            if (heroScore < equipCost) {
                // Points are read once at the top; a shortfall shakes the level panel and returns
                // without saving.
                levelGroup.shake(6, 10, 0);
                GameScreen.logMessage("\u82f1\u96c4\u8363\u8a89\u70b9\u4e0d\u8db3!");
                return;
            }

            // Use target slot if valid, otherwise use found slot
            if (targetIndex == -1 || hero.stats[targetIndex + 29] > 0
                || hero.gems[targetIndex] != null
                || hero.gems[foundSlot] != null) {
                targetIndex = foundSlot;
            }

            hero.addScore(-equipCost);
            hero.gems[targetIndex] = null;
            // The slot receives the result of item.copy(), not the bag cell's Item reference
            // itself.
            hero.gems[targetIndex] = item.copy();

            // refreshStats runs first so the slot view already shows its new card when it animates
            // from the bag cell's bounds.
            refreshStats();
            slots[targetIndex].animateTo(bagSlot.bounds, 5);
            SoundManager.getInstance().play(SoundManager.getItemSoundId);

            // Count equipped items for achievement
            for (int i = 0; i < hero.gems.length; i++) {
                if (hero.gems[i] != null) {
                    newScore++;
                }
            }
            // Reports how many of the hero's slots are filled now, not how many items were bought.
            GameScreen.hud.setCounter(AchievementManager.equippedCount,
                newScore);
        }
        // Reached after a purchase or with a null item; the early returns above do not save.
        GameScreen.instance.saveState();
    }

    // Slide bag panel in/out
    private void slideBagPanel(boolean show, boolean animate) {
        // show = true puts the group at its atlas rect (5, 15) and, when animating, calls
        // slideToX(800, 6). show = false puts it at x 800 with the same size and, when animating,
        // animates it back to the atlas rect. init calls this with (false, false) only to place
        // it.
        if (show) {
            Rect2 dest = new Rect2(Atlas.getFrameRect(5, 15));
            bagGroup.bounds.set(dest);
            if (animate) {
                bagGroup.slideToX(800, 6);
            }
        } else {
            Rect2 dest = new Rect2(Atlas.getFrameRect(5, 15));
            bagGroup.bounds.setBounds(800, dest.getY(), dest.getWidth(), dest.getHeight());
            if (animate) {
                bagGroup.animateTo(dest, 6);
            }
        }
    }

    // Sell selected slot's item
    private void unequipSelected() {
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(heroIndex);
        // Does nothing but save when no slot is selected. Otherwise it credits the sell price of
        // the selected view's card and empties gems[selectedIndex], which relies on the slot
        // handlers setting both fields together.
        if (selectedSlot != null) {
            hero.addScore(selectedSlot.getCard().getSellPrice());
            hero.gems[selectedIndex] = null;
            refreshStats();
            SoundManager.getInstance().play(SoundManager.getGoldSoundId);
        }
        GameScreen.instance.saveState();
    }

    // Slide panels out before leaving the screen
    private void playIntroAnimation() {
        // One Rect2 is reused for each panel. The panel's current bounds are captured, the panel
        // is moved to its offscreen start, and animateTo is given the captured bounds. mainGroup
        // and closeButton start above the screen (y = -height), levelGroup and statPanel to the
        // left (x = -width), and slotGroup at x 800.
        Rect2 dest = new Rect2(0, 0, 0, 0);

        dest.set(mainGroup.bounds);
        mainGroup.bounds.setBounds(mainGroup.bounds.getX(), -mainGroup.bounds.getHeight(),
                               mainGroup.bounds.getWidth(), mainGroup.bounds.getHeight());
        mainGroup.animateTo(dest, 6);

        dest.set(levelGroup.bounds);
        levelGroup.bounds.setBounds(-levelGroup.bounds.getWidth(), levelGroup.bounds.getY(),
                                levelGroup.bounds.getWidth(), levelGroup.bounds.getHeight());
        levelGroup.animateTo(dest, 6);

        dest.set(statPanel.bounds);
        statPanel.bounds.setBounds(-statPanel.bounds.getWidth(), statPanel.bounds.getY(),
                               statPanel.bounds.getWidth(), statPanel.bounds.getHeight());
        statPanel.animateTo(dest, 6);

        Rect2 headerDest = new Rect2(Atlas.getFrameRect(4, 9));
        // In practice mode the header starts at (-statPanel width, 480) with statPanel's size. The
        // hero view and both item groups are hidden and the hero view is reset and refreshed.
        // Otherwise the header starts from atlas rect (4, 9).
        if (practiceMode) {
            dest.set(headerGroup.bounds);
            headerDest.setBounds(-statPanel.bounds.getWidth(), 480,
                                 statPanel.bounds.getWidth(), statPanel.bounds.getHeight());
            headerGroup.bounds.set(headerDest);
            headerGroup.animateTo(dest, 6);
            headerGroup.setScale(0.3f, 0.7f);
            rightSlotGroup.setVisible(false);
            leftSlotGroup.setVisible(false);
            GameScreen.instance.hero.setVisible(false);
            GameScreen.instance.hero.reset();
            GameScreen.instance.updateHeroView();
        } else {
            dest.set(headerGroup.bounds);
            headerGroup.bounds.set(headerDest);
            headerGroup.animateTo(dest, 6);
            headerGroup.setScale(1.0f, 0.7f);
        }

        dest.set(slotGroup.bounds);
        slotGroup.bounds.setBounds(800, slotGroup.bounds.getY(), slotGroup.bounds.getWidth(), slotGroup.bounds.getHeight());
        slotGroup.animateTo(dest, 6);

        dest.set(closeButton.bounds);
        closeButton.bounds.setBounds(closeButton.bounds.getX(), -closeButton.bounds.getHeight(),
                                 closeButton.bounds.getWidth(), closeButton.bounds.getHeight());
        closeButton.animateTo(dest, 6);

        // Makes update switch scenes once mainGroup.isDone(), and stops update from showing
        // equipFrame again.
        introDone = true;
    }

    // Build 5 purchase rows in the exchange popup
    private void buildGemRows() {
        // All geometry comes from atlas group 28. The first row's background gives the row rect,
        // and the other frames give each child's offset from it.
        pageList.clear();
        
        short[] titleRect = Atlas.getFrameRect(28, 5);
        short titleX = titleRect[0];
        short titleY = titleRect[1];
        short titleW = titleRect[2];
        short titleH = titleRect[3];
        
        short itemH = Atlas.getFrameRect(28, 4)[1];
        // Gap between rows. With titleY 100, titleH 60 and frame (28, 4) at y 180, the gap is 20,
        // so row i starts at y 100 + i * 80.
        int rowSpacing = itemH - titleY - titleH;
        
        Rect2 shopBtn = new Rect2(Atlas.getFrameRect(28, 9));
        // For each child the first offset is the horizontal difference and is added to x below;
        // the second is vertical and is added to y.
        int shopBtnOffY = shopBtn.getX() - titleX;
        int shopBtnOffX = shopBtn.getY() - titleY;
        
        Rect2 amountLabel = new Rect2(Atlas.getFrameRect(28, 7));
        int amountOffY = amountLabel.getX() - titleX;
        int amountOffX = amountLabel.getY() - titleY;
        
        Rect2 priceLabel = new Rect2(Atlas.getFrameRect(28, 12));
        int priceOffY = priceLabel.getX() - titleX;
        int priceOffX = priceLabel.getY() - titleY;

        // Row i offers 100 * 2^i points for 300 * 2^i scaled by (1000 - 20i) per mille, truncated.
        // This gives 100/300, 200/588, 400/1152, 800/2256 and 1600/4416.
        int basePrice = 300;
        int baseAmount = 100;
        int discount = 1000;
        for (int i = 0; i < 5; i++) {
            AnimatedSprite bg = new AnimatedSprite(28, 5);
            bg.texture.setFlag(1);
            bg.bounds.setBounds(titleX, (int)titleY + i * ((int)titleH + rowSpacing),
                    (int)titleW, (int)titleH);
            pageList.addEntry(bg);
            Button2 buyBtn = new Button2(28, 9);
            buyBtn.pressSoundId = SoundManager.buttonSoundId;
            buyBtn.bounds.setBounds(bg.bounds.getX() + (int)shopBtnOffY,
                    (int)shopBtnOffX + bg.bounds.getY(), buyBtn.bounds.getWidth(),
                    buyBtn.bounds.getHeight());
            pageList.addEntry(buyBtn);
            TextLabel lbl = new TextLabel(28, 7, digitFont, 0);
            lbl.bounds.setBounds(bg.bounds.getX() + (int)amountOffY,
                    (int)amountOffX + bg.bounds.getY(), lbl.bounds.getWidth(),
                    lbl.bounds.getHeight());
            lbl.text = baseAmount + "";
            pageList.addEntry(lbl);
            TextLabel price = new TextLabel(28, 12,
                    GameScreen.instance.fontSmall, 2);
            price.bounds.setBounds(bg.bounds.getX() + (int)priceOffY,
                    (int)priceOffX + bg.bounds.getY(),
                    price.bounds.getWidth(), price.bounds.getHeight());
            price.text = basePrice * discount / 1000 + "";
            pageList.addEntry(price);
            // Groups the row's four views; onTouch reads its label, rightEdge and leftEdge when a
            // row is tapped.
            TileCell row = new TileCell(this, bg, buyBtn, lbl, price);
            gemRows.add(row);
            baseAmount *= 2;
            basePrice *= 2;
            discount -= 20;
        }
    }

    // Refresh all stat labels and equip state
    public final void refreshStats() {
        HeroStats hero;
        // Practice mode reads the template hero, so the shown stats follow the practice hero
        // rather than the heroTable entry.
        if (practiceMode) {
            hero = GameScreen.instance.hero.template;
        } else {
            hero = (HeroStats) GameScreen.heroTable.get(heroIndex);
        }
        int heroLv = hero.getStat(23);

        // Each of the six slot views takes the card at the same index of hero.gems, or none when
        // gems is null or the entry is empty.
        for (int i = 0; i < slots.length; i++) {
            if (hero.gems == null || hero.gems[i] == null) {
                slots[i].setCard((Item) null);
            } else {
                slots[i].setCard(hero.gems[i]);
            }
            // A slot counts as locked while stats[29 + i] is positive, which is the same test
            // equipFromBag and onTouch use. With stats[31] = 1 the frame over slot 2 is visible.
            switch (i) {
            case 0:
                if (hero.stats[29] > 0) {
                    slotFrames[i].setVisible(true);
                } else {
                    slotFrames[i].setVisible(false);
                }
                break;
            case 1:
                if (hero.stats[30] > 0) {
                    slotFrames[i].setVisible(true);
                } else {
                    slotFrames[i].setVisible(false);
                }
                break;
            case 2:
                if (hero.stats[31] > 0) {
                    slotFrames[i].setVisible(true);
                } else {
                    slotFrames[i].setVisible(false);
                }
                break;
            case 3:
                if (hero.stats[32] > 0) {
                    slotFrames[i].setVisible(true);
                } else {
                    slotFrames[i].setVisible(false);
                }
                break;
            case 4:
                if (hero.stats[33] > 0) {
                    slotFrames[i].setVisible(true);
                } else {
                    slotFrames[i].setVisible(false);
                }
                break;
            case 5:
                if (hero.stats[34] > 0) {
                    slotFrames[i].setVisible(true);
                } else {
                    slotFrames[i].setVisible(false);
                }
                break;
            }
        }
        levelText.text = heroLv + "";
        int atkBonus = 0;
        int magicBonus = 0;
        int dodgeBonus = 0;
        int hpBonus = 0;
        int hitBonus = 0;
        int critBonus = 0;
        int blockBonus = 0;
        int speedBonus = 0;
        int penaltyBonus = 0;
        // Sums each stat index over all equipped items. Index 0 feeds maxDamageText, 1
        // minDamageText, 3 crit, 4 block, 6 hit, 7 penalty, 8 armorText, 10 is subtracted in dodge
        // and 11 feeds speed. Indices 2, 5 and 9 are not used.
        for (int i = 0; i < hero.gems.length; i++) {
            for (int j = 0; hero.gems[i] != null && j < hero.gems[i].stats.length; j++) {
                switch (j) {
                case 0:
                    atkBonus += hero.gems[i].stats[j];
                    break;
                case 1:
                    magicBonus += hero.gems[i].stats[j];
                    break;
                case 3:
                    critBonus += hero.gems[i].stats[j];
                    break;
                case 4:
                    blockBonus += hero.gems[i].stats[j];
                    break;
                case 6:
                    hitBonus += hero.gems[i].stats[j];
                    break;
                case 7:
                    penaltyBonus += hero.gems[i].stats[j];
                    break;
                case 8:
                    hpBonus += hero.gems[i].stats[j];
                    break;
                case 10:
                    dodgeBonus += hero.gems[i].stats[j];
                    break;
                case 11:
                    speedBonus += hero.gems[i].stats[j];
                    break;
                }
            }
        }
        // Each stat pairs a whole part with a second stat kept in hundredths. With atkBonus 5,
        // stats[8] 10 and stats[22] 1234, this gives 5 + 10 + 12 = 27 and the text "27.34". The
        // fraction is zero-padded, so 1205 ends in ".05".
        maxDamageText.text = atkBonus + hero.stats[8] + hero.stats[22] / 100 + "."
                          + MathUtil.twoDigits(hero.stats[22] % 100);
        // Same whole-plus-hundredths form: magicBonus + stats[2] + stats[4] / 100, with stats[4] %
        // 100 as the two fraction digits.
        minDamageText.text = magicBonus + hero.stats[2] + hero.stats[4] / 100 + "."
                          + MathUtil.twoDigits(hero.stats[4] % 100);
        // The armor line adds the index 8 item bonus to stats[3], then the hundredths stat
        // stats[5].
        armorText.text = hero.stats[3] + hpBonus + hero.stats[5] / 100 + "."
                      + MathUtil.twoDigits(hero.stats[5] % 100);
        // Dodge subtracts the item bonus and stats[7] rounded up to whole hundreds, and shows 100
        // minus the leftover hundredths. With stats[6] 20, bonus 3 and stats[7] 250, this gives
        // 20 - 3 - 3 = 14 and "14.50". A negative result shows "0". A leftover of zero shows the
        // whole number only.
        int dodgeNum = hero.stats[6] - dodgeBonus - (hero.stats[7] + 99) / 100;
        String dodgeStr;
        if (dodgeNum < 0) {
            dodgeStr = "0";
        } else if (hero.stats[7] % 100 == 0) {
            dodgeStr = dodgeNum + "";
        } else {
            dodgeStr = dodgeNum + "." + MathUtil.twoDigits(100 - hero.stats[7] % 100);
        }
        dodgeText.text = dodgeStr;
        // Hit follows the same form, with stats[13] as the whole part and stats[14] in hundredths.
        hitText.text = hitBonus + hero.stats[13] + hero.stats[14] / 100 + "."
                    + MathUtil.twoDigits(hero.stats[14] % 100);
        // stats[20] is read in tenths and stats[21] in hundredths. Both are summed in hundredths:
        // 25 and 130 with no bonus give 250 + 130 = 380, so "3.80%".
        critText.text = critBonus + (hero.stats[20] * 10 + hero.stats[21]) / 100 + "."
                     + MathUtil.twoDigits((hero.stats[20] * 10 + hero.stats[21]) % 100) + "%";
        // Block combines the index 4 item bonus with stats[15] and stats[16] in hundredths.
        blockText.text = blockBonus + hero.stats[15] + hero.stats[16] / 100 + "."
                      + MathUtil.twoDigits(hero.stats[16] % 100);
        // Speed combines the index 11 item bonus with stats[11] and stats[12] in hundredths.
        speedText.text = speedBonus + hero.stats[11] + hero.stats[12] / 100 + "."
                      + MathUtil.twoDigits(hero.stats[12] % 100);
        // Whole percent only: stats[37] of 5 and an item bonus of 3 show "-8%".
        penaltyText.text = "-" + (hero.stats[37] + penaltyBonus) + "%";
    }

    // -----------------------------------------------------------------------
    // Event handlers
    // -----------------------------------------------------------------------

    @Override
    public final void onKey(int key, byte action) {
        // Reacts to one key and action pair, and only while GameScreen.frozen is false.
        // pendingExit starts the exit animation, and wantsExit closes the popup first if it is
        // open.
        if (key == 0x8000 && action == 6 && !GameScreen.frozen) {
            pendingExit = true;
            wantsExit   = true;
        }
    }

    @Override
    public final void onTouch(int touchX, int touchY, byte action) {
        // While the popup is open its buttons are checked first. Touches inside pageList end here;
        // others fall through, where only the tooltip hiding and the close button still react.
        if (popupGroup != null) {
            // The tutorial button needs SettingsStore.values[0] of at least 3; below that it logs
            // a message and requests nothing.
            if (tutorialButton.contains(touchX, touchY, action) && action == 1) {
                if (SettingsStore.values[0] < 3) {
                    GameScreen.logMessage("\u6559\u5b66\u672a\u5b8c\u6210\uff01\uff01\uff01");
                    return;
                }
                GameScreen.payRequest.request((byte) 1);
                return;
            }
            // A tap on a row's label opens a confirm dialog whose listeners get this screen and
            // the row. The loop does not return, so the back button check below still runs.
            for (int i = 0; i < gemRows.size(); i++) {
                TileCell row = (TileCell) gemRows.get(i);
                if (row.label.contains(touchX, touchY, action) && action == 1) {
                    DialogHelper df = new DialogHelper();
                    df.setTitle("\u662f\u5426\u82b1\u8d39" + row.rightEdge.text + "\u94bb\u77f3\u5151\u6362"
                                + row.leftEdge.text + "\u8363\u8a89\u70b9\uff1f");
                    df.addButton("\u786e\u5b9a", 0, new PurchaseClickListener(this, row));
                    df.addButton("\u53d6\u6d88", 2, new CancelClickListener(this));
                    df.show();
                }
            }

            // The popup is not closed here; update closes it on its next frame.
            if (backButton.contains(touchX, touchY, action) && action == 1) {
                wantsExit = true;
                return;
            }
            if (pageList.contains(touchX, touchY, action)) {
                return;
            }
        }
        // A touch inside the tooltip is consumed by it. Only action 1 acts, on each touched child
        // that carries a tag.
        if (popupGroup == null && tooltip.contains(touchX, touchY, action)) {
            if (action == 1 && tooltip.touchedChildren != null
                && tooltip.touchedChildren.size() > 0) {
                for (int i = 0; i < tooltip.touchedChildren.size(); i++) {
                    Sprite display = (Sprite) tooltip.touchedChildren.get(i);
                    if (display.getTag() != null) {
                        if (display.getTag().equals("buy")) {
                            // -1 lets equipFromBag choose the slot. If only a locked slot was
                            // free, the unlock tooltip replaces the one just hidden.
                            equipFromBag(selectedSlot, -1);
                            tooltip.hide();
                            showBonusLabels((Item) null);
                            if (needUnlockSlot) {
                                needUnlockSlot = false;
                                int cX = slots[pendingSlotIndex].bounds.getAnchorPosition(3)[0];
                                int cY = slots[pendingSlotIndex].bounds.getAnchorPosition(3)[1];
                                showUnlockTooltip(pendingSlotIndex, cX, cY);
                            }
                        } else if (display.getTag().equals("sold")) {
                            unequipSelected();
                            tooltip.hide();
                            showBonusLabels((Item) null);
                        } else if (display.getTag().equals("cancel")) {
                            tooltip.hide();
                            showBonusLabels((Item) null);
                        } else if (display.getTag().equals("buyroom")) {
                            tooltip.hide();
                            showBonusLabels((Item) null);
                            if (pendingSlotIndex >= 0) {
                                if (SettingsStore.values[0] < 3) {
                                    GameScreen.logMessage("\u6559\u5b66\u672a\u5b8c\u6210\uff01\uff01\uff01");
                                } else {
                                    GameScreen.payRequest.request((byte) 3);
                                }
                            }
                        } else {
                            tooltip.hide();
                        }
                    }
                }
            }
        } else {
            // Any touch outside the tooltip, or any touch while the popup is open, hides the
            // tooltip and blanks the preview labels before it is handled.
            tooltip.hide();
            showBonusLabels((Item) null);
            // Every popup view is created fresh on each opening. buildGemRows runs last because it
            // fills pageList and uses digitFont, both created just above.
            if (popupGroup == null && rightPanelButton.contains(touchX, touchY, action)) {
                if (action == 1) {
                    digitImage = MathUtil.loadImage("lol_shuzi00");
                    digitFont = new SpriteFont(digitImage, 1);
                    selectFrame = new AnimatedSprite(28, 3);
                    panelFrame = new AnimatedSprite(28, 2);

                    backButton = new Button2(28, 13);
                    backButton.pressSoundId  = SoundManager.buttonSoundId;
                    popupGroup = new PagedPanel(panelFrame.bounds);
                    
                    pageList = new ScrollList(28, 1);
                    pageList.lockScroll();
                    pageScrollbar = new ProgressBar2(28, 10, "scrollbar");
                    listFrame = new AnimatedSprite(28, 10);
                    pageList.setScrollBar(pageScrollbar);
                    
                    prevPageButton = new Button2(28, 15);
                    prevPageButton.pressSoundId = SoundManager.buttonSoundId;
                    tutorialButton = new Button2(28, 17);
                    tutorialButton.pressSoundId = SoundManager.buttonSoundId;
                    countLabel = new TextLabel(28, 16,
                                       GameScreen.instance.fontLarge, 0);
                    // Initial value only; update keeps it current from getGold.
                    countLabel.text = GameScreen.instance.getGold() + "";
                    
                    popupGroup.addChild(panelFrame);
                    popupGroup.addChild(selectFrame);
                    popupGroup.addChild(pageList);
                    popupGroup.addChild(listFrame);
                    popupGroup.addChild(pageScrollbar);
                    popupGroup.addChild(backButton);
                    popupGroup.addChild(prevPageButton);
                    popupGroup.addChild(tutorialButton);
                    popupGroup.addChild(countLabel);
                    buildGemRows();
                }
            }
            // Action 2 moves the drag. The item is centred horizontally on the touch and placed
            // 1.5 heights above it: a 60 by 60 item at (300, 400) goes to (270, 310), above the
            // finger.
            if (popupGroup == null && dragItem.getCard() != null && action == 2) {
                dragItem.bounds.setPosition(touchX - (dragItem.bounds.getWidth() >> 1),
                                        touchY - dragItem.bounds.getHeight() * 3 / 2);
                // The sell zone is hit within a margin of one item height. Hovering it swaps
                // bagCursor's texture and backdrop loop mode, and leaving it restores them.
                if (bagCursor.bounds.containsWithMargin(touchX, touchY, dragItem.bounds.getHeight())) {
                    bagCursor.textureId = 0x99ffbd00;
                    bagBackdrop.setLoopMode(1);
                } else {
                    bagCursor.textureId = 0x99180101;
                    bagBackdrop.setLoopMode(0);
                    // The column appears only for bag-sourced drags. Moving to a different slot
                    // resets shakeAmount so the column regrows from zero. Both paths return, so a
                    // move never reaches the tap handling below.
                    for (int i = 0;
                         i < slots.length && dragItem.getGroup() == MODE_EQUIP; i++) {
                        if (slots[i].bounds.containsWithMargin(touchX, touchY,
                                          dragItem.bounds.getHeight())) {
                            if (holdSlotIndex != i) {
                                shakeAmount = 0;
                            }
                            isHolding     = true;
                            holdSlotIndex = i;
                            return;
                        }
                    }
                    isHolding = false;
                    return;
                }
            } else if (popupGroup == null && dragItem.getCard() != null
                       && action == 1) {
                // A bag item dropped within one slot height of a slot goes to equipFromBag with
                // that slot as the preferred target; equipFromBag may still choose another.
                if (dragItem.getGroup() == MODE_EQUIP) {
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i].bounds.containsWithMargin(
                                touchX, touchY, slots[i].bounds.getHeight())) {
                            GameScreen.heroTable.get(heroIndex);
                            equipFromBag(selectedSlot, i);
                            if (needUnlockSlot) {
                                needUnlockSlot = false;
                                int cX = slots[pendingSlotIndex].bounds.getAnchorPosition(3)[0];
                                int cY = slots[pendingSlotIndex].bounds.getAnchorPosition(3)[1];
                                showUnlockTooltip(pendingSlotIndex, cX, cY);
                            }
                            break;
                        }
                    }
                } else if (dragItem.getGroup() == MODE_DRAG) {
                    // The bag panel is put back first. A drop on the sell zone sells the dragged
                    // slot's item and ends the drag at once.
                    slideBagPanel(false, true);
                    if (bagCursor.bounds.containsWithMargin(touchX, touchY,
                            dragItem.bounds.getHeight())) {
                        bagCursor.textureId = 0x99180101;
                        unequipSelected();
                        dragItem.setCard((Item) null);
                        isHolding = false;
                        return;
                    }
                    // Dropping on a different slot moves the item into an empty slot or swaps it
                    // with the occupant, at no cost. Dropping on the origin slot or on empty space
                    // leaves hero.gems unchanged.
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i].bounds.containsWithMargin(
                                touchX, touchY, slots[i].bounds.getHeight())
                            && selectedSlot != slots[i]) {
                            HeroStats tmpHero = (HeroStats)
                                                GameScreen.heroTable.get(
                                    heroIndex);
                            if (tmpHero.gems[i] == null) {
                                Item selItem = dragItem.getCard();
                                tmpHero.gems[i] = selItem;
                                tmpHero.gems[selectedIndex] = null;
                                refreshStats();
                                SoundManager.getInstance().play(SoundManager.getItemSoundId);
                            } else {
                                Item swapItem = tmpHero.gems[i];
                                Item dragLast = tmpHero.gems[selectedIndex];
                                tmpHero.gems[i] = dragLast;
                                tmpHero.gems[selectedIndex] = swapItem;
                                refreshStats();
                                SoundManager.getInstance().play(SoundManager.getItemSoundId);
                            }
                            break;
                        }
                    }
                }
                // Every drop clears the drag, so the next action 2 without a new pick does
                // nothing.
                dragItem.setCard((Item) null);
                isHolding = false;
            } else if (closeButton.contains(touchX, touchY, action)) {
                if (action == 1) {
                    pendingExit = true;
                    wantsExit   = true;
                }
            } else {
                Sprite child;
                // A view in state 2 is treated as a tap; its animation is reset and the hero's
                // combat description of its item is shown.
                if (popupGroup == null && leftSlot.contains(touchX, touchY, action)
                    && leftSlot.state == 2) {
                    leftSlot.resetAnim();
                    Item leftItem = leftSlot.getCard();
                    if (leftItem != null) {
                        tooltip.setTextAt(leftItem.describeCombat((HeroStats)
                                                     GameScreen.heroTable.get(
                                                             (int)heroIndex)),
                                          touchX, touchY, leftItem);
                    }
                }
                if (popupGroup == null && rightSlot.contains(touchX, touchY, action)
                    && rightSlot.state == 2) {
                    rightSlot.resetAnim();
                    Item rightItem = rightSlot.getCard();
                    if (rightItem != null) {
                        tooltip.setTextAt(rightItem.describeCombat((HeroStats)
                                                      GameScreen.heroTable.get(
                                                              (int)heroIndex)),
                                          touchX, touchY, rightItem);
                    }
                }
                // Slots use plain bounds here, without the margin used for drops.
                if (popupGroup == null) {
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i].bounds.contains(touchX, touchY)) {
                            // A slot is locked while its unlock stat is positive
                            boolean needExit = true;
                            switch (i) {
                            case 0:
                                needExit = heroData.stats[29] > 0;
                                break;
                            case 1:
                                needExit = heroData.stats[30] > 0;
                                break;
                            case 2:
                                needExit = heroData.stats[31] > 0;
                                break;
                            case 3:
                                needExit = heroData.stats[32] > 0;
                                break;
                            case 4:
                                needExit = heroData.stats[33] > 0;
                                break;
                            case 5:
                                needExit = heroData.stats[34] > 0;
                                break;
                            }
                            // A locked slot opens the unlock tooltip on action 1 and returns for
                            // any action, so a locked slot never starts a drag or a sell prompt.
                            if (needExit) {
                                if (action == 1) {
                                    int cX = slots[i].bounds.getAnchorPosition(3)[0];
                                    int cY = slots[i].bounds.getAnchorPosition(3)[1];
                                    showUnlockTooltip(i, cX, cY);
                                }
                                return;
                            }
                            if (slots[i].contains(touchX, touchY, action)) {
                                // State 2 opens the sell prompt and selects the slot, so the sold
                                // tag sells this slot. State 1 starts a MODE_DRAG drag. An empty
                                // slot leaves dragItem's card null, so the drag branches ignore
                                // it.
                                if (slots[i].state != 1) {
                                    if (slots[i].state == 2) {
                                        slots[i].resetAnim();
                                        Item item = slots[i].getCard();
                                        selectedSlot  = slots[i];
                                        selectedIndex = i;
                                        if (item != null) {
                                            tooltip.setTextAt(item.describeSold(),
                                                    touchX, touchY, item);
                                        }
                                    }
                                } else {
                                    slots[i].resetAnim();
                                    dragItem.bounds.set(slots[i].bounds);
                                    dragItem.setCard(slots[i].getCard());
                                    dragItem.setGroup(MODE_DRAG);
                                    selectedSlot  = slots[i];
                                    selectedIndex = i;
                                    slideBagPanel(true, true);
                                }
                            }
                        }
                    }
                }
                // hitTest fills bagList.hits. Only entries tagged MODE_BAG, the cell buttons, are
                // used, and each tag is the UnitView holding the cell's item.
                if (popupGroup == null
                    && bagList.contains(touchX, touchY, action)) {
                    // State 1 picks the item up as a MODE_EQUIP drag and selects its view, so a
                    // later drop equips it.
                    if (bagList.state == 1) {
                        bagList.resetAnim();
                        bagList.hitTest(touchX, touchY);
                        for (int i = 0; i < bagList.hits.size(); i++) {
                            child = ((ListEntry) bagList.hits.get(i)).view;
                            if (child.getGroup() == MODE_BAG) {
                                Item item = ((UnitView)
                                                  child.getTag()).getCard();
                                dragItem.bounds.set(((UnitView) child
                                        .getTag()).bounds);
                                dragItem.setCard(item);
                                dragItem.setGroup(MODE_EQUIP);
                                selectedSlot = (UnitView)
                                               child.getTag();
                            }
                        }
                    }
                    // A tap opens the purchase prompt at the cell and previews the item's bonuses
                    // in the stat panel. The selected view is what the buy tag will equip.
                    if (action == 1 && bagList.state == 2) {
                        bagList.resetAnim();
                        bagList.hitTest(touchX, touchY);
                        for (int i = 0; i < bagList.hits.size(); i++) {
                            child = ((ListEntry) bagList.hits.get(i)).view;
                            if (child.getGroup() == MODE_BAG) {
                                int cX = child.bounds.getAnchorPosition(3)[0];
                                int cY = child.bounds.getAnchorPosition(3)[1];
                                selectedSlot = (UnitView)
                                               child.getTag();
                                Item item = ((UnitView)
                                                  child.getTag())
                                                     .getCard();
                                tooltip.setTextAt(item.describeForPurchase(),
                                                  cX, cY, item);
                                showBonusLabels(item);
                            }
                        }
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    @Override
    public final void paint(PaintCanvas canvas) {
        frameCounter++;
        heartFrame.draw(canvas);
        // Rotating equip glow
        if (equipFrame.visible) {
            // Rotates one degree per frame around the frame's anchor 3 point, a full turn every
            // 360 frames.
            int pX = equipFrame.bounds.getAnchorPosition(3)[0];
            int pY = equipFrame.bounds.getAnchorPosition(3)[1];
            equipFrame.setRotation(frameCounter % 360, pX, pY);
            equipFrame.draw(canvas);
        }
        // Main panel
        mainGroup.draw(canvas);
        leftSlotGroup.draw(canvas);
        rightSlotGroup.draw(canvas);
        statPanel.draw(canvas);
        levelGroup.draw(canvas);
        // Highlight column grows while the dragged item hovers over a slot
        if (isHolding) {
            shakeAmount++;
        } else {
            shakeAmount--;
            if (shakeAmount <= 0) {
                shakeAmount = 0;
            }
        }
        int shakeBase = shakeAmount * shakeAmount * 5;
        int drawOffX = slots[holdSlotIndex].bounds.getX();
        if (shakeBase > 300) {
            shakeAmount--;
            shakeBase = 300;
        }
        // The filled rect runs from shakeBase above the slot's vertical centre down to the centre.
        // The shader is cleared right after so later draws are not tinted.
        int drawOffY = slots[holdSlotIndex].bounds.getY()
                       + (slots[holdSlotIndex].bounds.getHeight() >> 1) - shakeBase;
        int drawW = slots[holdSlotIndex].bounds.getWidth();
        if (shakeBase != 0) {
            canvas.setLinearGradient(drawOffX, drawOffY, drawOffX, drawOffY - shakeBase,
                                    shakeColors);
            canvas.fillRect(drawOffX, drawOffY, drawW, shakeBase);
            canvas.clearShader();
        }
        slotGroup.draw(canvas);
        headerGroup.draw(canvas);
        bagGroup.draw(canvas);
        closeButton.draw(canvas);

        // Tooltip (equip info or buy prompt)
        if (tooltip != null) {
            tooltip.draw(canvas);
        }
        // Drag item
        canvas.scaleCanvas(1.3f, 1.3f,
                                   dragItem.bounds.getAnchorPosition(3)[0],
                                   dragItem.bounds.getAnchorPosition(3)[1]);
        dragItem.draw(canvas);
        canvas.resetMatrix();

        // Exchange popup
        if (popupGroup != null) {
            popupGroup.draw(canvas);
        }
        // Slot unlock particles
        if (sparkEffect != null) {
            sparkEffect.render(canvas);
        }
        // The countdown overlay is drawn last, above the popup and particles.
        if (GameScreen.instance.showCountdown) {
            canvas.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
    }

    // -----------------------------------------------------------------------
    // Frame update
    // -----------------------------------------------------------------------

    @Override
    public final void update() {
        // Set from outside when a slot purchase finishes. This unlocks pendingSlotIndex, plays the
        // spark effect on that slot, saves and clears the flag so the block runs once. Particles
        // and the other per-frame steps are skipped on that frame.
        if (GameScreen.rewardShown) {
            // Slot purchase completed
            GameScreen.logMessage("\u8d2d\u4e70\u88c5\u5907\u680f\u6210\u529f!");
            heroData.stats[pendingSlotIndex + 29] = 0;
            refreshStats();

            Rect2 targetSlot = slots[pendingSlotIndex].bounds;
            if (sparkEffect != null) {
                sparkEffect.createRect.set(targetSlot);
                sparkEffect.reset();
            }
            SoundManager.getInstance()
            .play(SoundManager.jewelSoundId);
            GameScreen.instance.saveState();
            GameScreen.rewardShown = false;
        } else {
            if (sparkEffect != null) {
                sparkEffect.update();
            }
            // equipFrame and the two item groups appear once the header has finished moving, and
            // equipFrame is hidden again once the exit animation has started.
            if (headerGroup.isDone() && !introDone) {
                equipFrame.setVisible(true);
                rightSlotGroup.setVisible(true);
                leftSlotGroup.setVisible(true);
            } else {
                equipFrame.setVisible(false);
            }

            // Exit animation done — switch to the next screen
            if (introDone && mainGroup.isDone()) {
                // Practice mode returns to the hub scene; otherwise scene 120 is selected.
                if (practiceMode) {
                    GameScreen.selectIndex(GameScreen.SCENE_HUB);
                } else {
                    GameScreen.selectIndex(120);
                }
            }
            if (popupGroup != null && wantsExit) {
                if (popupGroup != null) {
                    popupGroup.release();
                    popupGroup = null;
                }

                // pageList and gemRows are emptied so the next opening builds exactly five fresh
                // rows.
                pageList.clear();
                gemRows.clear();
                wantsExit = false;
            }

            if (pendingExit) {
                boolean needExit = false;
                // While the popup is open, the exit waits for the popup to reach state 1.
                if (popupGroup != null && popupGroup.state == 1) {
                    needExit = true;
                } else if (popupGroup == null) {
                    needExit = true;
                }
                if (needExit) {
                    playIntroAnimation();
                    pendingExit = false;
                }
            }

            int diamonds = GameScreen.instance.getGold();
            if (countLabel != null) {
                countLabel.text = diamonds + "";
            }
        }
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    @Override
    public final void release() {
        // practiceMode and active are reset here so the next init starts from normal mode unless
        // the flag is set again. tooltip is left in place, so if this instance is initialised
        // again, init's null check keeps it.
        if (practiceMode) {
            GameScreen.instance.endPractice();
        }
        practiceMode = false;
        active = false;
        GameScreen.instance.saveState();
        heartFrame = null;
        weaponFrame = null;
        modelFrame = null;
        heroCursor = null;
        mainGroup = null;
        rightPanelBg = null;
        levelText = null;
        levelGroup = null;
        heroFrame = null;
        heroPortraitCursor = null;
        weaponIcon = null;
        armorIcon = null;
        ringIcon = null;
        amuletIcon = null;
        bootsIcon = null;
        gloveIcon = null;
        statPanel = null;
        closeButton = null;
        numberImage = null;
        numberFont = null;
    }

    @Override
    public final void init() {
        // Loaded first because every stat label below is built with numberFont.
        numberImage = MathUtil.loadImage("number1");
        numberFont = new SpriteFont(numberImage, 2);
        sparkEffect = new com.valvotia.particle.ParticleSystem("30");
        // In practice mode heroIndex is taken from the template, so later heroTable lookups in
        // this screen use that index.
        if (practiceMode) {
            heroData = GameScreen.instance.hero.template;
            heroIndex = heroData.stats[26];
        } else {
            heroData = (HeroStats) GameScreen.heroTable.get(heroIndex);
        }
        active = true;
        if (tooltip == null) {
            tooltip = new RichText();
            tooltip.setTextStyle();
            tooltip.dividerColor = 0x99ffbd00;
            tooltip.setPalette(0x00ffbd00);
            tooltip.setMaxWidth(325);
            tooltip.startDrag();
            tooltip.clearTextColor();
        }
        dragItem   = new UnitView(0, 0, null);
        equipFrame = new AnimatedSprite(5, 7);
        equipFrame.setVisible(false);
        heartFrame        = new AnimatedSprite(5, 1);
        modelFrame        = new AnimatedSprite(5, 2);
        heroCursor        = new RoundedSprite(5, 18, 0x99180101);
        weaponFrame       = new AnimatedSprite(5, 20);
        armorFrame        = new AnimatedSprite(5, 19);
        mainGroup = new PagedPanel(modelFrame.bounds);
        mainGroup.addChild(modelFrame);
        mainGroup.addChild(armorFrame);
        mainGroup.addChild(weaponFrame);
        // These are the same offscreen positions playIntroAnimation later starts from: above the
        // screen for mainGroup, to the left for levelGroup.
        mainGroup.animateTo(mainGroup.bounds.getX(),
                                         -mainGroup.bounds
                                                     .getHeight(),
                                         mainGroup.bounds.getWidth(),
                                         mainGroup.bounds
                                                     .getHeight(), 6);
        rightPanelBg           = new Button2(5, 17);
        rightPanelButton           = new Button2(5, 71);
        levelText = new TextLabel(5, 39,
                                 GameScreen.instance.fontLarge, 0);
        levelText.text = "0";
        levelGroup = new PagedPanel(rightPanelBg.bounds);
        levelGroup.addChild(rightPanelBg);
        levelGroup.addChild(rightPanelButton);
        levelGroup.addChild(levelText);
        levelGroup.animateTo(-levelGroup.bounds.getWidth(),
                                          levelGroup.bounds.getY(),
                                          levelGroup.bounds.getWidth(),
                                          levelGroup.bounds
                                                      .getHeight(), 6);
        heroFrame = new AnimatedSprite(5, 8);
        
        maxDamageText = new TextLabel(5, 59, numberFont, 0);
        minDamageText = new TextLabel(5, 63, numberFont, 0);
        armorText = new TextLabel(5, 55, numberFont, 0);
        dodgeText = new TextLabel(5, 62, numberFont, 0);
        hitText = new TextLabel(5, 56, numberFont, 0);
        critText = new TextLabel(5, 61, numberFont, 0);
        blockText     = new TextLabel(5, 57, numberFont, 0);
        speedText = new TextLabel(5, 60, numberFont, 0);
        penaltyText = new TextLabel(5, 58, numberFont, 0);
        plusAttackLabel     = new TextLabel(5, 50, numberFont, 1);
        plusDefenseLabel    = new TextLabel(5, 54, numberFont, 1);
        plusHpLabel         = new TextLabel(5, 46, numberFont, 1);
        plusMagicLabel      = new TextLabel(5, 53, numberFont, 1);
        plusSpeedLabel      = new TextLabel(5, 47, numberFont, 1);
        plusCritLabel       = new TextLabel(5, 52, numberFont, 1);
        plusDodgeLabel      = new TextLabel(5, 48, numberFont, 1);
        plusCritDmgLabel    = new TextLabel(5, 51, numberFont, 1);
        minusSpeedLabel     = new TextLabel(5, 49, numberFont, 1);
        statPanel = new PagedPanel(heroFrame.bounds);
        statPanel.addChild(heroFrame);
        statPanel.addChild(heroPortraitCursor);
        statPanel.addChild(new AnimatedSprite(5, 33));
        statPanel.addChild(new AnimatedSprite(5, 34));
        statPanel.addChild(new AnimatedSprite(5, 35));
        statPanel.addChild(new AnimatedSprite(5, 37));
        statPanel.addChild(new AnimatedSprite(5, 67));
        statPanel.addChild(new AnimatedSprite(5, 14));
        statPanel.addChild(new AnimatedSprite(5, 45));
        statPanel.addChild(new AnimatedSprite(5, 36));
        statPanel.addChild(new AnimatedSprite(5, 38));
        statPanel.addChild(maxDamageText);
        statPanel.addChild(minDamageText);
        statPanel.addChild(armorText);
        statPanel.addChild(dodgeText);
        statPanel.addChild(hitText);
        statPanel.addChild(critText);
        statPanel.addChild(blockText);
        statPanel.addChild(speedText);
        statPanel.addChild(penaltyText);
        statPanel.addChild(plusAttackLabel);
        statPanel.addChild(plusDefenseLabel);
        statPanel.addChild(plusHpLabel);
        statPanel.addChild(plusMagicLabel);
        statPanel.addChild(plusSpeedLabel);
        statPanel.addChild(plusCritLabel);
        statPanel.addChild(plusDodgeLabel);
        statPanel.addChild(plusCritDmgLabel);
        statPanel.addChild(minusSpeedLabel);
        weaponIcon      = new AnimatedSprite(5, 32);
        armorIcon       = new AnimatedSprite(5, 10);
        ringIcon        = new AnimatedSprite(5, 5);
        amuletIcon      = new AnimatedSprite(5, 31);
        bootsIcon       = new AnimatedSprite(5, 30);
        gloveIcon       = new AnimatedSprite(5, 29);
        // Slot i matches hero.gems[i] and lock stat stats[29 + i], and slotFrames[i] below.
        slots = new UnitView[6];
        slots[0] = new UnitView(5, 40, null);
        slots[1] = new UnitView(5, 11, null);
        slots[2] = new UnitView(5, 13, null);
        slots[3] = new UnitView(5, 43, null);
        slots[4] = new UnitView(5, 42, null);
        slots[5] = new UnitView(5, 41, null);
        slotBg        = new AnimatedSprite(5, 3);
        slotGroup = new PagedPanel(slotBg.bounds);
        slotGroup.addChild(slotBg);
        slotGroup.addChild(weaponIcon);
        slotGroup.addChild(armorIcon);
        slotGroup.addChild(ringIcon);
        slotGroup.addChild(amuletIcon);
        slotGroup.addChild(bootsIcon);
        slotGroup.addChild(gloveIcon);
        slotGroup.addChild(slots[0]);
        slotGroup.addChild(slots[1]);
        slotGroup.addChild(slots[2]);
        slotGroup.addChild(slots[3]);
        slotGroup.addChild(slots[4]);
        slotGroup.addChild(slots[5]);
        slotFrames = new AnimatedSprite[6];
        slotFrames[0] = new AnimatedSprite(8, 34);
        slotFrames[1] = new AnimatedSprite(8, 34);
        slotFrames[2] = new AnimatedSprite(8, 34);
        slotFrames[3] = new AnimatedSprite(8, 34);
        slotFrames[4] = new AnimatedSprite(8, 34);
        slotFrames[5] = new AnimatedSprite(8, 34);
        // Center each lock frame over its slot
        for (int i = 0; i < slotFrames.length; i++) {
            Sprite frame = slotFrames[i];
            Sprite slot = slots[i];
            Rect2 bounds = frame.bounds;
            int frameX = slot.bounds.getX()
                          + (slot.bounds.getWidth() - frame.bounds.getWidth() >> 1);
            int slotY   = slot.bounds.getY();
            bounds.setPosition(
                    frameX,
                    (slot.bounds.getHeight() - frame.bounds.getHeight() >> 1)
                    + slotY);
            // Hidden until refreshStats decides which slots are locked.
            slotFrames[i].setVisible(false);
            slotGroup.addChild(slotFrames[i]);
        }
        statPanel.animateTo(-statPanel.bounds.getWidth(),
                                         statPanel.bounds.getY(),
                                         statPanel.bounds.getWidth(),
                                         statPanel.bounds
                                                     .getHeight(), 6);
        slotGroup.animateTo(800, slotGroup.bounds.getY(),
                                         slotGroup.bounds.getWidth(),
                                         slotGroup.bounds
                                                     .getHeight(), 6);
        titleIcon = new AnimatedSprite(5, 9);
        titleIcon.setFrame2(1);
        titleIcon.setLoopMode(1);
        levelIcon = new AnimatedSprite(5, 27);
        levelIcon.setFrame2(1);
        levelIcon.setLoopMode(heroIndex);
        rankIcon = new AnimatedSprite(5, 66);
        rankIcon.setFrame2(1);
        rankIcon.setLoopMode(heroIndex);
        headerGroup = new PagedPanel(titleIcon.bounds);
        headerGroup.addChild(titleIcon);
        headerGroup.addChild(levelIcon);
        headerGroup.addChild(rankIcon);
        Rect2 rank = new Rect2(Atlas.getFrameRect(4, 9));
        // In practice mode the header targets (-statPanel width, 480) with statPanel's size and
        // scale (0.7, 0.3); otherwise it targets atlas rect (4, 9) at scale (0.7, 1.0).
        if (practiceMode) {
            rank.setBounds(-statPanel.bounds.getWidth(), 480,
                                   statPanel.bounds.getWidth(),
                                   statPanel.bounds
                                               .getHeight());
            headerGroup.animateTo(rank, 6);
            headerGroup.setScale(0.7f, 0.3f);
        } else {
            headerGroup.animateTo(rank, 6);
            headerGroup.setScale(0.7f, 1.0f);
        }
        closeButton = new Button2(5, 44);
        closeButton.animateTo(closeButton.bounds.getX(),
                                           -closeButton.bounds
                                                   .getHeight(),
                                           closeButton.bounds
                                                   .getWidth(),
                                           closeButton.bounds
                                                   .getHeight(), 6);
        closeButton.pressSoundId = SoundManager.buttonSoundId;
        bagList = new ScrollList(5, 18);
        bagScrollbar = new ProgressBar2(5, 22, "scrollbar");
        bagFrame = new AnimatedSprite(5, 22);
        bagList.setScrollBar(bagScrollbar);
        mainGroup.addChild(bagList);
        mainGroup.addChild(bagFrame);
        mainGroup.addChild(bagScrollbar);
        bagCursor = new RoundedSprite(5, 15, 0x99180101);
        bagBackdrop        = new AnimatedSprite(5, 12);
        bagBackdrop.setFrame2(1);
        bagGroup = new PagedPanel(bagCursor.bounds);
        bagGroup.addChild(bagCursor);
        bagGroup.addChild(bagBackdrop);
        leftSlotFrame   = new AnimatedSprite(5, 69);
        leftSlotFrame.setFrame2(1);
        rightSlotFrame   = new AnimatedSprite(5, 68);
        rightSlotFrame.setFrame2(1);
        leftSlot    = new UnitView(5, 69, null);
        rightSlot   = new UnitView(5, 68, null);
        leftSlotGroup = new PagedPanel(leftSlot.bounds);
        rightSlotGroup = new PagedPanel(rightSlot.bounds);
        leftSlotGroup.addChild(leftSlotFrame);
        leftSlotGroup.addChild(leftSlot);
        rightSlotGroup.addChild(rightSlotFrame);
        rightSlotGroup.addChild(rightSlot);
        // Both item groups are centred on the header's anchor 3 point: x = anchorX - width / 2 and
        // y = anchorY - height / 2.
        int equipX = headerGroup.bounds.getAnchorPosition(3)[0];
        int equipY = headerGroup.bounds.getAnchorPosition(3)[1];
        leftSlotGroup.animateTo(
                equipX - (leftSlotGroup.bounds.getWidth() >> 1),
                equipY - (leftSlotGroup.bounds.getHeight() >> 1),
                leftSlotGroup.bounds
                        .getWidth(),
                leftSlotGroup.bounds
                        .getHeight(), 6);
        rightSlotGroup.animateTo(
                equipX - (rightSlotGroup.bounds.getWidth() >> 1),
                equipY
                - (rightSlotGroup.bounds.getHeight() >> 1),
                rightSlotGroup.bounds
                        .getWidth(),
                rightSlotGroup.bounds
                        .getHeight(), 6);
        rightSlotGroup.setVisible(false);
        leftSlotGroup.setVisible(false);
        HeroStats astats = (HeroStats) GameScreen.heroTable.get(heroIndex);
        // stats[18] and stats[19] are used as ids of type 2 items for the two views over the
        // header.
        int leftHeroId = astats.stats[18];
        int rightHeroId = astats.stats[19];
        Item leftItem = Item
                                               .create((byte) 2, (short)
                                                       leftHeroId);
        Item rightItem = Item.create((byte) 2,
                (short) rightHeroId);
        leftSlot.setCard(leftItem);
        rightSlot.setCard(rightItem);
        // Places the sell zone at x 800 without animating.
        slideBagPanel(false, false);
        bagList.clear();
        short[] cellRect = Atlas.getFrameRect(5, 25);
        short iconX = cellRect[0];
        short iconY = cellRect[1];
        short iconW = cellRect[2];
        short iconH = cellRect[3];
        // Cell gaps come from the atlas. With iconX 10, iconW 90 and frame (5, 23) at x 110, spcX
        // is 10, so column c starts at x 10 + c * 100.
        int spcX = Atlas.getFrameRect(5, 23)[0] - iconX
                          - iconW;
        int spcY = Atlas.getFrameRect(5, 24)[1] - iconY
                          - iconH;
        Rect2 scrollRect = new Rect2(Atlas.getFrameRect(5, 26));
        int bottomBarOffsetX = scrollRect.getX() - iconX;
        int bottomBarOffsetY = scrollRect.getY() - iconY;
        Rect2 tempRect = new Rect2(Atlas.getFrameRect(5, 28));
        int gridRows = tempRect.getX() - iconX;
        int leftDividerOffY = tempRect.getY() - iconY;
        int leftDividerOffX = 0;
        
        // Bag grid: 4 cells per row, one per equip table entry with column 8 == 0
        for (int idx = 0; idx < TextTable.equipTable.length; idx++) {
            if (TextTable.equipTable[idx][8] == 0) {
                // The counter counts only qualifying entries. Its remainder by 4 picks the
                // horizontal position and its quotient the vertical one, so the sixth qualifying
                // entry (counter 5) lands in column 1 of the second row.
                int rowIdx = leftDividerOffX % 4;
                int colIdx = leftDividerOffX / 4;
                Button2 sp1 = new Button2(5, 25);
                sp1.bounds.setBounds(iconX + rowIdx * (iconW + spcX),
                        iconY + colIdx * (iconH + spcY), iconW, iconH);
                bagList.addEntry(sp1);
                sp1.setGroup(MODE_BAG);
                // The item is created with type 10 and the table index. The cell button's tag
                // holds its view, which is how onTouch reaches the item.
                Item item = Item.create((byte) 10,
                        (short) idx);
                UnitView slotView = new UnitView(5, 26, item);
                slotView.bounds.setBounds(sp1.bounds.getX() + bottomBarOffsetX,
                        sp1.bounds.getY() + bottomBarOffsetY, slotView.bounds.getWidth(),
                        slotView.bounds.getHeight());
                sp1.setTag(slotView);
                TextLabel lbl = new TextLabel(5, 28,
                        GameScreen.instance.fontSmall, 0);
                lbl.bounds.setBounds(sp1.bounds.getX() + gridRows,
                        sp1.bounds.getY() + leftDividerOffY,
                        lbl.bounds.getWidth(), lbl.bounds.getHeight());
                // The label under each cell shows the item's stats[5].
                int stat = item.stats[5];
                lbl.text = stat + "";
                // Each cell adds three entries, in the order button, item view, label.
                bagList.addEntry(slotView);
                bagList.addEntry(lbl);
                leftDividerOffX++;
            }
        }
        // Runs last, once slots, lock frames and labels exist, to fill the cards, lock frames and
        // stat texts.
        refreshStats();
    }
}
