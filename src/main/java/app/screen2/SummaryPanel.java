/*
 * Runs a full-size 800×480 summary scene layered over the game screen. init stacks atlas-23
 * sprites, five number labels, a confirm button and a cancel button in one root panel, then starts
 * the root moving to y −480. Touch state 1 on confirm sends payment request 0. The back key or
 * cancel sets exitRequested, which update turns into an animation; once that animation is done,
 * update switches to the hub scene. release clears the dialog flag and settings flag 48 and
 * releases the root.
 */
package app.screen2;

import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextLabel;
import wp.display.PaintCanvas;

public final class SummaryPanel implements Scene {
	
	public AnimatedSprite closeLayer;
	public AnimatedSprite dimmer;
	public AnimatedSprite iconLayer;
	public AnimatedSprite infoLine;
	public Button2 confirmButton;
	public AnimatedSprite hintLabel;
	public AnimatedSprite rewardLayer;
	public AnimatedSprite statusBar;
	public AnimatedSprite panel;
	/**
	 * Set when the exit animation starts and cleared on the switch, so selectIndex runs only once.
	 */
	boolean pendingTransition = false;
	public PagedPanel root;
	public TextLabel statText2;
	public TextLabel statText3;
	public TextLabel statText4;
	public AnimatedSprite background;
	public AnimatedSprite header;
	public AnimatedSprite countLabel; 
	public TextLabel statText5;
	public AnimatedSprite gauge;
	public AnimatedSprite resetButton;
	/**
	 * Close request raised by the back key or the cancel button, consumed by the next update.
	 */
	boolean exitRequested = false;
	public Button2 cancelButton;
	public AnimatedSprite footer;
	public AnimatedSprite frame;
	public TextLabel statText1;

	@Override
	public final void onKey(int key, byte type) {
	      if(key == 32768 && type == 6) {
	         this.exitRequested = true;
	      }

	}

	@Override
	public final void onTouch(int x, int y, byte type) {
	      // Both buttons are tested on every touch so they can show presses, but only touch state
	      // 1 acts. The checks are independent, so one touch could reach both.
	      if(this.cancelButton.contains(x, y, type)) {
	         if(type == 1) {
	            this.exitRequested = true;
	         }

	      }
	      if(this.confirmButton.contains(x, y, type)) {
	         if(type == 1) {
	            GameScreen.payRequest.request((byte)0);
	         }
	      }

	}

	@Override
	public final void paint(PaintCanvas c) {
	      // The game screen is drawn first, so the root panel appears on top of it.
	      GameScreen.instance.draw(c);
	      this.root.draw(c);

	}

	@Override
	public final void update() {
	      if(this.exitRequested) {
	         // The current root bounds are saved, the root is moved up by a full 480, and it is
	         // animated back toward the saved bounds.
	         Rect2 target = new Rect2(0, 0, 0, 0);
	         target.set(this.root.bounds);
	         this.root.bounds.setBounds(0, -480, 800, 480);
	         this.root.animateTo(target, (byte)6);
	         this.exitRequested = false;
	         this.pendingTransition = true;
	      }

	      // The hub switch waits until the root's animation has finished.
	      if(this.pendingTransition && this.root.isDone()) {
	         this.pendingTransition = false;
	         GameScreen.selectIndex(GameScreen.SCENE_HUB);
	      }

	}

	@Override
	public final void release() {
	      GameScreen.instance.dialogOpen = false;
	      // The dialog state is cleared before the widgets are released.
	      SettingsStore.flags[48] = 0;
	      this.root.release();

	}

	@Override
	public final void init() {
	      this.rewardLayer = new AnimatedSprite(23, 1);
	      this.dimmer = new AnimatedSprite(23, 20);
	      this.closeLayer = new AnimatedSprite(23, 21);
	      this.background = new AnimatedSprite(23, 11);
	      // The background and header are created and added to the root but start hidden.
	      this.background.setVisible(false);
	      this.header = new AnimatedSprite(23, 2);
	      this.header.setVisible(false);
	      this.infoLine = new AnimatedSprite(23, 8);
	      this.countLabel = new AnimatedSprite(23, 10);
	      this.statusBar = new AnimatedSprite(23, 7);
	      this.frame = new AnimatedSprite(23, 6);
	      this.iconLayer = new AnimatedSprite(23, 4);
	      this.resetButton = new AnimatedSprite(23, 3);
	      this.resetButton.setFrame2(1);
	      this.resetButton.setLoopMode(1);
	      this.hintLabel = new AnimatedSprite(23, 17);
	      this.gauge = new AnimatedSprite(23, 5);
	      // Each stat label shows the decimal text of its atlas lookup, so a value of 25 displays
	      // as "25".
	      short statValue1 = Atlas.lookup(23, 12);
	      this.statText1 = new TextLabel(23, 12, GameScreen.instance.font, 0);
	      this.statText1.text = "" + statValue1;
	      short statValue2 = Atlas.lookup(23, 13);
	      this.statText2 = new TextLabel(23, 13, GameScreen.instance.font, 0);
	      this.statText2.text = "" + statValue2;
	      short statValue3 = Atlas.lookup(23, 14);
	      this.statText3 = new TextLabel(23, 14, GameScreen.instance.font, 0);
	      this.statText3.text = "" + statValue3;
	      short statValue4 = Atlas.lookup(23, 15);
	      this.statText4 = new TextLabel(23, 15, GameScreen.instance.font, 0);
	      this.statText4.text = "" + statValue4;
	      short statValue5 = Atlas.lookup(23, 16);
	      this.statText5 = new TextLabel(23, 16, GameScreen.instance.font, 0);
	      this.statText5.text = "" + statValue5;
	      this.confirmButton = new Button2(23, 19);
	      this.confirmButton.pressSoundId = SoundManager.buttonSoundId;
	      this.cancelButton = new Button2(23, 22);
	      this.cancelButton.pressSoundId = SoundManager.buttonSoundId;
	      this.footer = new AnimatedSprite(23, 9);
	      this.panel = new AnimatedSprite(23, 23);
	      // The root spans 0,0 to 800×480, and children are drawn in the order they are added,
	      // with the panel added last.
	      this.root = new PagedPanel(0, 0, 800, 480, (byte)1);
	      this.root.addChild(this.rewardLayer);
	      this.root.addChild(this.dimmer);
	      this.root.addChild(this.closeLayer);
	      this.root.addChild(this.background);
	      this.root.addChild(this.header);
	      this.root.addChild(this.frame);
	      this.root.addChild(this.iconLayer);
	      this.root.addChild(this.resetButton);
	      this.root.addChild(this.statusBar);
	      this.root.addChild(this.gauge);
	      this.root.addChild(this.statText1);
	      this.root.addChild(this.statText2);
	      this.root.addChild(this.statText3);
	      this.root.addChild(this.statText4);
	      this.root.addChild(this.statText5);
	      this.root.addChild(this.infoLine);
	      this.root.addChild(this.countLabel);
	      this.root.addChild(this.footer);
	      this.root.addChild(this.hintLabel);
	      this.root.addChild(this.confirmButton);
	      this.root.addChild(this.cancelButton);
	      this.root.addChild(this.panel);
	      // The opening animation targets y −480, the same off-top position used for closing.
	      this.root.animateTo(0, -480, 800, 480, (byte)6);
	}

}
