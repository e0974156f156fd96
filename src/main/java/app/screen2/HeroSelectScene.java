/*
 * Runs the hero purchase screen: a carousel of five columns, several card sprites and two buttons.
 * onTouch passes every touch to the carousel, starts the leaving animation from the drag area, and
 * on the enter button either sends a payment request chosen by the focused column or logs a
 * message if that hero is already owned. update takes one of two paths each frame: while
 * GameScreen.itemsBought is false it refreshes the column visuals, runs the leaving animation and
 * rotates two sprites, and when it is true it grants the focused hero and clears the flag. The
 * static ItemCarousel.focusIndex ties both paths together, always offset by 2 into heroTable.
 */
package app.screen2;

import app.game.GameScreen;
import app.battle.HeroStats;
import app.sound.SoundManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ItemCarousel;
import com.valvotia.ui.ItemColumn;
import com.valvotia.ui.Rect2;
import java.util.Enumeration;
import wp.display.PaintCanvas;

public final class HeroSelectScene implements Scene {
    public ItemCarousel heroList;
    public Button2 enterButton;
    public Button2 dragArea;
    public AnimatedSprite backdropLayer;
    public AnimatedSprite leftCard;
    public AnimatedSprite centerCard;
    public AnimatedSprite heroBanner;
    public AnimatedSprite rightCard;
    public Rect2 cardMesh;
    /**
     * Pivot points read from anchor 3 of heroBanner and rightCard in init, used by every
     * setRotation call in update.
     */
    int bannerX;
    int bannerY;
    int rightX;
    int rightY;
    /**
     * Grows by one on each update once heroBanner's animation is done, and is used modulo 360.
     */
    int scrollAngle = 0;
    /**
     * scrolling is the request to leave, set by key or drag area; transitionPending then holds the
     * scene change until heroBanner's animation is done.
     */
    boolean scrolling = false;
    boolean transitionPending = false;

    @Override
    public final void onKey(int code, byte kind) {
        // The leaving key is ignored while GameScreen.frozen is set.
        if (code == 32768 && kind == 6 && !GameScreen.frozen) {
            this.scrolling = true;
        }
    }

    @Override
    public final void onTouch(int x, int y, byte kind) {
        // The carousel always receives the touch first, whatever its kind; its return value is
        // ignored.
        this.heroList.contains(x, y, kind);
        if (this.dragArea.contains(x, y, kind) && kind == 1) {
            this.scrolling = true;
        }
        if (this.enterButton.contains(x, y, kind) && kind == 1) {
            // heroTable keys are the column index plus 2, so column 0 checks key 2 and column 4
            // checks key 6; stats[28] equal to 1 marks the hero as owned, which is what the
            // purchase branch in update writes.
            if (((HeroStats) GameScreen.heroTable.get(Integer.valueOf(ItemCarousel.focusIndex + 2))).stats[28] != 1) {
                // Each column has its own request code: column 0 sends 7, 1 sends 6, 2 sends 8, 3
                // sends 9 and 4 sends 10; any other focus index sends nothing.
                if (ItemCarousel.focusIndex == 0) {
                    GameScreen.payRequest.request((byte) 7);
                } else if (ItemCarousel.focusIndex == 1) {
                    GameScreen.payRequest.request((byte) 6);
                } else if (ItemCarousel.focusIndex == 2) {
                    GameScreen.payRequest.request((byte) 8);
                } else if (ItemCarousel.focusIndex == 3) {
                    GameScreen.payRequest.request((byte) 9);
                } else if (ItemCarousel.focusIndex == 4) {
                    GameScreen.payRequest.request((byte) 10);
                }
            } else {
                GameScreen.logMessage("已拥有该英雄！！！！");
            }
        }
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        this.backdropLayer.draw(canvas);
        this.leftCard.draw(canvas);
        this.centerCard.draw(canvas);
        this.heroBanner.draw(canvas);
        this.rightCard.draw(canvas);
        this.heroList.draw(canvas);
        this.dragArea.draw(canvas);
        this.enterButton.draw(canvas);
    }

    @Override
    public final void update() {
        // The purchase path runs instead of the normal frame for the one update in which
        // itemsBought is true, and it clears the flag, so a purchase is applied once.
        if (!GameScreen.itemsBought) {
            // Key 6 is column 4's hero; by init's add order, child 3 is the locked sprite and
            // child 4 the cursor sprite, so column 4 shows child 4 while unowned and child 3 once
            // owned.
            if (((HeroStats) GameScreen.heroTable.get(Integer.valueOf(6))).stats[28] != 1) {
                ((ItemColumn) this.heroList.items.get(4)).children[3].setVisible(false);
                ((ItemColumn) this.heroList.items.get(4)).children[4].setVisible(true);
            } else {
                ((ItemColumn) this.heroList.items.get(4)).children[3].setVisible(true);
                ((ItemColumn) this.heroList.items.get(4)).children[4].setVisible(false);
            }
            // Each element's current bounds are saved in rect, the element is placed at a start
            // position (above y 0 for the two cards and the drag area, left of x 0 for heroBanner,
            // at x 800 for rightCard, at its height plus 480 for enterButton) and animated back to
            // the saved bounds; the two rotating sprites are reset to angle 0 first.
            if (this.scrolling) {
                Rect2 rect = new Rect2(0, 0, 0, 0);
                rect.set(this.leftCard.bounds);
                this.leftCard.bounds.setBounds(this.leftCard.bounds.getX(), -this.leftCard.bounds.getHeight(), this.leftCard.bounds.getWidth(), this.leftCard.bounds.getHeight());
                this.leftCard.animateTo(rect, 6);
                rect.set(this.centerCard.bounds);
                this.centerCard.bounds.setBounds(this.centerCard.bounds.getX(), -this.centerCard.bounds.getHeight(), this.centerCard.bounds.getWidth(), this.centerCard.bounds.getHeight());
                this.centerCard.animateTo(rect, 6);
                rect.set(this.heroBanner.bounds);
                this.heroBanner.bounds.setBounds(-this.heroBanner.bounds.getWidth(), this.heroBanner.bounds.getY(), this.heroBanner.bounds.getWidth(), this.heroBanner.bounds.getHeight());
                this.heroBanner.setRotation(0, this.bannerX, this.bannerY);
                this.heroBanner.animateTo(rect, 6);
                rect.set(this.rightCard.bounds);
                this.rightCard.bounds.setBounds(800, this.rightCard.bounds.getY(), this.rightCard.bounds.getWidth(), this.rightCard.bounds.getHeight());
                this.rightCard.setRotation(0, this.rightX, this.rightY);
                this.rightCard.animateTo(rect, 6);
                rect.set(this.enterButton.bounds);
                this.enterButton.bounds.setBounds(this.enterButton.bounds.getX(), this.enterButton.bounds.getHeight() + 480, this.enterButton.bounds.getWidth(), this.enterButton.bounds.getHeight());
                this.enterButton.animateTo(rect, 6);
                rect.set(this.dragArea.bounds);
                this.dragArea.bounds.setBounds(this.dragArea.bounds.getX(), -this.dragArea.bounds.getHeight(), this.dragArea.bounds.getWidth(), this.dragArea.bounds.getHeight());
                this.dragArea.animateTo(rect, 6);
                this.transitionPending = true;
                this.scrolling = false;
            }

            // Waits on heroBanner only; clearing transitionPending makes selectIndex(111) run
            // once.
            if (this.heroBanner.isDone() && this.transitionPending) {
                GameScreen.selectIndex(111);
                this.transitionPending = false;
            }

            // Highlight the selected column only
            Enumeration enumeration = this.heroList.items.elements();
            while (enumeration.hasMoreElements()) {
                ItemColumn column = (ItemColumn) enumeration.nextElement();
                if (this.heroList.items.indexOf(column) == ItemCarousel.focusIndex) {
                    column.children[0].setFrame(1);
                    column.children[1].setVisible(true);
                } else {
                    column.children[0].setFrame(0);
                    column.children[1].setVisible(false);
                }
            }

            // After heroBanner has finished moving, both sprites turn by one each update around
            // their init pivots; the modulo keeps the angle in 0 to 359, e.g. 361 becomes 1.
            if (this.heroBanner.isDone() && this.heroBanner != null && this.rightCard != null) {
                ++this.scrollAngle;
                this.heroBanner.setRotation(this.scrollAngle % 360, this.bannerX, this.bannerY);
                this.rightCard.setRotation(this.scrollAngle % 360, this.rightX, this.rightY);
            }
        } else {
            // The hero is marked owned and its score raised by stat 39 before saveState, so the
            // saved state already contains the purchase.
            HeroStats hero = (HeroStats) GameScreen.heroTable.get(ItemCarousel.focusIndex + 2);
            hero.stats[28] = 1;
            hero.addScore(hero.getStat(39));
            GameScreen.logMessage("恭喜你获得英雄" + TextTable.heroNames[ItemCarousel.focusIndex + 2][0]);
            GameScreen.instance.saveState();
            GameScreen.itemsBought = false;
        }
    }

    @Override
    public final void release() {
        // Relies on init having created every element, since nothing here is null-checked.
        this.heroList.release();
        this.dragArea.release();
        this.enterButton.release();
        this.backdropLayer.release();
        this.backdropLayer.release();
        this.leftCard.release();
        this.centerCard.release();
        this.heroBanner.release();
        this.rightCard.release();
    }

    @Override
    public final void init() {
        this.backdropLayer = new AnimatedSprite(31, 1);
        this.leftCard = new AnimatedSprite(31, 19);
        // Each element gets an animateTo toward the same position that update later uses as its
        // start point.
        this.leftCard.animateTo(this.leftCard.bounds.getX(), -this.leftCard.bounds.getHeight(), this.leftCard.bounds.getWidth(), this.leftCard.bounds.getHeight(), 6);
        this.centerCard = new AnimatedSprite(31, 23);
        this.centerCard.animateTo(this.centerCard.bounds.getX(), -this.centerCard.bounds.getHeight(), this.centerCard.bounds.getWidth(), this.centerCard.bounds.getHeight(), 6);
        this.heroBanner = new AnimatedSprite(31, 6);
        this.heroBanner.animateTo(-this.heroBanner.bounds.getWidth(), this.heroBanner.bounds.getY(), this.heroBanner.bounds.getWidth(), this.heroBanner.bounds.getHeight(), 6);
        // Anchor 3 is read right after the animateTo call and kept as the rotation pivot.
        this.bannerX = this.heroBanner.bounds.getAnchorPosition(3)[0];
        this.bannerY = this.heroBanner.bounds.getAnchorPosition(3)[1];
        this.rightCard = new AnimatedSprite(31, 7);
        this.rightCard.animateTo(800, this.rightCard.bounds.getY(), this.rightCard.bounds.getWidth(), this.rightCard.bounds.getHeight(), 6);
        this.rightX = this.rightCard.bounds.getAnchorPosition(3)[0];
        this.rightY = this.rightCard.bounds.getAnchorPosition(3)[1];
        this.enterButton = new Button2(31, 14);
        this.enterButton.pressSoundId = SoundManager.buttonSoundId;
        this.enterButton.animateTo(this.enterButton.bounds.getX(), this.enterButton.bounds.getY() + 480, this.enterButton.bounds.getWidth(), this.enterButton.bounds.getHeight(), 6);
        this.dragArea = new Button2(31, 15);
        this.dragArea.pressSoundId = SoundManager.buttonSoundId;
        this.dragArea.animateTo(this.dragArea.bounds.getX(), -this.dragArea.bounds.getHeight(), this.dragArea.bounds.getWidth(), this.dragArea.bounds.getHeight(), 6);
        short[] cardData = Atlas.getFrameRect(31, 5);
        this.cardMesh = new Rect2(cardData);
        // The carousel's spacing argument is half the width of atlas frame 31,5, which is the only
        // use of cardMesh.
        this.heroList = new ItemCarousel(31, 5, this.cardMesh.getWidth() / 2, 0);
        int slotIndex = 0;

        // Five columns; the add order below (slot, badge, rank, locked, cursor) fixes the child
        // indices 0 to 4 that update relies on.
        for (int row = 0; row < 5; row++) {
            ItemColumn column = this.heroList.addItem();
            AnimatedSprite slotSprite = new AnimatedSprite(31, 10);
            slotSprite.setFrame2(1);
            slotSprite.setLoopMode(0);
            AnimatedSprite badgeSprite = new AnimatedSprite(31, 2);
            badgeSprite.setVisible(false);
            AnimatedSprite lockedSprite = new AnimatedSprite(31, 17);
            lockedSprite.setFrame2(1);
            lockedSprite.setLoopMode(row + 2);
            AnimatedSprite rankSprite = new AnimatedSprite(31, 11);
            rankSprite.setFrame2(1);
            rankSprite.setLoopMode(slotIndex + 2);
            AnimatedSprite cursorSprite = new AnimatedSprite(31, 24);
            cursorSprite.setFrame2(1);
            cursorSprite.setLoopMode(1);
            cursorSprite.setVisible(false);

            if (((HeroStats) GameScreen.heroTable.get(Integer.valueOf(row))).stats[35] != 0) {
                int[] stats = ((HeroStats) GameScreen.heroTable.get(row)).stats;
            } else if (((HeroStats) GameScreen.heroTable.get(Integer.valueOf(row))).stats[36] != 0) {
                int[] stats = ((HeroStats) GameScreen.heroTable.get(row)).stats;
            }

            // slotIndex grows once per row just like row, so rankSprite and lockedSprite both get
            // row plus 2 as their loop mode.
            slotIndex++;
            column.addChild(slotSprite);
            column.addChild(badgeSprite);
            column.addChild(rankSprite);
            column.addChild(lockedSprite);
            column.addChild(cursorSprite);
        }

        // Focus starts on column 2, the middle of five, before the carousel is recentred.
        ItemCarousel.focusIndex = 2;
        this.heroList.recenter();
        this.cardMesh = null;
    }
}
