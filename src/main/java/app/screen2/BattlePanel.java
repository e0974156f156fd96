/*
 * Builds and runs a full-screen panel for the hero stored under key 3 in GameScreen.heroTable:
 * stat bars, two item cards, two equipment cards and a floating RichText tooltip. init creates
 * every view and adds it to a PagedPanel, so it must run before paint, update, onTouch or release,
 * which all use scene or menu. onKey and onTouch only set closeRequested or fill the tooltip.
 * update acts on that flag and on GameScreen.itemsBought, handing out the hero and its rewards in
 * one frame and then clearing the flag. paint draws the panel first and the tooltip over it.
 */
package app.screen2;

import app.game.GameScreen;
import app.battle.HeroStats;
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
 * Only menu outlives a release and init cycle; every other view field is rebuilt on each init
 * call.
 */
public final class BattlePanel implements Scene {
	ProgressBar magicAttack;
	ProgressBar armor;
	ProgressBar moveSpeed;
	TextLabel valueLabelA;
	TextLabel valueLabelB;
	TextLabel valueLabelC;
	RichText menu;
	/**
	 * Pivot for the ring's rotation, read in init from anchor 3 of the ring's bounds.
	 */
	int centerX;
	int centerY;
	/**
	 * Set by the key handler or the bottom-left button and turned into a scene switch by update on
	 * the next frame.
	 */
	boolean closeRequested = false;
	/**
	 * Grows by one per update while the ring exists; the angle is its value mod 360, so at tick
	 * 725 the ring sits at 5.
	 */
	int rotationTick;
	PagedPanel scene;
	AnimatedSprite background;
	AnimatedSprite frame;
	Button2 bottomLeftButton;
	AnimatedSprite rotatingRing;
	AnimatedSprite particleEffect;
	Button2 rewardButton;
	Button2 upgradeButton;
	AnimatedSprite skillIcon;
	AnimatedSprite specialIcon;
	AnimatedSprite slotOne;
	AnimatedSprite highlightIcon;
	AnimatedSprite slotSeven;
	AnimatedSprite slotThree;
	AnimatedSprite slotFour;
	AnimatedSprite slotFive;
	AnimatedSprite slotSix;
	Button2 bottomRightButton;
	AnimatedSprite skillSlotSeven;
	AnimatedSprite skillSlotEight;
	UnitView itemSlotOne;
	UnitView itemSlotTwo;
	UnitView equipSlotOne;
	UnitView equipSlotTwo;
	ProgressBar attack;
	ProgressBar defense;

	/**
	 * Builds the RichText markup for an equipment card, joining segments with '|' and inline
	 * '#...#' tags. The order is a header, a divider, one line per positive stat, one green line
	 * per effect, then the description and the sell price.
	 */
	private static String buildItemTooltip(Item item) {
		int i = 0;
		StringBuffer buffer = new StringBuffer();
		buffer.append("#2,2," + item.getLevelRequirement() + "#");
		// The header carries the "cancel" tag that onTouch matches among the touched children to
		// close the tooltip.
		buffer.append(item.getDisplayName() + "#0,5,16,2,cancel#");
		buffer.append("|-");

		// Only positive stats produce a line. Indexes 2, 5, 9 and any index above 11 add
		// nothing.
		for(i = 0; i < item.stats.length; ++i) {
			if(item.stats[i] > 0) {
				switch(i) {
				case 0:
					buffer.append("|" + "\u79fb\u52a8\u901f\u5ea6+" + item.stats[i]);
					break;
				case 1:
					buffer.append("|" + "\u7269\u7406\u653b\u51fb+" + item.stats[i]);
					break;
				case 2:
				case 5:
				case 9:
				default:
					break;
				case 3:
					// Cases 3 and 7 append a percent sign, and case 7 writes a minus before the
					// value.
					buffer.append("|" + "\u66b4\u51fb\u7387+" + item.stats[i] + "%");
					break;
				case 4:
					buffer.append("|" + "\u751f\u547d\u503c+" + item.stats[i]);
					break;
				case 6:
					buffer.append("|" + "\u6cd5\u672f\u7a7f\u900f+" + item.stats[i]);
					break;
				case 7:
					buffer.append("|" + "\u6280\u80fd\u51b7\u5374\u7f29\u51cf-" + item.stats[i] + "%");
					break;
				case 8:
					buffer.append("|" + "\u6cd5\u672f\u653b\u51fb+" + item.stats[i]);
					break;
				case 10:
					buffer.append("|" + "\u653b\u51fb\u901f\u5ea6+" + item.stats[i]);
					break;
				case 11:
					buffer.append("|" + "\u62a4\u7532\u7a7f\u900f+" + item.stats[i]);
				}
			}
		}

		// Effect ids sit at every second position of the effects array.
		if(item.gems != null) {
			// The index steps by 2, so odd positions are never read; a gems array of length 4
			// gives two lines, from ids at 0 and 2.
			for(i = 0; i < item.gems.length; i += 2) {
				short effectId = item.gems[i];
				String effectName = TextTable.effectNames[effectId];
				// The number shown comes from column 1 of the effect's row in effectValues, not
				// from the gems array itself.
				short effectValue = TextTable.effectValues[effectId][1];
				buffer.append("|#color16=00ff00#" + effectValue + "%" + effectName);
			}
		}

		buffer.append("|-|");
		buffer.append("#color16=ffffff#");
		buffer.append(item.loadDescription() + "|-|");
		buffer.append("\u51fa\u552e\u4ef7\u683c:#2,2,63#" + item.getSellPrice());
		return buffer.toString();
	}

	@Override
	public final void onKey(int keyCode, byte action) {
		if(keyCode == '\u8000' && action == 6 && !GameScreen.frozen) {
			this.closeRequested = true;
		}

	}

	@Override
	public final void onTouch(int x, int y, byte action) {
		// A tap inside the tooltip closes it only through a touched child tagged "cancel". A tap
		// outside hides it. The slot checks below still run afterwards, so a tap on a card hides
		// the old tooltip and then sets new text at the tap point.
		if(this.menu.contains(x, y, action)) {
			if(action == 1 && this.menu.touchedChildren != null && this.menu.touchedChildren.size() > 0) {
				for(int index = 0; index < this.menu.touchedChildren.size(); ++index) {
					Sprite child = (Sprite)this.menu.touchedChildren.get(index);
					if(child.getTag() != null && child.getTag().equals("cancel")) {
						this.menu.hide();
					}
				}
			}
		} else {
			this.menu.hide();
		}

		if(this.rewardButton.contains(x, y, action) && action == 1) {
			// Sends request code 13 to GameScreen.payRequest; update reacts once
			// GameScreen.itemsBought is set.
			GameScreen.payRequest.request((byte)13);
		}

		if(this.upgradeButton.contains(x, y, action) && action == 1) {
			// Sets the same lastLevel value that update assigns after a purchase when canSelect is
			// true.
			GameScreen.instance.lastLevel = 3;
		}

		// Item cards build their tooltip with describeCombat against hero 3, and an empty slot
		// leaves the tooltip unchanged.
		if(this.itemSlotOne.contains(x, y, action) && action == 1) {
			Item item = this.itemSlotOne.getCard();
			if(item != null) {
				// Item-slot tooltips are computed against hero 3's stats from heroTable.
				this.menu.setTextAt(item.describeCombat((HeroStats)GameScreen.heroTable.get(Integer.valueOf(3))), x, y, item);
			}
		}

		if(this.itemSlotTwo.contains(x, y, action) && action == 1) {
			Item item = this.itemSlotTwo.getCard();
			if(item != null) {
				this.menu.setTextAt(item.describeCombat((HeroStats)GameScreen.heroTable.get(Integer.valueOf(3))), x, y, item);
			}
		}

		// Equipment cards use the local buildItemTooltip instead of describeCombat.
		if(this.equipSlotOne.contains(x, y, action) && action == 1) {
			Item item = this.equipSlotOne.getCard();
			this.menu.setTextAt(buildItemTooltip(item), x, y, item);
		}

		if(this.equipSlotTwo.contains(x, y, action) && action == 1) {
			Item item = this.equipSlotTwo.getCard();
			this.menu.setTextAt(buildItemTooltip(item), x, y, item);
		}

		if(this.bottomLeftButton.contains(x, y, action) && action == 1) {
			this.closeRequested = true;
		}

	}

	@Override
	public final void paint(PaintCanvas canvas) {
		// The tooltip is drawn last so it covers the panel, and it is skipped if init has not
		// created it.
		this.scene.draw(canvas);
		if(this.menu != null) {
			this.menu.draw(canvas);
		}

	}

	@Override
	public final void update() {
		// The whole grant runs inside a single update call, and rotation and close handling are
		// skipped for that frame.
		if(GameScreen.itemsBought) {
			// Unlock the hero and hand out the bundled rewards once.
			HeroStats hero = (HeroStats)GameScreen.heroTable.get(Integer.valueOf(3));
			// Setting stats[28] to 1 is what the else branch checks on later frames to hide the
			// reward button and show the highlight icon.
			hero.stats[28] = 1;
			// The hero's score rises by its own stat 39.
			hero.addScore(hero.getStat(39));
			GameScreen.logMessage("\u606d\u559c\u4f60\u83b7\u5f97\u82f1\u96c4" + TextTable.heroNames[3][0]);
			if(GameScreen.instance.canSelect) {
				GameScreen.instance.lastLevel = 3;
			}

			// The two equipment cards on screen are copied into the hero's first two gems slots.
			hero.gems[0] = this.equipSlotOne.getCard();
			hero.gems[1] = this.equipSlotTwo.getCard();
			// Grants 500 gold and announces it with the name and icon of the item built from
			// category 1, id 31.
			GameScreen.instance.addGold(500);
			Item coinItem = Item.createFromCategory((byte)1, (short)31);
			GameScreen.showMessage("\u606d\u559c\u4f60\u83b7\u5f97500\u4e2a" + coinItem.getDisplayName() + ":#color16=bbbbbb##2,2," + TextTable.itemIcons[coinItem.getId()][0] + "#");
			Enumeration keys = PropManager.itemsByKey.keys();

			// The nested loops exit only when the key enumeration runs out. At that point the
			// state is saved and itemsBought is cleared, so the grant happens once per set flag.
			while(true) {
				while(true) {
					if(!keys.hasMoreElements()) {
						GameScreen.instance.saveState();
						GameScreen.itemsBought = false;
						return;
					}

					String key = (String)keys.nextElement();
					Item item = (Item)PropManager.itemsByKey.get(key);
					// Each item whose display name equals one of the two fixed names gets
					// attributes[2] raised by 5 and its own message. Two keys with the same name
					// each get the bonus, and all other items are left as they are.
					if(item.getDisplayName().equals("\u897f\u7ef4\u5c14\u7684\u8d22\u5bcc")) {
						item.attributes[2] += 5;
						GameScreen.showMessage("\u606d\u559c\u4f60\u83b7\u5f975\u4e2a" + item.getDisplayName() + ":#color16=bbbbbb##2,2," + TextTable.itemIcons[item.getId()][0] + "#");
					} else if(item.getDisplayName().equals("\u7d22\u62c9\u5361\u7684\u6cbb\u7597\u836f\u74f6")) {
						item.attributes[2] += 5;
						GameScreen.showMessage("\u606d\u559c\u4f60\u83b7\u5f975\u4e2a" + item.getDisplayName() + ":#color16=bbbbbb##2,2," + TextTable.itemIcons[item.getId()][0] + "#");
					}
				}
			}
		} else {
			if(this.rotatingRing != null) {
				++this.rotationTick;
				this.rotatingRing.setRotation(this.rotationTick % 360, this.centerX, this.centerY);
			}

			// Once the hero is owned, the reward button is hidden and the highlight shown; before
			// that, the upgrade button is hidden every frame.
			if(((HeroStats)GameScreen.heroTable.get(Integer.valueOf(3))).stats[28] == 1) {
				if(this.rewardButton != null) {
					this.rewardButton.setVisible(false);
				}

				if(this.highlightIcon != null) {
					this.highlightIcon.setVisible(true);
				}
			} else if(this.upgradeButton != null) {
				this.upgradeButton.setVisible(false);
			}

			// With canSelect set, closing resets currentStage to 0 and goes to the stage-loading
			// scene, then clears canSelect so later closes go to the hub.
			if(this.closeRequested) {
				if(GameScreen.instance.canSelect) {
					GameScreen.currentStage = 0;
					GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
					GameScreen.instance.canSelect = false;
				} else {
					GameScreen.selectIndex(GameScreen.SCENE_HUB);
				}
			}
		}

	}

	@Override
	public final void release() {
		// menu keeps its reference after release, so the next init reuses it and skips its
		// styling.
		this.scene.release();
		this.menu.release();
	}

	@Override
	public final void init() {
		// The tooltip is created and styled only on the first init.
		if(this.menu == null) {
			this.menu = new RichText();
			this.menu.setTextStyle();
			this.menu.dividerColor = -1711293184;
			this.menu.setPalette(16760064);
			this.menu.setMaxWidth(325);
			this.menu.startDrag();
			this.menu.clearTextColor();
		}

		this.background = new AnimatedSprite(36, 1);
		this.frame = new AnimatedSprite(36, 16);
		this.rotatingRing = new AnimatedSprite(36, 3);
		// Anchor 3 is read after the ring is built, because its bounds only exist once the sprite
		// is constructed.
		this.centerX = this.rotatingRing.bounds.getAnchorPosition(3)[0];
		this.centerY = this.rotatingRing.bounds.getAnchorPosition(3)[1];
		this.bottomLeftButton = new Button2(36, 25);
		this.bottomLeftButton.pressSoundId = SoundManager.buttonSoundId;
		this.bottomRightButton = new Button2(36, 24);
		this.bottomRightButton.pressSoundId = SoundManager.buttonSoundId;
		this.highlightIcon = new AnimatedSprite(36, 29);
		this.highlightIcon.setFrame2(1);
		this.highlightIcon.setLoopMode(3);
		this.highlightIcon.setVisible(false);
		this.particleEffect = new AnimatedSprite(36, 4);
		this.rewardButton = new Button2(36, 17);
		this.rewardButton.pressSoundId = SoundManager.buttonSoundId;
		this.upgradeButton = new Button2(36, 20);
		this.upgradeButton.pressSoundId = SoundManager.buttonSoundId;
		// The upgrade button starts hidden unless the player can select a stage.
		if(!GameScreen.instance.canSelect) {
			this.upgradeButton.setVisible(false);
		}

		HeroStats hero = (HeroStats)GameScreen.heroTable.get(Integer.valueOf(3));
		// The two item cards are category 2 items whose ids come from the hero's stats 18 and 19.
		Item firstItem = Item.create((byte)2, (short)hero.stats[18]);
		this.itemSlotOne = new UnitView(36, 22, firstItem);
		Item secondItem = Item.create((byte)2, (short)hero.stats[19]);
		this.itemSlotTwo = new UnitView(36, 21, secondItem);
		this.skillSlotSeven = new AnimatedSprite(36, 22);
		this.skillSlotEight = new AnimatedSprite(36, 21);
		this.slotOne = new AnimatedSprite(36, 5);
		this.slotThree = new AnimatedSprite(36, 6);
		// A missing base stat is shown as 5.
		short statValue = TextTable.heroAttributes[3][1];
		if(statValue == 0) {
			statValue = 5;
		}

		// Each bar gets a base value and a maximum: attack and magic use 100, defense 1000 and
		// armor 150.
		this.attack = new ProgressBar(36, 11, statValue, 100, "gongji");
		this.slotFour = new AnimatedSprite(36, 7);
		statValue = TextTable.heroAttributes[3][4];
		if(statValue == 0) {
			statValue = 5;
		}

		this.defense = new ProgressBar(36, 15, statValue, 1000, "fangyu");
		this.slotFive = new AnimatedSprite(36, 8);
		statValue = TextTable.heroAttributes[3][8];
		if(statValue == 0) {
			statValue = 5;
		}

		this.magicAttack = new ProgressBar(36, 14, statValue, 100, "fashu");
		this.slotSix = new AnimatedSprite(36, 9);
		statValue = TextTable.heroAttributes[3][5];
		if(statValue == 0) {
			statValue = 5;
		}

		this.armor = new ProgressBar(36, 13, statValue, 150, "fangwei");
		this.slotSeven = new AnimatedSprite(36, 10);
		statValue = TextTable.heroAttributes[3][0];
		if(statValue == 0) {
			statValue = 5;
		}

		// Move speed is multiplied by 10 before being measured against 100, so a base of 5, or a
		// missing one, gives 50.
		this.moveSpeed = new ProgressBar(36, 12, statValue * 10, 100, "yidong");
		this.skillIcon = new AnimatedSprite(36, 2);
		this.specialIcon = new AnimatedSprite(36, 23);
		// Equipment ids come from Atlas.lookup at the same index as their view, and category 10 is
		// passed to Item.create.
		Item firstEquip = Item.create((byte)10, (short)Atlas.lookup(36, 18));
		this.equipSlotOne = new UnitView(36, 18, firstEquip);
		Item secondEquip = Item.create((byte)10, (short)Atlas.lookup(36, 19));
		this.equipSlotTwo = new UnitView(36, 19, secondEquip);
		// The three labels show the numbers that Atlas.lookup returns for indexes 26 to 28, as
		// text.
		short labelValue = Atlas.lookup(36, 26);
		this.valueLabelA = new TextLabel(36, 26, GameScreen.instance.font, 0);
		this.valueLabelA.text = "" + labelValue;
		labelValue = Atlas.lookup(36, 27);
		this.valueLabelB = new TextLabel(36, 27, GameScreen.instance.font, 0);
		this.valueLabelB.text = "" + labelValue;
		labelValue = Atlas.lookup(36, 28);
		this.valueLabelC = new TextLabel(36, 28, GameScreen.instance.font, 0);
		this.valueLabelC.text = "" + labelValue;
		// All views are added to this 800 by 480 panel, which release later frees as one unit.
		this.scene = new PagedPanel(0, 0, 800, 480, 1);
		this.scene.addChild(this.background);
		this.scene.addChild(this.rotatingRing);
		this.scene.addChild(this.frame);
		this.scene.addChild(this.bottomLeftButton);
		this.scene.addChild(this.bottomRightButton);
		this.scene.addChild(this.particleEffect);
		this.scene.addChild(this.upgradeButton);
		this.scene.addChild(this.highlightIcon);
		this.scene.addChild(this.skillSlotSeven);
		this.scene.addChild(this.skillSlotEight);
		this.scene.addChild(this.itemSlotOne);
		this.scene.addChild(this.itemSlotTwo);
		this.scene.addChild(this.slotOne);
		this.scene.addChild(this.slotThree);
		this.scene.addChild(this.attack);
		this.scene.addChild(this.slotFour);
		this.scene.addChild(this.defense);
		this.scene.addChild(this.slotFive);
		this.scene.addChild(this.magicAttack);
		this.scene.addChild(this.slotSix);
		this.scene.addChild(this.armor);
		this.scene.addChild(this.slotSeven);
		this.scene.addChild(this.moveSpeed);
		this.scene.addChild(this.skillIcon);
		this.scene.addChild(this.valueLabelA);
		this.scene.addChild(this.valueLabelB);
		this.scene.addChild(this.valueLabelC);
		this.scene.addChild(this.equipSlotOne);
		this.scene.addChild(this.equipSlotTwo);
		this.scene.addChild(this.specialIcon);
		this.scene.addChild(this.rewardButton);
		this.scene.animateTo(0, -480, 800, 480, 6);
	}
}
