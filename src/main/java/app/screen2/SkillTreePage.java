/*
 * Builds a four-tab screen of talent tiles backed by TalentManager entries, lets the player select
 * a tile to open a RichText detail panel, and spends gold to learn the talent when the panel's
 * "buy" child is tapped. init must run first: it loads animations, creates every sprite and group,
 * fills the per-tab parallel arrays slot by slot, then calls refreshAvailability to badge
 * affordable talents. onTouch routes each touch to the panel, the tab bar, the top and confirm
 * buttons, or the current tab's tiles, sharing the selectedIndex fields, selectedPage and the
 * panel with selectPageFor and resetSelections. update spins the wheel, plays the exit transition
 * when needsRefresh is set and then switches to the hub scene, paint draws everything in a fixed
 * order, and release drops the arrays and saves talent data.
 */
package app.screen2;

import app.game.AchievementManager;
import app.game.Assets;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.animation.Animation;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.Item;
import com.valvotia.item.TalentManager;
import com.valvotia.item.TextTable;
import com.valvotia.particle.ParticleSystem;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ListMenu;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.RichText;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RoundedSprite;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.UnitView;
import wp.display.PaintCanvas;

/**
 * Scene implementation whose per-tab state lives in four groups of parallel arrays: for a tab,
 * index i of its Skills, Buttons, Glows, Badges and Effects arrays all belong to the same tile,
 * because init fills them with one shared slot counter.
 */
public final class SkillTreePage implements Scene {

    /**
     * rotation counts update calls since the wheel finished its animation and is reduced modulo
     * 360 when applied; originX and originY are the wheel pivot, taken once in init from anchor 3
     * of the wheel bounds.
     */
    int rotation = 0, originX, originY;
    /**
     * background, wheel, frame and highlight are plain screen sprites; baseSprite also supplies
     * the bounds that cursorGroup is built from and returns to.
     */
    public AnimatedSprite background, wheel, frame, highlight,
            baseSprite;
    public TextLabel pointsLabel;
    /**
     * Three extra frame sprites that init adds to leftGroup so they move with the tab bar.
     */
    public AnimatedSprite slotFrame, slotFrameAlt, slotFrameBig;
    /**
     * topButton starts the exit transition, confirmButton sends a pay request, and closeButton
     * lives inside infoGroup and is released in release.
     */
    public Button2 topButton, closeButton, confirmButton;
    public ListMenu tabBar;
    /**
     * leftGroup holds the tab bar and its decorations, infoGroup the close button, gold label and
     * confirm button, tab0Group to tab3Group the tiles of each tab, and cursorGroup the page
     * buttons; only the group matching tabBar's selection is visible.
     */
    public PagedPanel leftGroup, infoGroup, tab0Group, tab1Group, tab2Group, tab3Group,
            cursorGroup;
    /**
     * Particle effect created on each successful purchase; stays null until the first one, which
     * is why paint and release check it.
     */
    ParticleSystem tipText;
    /**
     * One UnitView per tile holding the talent item as its card; a card count of 0 means not
     * learned and any other count means learned.
     */
    public UnitView[] tab0Skills = new UnitView[10], tab1Skills = new UnitView[10], tab2Skills = new UnitView[10], tab3Skills = new UnitView[10];
    /**
     * Tile buttons whose loop mode marks state: 0 for not learned, 2 for learned, 1 for the tile
     * currently selected.
     */
    public AnimatedSprite[] tab0Buttons = new AnimatedSprite[10], tab1Buttons = new AnimatedSprite[10], tab2Buttons = new AnimatedSprite[10], tab3Buttons = new AnimatedSprite[10];
    /**
     * Twelve page buttons, built in init with the same animation ids in the same order as
     * GameScreen.animIds; at most one is visible, and selectPageFor records which in selectedPage.
     */
    public AnimatedSprite[] pageButtons = new AnimatedSprite[12];
    /**
     * Index of the selected tile in each tab, or -1 when none is selected; resetSelections sets
     * the current tab's entry back to -1.
     */
    public int selectedIndex0 = -1, selectedIndex1 = -1, selectedIndex2 = -1, selectedIndex3 = -1;
    /**
     * Glow sprites over each tile, hidden once the tile's talent is learned, both after a purchase
     * and in refreshAvailability.
     */
    public AnimatedSprite[] tab0Glows = new AnimatedSprite[10], tab1Glows = new AnimatedSprite[10], tab2Glows = new AnimatedSprite[10], tab3Glows = new AnimatedSprite[10];
    /**
     * One marker per tab, shown by refreshAvailability when at least one tile in that tab has its
     * badge visible.
     */
    public AnimatedSprite[] tabMarkers = new AnimatedSprite[4];
    /**
     * Badges on each tile, visible only while the talent is unlearned, affordable and, when it has
     * one, its prerequisite is learned.
     */
    public AnimatedSprite[] tab0Badges = new AnimatedSprite[10], tab1Badges = new AnimatedSprite[10], tab2Badges = new AnimatedSprite[10], tab3Badges = new AnimatedSprite[10];
    /**
     * Tinted overlay per tile, hidden once the talent is learned; the bounds of the purchased
     * tile's overlay also position the purchase particles.
     */
    public RoundedSprite[] tab0Effects = new RoundedSprite[10], tab1Effects = new RoundedSprite[10], tab2Effects = new RoundedSprite[10], tab3Effects = new RoundedSprite[10];
    /**
     * Detail panel for the selected tile; it is created once and kept across init calls, and its
     * item field is the talent named in purchase messages.
     */
    RichText panel;
    /**
     * Copy of the bounds of the last purchased tile's overlay, applied to tipText every update
     * while hasTip is set.
     */
    Rect2 refreshRect = new Rect2(0, 0, 0, 0);
    /**
     * Index into pageButtons of the page button currently shown, or -1 before any page has been
     * shown.
     */
    public int selectedPage = -1;
    /**
     * needsRefresh asks update to start the exit transition, fadeRequested waits for that
     * transition before switching scenes, and hasTip keeps the purchase particles running once
     * set.
     */
    public boolean needsRefresh = false,
            fadeRequested = false,
            hasTip = false;

    /**
     * Clears the selection in whichever tab is current and puts that tab's frame-1 buttons back to
     * the loop mode their learned state calls for.
     */
    private void resetSelections() {
        AnimatedSprite[] activeButtons = null;
        UnitView[] activeSkills = null;
        AnimatedSprite[] activeGlows = null;
        // Picks the arrays of the current tab; each case also resets that tab's selected index to
        // -1 so the next tap starts from no selection.
        switch (tabBar.getSelection()) {
            case 0:
                activeButtons = tab0Buttons;
                activeSkills = tab0Skills;
                activeGlows = tab0Glows;
                selectedIndex0 = -1;
                break;
            case 1:
                activeButtons = tab1Buttons;
                activeSkills = tab1Skills;
                activeGlows = tab1Glows;
                selectedIndex1 = -1;
                break;
            case 2:
                activeButtons = tab2Buttons;
                activeSkills = tab2Skills;
                activeGlows = tab2Glows;
                selectedIndex2 = -1;
                break;
            case 3:
                activeButtons = tab3Buttons;
                activeSkills = tab3Skills;
                activeGlows = tab3Glows;
                selectedIndex3 = -1;
                break;
            default:
                break;
        }
        // Only buttons showing frame 1 are changed: a learned card (count not 0) gets loop mode 2
        // and an unlearned one gets loop mode 0, the same rule refreshAvailability and the tap
        // handling in onTouch use.
        for (int i = 0; i < activeButtons.length; i++) {
            if (activeButtons[i].currentFrame() == 1) {
                if (activeSkills[i].getCard().getCount() != 0) {
                    activeButtons[i].setLoopMode(2);
                } else {
                    activeButtons[i].setLoopMode(0);
                }
            }
        }
    }

    // Shows the page button matching this talent's page id.
    private void selectPageFor(Item item) {
        // Column 4 of the item's itemData row picks the page, and column 0 decides whether the
        // item shows any page at all.
        int dataIndex = item.getId();
        short pageId = TextTable.itemData[dataIndex][4];
        // When column 0 is 0 the previous page button is hidden and nothing new is shown;
        // selectedPage keeps its old index, which is harmless because hiding an already hidden
        // button changes nothing.
        if (TextTable.itemData[dataIndex][0] == 0) {
            if (selectedPage != -1) {
                pageButtons[selectedPage].setVisible(false);
            }
            return;
        }
        // The previous page button is hidden first so that at most one page button is visible at a
        // time.
        if (selectedPage != -1) {
            pageButtons[selectedPage].setVisible(false);
        }
        // Maps page ids to pageButtons slots, which are not in id order: for example page id 10
        // shows slot 10 (animation 108) while page id 13 shows slot 6 (animation 111), since ids
        // 13 to 15 take slots 6 to 8 and ids 9 to 11 take slots 9 to 11.
        switch (pageId) {
            case 15:
                pageButtons[8].setVisible(true);
                selectedPage = 8;
                break;
            case 14:
                pageButtons[7].setVisible(true);
                selectedPage = 7;
                break;
            case 13:
                pageButtons[6].setVisible(true);
                selectedPage = 6;
                break;
            case 11:
                pageButtons[11].setVisible(true);
                selectedPage = 11;
                break;
            case 10:
                pageButtons[10].setVisible(true);
                selectedPage = 10;
                break;
            case 9:
                pageButtons[9].setVisible(true);
                selectedPage = 9;
                break;
            case 7:
                pageButtons[5].setVisible(true);
                selectedPage = 5;
                break;
            case 6:
                pageButtons[4].setVisible(true);
                selectedPage = 4;
                break;
            case 5:
                pageButtons[3].setVisible(true);
                selectedPage = 3;
                break;
            case 3:
                pageButtons[2].setVisible(true);
                selectedPage = 2;
                break;
            case 2:
                pageButtons[1].setVisible(true);
                selectedPage = 1;
                break;
            case 1:
                pageButtons[0].setVisible(true);
                selectedPage = 0;
                break;
            // Page ids with no case, such as 4, 8 or 12, hide the whole cursorGroup instead of
            // showing a button, and selectedPage is left unchanged.
            default:
                cursorGroup.setVisible(false);
                break;
        }
    }

    /**
     * Counts learned talents over all four tabs for the achievement counter set after a purchase.
     */
    private int countLearnedSkills() {
        int learned = 0;
        // Walks slots 0 to 9 of the four tabs in step, adding one for every card whose count is
        // not 0; for example 3 learned tiles in tab 0 and 2 in tab 2 give 5.
        for (int i = 0; i < tab0Skills.length; i++) {
            if (tab0Skills[i].getCard().getCount() != 0) {
                learned++;
            }
            if (tab1Skills[i].getCard().getCount() != 0) {
                learned++;
            }
            if (tab2Skills[i].getCard().getCount() != 0) {
                learned++;
            }
            if (tab3Skills[i].getCard().getCount() != 0) {
                learned++;
            }
        }
        return learned;
    }

    /**
     * Drops the tile arrays, releases the panels and the close button, and finally saves talent
     * data through TalentManager so learned counts are stored when the page closes.
     */
    @Override
    public void release() {
        tab0Skills = null;
        tab1Skills = null;
        tab2Skills = null;
        tab3Skills = null;
        tab0Buttons = null;
        tab1Buttons = null;
        tab2Buttons = null;
        tab3Buttons = null;
        pageButtons = null;
        tab0Glows = null;
        tab1Glows = null;
        tab2Glows = null;
        tab3Glows = null;
        tabMarkers = null;
        tab0Badges = null;
        tab1Badges = null;
        tab2Badges = null;
        tab3Badges = null;
        tab0Effects = null;
        tab1Effects = null;
        tab2Effects = null;
        tab3Effects = null;
        // infoGroup and cursorGroup are not released here, only leftGroup, the four tab groups and
        // closeButton.
        leftGroup.release();
        tab0Group.release();
        tab1Group.release();
        tab2Group.release();
        tab3Group.release();
        closeButton.release();
        // tipText exists only after a purchase, so it is released only when it was created.
        if (tipText != null) {
            tipText.release();
        }
        TalentManager.saveData();
    }

    /**
     * Creates the whole page; it must run before paint, update or onTouch because all of them use
     * the sprites and arrays filled here.
     */
    @Override
    public void init() {
        // The animation set is loaded only when slot 100 of Assets.animations is empty, so a
        // second init reuses what is already in memory.
        if (Assets.animations[100] == null) {

            GameScreen.animIds = null;

            // The twelve ids written here match, in the same order, the animation ids passed to
            // pageButtons[0] to pageButtons[11] further down, so each page button has its
            // animation loaded.
            GameScreen.animIds = new int[12];

            GameScreen.animIds[0] = 99;
            GameScreen.animIds[1] = 100;
            GameScreen.animIds[2] = 101;
            GameScreen.animIds[3] = 103;
            GameScreen.animIds[4] = 104;
            GameScreen.animIds[5] = 105;
            GameScreen.animIds[6] = 111;
            GameScreen.animIds[7] = 112;
            GameScreen.animIds[8] = 113;
            GameScreen.animIds[9] = 107;
            GameScreen.animIds[10] = 108;
            GameScreen.animIds[11] = 109;
            // Loads the listed animations from animation.bin into Assets.animations and
            // Assets.animationSlots using the ids just stored.
            Animation.load("animation.bin", GameScreen.animIds, Assets.animations, Assets.animationSlots);
        }

        // The panel is built only once; later init calls keep the existing panel and its settings.
        if (panel == null) {
            panel = new RichText();
            panel.setTextStyle();
            panel.dividerColor = 0x99FFBD00;
            panel.setPalette(0xFFBD00);
            panel.setMaxWidth(325);
            panel.startDrag();
            panel.clearTextColor();
        }
        // Tab markers are created before leftGroup so they can be added to it as children below.
        tabMarkers[0] = new AnimatedSprite(8, 53);
        tabMarkers[1] = new AnimatedSprite(8, 59);
        tabMarkers[2] = new AnimatedSprite(8, 62);
        tabMarkers[3] = new AnimatedSprite(8, 68);
        background = new AnimatedSprite(8, 1);
        wheel = new AnimatedSprite(8, 3);
        // The wheel is given a target rectangle one width to the left of x = 0, keeping its y and
        // size; update starts spinning it only once wheel.isDone() reports this animation
        // finished.
        wheel.animateTo(-wheel.bounds.getWidth(),
                wheel.bounds.getY(),
                wheel.bounds.getWidth(),
                wheel.bounds.getHeight(), 6);

        // Anchor 3 of the wheel bounds is read after the animateTo call and becomes the fixed
        // pivot for every later setRotation in update.
        originX = wheel.bounds.getAnchorPosition(3)[0];
        originY = wheel.bounds.getAnchorPosition(3)[1];
        frame = new AnimatedSprite(8, 7);
        highlight = new AnimatedSprite(8, 2);
        baseSprite = new AnimatedSprite(8, 30);
        // cursorGroup takes baseSprite's bounds as its own, and update resets it relative to
        // baseSprite for the same reason.
        cursorGroup = new PagedPanel(baseSprite.bounds);

        // The cursor group's target is 800 pixels to the right of its current x with the same y
        // and size.
        cursorGroup.animateTo(cursorGroup.bounds.getX() + 800,
                cursorGroup.bounds.getY(),
                cursorGroup.bounds.getWidth(),
                cursorGroup.bounds.getHeight(), 6);
        cursorGroup.addChild(baseSprite);

        // Every page button uses the same sprite (8, 31) and differs only by animation id; the ids
        // mirror GameScreen.animIds index by index.
        pageButtons[0] = new AnimatedSprite(8, 31, 99, 1);
        pageButtons[1] = new AnimatedSprite(8, 31, 100, 1);
        pageButtons[2] = new AnimatedSprite(8, 31, 101, 1);
        pageButtons[3] = new AnimatedSprite(8, 31, 103, 1);
        pageButtons[4] = new AnimatedSprite(8, 31, 104, 1);
        pageButtons[5] = new AnimatedSprite(8, 31, 105, 1);
        pageButtons[6] = new AnimatedSprite(8, 31, 111, 1);
        pageButtons[7] = new AnimatedSprite(8, 31, 112, 1);
        pageButtons[8] = new AnimatedSprite(8, 31, 113, 1);
        pageButtons[9] = new AnimatedSprite(8, 31, 107, 1);
        pageButtons[10] = new AnimatedSprite(8, 31, 108, 1);
        pageButtons[11] = new AnimatedSprite(8, 31, 109, 1);
        // All page buttons start hidden; selectPageFor makes one visible when a tile is selected.
        for (int i = 0; i < 12; i++) {
            pageButtons[i].setVisible(false);
            cursorGroup.addChild(pageButtons[i]);
        }
        // The label starts with the current gold and is refreshed again on every update.
        pointsLabel = new TextLabel(8, 101, GameScreen.instance.font, Integer.toString(GameScreen.instance.getGold()), 0);
        topButton = new Button2(8, 29);
        topButton.pressSoundId = SoundManager.buttonSoundId;
        topButton.animateTo(topButton.bounds.getX(),
                -topButton.bounds.getHeight(),
                topButton.bounds.getWidth(),
                topButton.bounds.getHeight(), 6);
        closeButton = new Button2(8, 9);

        confirmButton = new Button2(8, 102);

        // infoGroup is sized from the close button's bounds and carries the close button, gold
        // label and confirm button together.
        infoGroup = new PagedPanel(closeButton.bounds);
        infoGroup.addChild(closeButton);
        infoGroup.addChild(pointsLabel);
        infoGroup.addChild(confirmButton);
        // infoGroup's target is moved down by twice its own height; for example a group at y = 400
        // with height 50 targets y = 500.
        infoGroup.animateTo(infoGroup.bounds.getX(),
                infoGroup.bounds.getHeight() * 2 + infoGroup.bounds.getY(),
                infoGroup.bounds.getWidth(),
                infoGroup.bounds.getHeight(), 6);
        // The tab bar starts on tab 0, which matches the later calls that hide tab groups 1 to 3
        // and leave tab 0 visible.
        tabBar = new ListMenu(8, 4);
        tabBar.releaseSoundId = SoundManager.buttonSoundId;
        tabBar.setSelection(0);
        slotFrame = new AnimatedSprite(8, 48);
        slotFrameAlt = new AnimatedSprite(8, 49);
        slotFrameBig = new AnimatedSprite(8, 50);
        // leftGroup takes a copy of frame's bounds in a fresh Rect2 instead of using frame.bounds
        // directly.
        Rect2 target;
        target = new Rect2(0, 0, 0, 0);
        target.set(frame.bounds);
        leftGroup = new PagedPanel(target);
        leftGroup.addChild(highlight);
        leftGroup.addChild(frame);
        leftGroup.addChild(tabBar);
        leftGroup.addChild(slotFrame);
        leftGroup.addChild(slotFrameAlt);
        leftGroup.addChild(slotFrameBig);

        for (int i = 0; i < tabMarkers.length; i++) {
            leftGroup.addChild(tabMarkers[i]);
        }
        // leftGroup's target is one width left of x = 0; update later waits for leftGroup.isDone()
        // before leaving the scene.
        leftGroup.animateTo(-leftGroup.bounds.getWidth(),
                leftGroup.bounds.getY(),
                leftGroup.bounds.getWidth(),
                leftGroup.bounds.getHeight(), 6);
        // Tab 0 gets every layout element whose category is 1; tabs 1, 2 and 3 repeat the same
        // loop for categories 2, 3 and 4.
        tab0Group = new PagedPanel(frame.bounds);
        int slotIndex0 = 0, talentId, category;
        short itemId;
        // Layout element 0 is skipped: i runs from 0 to length - 2 and every lookup uses i + 1, so
        // a layout of 21 entries yields elements 1 to 20.
        for (int i = 0; i < Atlas.layout[8].length - 1; i++) {
            itemId = Atlas.lookup(8, i + 1);
            category = Atlas.categoryOf(i + 1);
            // Only elements with a positive item id in this tab's category become tiles, and the
            // slot counter advances only for them, so tiles fill slots from 0 with no gaps.
            if (itemId > 0 && category == 1) {
                // These eight item ids use button sprite 18; all other ids use sprite 17.
                if (itemId == 67 || itemId == 58 || itemId == 49 || itemId == 40
                        || itemId == 68 || itemId == 59 || itemId == 50 || itemId == 41) {
                    tab0Buttons[slotIndex0] = new AnimatedSprite(8, 18);
                } else {
                    tab0Buttons[slotIndex0] = new AnimatedSprite(8, 17);
                }
                // Every button starts on frame 1 with loop mode 0; refreshAvailability at the end
                // of init switches learned tiles to loop mode 2.
                tab0Buttons[slotIndex0].setFrame2(1);
                tab0Buttons[slotIndex0].setLoopMode(0);

                tab0Glows[slotIndex0] = new AnimatedSprite(8, 34);
                tab0Badges[slotIndex0] = new AnimatedSprite(8, 51);
                // The UnitView is built from layout element i + 1 and starts with no card; the
                // card is set after the TalentManager lookup below.
                tab0Skills[slotIndex0] = new UnitView(8, i + 1, null);
                // A template item of type 17 is created only to get the group key that
                // TalentManager uses as its map key.
                Item templateItem = com.valvotia.item.Item.create((byte) 17, itemId);
                talentId = templateItem.getGroupKey();
                Item purchasedItem = null;
                // The map is keyed by the group key as a String; when no entry exists the card
                // stays null.
                if (TalentManager.talentsByKey.containsKey(String.valueOf(talentId))) {
                    purchasedItem = (Item) TalentManager.talentsByKey.get(String.valueOf(talentId));
                }
                tab0Skills[slotIndex0].setCard(purchasedItem);
                tab0Skills[slotIndex0].setShowCount(false);

                // Button and glow are aligned to anchor 20 of the tile's bounds and the badge to
                // anchor 24, so all three follow the tile's position.
                tab0Buttons[slotIndex0].bounds.align(tab0Skills[slotIndex0].bounds,
                        tab0Skills[slotIndex0].bounds.getAnchorPosition(20)[0],
                        tab0Skills[slotIndex0].bounds.getAnchorPosition(20)[1],
                        3);
                tab0Glows[slotIndex0].bounds.align(tab0Skills[slotIndex0].bounds,
                        tab0Skills[slotIndex0].bounds.getAnchorPosition(20)[0],
                        tab0Skills[slotIndex0].bounds.getAnchorPosition(20)[1],
                        3);
                tab0Badges[slotIndex0].bounds.align(tab0Skills[slotIndex0].bounds,
                        tab0Skills[slotIndex0].bounds.getAnchorPosition(24)[0],
                        tab0Skills[slotIndex0].bounds.getAnchorPosition(24)[1],
                        24);
                tab0Group.addChild(tab0Buttons[slotIndex0]);
                tab0Group.addChild(tab0Skills[slotIndex0]);
                tab0Group.addChild(tab0Glows[slotIndex0]);
                // The overlay is built from the same layout element i + 1 as the UnitView, with a
                // fixed ARGB tint.
                tab0Effects[slotIndex0] = new RoundedSprite(8, i + 1, 0x99180101);
                tab0Group.addChild(tab0Effects[slotIndex0]);
                tab0Group.addChild(tab0Badges[slotIndex0]);
                // slotIndex0 counts the tiles placed in tab 0, which is also the next free slot.
                slotIndex0++;
            }
        }
        // Only tab0Group gets this off-screen target in init; the other tab groups are instead
        // hidden with setVisible(false).
        tab0Group.animateTo(-tab0Group.bounds.getWidth(),
                tab0Group.bounds.getY(),
                tab0Group.bounds.getWidth(),
                tab0Group.bounds.getHeight(), 6);

        // Same construction as tab 0 for category 2 items, using slotIndex1 for the tab 1 arrays.
        tab1Group = new PagedPanel(frame.bounds);
        int slotIndex1 = 0;
        for (int i = 0; i < Atlas.layout[8].length - 1; i++) {
            itemId = Atlas.lookup(8, i + 1);
            category = Atlas.categoryOf(i + 1);
            if (itemId > 0 && category == 2) {
                if (itemId == 67 || itemId == 58 || itemId == 49 || itemId == 40
                        || itemId == 68 || itemId == 59 || itemId == 50 || itemId == 41) {
                    tab1Buttons[slotIndex1] = new AnimatedSprite(8, 18);
                } else {
                    tab1Buttons[slotIndex1] = new AnimatedSprite(8, 17);
                }

                tab1Buttons[slotIndex1].setFrame2(1);
                tab1Buttons[slotIndex1].setLoopMode(0);
                tab1Glows[slotIndex1] = new AnimatedSprite(8, 34);
                tab1Badges[slotIndex1] = new AnimatedSprite(8, 51);
                tab1Skills[slotIndex1] = new UnitView(8, i + 1, null);
                Item templateItem = com.valvotia.item.Item.create((byte) 17, itemId);
                talentId = templateItem.getGroupKey();
                Item purchasedItem = null;
                if (TalentManager.talentsByKey.containsKey(String.valueOf(talentId))) {
                    purchasedItem = (Item) TalentManager.talentsByKey.get(String.valueOf(talentId));
                }
                tab1Skills[slotIndex1].setCard(purchasedItem);
                tab1Skills[slotIndex1].setShowCount(false);
                tab1Buttons[slotIndex1].bounds.align(tab1Skills[slotIndex1].bounds,
                        tab1Skills[slotIndex1].bounds.getAnchorPosition(20)[0],
                        tab1Skills[slotIndex1].bounds.getAnchorPosition(20)[1],
                        3);
                tab1Glows[slotIndex1].bounds.align(tab1Skills[slotIndex1].bounds,
                        tab1Skills[slotIndex1].bounds.getAnchorPosition(20)[0],
                        tab1Skills[slotIndex1].bounds.getAnchorPosition(20)[1],
                        3);
                tab1Badges[slotIndex1].bounds.align(tab1Skills[slotIndex1].bounds,
                        tab1Skills[slotIndex1].bounds.getAnchorPosition(24)[0],
                        tab1Skills[slotIndex1].bounds.getAnchorPosition(24)[1],
                        24);
                tab1Group.addChild(tab1Buttons[slotIndex1]);
                tab1Group.addChild(tab1Skills[slotIndex1]);
                tab1Group.addChild(tab1Glows[slotIndex1]);
                tab1Effects[slotIndex1] = new RoundedSprite(8, i + 1, 0x99180101);
                tab1Group.addChild(tab1Effects[slotIndex1]);
                tab1Group.addChild(tab1Badges[slotIndex1]);
                slotIndex1++;
            }
        }
        // Tab 1 starts hidden because the tab bar starts on tab 0.
        tab1Group.setVisible(false);

        tab2Group = new PagedPanel(frame.bounds);
        int slotIndex2 = 0;
        for (int i = 0; i < Atlas.layout[8].length - 1; i++) {
            itemId = Atlas.lookup(8, i + 1);
            category = Atlas.categoryOf(i + 1);
            if (itemId > 0 && category == 3) {
                if (itemId == 67 || itemId == 58 || itemId == 49 || itemId == 40
                        || itemId == 68 || itemId == 59 || itemId == 50 || itemId == 41) {
                    tab2Buttons[slotIndex2] = new AnimatedSprite(8, 18);
                } else {
                    tab2Buttons[slotIndex2] = new AnimatedSprite(8, 17);
                }

                tab2Buttons[slotIndex2].setFrame2(1);
                tab2Buttons[slotIndex2].setLoopMode(0);
                tab2Glows[slotIndex2] = new AnimatedSprite(8, 34);
                tab2Badges[slotIndex2] = new AnimatedSprite(8, 51);
                tab2Skills[slotIndex2] = new UnitView(8, i + 1, null);
                Item templateItem = com.valvotia.item.Item.create((byte) 17, itemId);
                talentId = templateItem.getGroupKey();
                Item purchasedItem = null;
                if (TalentManager.talentsByKey.containsKey(String.valueOf(talentId))) {
                    purchasedItem = (Item) TalentManager.talentsByKey.get(String.valueOf(talentId));
                }
                tab2Skills[slotIndex2].setCard(purchasedItem);
                tab2Skills[slotIndex2].setShowCount(false);
                tab2Buttons[slotIndex2].bounds.align(tab2Skills[slotIndex2].bounds,
                        tab2Skills[slotIndex2].bounds.getAnchorPosition(20)[0],
                        tab2Skills[slotIndex2].bounds.getAnchorPosition(20)[1],
                        3);
                tab2Glows[slotIndex2].bounds.align(tab2Skills[slotIndex2].bounds,
                        tab2Skills[slotIndex2].bounds.getAnchorPosition(20)[0],
                        tab2Skills[slotIndex2].bounds.getAnchorPosition(20)[1],
                        3);
                tab2Badges[slotIndex2].bounds.align(tab2Skills[slotIndex2].bounds,
                        tab2Skills[slotIndex2].bounds.getAnchorPosition(24)[0],
                        tab2Skills[slotIndex2].bounds.getAnchorPosition(24)[1],
                        24);
                tab2Group.addChild(tab2Buttons[slotIndex2]);
                tab2Group.addChild(tab2Skills[slotIndex2]);
                tab2Group.addChild(tab2Glows[slotIndex2]);
                tab2Effects[slotIndex2] = new RoundedSprite(8, i + 1, 0x99180101);
                tab2Group.addChild(tab2Effects[slotIndex2]);
                tab2Group.addChild(tab2Badges[slotIndex2]);
                slotIndex2++;
            }
        }
        tab2Group.setVisible(false);
        // Same construction for category 4 items into the tab 3 arrays, counted by tab3Index.
        tab3Group = new PagedPanel(frame.bounds);
        int tab3Index = 0;
        for (int i = 0; i < Atlas.layout[8].length - 1; i++) {
            itemId = Atlas.lookup(8, i + 1);
            category = Atlas.categoryOf(i + 1);
            if (itemId > 0 && category == 4) {
                if (itemId == 67 || itemId == 58 || itemId == 49 || itemId == 40
                        || itemId == 68 || itemId == 59 || itemId == 50 || itemId == 41) {
                    tab3Buttons[tab3Index] = new AnimatedSprite(8, 18);
                } else {
                    tab3Buttons[tab3Index] = new AnimatedSprite(8, 17);
                }

                tab3Buttons[tab3Index].setFrame2(1);
                tab3Buttons[tab3Index].setLoopMode(0);
                tab3Glows[tab3Index] = new AnimatedSprite(8, 34);
                tab3Badges[tab3Index] = new AnimatedSprite(8, 51);
                tab3Skills[tab3Index] = new UnitView(8, i + 1, null);
                Item templateItem = com.valvotia.item.Item.create((byte) 17, itemId);
                talentId = templateItem.getGroupKey();
                Item purchasedItem = null;
                if (TalentManager.talentsByKey.containsKey(String.valueOf(talentId))) {
                    purchasedItem = (Item) TalentManager.talentsByKey.get(String.valueOf(talentId));
                }
                tab3Skills[tab3Index].setCard(purchasedItem);
                tab3Skills[tab3Index].setShowCount(false);
                tab3Buttons[tab3Index].bounds.align(tab3Skills[tab3Index].bounds,
                        tab3Skills[tab3Index].bounds.getAnchorPosition(20)[0],
                        tab3Skills[tab3Index].bounds.getAnchorPosition(20)[1],
                        3);
                tab3Glows[tab3Index].bounds.align(tab3Skills[tab3Index].bounds,
                        tab3Skills[tab3Index].bounds.getAnchorPosition(20)[0],
                        tab3Skills[tab3Index].bounds.getAnchorPosition(20)[1],
                        3);
                tab3Badges[tab3Index].bounds.align(tab3Skills[tab3Index].bounds,
                        tab3Skills[tab3Index].bounds.getAnchorPosition(24)[0],
                        tab3Skills[tab3Index].bounds.getAnchorPosition(24)[1],
                        24);
                tab3Group.addChild(tab3Buttons[tab3Index]);
                tab3Group.addChild(tab3Skills[tab3Index]);
                tab3Group.addChild(tab3Glows[tab3Index]);
                tab3Effects[tab3Index] = new RoundedSprite(8, i + 1, 0x99180101);
                tab3Group.addChild(tab3Effects[tab3Index]);
                tab3Group.addChild(tab3Badges[tab3Index]);
                tab3Index++;
            }
        }
        tab3Group.setVisible(false);
        // Runs once every tile exists so that badges, tab markers and learned states are correct
        // before the first paint.
        refreshAvailability();
    }

    /**
     * Draws in a fixed order, so each later call paints over the earlier ones: background, top
     * button, left group, wheel, the four tab groups, page cursor, tab markers, info group, panel,
     * purchase particles, and the countdown image last.
     */
    @Override
    public void paint(PaintCanvas g2) {

        background.draw(g2);

        topButton.draw(g2);

        leftGroup.draw(g2);
        wheel.draw(g2);
        tab0Group.draw(g2);
        tab1Group.draw(g2);
        tab2Group.draw(g2);
        tab3Group.draw(g2);
        cursorGroup.draw(g2);
        for (int i = 0; i < tabMarkers.length; i++) {
            tabMarkers[i].draw(g2);
        }

        infoGroup.draw(g2);
        // The panel is drawn after all tiles so the detail text sits above them.
        panel.draw(g2);
        if (tipText != null) {
            tipText.renderWithTouch(g2);
        }
        // When the countdown flag is set, the active menu image is drawn at the origin on top of
        // everything with anchor value 20.
        if (GameScreen.instance.showCountdown) {
            g2.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
    }

    /**
     * Routes a touch: touches inside the panel go only to the panel, and any other touch first
     * clears the selection and hides the panel before being offered to the tab bar, top button,
     * confirm button and tiles.
     */
    @Override
    public void onTouch(int x, int y, byte type) {
        // If the panel contains the touch but the type is not 1 or no child was hit, nothing else
        // runs, so touches on the panel never reach the tiles underneath.
        if (panel.contains(x, y, type)) {
            // For touch type 1 each touched child is checked for the "buy" and "cancel" tags;
            // children without a tag are skipped.
            if (type == 1 && panel.touchedChildren != null && panel.touchedChildren.size() > 0) {
                for (int j = 0; j < panel.touchedChildren.size(); j++) {
                    Sprite touchedChild = (Sprite) panel.touchedChildren.get(j);
                    if (touchedChild.getTag() != null) {
                        // Buying uses the arrays of the current tab, chosen with the same switch
                        // as resetSelections.
                        if (touchedChild.getTag().equals("buy")) {
                            AnimatedSprite[] activeButtons = null;
                            UnitView[] activeSkills = null;
                            AnimatedSprite[] activeGlows = null;
                            RoundedSprite[] activeEffects = null;
                            switch (tabBar.getSelection()) {
                                case 0:
                                    activeButtons = tab0Buttons;
                                    activeSkills = tab0Skills;
                                    activeGlows = tab0Glows;
                                    activeEffects = tab0Effects;
                                    break;
                                case 1:
                                    activeButtons = tab1Buttons;
                                    activeSkills = tab1Skills;
                                    activeGlows = tab1Glows;
                                    activeEffects = tab1Effects;
                                    break;
                                case 2:
                                    activeButtons = tab2Buttons;
                                    activeSkills = tab2Skills;
                                    activeGlows = tab2Glows;
                                    activeEffects = tab2Effects;
                                    break;
                                case 3:
                                    activeButtons = tab3Buttons;
                                    activeSkills = tab3Skills;
                                    activeGlows = tab3Glows;
                                    activeEffects = tab3Effects;
                                    break;
                                default:
                                    break;
                            }
                            // The purchase is tried for every button on frame 1 in the current
                            // tab; the learned path moves a button to loop mode 2.
                            for (int i = 0; i < activeButtons.length; i++) {
                                Item tokenItem2, talentItem;
                                int price;
                                if (activeButtons[i].currentFrame() == 1) {
                                    // The price is column 1 of the card's goldCosts row; the
                                    // talent can be bought when price <= gold, so gold exactly
                                    // equal to the price is enough.
                                    price = TextTable.goldCosts[activeSkills[i].getCard().getId()][1];
                                    if (price <= GameScreen.instance.getGold()) {
                                        short itemId = (short) activeSkills[i].getCard().getId();
                                        // Column 8 of itemData holds the prerequisite item id,
                                        // with -1 meaning the talent has no prerequisite.
                                        short prereqId = TextTable.itemData[itemId][8];
                                        tokenItem2 = Item.create((byte) 17, prereqId);
                                        talentItem = null;
                                        // The prerequisite's TalentManager entry is looked up
                                        // through its group key; talentItem stays null when the
                                        // template cannot be created or the key is missing.
                                        if (tokenItem2 != null && TalentManager.talentsByKey.containsKey(String.valueOf(tokenItem2.getGroupKey()))) {
                                            talentItem = (com.valvotia.item.Item) TalentManager.talentsByKey.get(String.valueOf(tokenItem2.getGroupKey()));
                                        }

                                        // A talent with no prerequisite is learned at once.
                                        if (prereqId == -1) {
                                            activeButtons[i].setLoopMode(2);
                                            // Learning adds 7 to the card's count, so an unlearned
                                            // card goes from 0 to 7 and from then on counts as
                                            // learned everywhere that tests count != 0.
                                            activeSkills[i].getCard().setCount(activeSkills[i].getCard().getCount() + 7);
                                            activeGlows[i].setVisible(false);
                                            activeEffects[i].setVisible(false);

                                            // Gold is reduced before the label is updated; for
                                            // example 500 gold and a price of 300 leave 200, which
                                            // becomes the label text.
                                            GameScreen.instance.setGold(GameScreen.instance.getGold() - price);
                                            int totalBubble = GameScreen.instance.getGold();
                                            refreshRect.set(activeEffects[i].bounds);
                                            // A new particle effect replaces any earlier one; it
                                            // starts hidden and update shows it at refreshRect
                                            // once hasTip is true.
                                            tipText = new ParticleSystem("30");
                                            tipText.setVisible(false);
                                            hasTip = true;

                                            pointsLabel.text = Integer.toString(totalBubble);
                                            GameScreen.showMessage("恭喜你学习" + panel.item.getDisplayName() + ":#color16=bbbbbb##2,2," + TextTable.goldCosts[panel.item.getId()][0] + "#");
                                            // Badges are recomputed after the gold change, then
                                            // talent data and game state are saved so the purchase
                                            // and the new gold total are stored together.
                                            refreshAvailability();
                                            TalentManager.saveData();
                                            GameScreen.instance.saveState();

                                        } else {
                                            // With a prerequisite the talent is learned only if
                                            // the prerequisite's count is above 0; the steps then
                                            // match the no-prerequisite branch.
                                            if (talentItem.getCount() > 0) {
                                                activeButtons[i].setLoopMode(2);
                                                activeSkills[i].getCard().setCount(activeSkills[i].getCard().getCount() + 7);
                                                activeGlows[i].setVisible(false);
                                                activeEffects[i].setVisible(false);
                                                refreshRect.set(activeEffects[i].bounds);
                                                tipText = new ParticleSystem("30");
                                                tipText.setVisible(false);
                                                hasTip = true;
                                                GameScreen.instance.setGold(GameScreen.instance.getGold() - price);
                                                int totalBubble = GameScreen.instance.getGold();

                                                pointsLabel.text = Integer.toString(totalBubble);
                                                GameScreen.showMessage("恭喜你学习" + panel.item.getDisplayName() + ":#color16=bbbbbb##2,2," + TextTable.goldCosts[panel.item.getId()][0] + "#");
                                                refreshAvailability();
                                                TalentManager.saveData();
                                                GameScreen.instance.saveState();
                                            } else {
                                                // If the prerequisite is not learned, a message
                                                // names the panel's talent and the prerequisite
                                                // using column 0 of their goldCosts rows, and
                                                // nothing is bought.
                                                GameScreen.showMessage("学习" + panel.item.getDisplayName() + ":#color16=bbbbbb##2,2," + TextTable.goldCosts[panel.item.getId()][0] + "#条件不足，请先学习#color16=bbbbbb##2,2," + TextTable.goldCosts[tokenItem2.getId()][0] + "#");

                                            }

                                        }

                                    } else {
                                        // When gold is short the buy-confirm prompt is opened and
                                        // the info group, which holds the gold label, is shaken.
                                        GameScreen.instance.showBuyConfirm();
                                        infoGroup.shake(6, 10, 0);
                                    }
                                }
                            }
                            // After any buy attempt the panel closes, the selection is cleared and
                            // achievement counter INDEX_6 is set to the current number of learned
                            // talents.
                            panel.hide();
                            resetSelections();
                            AchievementManager hud = GameScreen.hud;
                            hud.setCounter(AchievementManager.INDEX_6, countLearnedSkills());
                        }
                        // Cancel only clears the selection and closes the panel.
                        if (touchedChild.getTag().equals("cancel")) {
                            resetSelections();
                            panel.hide();
                        }
                    }

                }
                return;
            }
        } else {
            // Every touch outside the panel clears the current tab's selection and hides the panel
            // first, so the tile handling below always starts with that tab's selected index at
            // -1.
            resetSelections();
            panel.hide();
            // The tab is read before tabBar.contains, which may change the selection, so a change
            // can be detected afterwards.
            int previousTab = tabBar.getSelection();
            if (tabBar.contains(x, y, type)) {
                if (type == 1) {
                    // On a real tab change only the new tab's group is made visible and the shown
                    // page button is hidden, since it belonged to a tile of the old tab.
                    if (tabBar.getSelection() != previousTab) {
                        resetSelections();
                        panel.hide();
                        switch (tabBar.getSelection()) {
                            case 0:
                                tab0Group.setVisible(true);
                                tab1Group.setVisible(false);
                                tab2Group.setVisible(false);
                                tab3Group.setVisible(false);
                                break;
                            case 1:
                                tab0Group.setVisible(false);
                                tab1Group.setVisible(true);
                                tab2Group.setVisible(false);
                                tab3Group.setVisible(false);
                                break;
                            case 2:
                                tab0Group.setVisible(false);
                                tab1Group.setVisible(false);
                                tab2Group.setVisible(true);
                                tab3Group.setVisible(false);
                                break;
                            case 3:
                                tab0Group.setVisible(false);
                                tab1Group.setVisible(false);
                                tab2Group.setVisible(false);
                                tab3Group.setVisible(true);
                                break;
                            default:
                                break;
                        }
                        if (selectedPage != -1) {
                            pageButtons[selectedPage].setVisible(false);
                        }

                    }

                }
            } else {
                // A type 1 touch on the top button only sets needsRefresh; update then starts the
                // exit transition on its next call.
                if (topButton.contains(x, y, type)) {
                    if (type == 1) {
                        needsRefresh = true;
                    }
                }
                // The pay request is sent only when SettingsStore.values[0] is at least 3; lower
                // values just log a message.
                if (confirmButton.contains(x, y, type) && type == 1) {
                    if (SettingsStore.values[0] < 3) {
                        GameScreen.logMessage("教学未完成！！！");
                    } else {
                        GameScreen.payRequest.request((byte) 1);
                    }
                } else {
                    // Tile handling runs whenever the touch is not a type 1 touch on the confirm
                    // button, and only for the current tab's arrays.
                    switch (tabBar.getSelection()) {
                        case 0:
                            for (int i = 0; i < tab0Buttons.length; i++) {
                                if (tab0Buttons[i].contains(x, y, type)) {
                                    // Anchor 3 of the touched button is where the detail panel
                                    // opens.
                                    int px = tab0Buttons[i].bounds.getAnchorPosition(3)[0];
                                    int py = tab0Buttons[i].bounds.getAnchorPosition(3)[1];
                                    if (type == 1) {
                                        // Touching the selected tile again deselects it, restoring
                                        // loop mode 0 or 2 from its learned state.
                                        if (i == selectedIndex0) {
                                            if (tab0Skills[i].getCard().getCount() == 0) {
                                                tab0Buttons[selectedIndex0].setLoopMode(0);
                                            } else {
                                                tab0Buttons[selectedIndex0].setLoopMode(2);
                                            }
                                            selectedIndex0 = -1;
                                        } else {
                                            // With nothing selected the tile switches to loop mode
                                            // 1, its page button is shown, the panel opens with
                                            // the card's short description, and the index is
                                            // stored before returning.
                                            if (selectedIndex0 == -1) {
                                                tab0Buttons[i].setLoopMode(1);
                                                Item subCard = tab0Skills[i].getCard();
                                                selectPageFor(subCard);
                                                panel.setTextAt(subCard.describeSimple(), px, py, subCard);
                                                selectedIndex0 = i;
                                                return;
                                            }
                                            // When another tile was selected, the old one is first
                                            // restored to loop mode 0 or 2 according to its
                                            // learned state, and then the new tile is selected the
                                            // same way.
                                            if (tab0Skills[selectedIndex0].getCard().getCount() == 0) {
                                                tab0Buttons[selectedIndex0].setLoopMode(0);
                                                tab0Buttons[i].setLoopMode(1);
                                                Item card = tab0Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex0 = i;
                                            } else {
                                                tab0Buttons[selectedIndex0].setLoopMode(2);
                                                tab0Buttons[i].setLoopMode(1);
                                                Item card = tab0Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex0 = i;
                                            }

                                            // Returning here stops the loop at the first tile that
                                            // matched the touch.
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        // Tab 1 uses the same selection rules as tab 0 with its own arrays and
                        // selectedIndex1.
                        case 1:
                            for (int i = 0; i < tab1Buttons.length; i++) {
                                if (tab1Buttons[i].contains(x, y, type)) {
                                    int px = tab1Buttons[i].bounds.getAnchorPosition(3)[0];
                                    int py = tab1Buttons[i].bounds.getAnchorPosition(3)[1];
                                    if (type == 1) {
                                        if (i == selectedIndex1) {
                                            if (tab1Skills[i].getCard().getCount() == 0) {
                                                tab1Buttons[selectedIndex1].setLoopMode(0);
                                            } else {
                                                tab1Buttons[selectedIndex1].setLoopMode(2);
                                            }
                                            selectedIndex1 = -1;
                                        } else {
                                            if (selectedIndex1 == -1) {
                                                tab1Buttons[i].setLoopMode(1);
                                                Item card = tab1Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex1 = i;
                                                return;
                                            }
                                            if (tab1Skills[selectedIndex1].getCard().getCount() == 0) {
                                                tab1Buttons[selectedIndex1].setLoopMode(0);
                                                tab1Buttons[i].setLoopMode(1);
                                                Item card = tab1Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex1 = i;
                                            } else {
                                                tab1Buttons[selectedIndex1].setLoopMode(2);
                                                tab1Buttons[i].setLoopMode(1);
                                                Item card = tab1Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex1 = i;
                                            }

                                            return;
                                        }

                                    }
                                }
                            }
                            break;
                        // Tab 2 uses the same selection rules with its own arrays and
                        // selectedIndex2.
                        case 2:
                            for (int i = 0; i < tab2Buttons.length; i++) {
                                if (tab2Buttons[i].contains(x, y, type)) {
                                    int px = tab2Buttons[i].bounds.getAnchorPosition(3)[0];
                                    int py = tab2Buttons[i].bounds.getAnchorPosition(3)[1];
                                    if (type == 1) {
                                        if (i == selectedIndex2) {
                                            if (tab2Skills[i].getCard().getCount() == 0) {
                                                tab2Buttons[selectedIndex2].setLoopMode(0);
                                            } else {
                                                tab2Buttons[selectedIndex2].setLoopMode(2);
                                            }
                                            selectedIndex2 = -1;
                                        } else {
                                            if (selectedIndex2 == -1) {
                                                tab2Buttons[i].setLoopMode(1);
                                                Item card = tab2Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex2 = i;
                                                return;
                                            }
                                            if (tab2Skills[selectedIndex2].getCard().getCount() == 0) {
                                                tab2Buttons[selectedIndex2].setLoopMode(0);
                                                tab2Buttons[i].setLoopMode(1);
                                                Item card = tab2Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex2 = i;
                                            } else {
                                                tab2Buttons[selectedIndex2].setLoopMode(2);
                                                tab2Buttons[i].setLoopMode(1);
                                                Item card = tab2Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex2 = i;
                                            }

                                            return;
                                        }

                                    }
                                }
                            }
                            break;
                        // Tab 3 uses the same rules; here the anchor is read before the hit test,
                        // which gives the same values for the tile that matches.
                        case 3:
                            for (int i = 0; i < tab3Buttons.length; i++) {
                                int px, py;
                                px = tab3Buttons[i].bounds.getAnchorPosition(3)[0];
                                py = tab3Buttons[i].bounds.getAnchorPosition(3)[1];
                                if (tab3Buttons[i].contains(x, y, type)) {
                                    if (type == 1) {
                                        if (i == selectedIndex3) {
                                            if (tab3Skills[i].getCard().getCount() == 0) {
                                                tab3Buttons[selectedIndex3].setLoopMode(0);
                                            } else {
                                                tab3Buttons[selectedIndex3].setLoopMode(2);
                                            }
                                            selectedIndex3 = -1;
                                        } else {
                                            if (selectedIndex3 == -1) {
                                                tab3Buttons[i].setLoopMode(1);
                                                Item card = tab3Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex3 = i;
                                                return;
                                            }
                                            if (tab3Skills[selectedIndex3].getCard().getCount() == 0) {
                                                tab3Buttons[selectedIndex3].setLoopMode(0);
                                                tab3Buttons[i].setLoopMode(1);
                                                Item card = tab3Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex3 = i;
                                            } else {
                                                tab3Buttons[selectedIndex3].setLoopMode(2);
                                                tab3Buttons[i].setLoopMode(1);
                                                Item card = tab3Skills[i].getCard();
                                                selectPageFor(card);
                                                panel.setTextAt(card.describeSimple(), px, py, card);
                                                selectedIndex3 = i;
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Badges the talents that can be learned now and marks already learned ones as done.
    private void refreshAvailability() {

        // Recomputes every badge, tab marker and learned state across all four tabs from
        // TalentManager data and current gold.
        UnitView[] activeSkills = null;
        // All tab markers are hidden first and are turned on again only by a badge that qualifies
        // below.
        for (int i = 0; i < tabMarkers.length; i++) {
            tabMarkers[i].setVisible(false);
        }
        AnimatedSprite[] activeButtons = null;
        AnimatedSprite[] activeGlows = null;
        RoundedSprite[] activeEffects = null;
        AnimatedSprite[] activeBadges = null;
        // k selects the tab, so a badge in tab k turns on tabMarkers[k].
        for (int k = 0; k < 4; k++) {
            if (k == 0) {
                activeButtons = tab0Buttons;
                activeSkills = tab0Skills;
                activeGlows = tab0Glows;
                activeBadges = tab0Badges;
                activeEffects = tab0Effects;
            } else if (k == 1) {
                activeButtons = tab1Buttons;
                activeSkills = tab1Skills;
                activeGlows = tab1Glows;
                activeBadges = tab1Badges;
                activeEffects = tab1Effects;
            } else if (k == 2) {
                activeButtons = tab2Buttons;
                activeSkills = tab2Skills;
                activeGlows = tab2Glows;
                activeBadges = tab2Badges;
                activeEffects = tab2Effects;
            } else if (k == 3) {
                activeButtons = tab3Buttons;
                activeSkills = tab3Skills;
                activeGlows = tab3Glows;
                activeBadges = tab3Badges;
                activeEffects = tab3Effects;
            }
            // Every badge in the tab is hidden before the checks, so a badge that is no longer
            // valid does not stay on screen.
            for (int i = 0; i < activeBadges.length; i++) {
                activeBadges[i].setVisible(false);
            }
            for (int i = 0; i < activeButtons.length; i++) {
                int px, py;
                px = activeSkills[i].bounds.getAnchorPosition(3)[0];
                py = activeSkills[i].bounds.getAnchorPosition(3)[1];
                // The prerequisite comes from column 8 of itemData for the card's id, the same
                // column that onTouch uses when buying.
                short itemId = (short) activeSkills[i].getCard().getId();
                short prereqId = TextTable.itemData[itemId][8];
                Item templateItem = com.valvotia.item.Item.create((byte) 17, itemId);
                // Tiles with no TalentManager entry are skipped, keeping their hidden badge and
                // their current button state.
                if (templateItem == null || !TalentManager.talentsByKey.containsKey(String.valueOf(templateItem.getGroupKey()))) {
                    // Skip talents that have no owned entry
                    continue;
                }
                Item talentItem = (Item) TalentManager.talentsByKey.get(String.valueOf(templateItem.getGroupKey()));
                // The price comes from the stored talent entry's id, column 1 of goldCosts, the
                // same column used when buying.
                int price = TextTable.goldCosts[talentItem.getId()][1];
                // With a prerequisite, the badge shows when this talent is unlearned, the
                // prerequisite's count is not 0 and gold >= price; for example a price of 200 with
                // 250 gold shows it, while 150 gold does not.
                if (prereqId != -1) {
                    Item prereqTemplateItem = com.valvotia.item.Item.create((byte) 17, (short) prereqId);
                    Item prereqItem = null;
                    if (prereqTemplateItem != null) {
                        int prereqKey = prereqTemplateItem.getGroupKey();
                        if (TalentManager.talentsByKey.containsKey(String.valueOf(prereqKey))) {
                            prereqItem = (Item) TalentManager.talentsByKey.get(String.valueOf(prereqKey));
                        }

                        // prereqItem is read only when the prerequisite template could be created.
                        if (talentItem.getCount() == 0 && (prereqItem.getCount() != 0)) {
                            if (GameScreen.instance.getGold() >= price) {
                                activeBadges[i].setVisible(true);
                                tabMarkers[k].setVisible(true);
                            }

                        }

                    }
                } else {
                    // Without a prerequisite only the unlearned and affordable checks apply.
                    if (talentItem.getCount() == 0) {
                        if (GameScreen.instance.getGold() >= price) {
                            activeBadges[i].setVisible(true);
                            tabMarkers[k].setVisible(true);
                        }
                    }

                }
                // Learned tiles always get loop mode 2 and lose their glow and overlay, whether or
                // not a badge was shown.
                if (talentItem.getCount() != 0) {
                    activeButtons[i].setLoopMode(2);
                    activeEffects[i].setVisible(false);
                    activeGlows[i].setVisible(false);
                }
            }
        }
    }

    /**
     * Called each frame: spins the wheel, starts the exit transition once per request, switches
     * scene when it ends, runs purchase particles and refreshes the gold label.
     */
    @Override
    public void update() {
        // Auto rotate the floating wheel and sync to current origin
        if (wheel.isDone()) {
            // rotation goes up by one per update while the wheel is idle; 361 updates give an
            // angle of 1, always around the pivot taken in init.
            if (wheel != null) {
                rotation++;
                wheel.setRotation(rotation % 360, originX, originY);
            }
        }

        // Transition triggered by needsRefresh flag
        if (needsRefresh) {
            // For each part of the screen the current bounds are saved, the part is moved to an
            // off-screen rectangle, and animateTo is given the saved bounds with the same value 6.
            Rect2 temp = new Rect2(0, 0, 0, 0);
            temp.set(topButton.bounds);
            topButton.bounds.setBounds(topButton.bounds.getX(),
                    -topButton.bounds.getHeight(),
                    topButton.bounds.getWidth(),
                    topButton.bounds.getHeight());
            topButton.animateTo(temp, 6);

            // infoGroup is placed below its saved position by twice its height, the same offset
            // init used.
            temp.set(infoGroup.bounds);
            infoGroup.bounds.setBounds(infoGroup.bounds.getX(),
                    infoGroup.bounds.getHeight() * 2 + infoGroup.bounds.getY(),
                    infoGroup.bounds.getWidth(),
                    infoGroup.bounds.getHeight());
            infoGroup.animateTo(temp, 6);

            temp.set(leftGroup.bounds);
            leftGroup.bounds.setBounds(-leftGroup.bounds.getWidth(),
                    leftGroup.bounds.getY(),
                    leftGroup.bounds.getWidth(),
                    leftGroup.bounds.getHeight());
            leftGroup.animateTo(temp, 6);

            temp.set(wheel.bounds);
            // The wheel jumps to x = -800, and its rotation is set back to 0 so it moves
            // unrotated; the rotation counter itself keeps its value.
            wheel.bounds.setBounds(-800,
                    wheel.bounds.getY(),
                    wheel.bounds.getWidth(),
                    wheel.bounds.getHeight());
            wheel.animateTo(temp, 6);
            wheel.setRotation(0, originX, originY);

            temp.set(tab0Group.bounds);
            tab0Group.bounds.setBounds(-tab0Group.bounds.getWidth(),
                    tab0Group.bounds.getY(),
                    tab0Group.bounds.getWidth(),
                    tab0Group.bounds.getHeight());
            tab0Group.animateTo(temp, 6);

            temp.set(tab1Group.bounds);
            tab1Group.bounds.setBounds(-tab1Group.bounds.getWidth(),
                    tab1Group.bounds.getY(),
                    tab1Group.bounds.getWidth(),
                    tab1Group.bounds.getHeight());
            tab1Group.animateTo(temp, 6);

            temp.set(tab2Group.bounds);
            tab2Group.bounds.setBounds(-tab2Group.bounds.getWidth(),
                    tab2Group.bounds.getY(),
                    tab2Group.bounds.getWidth(),
                    tab2Group.bounds.getHeight());

            tab2Group.animateTo(temp, 6);

            temp.set(tab3Group.bounds);
            tab3Group.bounds.setBounds(-tab3Group.bounds.getWidth(),
                    tab3Group.bounds.getY(),
                    tab3Group.bounds.getWidth(),
                    tab3Group.bounds.getHeight());

            tab3Group.animateTo(temp, 6);
            // The cursor group is included only while visible, and its start position is taken
            // from baseSprite's bounds moved 800 pixels right.
            if (cursorGroup.visible) {
                temp.set(cursorGroup.bounds);
                cursorGroup.bounds.setBounds(baseSprite.bounds.getX() + 800,
                        baseSprite.bounds.getY(),
                        baseSprite.bounds.getWidth(),
                        baseSprite.bounds.getHeight());
                cursorGroup.animateTo(temp, 6);
            }
            panel.hide();

            // Setting needsRefresh back to false makes this block run once per request, while
            // fadeRequested hands control to the scene switch below.
            fadeRequested = true;
            needsRefresh = false;
        }

        // Changes scene once the transition animation finishes
        if (fadeRequested && leftGroup.isDone()) {
            // leftGroup's animation finishing is the signal that the transition ended; the scene
            // then switches to the hub once and the flag is cleared.
            GameScreen.selectIndex(GameScreen.SCENE_HUB);
            fadeRequested = false;
        }
        // Once a purchase has set hasTip, the particles are shown and repositioned at refreshRect
        // on every update.
        if (hasTip) {
            tipText.setVisible(true);
            tipText.createRect.set(refreshRect);
            tipText.update();
        }

        // The label is rebuilt from gold each update, so gold changes made anywhere also appear
        // here.
        int totalBubble = GameScreen.instance.getGold();
        if (pointsLabel != null) {

            pointsLabel.text = "" + totalBubble;
        }
    }

    /**
     * A key event of 0x8000 with key code 6 asks for the exit transition, ignored while
     * GameScreen.frozen is set.
     */
    @Override
    public void onKey(int event, byte keyCode) {
        if (event == 0x8000 && keyCode == 6) {
            if (!GameScreen.frozen) {
                needsRefresh = true;
            }
        }
    }
}
