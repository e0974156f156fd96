/*
 * Builds a hero page from atlas 39 sprites, buttons, item views and stat bars inside one
 * PagedPanel, and runs one of two modes each frame. init reads the hero once from
 * GameScreen.instance.lastLevel. onTouch only records flags or fires requests, and leaves the
 * scene switch to update through exitRequested. update either refreshes the owned or unowned look,
 * using stats[28] == 1 in the hero's heroTable entry as the owned flag, or, while
 * GameScreen.itemsBought is set, grants the purchase and clears that flag. release frees the stage
 * and the popup.
 */
package app.screen2;

import app.battle.HeroStats;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar;
import com.valvotia.ui.RichText;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.UnitView;
import java.util.Enumeration;
import wp.display.PaintCanvas;

/**
 * Detail screen for the selected hero (GameScreen.instance.lastLevel). It shows equipment popups
 * and stat bars, and completes a hero purchase when GameScreen.itemsBought is set.
 */
public final class HeroStatScreen implements Scene {
	/**
	 * Created on the first init and kept by later ones, so its style setup runs only that first
	 * time. It shows item descriptions at the touch point.
	 */
	RichText popupMenu;
	/**
	 * Copied from lastLevel in init. It indexes heroTable, the TextTable rows and the pay-request
	 * choice in onTouch.
	 */
	int heroIndex;
	/**
	 * The pivot for the spinner's rotation, taken from anchor 3 of the spinner's bounds in init.
	 */
	int centerX;
	int centerY;
	/**
	 * Grows by one per update while no purchase is pending, and is applied modulo 360, so the
	 * spinner angle stays within 0..359.
	 */
	int orbitAngle;
	PagedPanel stage;
	AnimatedSprite backdrop;
	AnimatedSprite borderFrame;
	Button2 exitButton;
	AnimatedSprite spinner;
	AnimatedSprite portraitFrame;
	AnimatedSprite lockIcon;
	AnimatedSprite highlight;
	Button2 skillButton;
	Button2 selectButton;
	AnimatedSprite badge;
	AnimatedSprite starRating;
	AnimatedSprite iconTop;
	AnimatedSprite heroFace;
	AnimatedSprite iconBottom;
	AnimatedSprite slotOne;
	AnimatedSprite slotTwo;
	AnimatedSprite slotThree;
	AnimatedSprite slotFour;
	Button2 tapArea;
	AnimatedSprite weaponIcon;
	AnimatedSprite armorIcon;
	UnitView weaponButton;
	UnitView armorButton;
	TextLabel statLabel1;
	TextLabel statLabel2;
	TextLabel statLabel3;
	TextLabel statLabel4;
	TextLabel statLabel5;
	TextLabel statLabel6;
	ProgressBar attackBar;
	ProgressBar defenseBar;
	ProgressBar spellBar;
	ProgressBar guardBar;
	ProgressBar speedBar;
	/**
	 * Set by the back key or the exit button and acted on in update, so the switch to the hub
	 * happens in the frame loop instead of inside input handling.
	 */
	boolean exitRequested = false;

	@Override
	public final void onKey(int key, byte action) {
		// Only this key code with action 6 counts, and only while GameScreen.frozen is false.
		if (key == '耀' && action == 6 && !GameScreen.frozen) {
			this.exitRequested = true;
		}

	}

	@Override
	public final void onTouch(int x, int y, byte action) {
		// A tap inside the popup closes it only on action 1, and only through a child tagged
		// "cancel"; any touch outside closes it. The buttons below are checked either way, so one
		// touch can both close the popup and press a button.
		if (this.popupMenu.contains(x, y, action)) {
			if (action == 1 && this.popupMenu.touchedChildren != null
					&& this.popupMenu.touchedChildren.size() > 0) {
				for (int i = 0; i < this.popupMenu.touchedChildren.size(); ++i) {
					Sprite currentChild = (Sprite) this.popupMenu.touchedChildren
							.get(i);
					if (currentChild.getTag() != null
							&& currentChild.getTag().equals("cancel")) {
						this.popupMenu.hide();
					}
				}
			}
		} else {
			this.popupMenu.hide();
		}

		// Each hero index from 1 to 6 sends its own fixed request code to payRequest. Index 0, or
		// any other value, sends nothing.
		if (this.skillButton.contains(x, y, action) && action == 1) {
			if (this.heroIndex == 2) {
				GameScreen.payRequest.request((byte) 7);
			} else if (this.heroIndex == 3) {
				GameScreen.payRequest.request((byte) 6);
			} else if (this.heroIndex == 4) {
				GameScreen.payRequest.request((byte) 8);
			} else if (this.heroIndex == 5) {
				GameScreen.payRequest.request((byte) 9);
			} else if (this.heroIndex == 6) {
				GameScreen.payRequest.request((byte) 10);
			} else if (this.heroIndex == 1) {
				GameScreen.payRequest.request((byte) 0);
			}
		}

		if (this.selectButton.contains(x, y, action) && action == 1) {
			// Makes this hero the current one. update does not switch scenes on this, so the
			// screen stays open.
			GameScreen.instance.lastLevel = this.heroIndex;
		}

		if (this.weaponButton.contains(x, y, action) && action == 1) {
			// Only a non-null card opens the popup. It is filled with the card's combat text for
			// this hero's stats and placed at the touch point.
			Item card = this.weaponButton.getCard();
			if (card != null) {
				this.popupMenu.setTextAt(
						card.describeCombat((HeroStats) GameScreen.heroTable
								.get(Integer.valueOf(this.heroIndex))), x, y, card);
			}
		}

		if (this.armorButton.contains(x, y, action) && action == 1) {
			Item card = this.armorButton.getCard();
			if (card != null) {
				this.popupMenu.setTextAt(
						card.describeCombat((HeroStats) GameScreen.heroTable
								.get(Integer.valueOf(this.heroIndex))), x, y, card);
			}
		}

		if (this.exitButton.contains(x, y, action) && action == 1) {
			this.exitRequested = true;
		}

	}

	@Override
	public final void paint(PaintCanvas canvas) {
		GameScreen.drawOverlay(canvas);
		this.stage.draw(canvas);
		if (this.popupMenu != null) {
			// Drawn after the stage, so the popup lies over it.
			this.popupMenu.draw(canvas);
		}

	}

	@Override
	public final void update() {
		if (!GameScreen.itemsBought) {
			if (this.spinner != null) {
				this.orbitAngle = this.orbitAngle + 1;
				this.spinner.setRotation(this.orbitAngle % 360, this.centerX,
						this.centerY);
			}

			HeroStats hero = ((HeroStats) GameScreen.heroTable
					.get(Integer.valueOf(this.heroIndex)));
			// When the owned flag is set, the skill button and the lock icon hide and the face
			// shows; otherwise the select button hides. These are set again every frame, so they
			// follow the flag as soon as it changes.
			if (hero.stats[28] == 1) {
				if (this.selectButton != null) {
					this.skillButton.setVisible(false);
				}

				if (this.lockIcon != null) {
					this.lockIcon.setVisible(false);
				}

				if (this.heroFace != null) {
					this.heroFace.setVisible(true);
				}
			} else if (this.selectButton != null) {
				this.selectButton.setVisible(false);
			}

			if (this.exitRequested) {
				GameScreen.selectIndex(GameScreen.SCENE_HUB);
			}
		} else {
			// Purchase mode. The score, selection, log and save happen only if stats[28] was not
			// already 1, so buying a hero the player already owns skips them.
			HeroStats hero = ((HeroStats) GameScreen.heroTable
					.get(this.heroIndex));
			if (hero.stats[28] != 1) {
				hero.stats[28] = 1;
				hero.addScore(hero.getStat(39));
				GameScreen.instance.lastLevel = this.heroIndex;
				GameScreen.logMessage("恭喜你获得英雄"
						+ TextTable.heroNames[this.heroIndex][0]);
				GameScreen.instance.saveState();
			}

			// Clearing the flag limits this branch to a single update. The gold and item grants
			// below come with every purchase, whether or not the hero was already owned.
			GameScreen.itemsBought = false;
			GameScreen.instance.addGold(500);
			Item item = Item.createFromCategory((byte) 1, (short) 31);
			// The message carries inline markup with the item's icon number from
			// TextTable.itemIcons; each grant below uses the same pattern.
			GameScreen.showMessage("恭喜你获得500个"
					+ item.getDisplayName()
					+ ":#color16=bbbbbb##2,2,"
					+ (int) TextTable.itemIcons[item.getId()][0] + "#");
			// Every item in PropManager.itemsByKey is matched by display name. Five names get
			// attributes[2] raised by 2 or by 5, each with its own message, and all other items
			// are left alone.
			Enumeration keys = PropManager.itemsByKey.keys();

			// The outer loop body runs once: the inner loop drains the enumeration, and the return
			// ends update.
			while (true) {
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					item = (Item) PropManager.itemsByKey.get(key);
					if (item.getDisplayName().equals("吉格斯的海克斯科技炸弹")) {
						item.attributes[2] = item.attributes[2] + 2;
						GameScreen.showMessage("恭喜你获得2个"
								+ item.getDisplayName() + ":#color16=bbbbbb##2,2,"
								+ (int) TextTable.itemIcons[item.getId()][0] + "#");
					} else if (item.getDisplayName().equals("马尔扎哈的虚空漩涡")) {
						item.attributes[2] = item.attributes[2] + 2;
						GameScreen.showMessage("恭喜你获得2个"
								+ item.getDisplayName() + ":#color16=bbbbbb##2,2,"
								+ (int) TextTable.itemIcons[item.getId()][0] + "#");
					} else if (item.getDisplayName().equals("西维尔的财富")) {
						item.attributes[2] = item.attributes[2] + 5;
						GameScreen.showMessage("恭喜你获得5个"
								+ item.getDisplayName() + ":#color16=bbbbbb##2,2,"
								+ (int) TextTable.itemIcons[item.getId()][0] + "#");
					} else if (item.getDisplayName().equals("基兰的时间沙漏")) {
						item.attributes[2] = item.attributes[2] + 2;
						GameScreen.showMessage("恭喜你获得2个"
								+ item.getDisplayName() + ":#color16=bbbbbb##2,2,"
								+ (int) TextTable.itemIcons[item.getId()][0] + "#");
					} else if (item.getDisplayName().equals("索拉卡的治疗药瓶")) {
						item.attributes[2] = item.attributes[2] + 5;
						GameScreen.showMessage("恭喜你获得5个"
								+ item.getDisplayName() + ":#color16=bbbbbb##2,2,"
								+ (int) TextTable.itemIcons[item.getId()][0] + "#");
					}
				}

				return;
			}
		}

	}

	@Override
	public final void release() {
		// The popupMenu field stays non-null after this, so the next init reuses the same object
		// instead of building a new one.
		this.stage.release();
		this.popupMenu.release();
	}

	@Override
	public final void init() {
		// The hero is fixed for this visit. A later change to lastLevel from the select button
		// does not rebuild these sprites.
		this.heroIndex = GameScreen.instance.lastLevel;
		if (this.popupMenu == null) {
			this.popupMenu = new RichText();
			this.popupMenu.setTextStyle();
			this.popupMenu.dividerColor = -1711293184;
			this.popupMenu.setPalette(16760064);
			this.popupMenu.setMaxWidth(325);
			this.popupMenu.startDrag();
			this.popupMenu.clearTextColor();
		}

		this.backdrop = new AnimatedSprite(39, 1);
		this.borderFrame = new AnimatedSprite(39, 7);
		this.spinner = new AnimatedSprite(39, 4);
		this.centerX = this.spinner.bounds.getAnchorPosition(3)[0];
		this.centerY = this.spinner.bounds.getAnchorPosition(3)[1];
		this.exitButton = new Button2(39, 10);
		this.exitButton.pressSoundId = SoundManager.buttonSoundId;
		this.tapArea = new Button2(39, 32);
		this.tapArea.pressSoundId = SoundManager.buttonSoundId;
		this.heroFace = new AnimatedSprite(39, 11);
		this.heroFace.setFrame2(1);
		// The face and portrait play the sequence for this hero's index. Hero 6 starts with its
		// face hidden and is the only hero whose lock icon stays visible.
		this.heroFace.setLoopMode(this.heroIndex);
		if (this.heroIndex == 6) {
			this.heroFace.setVisible(false);
		}

		this.portraitFrame = new AnimatedSprite(39, 6);
		this.portraitFrame.setFrame2(1);
		this.portraitFrame.setLoopMode(this.heroIndex);
		this.highlight = new AnimatedSprite(39, 5);
		this.highlight.setFrame2(1);
		this.highlight.setLoopMode(1);
		this.skillButton = new Button2(39, 2);
		this.skillButton.pressSoundId = SoundManager.buttonSoundId;
		this.selectButton = new Button2(39, 13);
		this.selectButton.pressSoundId = SoundManager.buttonSoundId;
		this.lockIcon = new AnimatedSprite(39, 12);
		this.lockIcon.setFrame2(1);
		this.lockIcon.setLoopMode(1);
		if (this.heroIndex != 6) {
			this.lockIcon.setVisible(false);
		}

		HeroStats hero = ((HeroStats) GameScreen.heroTable
				.get(this.heroIndex));
		// The weapon and armour views are built from the item ids in stats[18] and stats[19], both
		// created with item type 2.
		Item weapon = Item.create((byte) 2, (short) hero.stats[18]);
		this.weaponButton = new UnitView(39, 26, weapon);
		Item armor = Item.create((byte) 2, (short) hero.stats[19]);
		this.armorButton = new UnitView(39, 25, armor);
		this.weaponIcon = new AnimatedSprite(39, 26);
		this.armorIcon = new AnimatedSprite(39, 25);
		this.iconTop = new AnimatedSprite(39, 14);
		this.iconBottom = new AnimatedSprite(39, 15);
		// Each bar reads one heroAttributes column (1, 4, 8, 5 and 0 in order) and uses 5 when
		// that column is 0, so no bar starts empty. The bar maxima are 100, 1000, 100, 150 and
		// 100.
		short statValue = TextTable.heroAttributes[this.heroIndex][1];
		if (statValue == 0) {
			statValue = 5;
		}

		this.attackBar = new ProgressBar(39, 20, statValue, 100, "gongji");
		this.slotOne = new AnimatedSprite(39, 16);
		statValue = TextTable.heroAttributes[this.heroIndex][4];
		if (statValue == 0) {
			statValue = 5;
		}

		this.defenseBar = new ProgressBar(39, 24, statValue, 1000, "fangyu");
		this.slotTwo = new AnimatedSprite(39, 17);
		statValue = TextTable.heroAttributes[this.heroIndex][8];
		if (statValue == 0) {
			statValue = 5;
		}

		this.spellBar = new ProgressBar(39, 23, statValue, 100, "fashu");
		this.slotThree = new AnimatedSprite(39, 18);
		statValue = TextTable.heroAttributes[this.heroIndex][5];
		if (statValue == 0) {
			statValue = 5;
		}

		this.guardBar = new ProgressBar(39, 22, statValue, 150, "fangwei");
		this.slotFour = new AnimatedSprite(39, 19);
		statValue = TextTable.heroAttributes[this.heroIndex][0];
		if (statValue == 0) {
			statValue = 5;
		}

		// Speed is scaled by ten against a maximum of 100, so an attribute of 3 fills the bar to
		// 30.
		this.speedBar = new ProgressBar(39, 21, statValue * 10, 100,
				"yidong");
		this.badge = new AnimatedSprite(39, 8);
		this.starRating = new AnimatedSprite(39, 9);
		this.starRating.setFrame2(1);
		// Heroes 2 and 3 use star mode 0, heroes 4 and 5 use mode 1, and hero 6 uses mode 2.
		// Heroes 0 and 1 keep the sprite's default.
		if (this.heroIndex != 2 && this.heroIndex != 3) {
			if (this.heroIndex == 4 || this.heroIndex == 5) {
				this.starRating.setLoopMode(1);
			} else if (this.heroIndex == 6) {
				this.starRating.setLoopMode(2);
			}
		} else {
			this.starRating.setLoopMode(0);
		}

		// Each label shows, as text, the number Atlas.lookup returns for the label's own frame.
		// The value does not depend on the hero.
		statValue = Atlas.lookup(39, 27);
		this.statLabel1 = new TextLabel(39, 27, GameScreen.instance.font, 0);
		this.statLabel1.text = statValue + "";

		statValue = Atlas.lookup(39, 28);
		this.statLabel2 = new TextLabel(39, 28, GameScreen.instance.font, 0);
		this.statLabel2.text = statValue + "";

		statValue = Atlas.lookup(39, 29);
		this.statLabel3 = new TextLabel(39, 29, GameScreen.instance.font, 0);
		this.statLabel3.text = statValue + "";

		statValue = Atlas.lookup(39, 30);
		this.statLabel4 = new TextLabel(39, 30, GameScreen.instance.font, 0);
		this.statLabel4.text = statValue + "";

		statValue = Atlas.lookup(39, 31);
		this.statLabel5 = new TextLabel(39, 31, GameScreen.instance.font, 0);
		this.statLabel5.text = statValue + "";

		statValue = Atlas.lookup(39, 33);
		this.statLabel6 = new TextLabel(39, 33, GameScreen.instance.font, 0);
		this.statLabel6.text = statValue + "";

		// Every widget is a child of this full-screen panel, so drawing and release go through the
		// stage.
		this.stage = new PagedPanel(0, 0, 800, 480, 1);
		this.stage.addChild(this.backdrop);
		this.stage.addChild(this.spinner);
		this.stage.addChild(this.borderFrame);
		this.stage.addChild(this.exitButton);
		this.stage.addChild(this.tapArea);
		this.stage.addChild(this.highlight);
		this.stage.addChild(this.portraitFrame);
		this.stage.addChild(this.selectButton);
		this.stage.addChild(this.lockIcon);
		this.stage.addChild(this.heroFace);
		this.stage.addChild(this.weaponIcon);
		this.stage.addChild(this.armorIcon);
		this.stage.addChild(this.weaponButton);
		this.stage.addChild(this.armorButton);
		this.stage.addChild(this.iconTop);
		this.stage.addChild(this.iconBottom);
		this.stage.addChild(this.attackBar);
		this.stage.addChild(this.slotOne);
		this.stage.addChild(this.defenseBar);
		this.stage.addChild(this.slotTwo);
		this.stage.addChild(this.spellBar);
		this.stage.addChild(this.slotThree);
		this.stage.addChild(this.guardBar);
		this.stage.addChild(this.slotFour);
		this.stage.addChild(this.speedBar);
		this.stage.addChild(this.badge);
		this.stage.addChild(this.statLabel1);
		this.stage.addChild(this.statLabel2);
		this.stage.addChild(this.statLabel3);
		this.stage.addChild(this.statLabel4);
		this.stage.addChild(this.statLabel5);
		this.stage.addChild(this.statLabel6);
		this.stage.addChild(this.starRating);
		this.stage.addChild(this.skillButton);
		this.stage.animateTo(0, -480, 800, 480, 6);
	}
}
