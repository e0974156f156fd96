/*
 * Runs the end-of-stage results screen. It rates the finished run from the game counters, brings
 * its panels in one after another, and counts the coin total up while it spawns reward effects. In
 * demo mode it also offers a tab that rolls a weighted drop and two rows of four face-down cards
 * to reveal, and it can run a spinning wheel and a leaderboard popup. init builds every widget and
 * records level data; update then advances counters and the card state machine each tick. paint
 * draws each group only after the one before it has finished and also drives the time-based
 * animations, while onTouch and onKey route input and release frees it all. The static fields are
 * shared with other code.
 */
package app.screen2;

import app.game.AccountData;
import app.game.AchievementManager;
import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.battle.HeroStats;
import app.battle.PathMover;
import app.battle.Triple;
import app.game.Config;
import app.sound.SoundManager;

import android.util.Pair;

import com.valvotia.dialog.SettingsStore;
import com.valvotia.font.DefaultFont;
import com.valvotia.font.SpriteFont;
import com.valvotia.animation.Animation2;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;
import com.valvotia.particle.ParticleSystem;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.DialogHelper;
import com.valvotia.ui.NumberDisplay;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar2;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.ScrollList;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.TextPanel;
import com.valvotia.ui.ToastHelper;
import com.valvotia.ui.UnitView;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dallaTo.HeartbeatService;
import dallaTo.LoginResult;
import dallaTo.SDKSessionGameLuLianMeng;
import dallaTo.SDKSessionLogin;
import dallaTo.ScoreBoard;
import dallaTo.ServiceSwitchResult;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class RankScreen implements Scene {
	/**
	 * Set to this screen in init and cleared in release, so it is non-null only while the screen
	 * is live.
	 */
	public static RankScreen instance;
	/**
	 * Switches between the demo flow (count-up, tabs, card rows, confirm button) and the other
	 * flow (prev/next buttons) in init, paint, update, onTouch and onKey.
	 */
	public static boolean demoMode = true;
	/**
	 * Target point passed to MathUtil.moveToward for the coin-reward effects spawned in update.
	 */
	static Rect2 spawnOriginA = new Rect2(0, 0, 0, 0);
	/**
	 * Target point passed to MathUtil.moveToward for the tab, wheel and card reward effects.
	 */
	static Rect2 spawnOriginB = new Rect2(0, 0, 0, 0);
	/**
	 * Reset to -1 before each tab roll in paint; slot 0 then holds the rolled stage-drop id.
	 */
	public static int[] recentChoices = new int[5];
	public PagedPanel panelLeft;
	public PagedPanel panelCenter;
	public PagedPanel panelRight;
	public PagedPanel bottomGroup;
	public NumberDisplay counterDisplay;
	public NumberDisplay frameDisplay;
	public RenderTarget digitSheet;
	/**
	 * Twelve frames cut from digitSheet in init: 0 to 9 are single rows, 10 is the sixteenth row
	 * and 11 is the first ten rows together, which both NumberDisplays use.
	 */
	public RenderTarget[] digitFrames;
	public TextLabel scoreLabel;
	public TextLabel timeLabel;
	public TextLabel levelLabel;
	/**
	 * Incremented once per update and reset by setActiveSprite and after a tab reveal, so it times
	 * both the 30-tick scene wait and the 20-tick tab shake.
	 */
	public int frameCounter;
	/**
	 * Row index into the stage drop and weight tables used by the tab roll in paint.
	 */
	public int rankIndex;
	/**
	 * Result of computeRank, either -1, 1, 2 or 3; it picks mainSprite's loop mode in init and
	 * which key each card row starts from in layoutSlots.
	 */
	public int rankLevel;
	AnimatedSprite bannerBack;
	AnimatedSprite bannerMid;
	AnimatedSprite bannerFront;
	/**
	 * Number of coin rewards the count-up may spawn, coinCount / currentWave from init.
	 */
	int maxClaims;
	/**
	 * Holds the x anchor of mainSprite despite its name; paint uses it as the zoom pivot x.
	 */
	int baseWidth;
	/**
	 * Holds the y anchor of mainSprite; paint divides by it to get the zoom scale.
	 */
	int baseHeight;
	/**
	 * Wheel segments as RewardInfo; paint clears it and sets it to null once the wheel has faded
	 * out.
	 */
	public Vector items;
	public AnimatedSprite panelFrame;
	public AnimatedSprite panelInner;
	public AnimatedSprite panelFooter;
	public PagedPanel rootPanel;
	/**
	 * Coin amount baseValue must reach to spawn the next reward; it grows by currentWave after
	 * each claim.
	 */
	int claimThreshold;
	ParticleSystem particles;
	String statusMessage;
	PagedPanel popupRoot;
	AnimatedSprite popupBackground;
	AnimatedSprite popupHeader;
	ScrollList popupList;
	ProgressBar2 popupScrollbar;
	DefaultFont popupFont;
	RenderTarget rankDigitSheet;
	SpriteFont rankFont;
	TextLabel[] rowLabels;
	TextPanel[] rowValues;
	AnimatedSprite overlaySprite;
	Button2 popupCloseButton;
	AnimatedSprite popupHighlight;
	TextPanel popupNameText;
	AnimatedSprite popupFooter;
	TextLabel popupScoreLabel;
	public AnimatedSprite counterSprite;
	public AnimatedSprite mainSprite;
	public Button2 downButton;
	public Button2 centerDownButton;
	public Button2 leftDownButton;
	public Button2 rightDownButton;
	public Button2 upButton;
	public Button2 leftUpButton;
	public Button2 centerUpButton;
	public Button2 rightUpButton;
	public TextPanel titleLabel;
	public TextPanel leftTitle;
	public TextPanel centerTitle;
	public TextPanel rightTitle;
	public AnimatedSprite tabSprite0;
	public AnimatedSprite tabSprite1;
	public AnimatedSprite tabSprite2;
	public AnimatedSprite tabSprite3;
	public Button2 confirmButton;
	public Button2 nextButton;
	public Button2 prevButton;
	public PagedPanel modeTabs;
	public PagedPanel counterGroup;
	public PagedPanel summaryGroup;
	/**
	 * Reset when rootPanel is first shown; the card slots turn face down when it reaches exactly
	 * 30.
	 */
	public int idleTicks = 0;
	boolean loadedOnce = false;
	/**
	 * Current wheel speed in degrees per frame, capped at scrollMax while spinning up and reduced
	 * by scrollDecay while slowing.
	 */
	public int scrollAmount = 0;
	public int scrollMax = 80;
	public int scrollStep = 2;
	public int scrollDecay = 1;
	/**
	 * Accumulated wheel rotation, folded into 0 to 359 when drawn; the winning segment is the one
	 * containing it.
	 */
	public int spinAngle = 0;
	public int fadeAlpha = 0;
	/**
	 * Wheel stage: -1 fades in, 0 speeds up, 1 slows down after a tap and picks a winner at zero
	 * speed, and 2 fades out before release.
	 */
	public int closeState = 0;
	public final int rankThree;
	public final int rankTwo;
	public final int rankOne;
	public final int rankZero;
	public final int rankFive;
	/**
	 * Maps each item id from the first drop row to a Vector of the Items created for it; filled by
	 * buildPools.
	 */
	public Hashtable poolOneByKey;
	public Hashtable poolTwoByKey;
	/**
	 * Items shown in the first card row; draws remove from it, and it feeds the face-down reveal.
	 */
	public Vector poolOne;
	/**
	 * Items of the second card row, re-sorted by ascending weight at the end of layoutSlots so the
	 * bonus draw in update can index by weight order.
	 */
	public Vector poolTwo;
	public final byte kindZero;
	public final byte kindOne;
	public final byte kindTwo;
	public final byte kindThree;
	public final byte kindFour;
	public final byte kindSix;
	public byte mode;
	boolean triggered;
	public short[] rankScores;
	/**
	 * Coin rewards spawned so far; the count-up stops adding rewards once it reaches maxClaims.
	 */
	int claimCount;
	/**
	 * Count-up progress added on top of coinCount % 100 to form displayValue.
	 */
	public int baseValue;
	public int displayValue;
	/**
	 * Step added to baseValue per tick; starts at currentWave / 10 and grows after each claim,
	 * capped at currentWave.
	 */
	public int increment;
	public boolean rewardReady;
	/**
	 * Entry coin count plus 100, set in init; uploadScore subtracts the 100 again.
	 */
	public int scoreBase;
	/**
	 * Growing step subtracted from fadeOffset each drawn frame of the drop-in zoom.
	 */
	int fadeStep;
	/**
	 * Extra size added to mainSprite's anchor during the drop-in zoom; starts at 80 and the zoom
	 * ends once it is not positive.
	 */
	int fadeOffset;
	public byte phaseIdle;
	public byte phaseActive;
	public byte phaseWait;
	/**
	 * Drop-in phase of mainSprite: wait, then idle after 30 ticks (zooming), then active once the
	 * zoom has landed.
	 */
	public byte scenePhase;
	/**
	 * Entrance phase of counterGroup: leaves wait once the group finishes, plays the shake and
	 * sound, and stays active.
	 */
	public byte menuPhase;
	/**
	 * Fade counter for popupSprite, counted down from 20 by one per paint.
	 */
	int popAlpha;
	public AnimatedSprite popupSprite;
	public AnimatedSprite activeSprite;
	/**
	 * Tilt in degrees applied to the chosen tab during its shake; paint flips its sign and grows
	 * it each frame.
	 */
	public int slideOffset;
	/**
	 * Index of the chosen tab; update compares it with each child's position in modeTabs.children.
	 */
	public int activeIndex;
	public boolean animationDone;
	public boolean needsScroll;
	public boolean needsRebuild;
	/**
	 * Coin-reward movers from the count-up; the confirm button and card panel appear only once
	 * this list is empty.
	 */
	public Vector rewardEffects;
	/**
	 * Movers for tab and wheel rewards, drawn and pruned in paint.
	 */
	public Vector fallEffects;
	/**
	 * Movers for confirmed card reveals, drawn and pruned in paint.
	 */
	public Vector pulseEffects;
	public boolean scrollDone;
	/**
	 * Eight ItemSlot entries from layoutSlots, the first four for the first row and the last four
	 * for the second.
	 */
	public Vector slots;
	/**
	 * Set by the first free tap on a first-row slot; later taps go through the purchase dialog.
	 */
	boolean firstPurchased;
	boolean purchaseOpen;
	boolean idleFlag;
	/**
	 * Counts weighted bonus draws in the second row; after two, every further draw takes the
	 * lightest entry.
	 */
	int randomBonusCount;
	char[] digits;

	/**
	 * Both phases start at phaseWait so update can hold the drop-in for 30 ticks and the menu
	 * until counterGroup finishes.
	 */
	public RankScreen() {
		rankThree = 3;
		rankTwo = 2;
		rankOne = 1;
		rankZero = 0;
		rankFive = 5;
		poolOneByKey = new Hashtable();
		poolTwoByKey = new Hashtable();
		poolOne = new Vector();
		poolTwo = new Vector();
		kindZero = 0;
		kindOne = 1;
		kindTwo = 2;
		kindThree = 3;
		kindFour = 4;
		kindSix = 6;
		mode = 0;
		triggered = false;
		rankScores = new short[4];
		claimCount = 0;
		baseValue = 0;
		displayValue = 0;
		increment = 0;
		rewardReady = false;
		scoreBase = 0;
		fadeStep = 0;
		fadeOffset = 0;
		phaseIdle = 0;
		phaseActive = 1;
		phaseWait = 2;
		scenePhase = phaseWait;
		menuPhase = phaseWait;
		popAlpha = 20;
		popupSprite = null;
		activeSprite = null;
		slideOffset = 0;
		activeIndex = -1;
		animationDone = false;
		needsScroll = false;
		needsRebuild = false;
		rewardEffects = new Vector();
		fallEffects = new Vector();
		pulseEffects = new Vector();
		scrollDone = false;
		slots = new Vector();
		firstPurchased = false;
		purchaseOpen = false;
		idleFlag = false;
		randomBonusCount = 0;
		digits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	}

	/**
	 * Restarts frameCounter and the tilt so paint runs a fresh 20-frame shake on the chosen tab.
	 */
	private void setActiveSprite(AnimatedSprite sprite) {
		activeSprite = sprite;
		frameCounter = 0;
		slideOffset = 0;
	}

	/**
	 * Writes one stat of the item into the label. For each positive stat index, a later match
	 * overwrites an earlier one, so the text ends up from the highest index that applies. Stats 0
	 * to 3, 6, 10 and 11 show as value / 100, so 250 shows "2.5"; stats 4, 5, 7 and 9 show as
	 * whole numbers. Item ids 16 to 21 always show "1" while the stats array is non-empty. If no
	 * stat applies, the label text is left as it was.
	 */
	private static void applyItemStats(TextLabel label, Item item) {
		for (int index = 0; index < item.stats.length; index++) {
			if (item.getId() == 16 || item.getId() == 17
					|| item.getId() == 18 || item.getId() == 19
					|| item.getId() == 20 || item.getId() == 21) {
				label.text = "" + Integer.toString(1);
			} else if (item.stats[index] > 0) {
				// When itemMeta column 1 of the item equals 30000, stat 4 is written as a plain
				// integer and not through the switch below.
				if (index == 4
						&& TextTable.itemMeta[item.getId()][1] == 30000) {
					if (index == 4) {
						label.text = "" + (int) item.stats[index];
					}
				} else {
					short value = item.stats[index];
					switch (index) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 6:
					case 10:
					case 11:
						label.text = "" + Float.toString(value / 100.0F);
						break;
					case 4:
					case 5:
					case 7:
					case 9:
						label.text = "" + Integer.toString(value);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Also allows selection again in GameScreen.
	 */
	public static void setDemoMode(boolean enabled) {
		demoMode = enabled;
		GameScreen.instance.canSelect = true;
	}

	/**
	 * Returns the table's Integer keys in Hashtable enumeration order, not sorted; the array is as
	 * long as the table.
	 */
	private static int[] keysToArray(Hashtable table) {
		int[] keys = new int[table.size()];
		for (int i = 0; i < table.size(); i++) {
			Enumeration enumeration = table.keys();
			for (int j = 0; enumeration.hasMoreElements(); j++) {
				keys[j] = (Integer) enumeration.nextElement();
			}
		}
		return keys;
	}

	/**
	 * Sorts the keys in place by ascending itemWeights column 8 and returns the same array.
	 * Swapping whenever entry i is lighter than entry j, for every pair with j starting at 0,
	 * leaves the array ascending. For example, weights 3, 1, 2 end as 1, 2, 3.
	 */
	private static int[] sortByWeight(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			for (int j = 0; j < keys.length; j++) {
				if (TextTable.itemWeights[keys[i]][8] < TextTable.itemWeights[keys[j]][8]) {
					int temp = keys[i];
					keys[i] = keys[j];
					keys[j] = temp;
				}
			}
		}
		return keys;
	}

	/**
	 * Derives rankLevel from the bonus points and hero stat 19 as extra + base; outside demo mode
	 * the score is forced to -1.
	 */
	private void computeRank() {
		int spawned = GameScreen.instance.spawnedCount;
		int bonus = GameScreen.instance.bonusPoints;
		int frames = GameScreen.instance.frameCount;
		short level = (short) GameScreen.instance.hero.stats[19];
		// base is 60 when bonus is 20 and falls by 3 per missing point, so bonus 15 gives 45.
		int base = 60 - (20 - bonus) * 3;
		int extra;
		// extra is 40 minus twice 2^level, clamped at 0: level 0 gives 40, 1 gives 36, 2 gives 32,
		// 3 gives 24, 4 gives 8 and 5 or more give 0.
		if (level != 0) {
			int power = 2;
			for (int step = 1; step < level; step++) {
				power *= 2;
			}
			extra = 40 - power * 2;
			if (extra < 0) {
				extra = 0;
			}
		} else {
			extra = 40;
		}
		int score = extra + base;
		if (!demoMode) {
			score = -1;
		}
		// Scores above 90 give rank 3, 71 to 90 give 2, 1 to 70 give 1, and anything else gives
		// -1. For example, bonus 18 at level 1 scores 54 + 36 = 90 and gives rank 2.
		if (score > 90) {
			rankLevel = 3;
		} else if (score <= 90 && score > 70) {
			rankLevel = 2;
		} else if (score <= 70 && score > 0) {
			rankLevel = 1;
		} else {
			rankLevel = -1;
		}
	}

	/**
	 * Groups the items of two waveDrops rows, maxWave and bonusCoins, by item id into poolOneByKey
	 * and poolTwoByKey, one Vector per id. Ids for which createFromCategory returns null are
	 * skipped.
	 */
	private void buildPools() {
		for (int i = 0; i < TextTable.waveDrops[GameScreen.instance.maxWave].length; i++) {
			short itemId = TextTable.waveDrops[GameScreen.instance.maxWave][i];
			Item item = Item.createFromCategory((byte) 1, itemId);
			if (item != null) {
				if (poolOneByKey.size() == 0) {
					Vector vector = new Vector();
					vector.add(item);
					poolOneByKey.put((int) itemId, vector);
				} else if (poolOneByKey.size() > 0) {
					// An id already present is appended to its Vector; a new id gets a Vector as
					// soon as a non-matching key is seen, and the loop breaks right after that put
					// so the enumeration is not read again.
					Enumeration keys = poolOneByKey.keys();
					while (keys.hasMoreElements()) {
						int key = (Integer) keys.nextElement();
						if (key == itemId) {
							Vector vector = (Vector) poolOneByKey.get(key);
							vector.add(item);
							poolOneByKey.put(key, vector);
						} else if (!poolOneByKey.containsKey((int) itemId)) {
							Vector vector = new Vector();
							vector.add(item);
							poolOneByKey.put((int) itemId, vector);
							break;
						}
					}
				}
			}
		}
		for (int i = 0; i < TextTable.waveDrops[GameScreen.instance.bonusCoins].length; i++) {
			short itemId = TextTable.waveDrops[GameScreen.instance.bonusCoins][i];
			Item item = Item.createFromCategory((byte) 1, itemId);
			if (item != null) {
				if (poolTwoByKey.size() == 0) {
					Vector vector = new Vector();
					vector.add(item);
					poolTwoByKey.put((int) itemId, vector);
				} else if (poolTwoByKey.size() > 0) {
					Enumeration keys = poolTwoByKey.keys();
					while (keys.hasMoreElements()) {
						int key = (Integer) keys.nextElement();
						if (key == itemId) {
							Vector vector = (Vector) poolTwoByKey.get(key);
							vector.add(item);
							poolTwoByKey.put(key, vector);
						} else if (!poolTwoByKey.containsKey((int) itemId)) {
							Vector vector = new Vector();
							vector.add(item);
							poolTwoByKey.put((int) itemId, vector);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds rootPanel with two rows of four card slots. buildPools must have filled both pool
	 * maps first because the keys are read here. Each slot has a background, a UnitView card and a
	 * stat label, and the first four draw from the first pool while the last four draw from the
	 * second.
	 */
	private void layoutSlots() {
		panelFrame = new AnimatedSprite(12, 10);
		panelInner = new AnimatedSprite(12, 34);
		panelFooter = new AnimatedSprite(12, 42);
		rootPanel = new PagedPanel(panelFrame.bounds);
		rootPanel.addChild(panelFrame);
		rootPanel.addChild(panelInner);
		// Entrance set-up: a 5-step animation keyed to a rect offset 50 px in x, a vertical scale
		// of 0.01, and hidden until paint shows it after the coin rewards.
		Rect2 rootRect = new Rect2(rootPanel.bounds.getX() - 50,
				rootPanel.bounds.getY(), rootPanel.bounds.getWidth(),
				rootPanel.bounds.getHeight());
		rootPanel.animateTo(rootRect, 5);
		rootPanel.setScale(1.0F, 0.01F);
		rootPanel.setVisible(false);
		short[] frameRect = Atlas.getFrameRect(12, 14);
		short rectX = frameRect[0];
		short rectY = frameRect[1];
		short rectW = frameRect[2];
		short rectH = frameRect[3];
		// Column and row spacing come from neighbouring atlas frames. If frame 14 sits at x 100
		// with width 80 and frame 13 starts at x 190, gapX is 10 and column c starts at 100 + c *
		// 90.
		int gapX = Atlas.getFrameRect(12, 13)[0] - rectX - rectW;
		int gapY = Atlas.getFrameRect(12, 28)[1] - rectY - rectH;
		Rect2 cardRect = new Rect2(Atlas.getFrameRect(12, 30));
		// Card and label offsets are measured once from the first slot frame and reused for all
		// eight slots.
		int cardOffsetX = cardRect.getX() - rectX;
		int cardOffsetY = cardRect.getY() - rectY;
		Rect2 labelRect = new Rect2(Atlas.getFrameRect(12, 29));
		int labelOffsetX = labelRect.getX() - rectX;
		int labelOffsetY = labelRect.getY() - rectY;
		int[] keysA = sortByWeight(keysToArray(poolOneByKey));
		int[] keysB = sortByWeight(keysToArray(poolTwoByKey));
		int countA = 0;
		int countB = 0;
		int index = 0;
		// The first row draws from the first pool, the second row from the second one.
		for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
			int col = index % 4;
			int row = index / 4;
			Item item = null;
			if (index < 4) {
				AnimatedSprite slotView = new AnimatedSprite(12, 14);
				slotView.texture.setFlag(8);
				slotView.setVariant(25);
				slotView.bounds.setBounds(rectX + col * (rectW + gapX), rectY
						+ row * (rectH + gapY), rectW, rectH);
				rootPanel.addChild(slotView);
				// The first card of a row comes from a fixed position in the ascending-weight
				// keys, set by rank; later cards come from the heaviest keys downwards, since
				// length - count is the last key for count 1. With rank 2 and six keys, the cards
				// come from key 2 (or key 1 when the roll is 3), then keys 5, 4 and 3. A pool with
				// a single key gives its first item to every card. The key array must be long
				// enough for the chosen starting index.
				switch (rankLevel) {
				case 0:
					if (poolOneByKey.size() == 1) {
						item = (Item) ((Vector) poolOneByKey
								.get(keysA[0])).get(0);
					} else if (countA == 0) {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[countA + 3]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[keysA.length - countA]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 1:
					if (poolOneByKey.size() == 1) {
						item = (Item) ((Vector) poolOneByKey
								.get(keysA[0])).get(0);
					} else if (countA == 0) {
						Vector vector;
						if (MathUtil.randomInt(0, 10) == 3) {
							vector = (Vector) poolOneByKey
									.get(keysA[countA + 2]);
						} else {
							vector = (Vector) poolOneByKey
									.get(keysA[countA + 2 + 1]);
						}
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[keysA.length - countA]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 2:
					if (poolOneByKey.size() == 1) {
						item = (Item) ((Vector) poolOneByKey
								.get(keysA[0])).get(0);
					} else if (countA == 0) {
						Vector vector;
						if (MathUtil.randomInt(0, 10) == 3) {
							vector = (Vector) poolOneByKey
									.get(keysA[countA + 1]);
						} else {
							vector = (Vector) poolOneByKey
									.get(keysA[countA + 1 + 1]);
						}
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[keysA.length - countA]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 3:
					if (poolOneByKey.size() == 1) {
						item = (Item) ((Vector) poolOneByKey
								.get(keysA[0])).get(0);
					} else if (countA == 0) {
						Vector vector;
						if (MathUtil.randomInt(0, 10) == 3) {
							vector = (Vector) poolOneByKey
									.get(keysA[countA]);
						} else {
							vector = (Vector) poolOneByKey
									.get(keysA[1]);
						}
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[keysA.length - countA]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 5:
					if (poolOneByKey.size() == 1) {
						item = (Item) ((Vector) poolOneByKey
								.get(keysA[0])).get(0);
					} else if (countA == 0) {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[countA + 4]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolOneByKey
								.get(keysA[keysA.length - countA]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				default:
					break;
				}
				UnitView unitView = new UnitView(12, 30, item);
				unitView.setShowCount(false);
				unitView.bounds.setBounds(slotView.bounds.getX() + cardOffsetX,
						slotView.bounds.getY() + cardOffsetY,
						unitView.bounds.getWidth(),
						unitView.bounds.getHeight());
				rootPanel.addChild(unitView);
				TextLabel label = new TextLabel(12, 29,
						GameScreen.instance.iconSprite, 0);
				label.bounds.setBounds(slotView.bounds.getX() + labelOffsetX,
						slotView.bounds.getY() + labelOffsetY,
						label.bounds.getWidth(), label.bounds.getHeight());
				applyItemStats(label, item);
				rootPanel.addChild(label);
				// State 1 shows the card face up; update turns it face down 30 ticks after the
				// panel appears.
				ItemSlot slot = new ItemSlot(this, unitView, slotView, label);
				slot.state = 1;
				slots.add(slot);
				// poolOne collects the row's shown items; the later reveal draws from it at
				// random.
				poolOne.add(item);
				countA++;
			} else {
				AnimatedSprite slotView = new AnimatedSprite(12, 14);
				slotView.texture.setFlag(8);
				slotView.setVariant(25);
				slotView.bounds.setBounds(rectX + col * (rectW + gapX), rectY
						+ row * (rectH + gapY), rectW, rectH);
				rootPanel.addChild(slotView);
				switch (rankLevel) {
				case 0:
					if (poolTwoByKey.size() == 1) {
						item = (Item) ((Vector) poolTwoByKey
								.get(keysB[0])).get(0);
					} else if (countB == 0) {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[countB + 3]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[keysB.length - countB]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 1:
					if (poolTwoByKey.size() == 1) {
						item = (Item) ((Vector) poolTwoByKey
								.get(keysB[0])).get(0);
					} else if (countB == 0) {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[countB + 2]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[keysB.length - countB]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 2:
					if (poolTwoByKey.size() == 1) {
						item = (Item) ((Vector) poolTwoByKey
								.get(keysB[0])).get(0);
					} else if (countB == 0) {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[countB + 1]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[keysB.length - countB]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 3:
					if (poolTwoByKey.size() == 1) {
						item = (Item) ((Vector) poolTwoByKey
								.get(keysB[0])).get(0);
					} else if (countB == 0) {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[countB]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[keysB.length - countB]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				case 5:
					if (poolTwoByKey.size() == 1) {
						item = (Item) ((Vector) poolTwoByKey
								.get(keysB[0])).get(0);
					} else if (countB == 0) {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[countB + 4]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					} else {
						Vector vector = (Vector) poolTwoByKey
								.get(keysB[keysB.length - countB]);
						item = (Item) vector.get(MathUtil.randomInt(0,
								vector.size() - 1));
					}
					break;
				default:
					break;
				}
				UnitView unitView = new UnitView(12, 30, item);
				unitView.setShowCount(false);
				unitView.bounds.setBounds(slotView.bounds.getX() + cardOffsetX,
						slotView.bounds.getY() + cardOffsetY,
						unitView.bounds.getWidth(),
						unitView.bounds.getHeight());
				rootPanel.addChild(unitView);
				TextLabel label = new TextLabel(12, 29,
						GameScreen.instance.iconSprite, 0);
				label.bounds.setBounds(slotView.bounds.getX() + labelOffsetX,
						slotView.bounds.getY() + labelOffsetY,
						label.bounds.getWidth(), label.bounds.getHeight());
				applyItemStats(label, item);
				rootPanel.addChild(label);
				ItemSlot slot = new ItemSlot(this, unitView, slotView, label);
				// Marked not enabled: these slots go through the purchase dialog in onTouch and
				// draw from poolTwo in update.
				slot.enabled = false;
				slot.state = 1;
				slots.add(slot);
				poolTwo.add(item);
				countB++;
			}
			index++;
		}
		rootPanel.addChild(panelFooter);
		// poolTwo is re-sorted by ascending weight with the same pairwise swap, so index 0 is the
		// lightest and the last index the heaviest, as the bonus draw in update expects.
		Item[] itemArray = new Item[poolTwo.size()];
		for (int idx = 0; idx < poolTwo.size(); idx++) {
			itemArray[idx] = (Item) poolTwo.get(idx);
		}
		for (int x = 0; x < itemArray.length; x++) {
			for (int y = 0; y < itemArray.length; y++) {
				if (TextTable.itemWeights[itemArray[x].getId()][8] < TextTable.itemWeights[itemArray[y]
						.getId()][8]) {
					Item temp = itemArray[x];
					itemArray[x] = itemArray[y];
					itemArray[y] = temp;
				}
			}
		}
		poolTwo.clear();
		for (int idx = 0; idx < itemArray.length; idx++) {
			poolTwo.add(itemArray[idx]);
		}
	}

	/**
	 * Creates the popup widgets on first use and keeps them in fields for later calls, then
	 * rebuilds the ten leaderboard rows with placeholder name and "0" score each time. It then
	 * makes the popup visible and starts the heartbeat service with a BackCallback listener. The
	 * rows must exist before uploadScore writes into them.
	 */
	public final void showRankPopup() {
		if (rankDigitSheet == null) {
			rankDigitSheet = MathUtil.loadImage("rank_num");
		}
		if (rankFont == null) {
			rankFont = new SpriteFont(rankDigitSheet, digits);
		}
		if (popupFont == null) {
			popupFont = new DefaultFont();
		}
		if (popupBackground == null) {
			popupBackground = new AnimatedSprite(35, 1);
		}
		if (popupHeader == null) {
			popupHeader = new AnimatedSprite(35, 4);
		}
		if (popupList == null) {
			popupList = new ScrollList(35, 2);
		}
		popupList.lockScroll();
		if (popupScrollbar == null) {
			popupScrollbar = new ProgressBar2(35, 7, "scrollbar");
		}
		popupList.setScrollBar(popupScrollbar);
		if (popupCloseButton == null) {
			popupCloseButton = new Button2(35, 23);
			popupCloseButton.pressSoundId = SoundManager.buttonSoundId;
		}
		if (popupHighlight == null) {
			popupHighlight = new AnimatedSprite(35, 15);
			popupHighlight.setFrame2(1);
		}
		if (popupNameText == null) {
			popupNameText = new TextPanel(35, 12);
			popupNameText.setFont2(popupFont);
		}
		if (popupFooter == null) {
			popupFooter = new AnimatedSprite(35, 11);
		}
		if (popupScoreLabel == null) {
			popupScoreLabel = new TextLabel(35, 16, rankFont, "0", 0);
		}
		if (popupRoot == null) {
			popupRoot = new PagedPanel(35, 1);
			popupRoot.addChild(popupBackground);
			popupRoot.addChild(popupHeader);
			popupRoot.addChild(popupList);
			popupRoot.addChild(popupScrollbar);
			popupRoot.addChild(popupCloseButton);
			popupRoot.addChild(popupHighlight);
			popupRoot.addChild(popupNameText);
			popupRoot.addChild(popupFooter);
			popupRoot.addChild(popupScoreLabel);
		}
		// Queues a 6-step vertical slide keyed to one panel height above the top.
		popupRoot.slideToY(-popupRoot.bounds.getHeight(), 6);
		// Kept hidden while the rows are rebuilt.
		popupRoot.setVisible(false);
		if (rowLabels == null) {
			rowLabels = new TextLabel[10];
		}
		if (rowValues == null) {
			rowValues = new TextPanel[10];
		}
		popupList.clear();
		Rect2 listRect = new Rect2(Atlas.getFrameRect(35, 9));
		int rowHeight = listRect.getHeight();
		int rowTop = listRect.getY();
		// Each row adds, in order, a background strip, an icon, a name panel and a score label to
		// the list. Rows 0, 1 and 2 get their own icons, and all later rows share one icon frame.
		for (int i = 0; i < 10; i++) {
			int rowY = rowTop + i * rowHeight;
			AnimatedSprite rowSprite = new AnimatedSprite(35, 9);
			rowSprite.setFrame2(1);
			rowSprite.setFrame(i);
			rowSprite.bounds.setY(rowY);
			popupList.addEntry(rowSprite);
			AnimatedSprite icon;
			int offset;
			switch (i) {
			case 0: {
				Rect2 leftRect = new Rect2(Atlas.getFrameRect(35, 6));
				Rect2 rightRect = new Rect2(Atlas.getFrameRect(35, 13));
				int leftY = leftRect.getY();
				int leftH = leftRect.getHeight();
				int rightY = rightRect.getY();
				int rightH = rightRect.getHeight();
				// offset is how far the icon frame's bottom lies below the name frame's bottom in
				// the atlas. A bottom of 60 against 55 gives 5, so the name panel's bottom is
				// placed 5 px above the icon's bottom.
				offset = leftY + leftH - (rightY + rightH);
				icon = new AnimatedSprite(35, 6);
				break;
			}
			case 1: {
				Rect2 leftRect = new Rect2(Atlas.getFrameRect(35, 5));
				Rect2 rightRect = new Rect2(Atlas.getFrameRect(35, 14));
				int leftY = leftRect.getY();
				int leftH = leftRect.getHeight();
				int rightY = rightRect.getY();
				int rightH = rightRect.getHeight();
				offset = leftY + leftH - (rightY + rightH);
				icon = new AnimatedSprite(35, 5);
				break;
			}
			case 2: {
				Rect2 leftRect = new Rect2(Atlas.getFrameRect(35, 3));
				Rect2 rightRect = new Rect2(Atlas.getFrameRect(35, 21));
				int leftY = leftRect.getY();
				int leftH = leftRect.getHeight();
				int rightY = rightRect.getY();
				int rightH = rightRect.getHeight();
				offset = leftY + leftH - (rightY + rightH);
				icon = new AnimatedSprite(35, 3);
				break;
			}
			default: {
				Rect2 leftRect = new Rect2(Atlas.getFrameRect(35, 18));
				Rect2 rightRect = new Rect2(Atlas.getFrameRect(35, 22));
				int leftY = leftRect.getY();
				int leftH = leftRect.getHeight();
				int rightY = rightRect.getY();
				int rightH = rightRect.getHeight();
				offset = leftY + leftH - (rightY + rightH);
				icon = new AnimatedSprite(35, 18);
				break;
			}
			}
			// Centres the icon in the row; the shift applies after the subtraction, so a 40 px row
			// and a 30 px icon give 5 px.
			icon.bounds.setY(rowY
					+ (rowHeight - icon.bounds.getHeight() >> 1));
			rowValues[i] = new TextPanel(35, 13);
			rowValues[i].bounds
					.setY(icon.bounds.getY() + icon.bounds.getHeight()
							- offset - rowValues[i].bounds.getHeight());
			rowValues[i].setFont2(popupFont);
			rowValues[i].setText("无");
			popupList.addEntry(icon);
			popupList.addEntry(rowValues[i]);
			rowLabels[i] = new TextLabel(35, 17, rankFont, "0", 0);
			// The score label sits 2 px above the name panel's top edge.
			rowLabels[i].bounds.setY(rowValues[i].bounds.getY() - 2);
			popupList.addEntry(rowLabels[i]);
		}
		popupRoot.setVisible(true);
		HeartbeatService.getInstance().setListener(new BackCallback(this));
		HeartbeatService.getInstance().start();
	}

	@Override
	public final void onKey(int key, byte action) {
		// For this key and action, leaves for the stage-loading scene once the visible control has
		// finished animating: bottomGroup in demo mode, nextButton otherwise.
		if (key == 32768 && action == 6) {
			if (demoMode) {
				if (bottomGroup.visible && bottomGroup.isDone()) {
					GameScreen.currentStage = 0;
					GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
				}
			} else if (nextButton.visible && nextButton.isDone()) {
				GameScreen.currentStage = 0;
				GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
			}
		}
	}

	@Override
	public final void onTouch(int x, int y, byte action) {
		// Toolbar buttons always get the touch first; then only one of the popup, overlay, wheel
		// and results branches handles it, in that order.
		GameScreen.instance.handleButtons(x, y, action);
		if (popupRoot != null) {
			// Closing drops only the root panel; the child widgets stay in their fields and
			// showRankPopup attaches them to a new root.
			if (popupCloseButton != null && popupCloseButton.contains(x, y, action)) {
				popupRoot = null;
			} else if (popupRoot.visible) {
				popupList.contains(x, y, action);
			}
		} else if (overlaySprite != null && overlaySprite.visible && overlaySprite.contains(x, y, action)) {
			// A tap on the overlay opens the leaderboard only when an account token exists and the
			// device is online; without a token it starts the account activity.
			if (action == 1) {
				String token = AccountData.getInstance().getToken();
				if (token != null && token.length() > 0) {
					if (MR_GL_Activity.instance.isNetworkConnected()) {
						showRankPopup();
					} else {
						ToastHelper.showAsync("未连接网络,请确定网络连接后重试!");
					}
				} else {
					MR_GL_Activity.instance.startAccountActivity(0);
				}
			}
		} else if (bannerBack != null) {
			// Tapping the wheel's front while it is speeding up starts the slow-down that ends in
			// a pick.
			if (bannerFront.contains(x, y, action) && action == 1 && closeState == 0) {
				closeState = 1;
				bannerFront.setVariant(12);
			}
		} else {
			if (demoMode && modeTabs.isDone()) {
				if (confirmButton.isDone() && bottomGroup.visible
						&& confirmButton.contains(x, y, action) && action == 1) {
					GameScreen.currentStage = 0;
					GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
				}
			} else {
				if (confirmButton.isDone() && panelLeft.isDone()
						&& bottomGroup.visible && confirmButton.contains(x, y, action)
						&& action == 1) {
					GameScreen.currentStage = 0;
					GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
				}
				if (prevButton.contains(x, y, action) && action == 1) {
					// With fatigue left, one point is spent outside boss mode when
					// SettingsStore.values[0] is at least 3, and update rebuilds the phase; with
					// none left, the sell menu opens.
					if (GameScreen.dataStore.getFatigue() > 0) {
						if (!GameScreen.bossMode) {
							if (SettingsStore.values[0] >= 3) {
								GameScreen.dataStore.addFatigue(-1);
							}
						}
						needsRebuild = true;
					} else {
						GameScreen.instance.openSellMenu();
					}
				}
				if (nextButton.contains(x, y, action) && action == 1) {
					GameScreen.currentStage = 0;
					GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
				}
			}
			if (demoMode && modeTabs.isDone()) {
				// A tab reacts only after modeTabs has arrived, when its action is not 2 and no
				// other tab is active. Each tab switches to its own variant, and paint later
				// advances that variant by one when the shake ends.
				if (tabSprite0.contains(x, y, action) && action == 1
						&& tabSprite0.texture.actionId != 2 && activeSprite == null) {
					activeIndex = 0;
					needsScroll = true;
					tabSprite0.setVariant(14);
					tabSprite0.setLoopMode(0);
					tabSprite0.setFrame2(1);
					setActiveSprite(tabSprite0);
				}
				if (tabSprite1.contains(x, y, action) && action == 1
						&& tabSprite1.texture.actionId != 2 && activeSprite == null) {
					activeIndex = 1;
					needsScroll = true;
					tabSprite1.setVariant(17);
					tabSprite1.setLoopMode(0);
					tabSprite1.setFrame2(1);
					setActiveSprite(tabSprite1);
				}
				if (tabSprite2.contains(x, y, action) && action == 1
						&& tabSprite2.texture.actionId != 2 && activeSprite == null) {
					activeIndex = 2;
					needsScroll = true;
					tabSprite2.setVariant(20);
					tabSprite2.setLoopMode(0);
					tabSprite2.setFrame2(1);
					setActiveSprite(tabSprite2);
				}
				if (tabSprite3.contains(x, y, action) && action == 1
						&& tabSprite3.texture.actionId != 2 && activeSprite == null) {
					activeIndex = 3;
					needsScroll = true;
					tabSprite3.setVariant(23);
					tabSprite3.setLoopMode(0);
					tabSprite3.setFrame2(1);
					setActiveSprite(tabSprite3);
				}
			}
			if (demoMode) {
				// Only face-down, unselected slots react. The first enabled-row tap is free once
				// per screen and reveals at once; other taps open the purchase dialog unless
				// purchaseOpen is set.
				for (int i = 0; i < slots.size(); i++) {
					ItemSlot slot = (ItemSlot) slots.get(i);
					if (slot.state == 3 && !slot.selected
							&& slot.button.contains(x, y, action) && action == 1) {
						if (slot.enabled && !firstPurchased) {
							slot.selected = true;
							slot.confirmed = true;
							firstPurchased = true;
						} else if (!purchaseOpen) {
							DialogHelper dialog = new DialogHelper();
							dialog.setTitle("是否花费100钻石抽取卡牌?");
							dialog.addButton("确定", 0, new PurchaseListener(
									this, slot));
							dialog.addButton("取消", 2, new DismissListener(this));
							dialog.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Performs the leaderboard exchange in one chain: connect, handshake and log in to the login
	 * server, switch to the game service, then connect, handshake and log in to the game server,
	 * upload the score and fetch the board. After each step isBad is checked; a failure sets
	 * statusMessage, shows a toast and exits the session, except a failed login, which opens the
	 * account activity. It writes into the popup widgets, so showRankPopup must have run first.
	 */
	public final void uploadScore() {
		byte[] tokenBytes = null;
		String token = AccountData.getInstance().getToken();
		int slot = AccountData.getInstance().getSlot();
		String deviceMac = MathUtil.encode(MR_GL_Activity.instance
				.getMacAddress2());
		byte[] macAddress = null;
		try {
			macAddress = deviceMac.getBytes("UTF-8");
			tokenBytes = token.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		statusMessage = "";
		SDKSessionLogin loginSession = new SDKSessionLogin();
		loginSession.connectLoginServer(AccountData.serverHost.getBytes());
		if (loginSession.isBad()) {
			statusMessage = "连接服务器失败";
			ToastHelper.showAsync(statusMessage);
			loginSession.printErrorMessage();
			loginSession.exitSession();
		} else {
			loginSession.startHandShake("dev".getBytes(), "os".getBytes());
			if (loginSession.isBad()) {
				statusMessage = "连接服务器失败";
				ToastHelper.showAsync(statusMessage);
				loginSession.printErrorMessage();
				loginSession.exitSession();
			} else {
				byte[] loginKey;
				// A non-zero stored slot logs in by user id; slot 0 logs in with the token and
				// saves the returned slot for later calls.
				if (slot != 0) {
					loginKey = loginSession.loginByUserId(slot, macAddress);
				} else {
					LoginResult loginResult = loginSession
							.loginAccount(tokenBytes, macAddress);
					loginKey = (byte[]) loginResult.data;
					slot = ((Integer) loginResult.code).intValue();
					AccountData.getInstance().setSlot(slot);
					AccountData.getInstance().saveAccount();
				}
				if (loginSession.isBad()) {
					loginSession.exitSession();
					MR_GL_Activity.instance.startAccountActivity(0);
				} else {
					ServiceSwitchResult switchResult = loginSession
							.switchService("serviceGameLuLianMeng".getBytes());
					if (loginSession.isBad()) {
						statusMessage = "指向游戏服务器失败";
						ToastHelper.showAsync(statusMessage);
						loginSession.printErrorMessage();
						loginSession.exitSession();
					} else {
						// The login session is closed before the game session opens; only the
						// address and port from switchService carry over.
						loginSession.exitSession();
						SDKSessionGameLuLianMeng gameSession = new SDKSessionGameLuLianMeng();
						gameSession.connectServer(switchResult.data, switchResult.code);
						if (gameSession.isBad()) {
							statusMessage = "连接游戏服务器失败";
							ToastHelper.showAsync(statusMessage);
							gameSession.printErrorMessage();
							gameSession.exitSession();
						} else {
							gameSession.performHandShake();
							if (gameSession.isBad()) {
								statusMessage = "游戏服务器HandShake失败";
								ToastHelper.showAsync(statusMessage);
								gameSession.printErrorMessage();
								gameSession.exitSession();
							} else {
								gameSession.loginWithUuid(slot, loginKey);
								if (gameSession.isBad()) {
									statusMessage = "游戏服务器登录失败";
									ToastHelper.showAsync(statusMessage);
									gameSession.printErrorMessage();
									gameSession.exitSession();
								} else {
									// scoreBase was set to coinCount + 100 in init, so this
									// uploads the entry coin count. For example, 350 coins give
									// scoreBase 450 and an upload of 350.
									gameSession.setLevelScore(
											GameScreen.currentStage,
											scoreBase - 100);
									if (gameSession.isBad()) {
										statusMessage = "上传积分失败";
										ToastHelper.showAsync(statusMessage);
										gameSession.printErrorMessage();
										gameSession.exitSession();
									} else {
										ScoreBoard scoreBoard = gameSession
												.getScoreBoard(GameScreen.currentStage);
										if (!gameSession.isBad()
												&& scoreBoard != null) {
											gameSession.exitSession();
											Vector entries = new Vector();
											String myName = AccountData
													.getInstance().getToken();
											boolean inserted = false;
											// Merge the own score into the board at its rank.
											for (int j = 0; j < scoreBoard.names.length; j++) {
												String entryName = new String(
														scoreBoard.names[j]);
												int entryScore = scoreBoard.scores[j];
												// The own entry goes in just before the first board
												// entry with a lower score. Board scores 500, 300
												// and 100 with an own score of 350 give 500, own,
												// 300, 100; if no entry is lower, it is appended
												// after the loop.
												if (scoreBase - 100 > entryScore
														&& !inserted) {
													entries.add(new Pair(myName,
															Integer
																	.valueOf(scoreBase - 100)));
													inserted = true;
												}
												// Once the own entry is in, a board row with the
												// same name is dropped so the name shows once; if
												// that row comes first, it is kept with the board's
												// score.
												if (inserted
														&& entryName
																.equals(myName)) {
													inserted = true;
												} else if (!inserted
														&& entryName
																.equals(myName)) {
													entries.add(new Pair(
															entryName, Integer
																	.valueOf(entryScore)));
													inserted = true;
												} else {
													entries.add(new Pair(
															entryName, Integer
																	.valueOf(entryScore)));
												}
											}
											if (!inserted) {
												entries.add(new Pair(myName,
														Integer.valueOf(scoreBase - 100)));
											}
											// Only the first ten entries fill rows. The highlight
											// frame follows the own position up to index 19 and
											// uses frame 20 beyond that, and the footer shows the
											// own name and score.
											for (int k = 0; k < entries.size(); k++) {
												Pair entry = (Pair) entries.get(k);
												if (k < 10) {
													rowValues[k]
															.setText((String) entry.first);
													rowLabels[k].text = ""
															+ entry.second;
												}
												if (((String) entry.first)
														.equals(myName)) {
													if (k <= 19) {
														popupHighlight.setFrame(k);
													} else {
														popupHighlight.setFrame(20);
													}
													popupNameText
															.setText(myName);
													popupScoreLabel.text = ""
															+ entry.second;
												}
											}
											return;
										}
										statusMessage = "积分获取失败，请稍后再试!";
										ToastHelper.showAsync(statusMessage);
										gameSession.printErrorMessage();
										gameSession.exitSession();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void paint(PaintCanvas canvas) {
		// Fills the full 800x480 area with a fixed colour over the game overlay, restoring the
		// previous colour after.
		GameScreen.drawOverlay(canvas);
		int prevColor = canvas.getColor();
		canvas.clipToRect(0, 0, 800, 480);
		canvas.setColor(-1441267456);
		canvas.fillRect(0, 0, 800, 480);
		canvas.setColor(prevColor);
		GameScreen.instance.bottomMenuLayer.draw(canvas);
		// Each group is drawn only after the one before it reports isDone: counterGroup, then
		// panelRight once the menu phase is active, then the level label and summary, then time
		// and panelLeft, then the frame counter and the centre panel or nav buttons.
		counterGroup.draw(canvas);
		if (counterGroup.isDone() && menuPhase == phaseActive) {
			panelRight.draw(canvas);
		}
		if (panelRight.isDone()) {
			levelLabel.draw(canvas);
			summaryGroup.draw(canvas);
		}
		if (summaryGroup.isDone()) {
			timeLabel.draw(canvas);
		}
		if (summaryGroup.isDone()) {
			panelLeft.draw(canvas);
		}
		if (panelLeft.isDone()) {
			frameDisplay.draw(canvas);
		}
		if (panelLeft.isDone()) {
			if (demoMode) {
				panelCenter.draw(canvas);
			} else {
				// Outside demo mode, hero 3 and then hero 6 must both have stat 28 equal to 1;
				// otherwise paint switches to scene 107 or 100 before the nav buttons are shown.
				HeroStats heroStats = (HeroStats) GameScreen.heroTable
						.get(Integer.valueOf(3));
				if (heroStats.stats[28] != 1) {
					GameScreen.selectIndex(107);
				} else {
					HeroStats hs6 = (HeroStats) GameScreen.heroTable
							.get(Integer.valueOf(6));
					if (hs6.stats[28] != 1) {
						GameScreen.selectIndex(100);
					} else {
						prevButton.setVisible(true);
						prevButton.draw(canvas);
						nextButton.setVisible(true);
						nextButton.draw(canvas);
					}
				}
			}
		}
		if (panelCenter.isDone()) {
			scoreLabel.draw(canvas);
		}
		if (demoMode) {
			// Drop-in zoom: from tick 21 mainSprite is drawn scaled by (y anchor + fadeOffset) / y
			// anchor. fadeOffset goes 80, 80, 70, 50, 20 as fadeStep grows by 10, so five frames
			// shrink toward normal size. The frame after that plays the shake and sound, unless
			// level type is 6, and goes active.
			if (scenePhase == phaseIdle && frameCounter > 20) {
				AnimatedSprite sprite = this.mainSprite;
				int dstWidth = baseHeight + fadeOffset;
				int dstHeight = baseWidth + fadeOffset;
				float scale = (float) dstWidth / baseHeight;
				if (fadeOffset > 0) {
					canvas.scaleCanvas(scale, scale, dstHeight, dstWidth);
					sprite.texture.setPosition(dstHeight, dstWidth);
					if (GameScreen.levelType != 6) {
						sprite.draw(canvas);
					}
					canvas.resetMatrix();
				} else {
					if (GameScreen.levelType != 6) {
						GameScreen.instance.shake(6, 10, (byte) 0);
						GameScreen.audio.play(SoundManager.pongSoundId);
					}
					scenePhase = phaseActive;
				}
				fadeOffset -= fadeStep;
				fadeStep += 10;
			} else if (scenePhase == phaseActive) {
				if (GameScreen.levelType != 6) {
					mainSprite.draw(canvas);
				}
				if (GameScreen.levelType != 6
						&& GameScreen.levelType != 2
						&& GameScreen.levelType != 5) {
					// For other level types, the confirm panel waits until a reward exists and all
					// coin effects have finished. Coins below currentWave give maxClaims 0 and no
					// reward ever, so it shows at once.
					if ((rewardReady && rewardEffects.size() == 0)
							|| GameScreen.instance.coinCount < GameScreen.instance.currentWave) {
						bottomGroup.setVisible(true);
					}
				} else {
					bottomGroup.setVisible(true);
				}
				// The card panel appears only after the coin effects end, and idleTicks restarts
				// so the cards turn face down 30 ticks later.
				if (rewardEffects.size() == 0 && rootPanel != null) {
					if (!rootPanel.visible) {
						rootPanel.setVisible(true);
						idleTicks = 0;
					}
				}
			}
		}
		if (this.activeSprite != null) {
			if (frameCounter < 20) {
				// Shake the chosen tab before it opens.
				this.activeSprite.setRotation(slideOffset,
						this.activeSprite.texture.getX(),
						this.activeSprite.texture.getY());
				this.activeSprite.draw(canvas);
				canvas.resetMatrix();
				if (slideOffset > 0) {
					slideOffset++;
				} else {
					slideOffset--;
				}
				slideOffset = -slideOffset;
				if (frameCounter == 18) {
					slideOffset = 0;
					SoundManager.getInstance().play(SoundManager.pongSoundId);
				}
			} else {
				// After 20 ticks the tab moves to its next variant and fades out as popupSprite
				// while one reward is rolled.
				this.activeSprite.setVariant(
						this.activeSprite.texture.actionId + 1);
				this.activeSprite.setFrame2(16);
				popupSprite = this.activeSprite;
				if (this.activeSprite != null) {
					int rank = rankIndex;
					AnimatedSprite sprite = this.activeSprite;
					for (int x = 0; x < recentChoices.length; x++) {
						recentChoices[x] = -1;
					}
					// The roll covers 0 to 10000 in bands scaled by stageWeightTotal. With a total
					// of 1000 and stage weights 200 and 300, the bands are 0 to 1999 and 2000 to
					// 4999, so 4200 picks the second. A roll past the stage bands keeps the
					// running sum into the wave table.
					for (int i = 0; i <= 0; i++) {
						int totalWeight = TextTable.stageWeightTotal[rank];
						int rolled = MathUtil.randomInt(0, 10000);
						int cumulative = 0;
						int previousCumulative = 0;
						int pickedId = -1;
						short rewardId = -1;
						for (int j = 0; j < TextTable.stageDrops[rank].length; j++) {
							previousCumulative = cumulative;
							cumulative += TextTable.stageWeights[TextTable.stageDrops[rank][j]][8];
							int cumulativeScaled = cumulative * 10000
									/ totalWeight;
							if (rolled >= previousCumulative * 10000
									/ totalWeight
									&& rolled < cumulativeScaled) {
								pickedId = 0;
								rewardId = TextTable.stageDrops[rank][j];
								recentChoices[i] = rewardId;
								for (int k = 0; k < i; k++) {
									if (recentChoices[k] == rewardId) {
										rewardId = -1;
										pickedId = -1;
										recentChoices[i] = -1;
									}
								}
								break;
							}
						}
						if (pickedId == -1) {
							// Continues the running weight from the first table.
							for (int j = 0; j < TextTable.waveDrops[rank].length; j++) {
								previousCumulative = cumulative;
								cumulative += TextTable.itemWeights[TextTable.waveDrops[rank][j]][8];
								int cumulativeScaled = cumulative * 10000
										/ totalWeight;
								if (rolled >= previousCumulative * 10000
										/ totalWeight
										&& rolled < cumulativeScaled) {
									rewardId = TextTable.waveDrops[rank][j];
									pickedId = 1;
									break;
								}
							}
						}
						// pickedId doubles as the item category: 0 for the stage table, whose
						// effect frame comes from itemEffectIds, and 1 for the wave table, whose
						// frame comes from itemMeta.
						if (pickedId != -1 && rewardId != -1) {
							PathMover mover = new PathMover();
							mover.renderer = new Animation2(
									Assets.animations[2]);
							short frame = pickedId == 0 ? TextTable.itemEffectIds[rewardId][0]
									: TextTable.itemMeta[rewardId][0];
							mover.renderer.setAction(frame);
							mover.kind = 1;
							mover.bouncing = true;
							mover.posX = sprite.texture.getX();
							mover.posY = sprite.texture.getY();
							MathUtil.moveToward(spawnOriginB.getAnchorPosition(3)[0],
									spawnOriginB.getAnchorPosition(3)[1], mover.posX, mover.posY);
							// The angle is fixed at 90, so the cast gives velX 0 and velY 7.
							int angle = MathUtil.randomInt(90, 90);
							mover.velY = (int) (Math
									.sin(Math.toRadians(angle)) * 7.0);
							mover.velX = (int) (Math
									.cos(Math.toRadians(angle)) * 7.0);
							mover.startBounce(-45);
							mover.waitFrames = 15;
							mover.target = Item.createFromCategory(
									(byte) pickedId, rewardId);
							fallEffects.add(mover);
						}
					}
				}
				frameCounter = 0;
				activeSprite = null;
				animationDone = true;
			}
		}
		if (popupSprite != null) {
			int savedColor = canvas.getColor();
			if (popAlpha > 1) {
				// The fade uses popAlpha * 255 / 20 as the colour's top byte: 20 gives 255 and 10
				// gives 127. Once popAlpha is 1 or less the sprite is dropped.
				canvas.setColor(popAlpha * 255 / 20 << 24);
				popupSprite.draw(canvas);
			} else {
				popupSprite = null;
			}
			popAlpha--;
			canvas.setColor(savedColor);
		}
		if (bannerBack != null) {
			int savedColor2 = canvas.getColor();
			if (closeState == -1) {
				fadeAlpha += 10;
				if (fadeAlpha >= 255) {
					fadeAlpha = 255;
					closeState = 0;
				} else {
					canvas.setAlpha(fadeAlpha);
				}
			} else if (closeState == 0) {
				// Speed rises by scrollStep per frame up to scrollMax, and spinAngle is folded
				// into 0 to 359 later in this method.
				scrollAmount += scrollStep;
				if (scrollAmount >= scrollMax) {
					scrollAmount = scrollMax;
				}
				spinAngle += scrollAmount;
			} else if (closeState == 1) {
				scrollAmount -= scrollDecay;
				if (scrollAmount <= 0) {
					scrollAmount = 0;
					closeState = 2;
					PathMover mover = new PathMover();
					mover.renderer = new Animation2(Assets.animations[2]);
					RewardInfo winner = null;
					// The winning segment contains spinAngle in the half-open range from
					// startAngle to startAngle + sweepAngle; if several match, the last one wins.
					// No match, or a segment without an item, shows the no-prize message.
					for (int i = 0; i < items.size(); i++) {
						RewardInfo info = (RewardInfo) items.get(i);
						if (spinAngle >= info.startAngle
								&& spinAngle < info.sweepAngle + info.startAngle) {
							winner = info;
						}
					}
					if (winner != null && winner.itemData != null) {
						short frame = TextTable.itemMeta[winner.itemData
								.getId()][0];
						mover.renderer.setAction(frame);
						mover.kind = 1;
						mover.bouncing = true;
						mover.posX = winner.icon.bounds.getAnchorPosition(3)[0];
						mover.posY = winner.icon.bounds.getAnchorPosition(3)[1];
						MathUtil.moveToward(spawnOriginB.getAnchorPosition(3)[0],
								spawnOriginB.getAnchorPosition(3)[1], mover.posX,
								mover.posY);
						int angle = MathUtil.randomInt(0, 360);
						mover.velY = (int) (Math
								.sin(Math.toRadians(angle)) * 7.0);
						mover.velX = (int) (Math
								.cos(Math.toRadians(angle)) * 7.0);
						mover.startBounce(-30);
						mover.waitFrames = 15;
						mover.target = winner.itemData;
						fallEffects.add(mover);
					} else {
						GameScreen.showMessage("抱歉,未获得任何道具!");
					}
				}
				spinAngle += scrollAmount;
			} else if (closeState == 2) {
				fadeAlpha -= 5;
				if (fadeAlpha <= 1) {
					fadeAlpha = 1;
				}
				canvas.setAlpha(fadeAlpha);
			}
			int drawnCount = 0;
			// Segments without an item get one fixed colour and the one under spinAngle another.
			// The rest alternate between two colours by the parity of drawnCount, which counts
			// only segments that hold an item.
			for (int i = 0; i < items.size(); i++) {
				RewardInfo info = (RewardInfo) items.get(i);
				if (info.itemData == null) {
					canvas.fillCircle(
							bannerBack.bounds.getX()
									+ (bannerBack.bounds.getWidth() >> 1),
							bannerBack.bounds.getY()
									+ (bannerBack.bounds.getHeight() >> 1),
							bannerBack.bounds.getWidth() >> 1, -5592406);
					canvas.setColor(11184810);
				} else if (spinAngle >= info.startAngle
						&& spinAngle < info.sweepAngle + info.startAngle) {
					canvas.fillCircle(
							bannerBack.bounds.getX()
									+ (bannerBack.bounds.getWidth() >> 1),
							bannerBack.bounds.getY()
									+ (bannerBack.bounds.getHeight() >> 1),
							bannerBack.bounds.getWidth() >> 1, -17152);
					canvas.setColor(16760064);
					drawnCount++;
				} else {
					if (drawnCount % 2 == 0) {
						canvas.fillCircle(
								bannerBack.bounds.getX()
										+ (bannerBack.bounds.getWidth() >> 1),
								bannerBack.bounds.getY()
										+ (bannerBack.bounds.getHeight() >> 1),
								bannerBack.bounds.getWidth() >> 1, -12241887);
						canvas.setColor(4535329);
						drawnCount++;
					} else {
						canvas.fillCircle(
								bannerBack.bounds.getX()
										+ (bannerBack.bounds.getWidth() >> 1),
								bannerBack.bounds.getY()
										+ (bannerBack.bounds.getHeight() >> 1),
								bannerBack.bounds.getWidth() >> 1, -797600);
						canvas.setColor(15979616);
						drawnCount++;
					}
				}
				canvas.fillArc(bannerBack.bounds.getX(),
						bannerBack.bounds.getY(), bannerBack.bounds.getWidth(),
						bannerBack.bounds.getHeight(), info.startAngle, info.sweepAngle);
				if (info.icon != null) {
					info.icon.draw(canvas);
				}
				canvas.clearShader();
			}
			bannerBack.draw(canvas);
			if (spinAngle != 0) {
				int centerX = bannerMid.bounds.getX();
				int centerY = bannerMid.bounds.getY()
						+ (bannerMid.bounds.getHeight() >> 1);
				spinAngle %= 360;
				canvas.rotateCanvas(spinAngle, centerX, centerY);
			}
			bannerMid.draw(canvas);
			if (spinAngle != 0) {
				canvas.resetMatrix();
			}
			bannerFront.draw(canvas);
			canvas.resetAlpha();
			// Once faded out, the wheel sprites are released and set to null, which ends the wheel
			// branches here and in onTouch.
			if (closeState == 2 && fadeAlpha <= 1) {
				if (bannerBack != null) {
					bannerBack.release();
					bannerBack = null;
				}
				if (bannerMid != null) {
					bannerMid.release();
					bannerMid = null;
				}
				if (bannerFront != null) {
					bannerFront.release();
					bannerFront = null;
				}
				items.clear();
				items = null;
			}
			canvas.setColor(savedColor2);
		}
		bottomGroup.draw(canvas);
		if (rootPanel != null) {
			rootPanel.draw(canvas);
		}
		if (particles != null) {
			particles.renderWithTouch(canvas);
		}
		// Finished movers are removed in place, and i steps back so the next entry is not skipped.
		for (int i = 0; i < fallEffects.size(); i++) {
			PathMover mover = (PathMover) fallEffects.get(i);
			if (mover.renderer != null) {
				if (mover.isReady()) {
					fallEffects.remove(mover);
					i--;
				} else {
					mover.renderFrame(canvas);
				}
			}
		}
		for (int i = 0; i < rewardEffects.size(); i++) {
			PathMover mover = (PathMover) rewardEffects.get(i);
			if (mover.renderer != null) {
				if (mover.isReady()) {
					rewardEffects.remove(mover);
					i--;
				} else {
					mover.renderFrame(canvas);
				}
			}
		}
		for (int i = 0; i < pulseEffects.size(); i++) {
			PathMover mover = (PathMover) pulseEffects.get(i);
			if (mover.renderer != null) {
				if (mover.isReady()) {
					pulseEffects.remove(mover);
					i--;
				} else {
					mover.renderFrame(canvas);
				}
			}
		}
		if (GameScreen.instance.showCountdown) {
			canvas.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
		}
		if (overlaySprite != null) {
			overlaySprite.draw(canvas);
		}
		if (popupRoot != null && popupRoot.visible) {
			popupRoot.draw(canvas);
		}
		GameScreen.instance.drawToolbar(canvas);
	}

	@Override
	public final void update() {
		// Advances counters and the coin count-up, updates the entrance phases, applies flags set
		// by onTouch, runs the card state machine and updates the particles.
		frameCounter++;
		idleTicks++;
		if (panelCenter.isDone() && demoMode) {
			// The count-up shows coinCount % 100 + baseValue. With 350 coins and wave 100 it
			// starts at 50 and rises 10 per tick. At baseValue 100 the first reward spawns, the
			// threshold becomes 200 and the increment grows by 20 to 30. Once claimCount reaches
			// maxClaims the label shows the full coin count.
			displayValue = GameScreen.instance.coinCount % 100 + baseValue;
			if (claimCount < maxClaims) {
				if (displayValue <= GameScreen.instance.coinCount) {
					scoreLabel.text = Integer.toString(displayValue);
					if (baseValue >= claimThreshold && baseValue != 0) {
						PathMover mover = new PathMover();
						mover.renderer = new Animation2(Assets.animations[2]);
						short frame = TextTable.itemMeta[31][0];
						mover.renderer.setAction(frame);
						mover.kind = 1;
						mover.posX = MathUtil.randomInt(0,
								scoreLabel.bounds.getWidth())
								+ scoreLabel.bounds.getX();
						mover.posY = MathUtil.randomInt(0,
								scoreLabel.bounds.getHeight())
								+ scoreLabel.bounds.getY();
						MathUtil.moveToward(spawnOriginA.getAnchorPosition(3)[0],
								spawnOriginA.getAnchorPosition(3)[1], mover.posX, mover.posY);
						int angle = MathUtil.randomInt(0, 180);
						mover.velY = (float) (Math
								.sin(Math.toRadians((360 - angle) % 360)) * 15.0);
						mover.velX = (float) (Math
								.cos(Math.toRadians(angle)) * 15.0);
						mover.waitFrames = 10;
						mover.target = Item.createFromCategory((byte) 1,
								(short) GameScreen.stageConfig.reward);
						rewardEffects.add(mover);
						rewardReady = true;
						centerUpButton.flash(2);
						claimThreshold += GameScreen.instance.currentWave;
						increment += claimThreshold / 10;
						if (increment > GameScreen.instance.currentWave) {
							increment = GameScreen.instance.currentWave;
						}
						claimCount++;
					}
					baseValue += increment;
				}
			} else {
				scoreLabel.text = Integer
						.toString(GameScreen.instance.coinCount);
			}
		}
		if (panelLeft.isDone()) {
			frameDisplay.setValue(GameScreen.instance.frameCount);
		}
		if (frameCounter > 30 && scenePhase == phaseWait) {
			scenePhase = phaseIdle;
		}
		if (menuPhase == phaseWait) {
			if (counterGroup.isDone()) {
				menuPhase = phaseIdle;
			}
			if (menuPhase == phaseIdle) {
				GameScreen.instance.shake(6, 10, (byte) 0);
				GameScreen.audio.play(SoundManager.pongSoundId);
				menuPhase = phaseActive;
			}
		}
		// Plays the move sound whenever any of these panels reports remaining of 1.
		if (summaryGroup.remaining == 1 || panelLeft.remaining == 1
				|| panelCenter.remaining == 1
				|| panelRight.remaining == 1) {
			SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
		}
		if (needsScroll) {
			// Slide every tab except the chosen one out of view.
			int activeSlot = activeIndex;
			Rect2 rect = new Rect2(0, 0, 0, 0);
			Enumeration children = modeTabs.children.elements();
			while (children.hasMoreElements()) {
				AnimatedSprite child = (AnimatedSprite) children.nextElement();
				// Tabs are matched by their position in modeTabs.children, so the add order in
				// init must match activeIndex 0 to 3 from onTouch.
				if (modeTabs.children.indexOf(child) != activeSlot) {
					rect.set(child.bounds);
					child.bounds.setBounds(child.bounds.getX(),
							child.bounds.getY() + 480, child.bounds.getWidth(),
							child.bounds.getHeight());
					child.animateTo(rect, 3);
				}
			}
			scrollDone = true;
			needsScroll = false;
		}
		// Deferred from onTouch so the phase is rebuilt inside the update tick.
		if (needsRebuild) {
			GameScreen.instance.buildPhase();
			needsRebuild = false;
		}
		if (rootPanel != null && rootPanel.visible) {
			for (int i = 0; i < slots.size(); i++) {
				ItemSlot slot = (ItemSlot) slots.get(i);
				// Card states: 1 face up until idleTicks hits 30; 2 chooses the back action, 26
				// for enabled slots and 27 otherwise; 3 waits for a selection; 4 waits for texture
				// flag 4 and then reveals; 6 is done. A selected slot in state 3 goes on into
				// state 4 within the same tick.
				switch (slot.state) {
				case 1:
					if (idleTicks == 30) {
						slot.view.setVisible(false);
						slot.label.setVisible(false);
						slot.state = 2;
					}
					break;
				case 2:
					if (slot.enabled) {
						slot.button.texture.setAction(26);
						slot.state = 3;
					} else {
						slot.button.texture.setAction(27);
						slot.state = 3;
					}
					break;
				case 3:
					if (slot.selected) {
						slot.button.texture.clearFlag(4);
						slot.button.texture.setFlag(2);
						slot.state = 4;
					}
				case 4:
					if (overlaySprite != null && !overlaySprite.visible) {
						overlaySprite.setVisible(true);
					}
					if (slot.selected && slot.button.texture.hasFlag(4)) {
						// Enabled slots draw uniformly from poolOne; the loop repeats until a
						// bonus roll lands in a band.
						Item reward = null;
						while (reward == null) {
							if (slot.enabled) {
								int r = MathUtil
										.randomInt(0, poolOne.size() - 1);
								reward = (Item) poolOne.get(r);
							} else if (randomBonusCount < 2) {
								// At most two weighted bonus draws are made (the row's four cards
								// leave four and three entries for them). poolTwo is sorted
								// by ascending weight, so r above 500 gives the heaviest (last)
								// entry and r of 0 the lightest. r below the weight of entry 1 or
								// 2 gives that entry. Any other r leaves reward null and the loop
								// rolls again. poolTwo needs at least three entries.
								int r = MathUtil.randomInt(0, 510);
								if (r > 500) {
									reward = (Item) poolTwo
											.get(poolTwo.size() - 1);
									randomBonusCount++;
								} else if (r == 0) {
									reward = (Item) poolTwo.get(0);
									randomBonusCount++;
								} else if (r < TextTable.itemWeights[((Item) poolTwo
										.get(1)).getId()][8]) {
									reward = (Item) poolTwo.get(1);
									randomBonusCount++;
								} else if (r < TextTable.itemWeights[((Item) poolTwo
										.get(2)).getId()][8]) {
									reward = (Item) poolTwo.get(2);
									randomBonusCount++;
								}
							} else {
								// After two bonus draws, the second row always yields the
								// lightest remaining entry.
								reward = (Item) poolTwo.get(0);
							}
						}
						slot.view.setCard(reward);
						applyItemStats(slot.label, slot.view.getCard());
						// Only a slot the player actually took spawns the pulse effect; its
						// row-mates are revealed without one.
						if (slot.confirmed) {
							UnitView unit = slot.view;
							PathMover mover = new PathMover();
							mover.renderer = new Animation2(
									Assets.animations[2]);
							short frame = TextTable.itemMeta[unit
									.getCard().getId()][0];
							mover.renderer.setAction(frame);
							mover.kind = 1;
							mover.bouncing = true;
							mover.posX = unit.bounds.getAnchorPosition(3)[0];
							mover.posY = unit.bounds.getAnchorPosition(3)[1];
							MathUtil.moveToward(spawnOriginB.getAnchorPosition(3)[0],
									spawnOriginB.getAnchorPosition(3)[1], mover.posX,
									mover.posY);
							int angle = MathUtil.randomInt(90, 90);
							mover.velY = (int) (Math
									.sin(Math.toRadians(angle)) * 7.0);
							mover.velX = (int) (Math
									.cos(Math.toRadians(angle)) * 7.0);
							mover.waitFrames = 2;
							mover.target = unit.getCard();
							pulseEffects.add(mover);
						}
						slot.view.setVisible(true);
						slot.label.setVisible(true);
						slot.state = 6;
						// The drawn item leaves its pool so later reveals in the row cannot repeat
						// it.
						if (slot.enabled) {
							poolOne.remove(reward);
						} else {
							poolTwo.remove(reward);
						}
						// Revealing one card marks every unrevealed slot of the same row as
						// selected, so the rest of the row flips over in the ticks that follow.
						for (int j = 0; j < slots.size(); j++) {
							ItemSlot other = (ItemSlot) slots.get(j);
							if (other.enabled == slot.enabled
									&& other.state != 6) {
								other.state = 3;
								other.selected = true;
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
		if (scenePhase == phaseActive && particles != null
				&& GameScreen.levelType != 6 && mainSprite != null) {
			particles.setVisible(true);
			particles.createRect.set(mainSprite.bounds);
			particles.update();
		}
	}

	@Override
	public final void release() {
		instance = null;
		counterGroup.release();
		summaryGroup.release();
		panelLeft.release();
		panelCenter.release();
		panelRight.release();
		mainSprite.release();
		modeTabs.release();
		bottomGroup.release();
		for (int i = 0; i < 12; i++) {
			digitFrames[i] = null;
		}
		if (digitSheet != null) {
			digitSheet.dispose();
		}
		digitSheet = null;
		rewardEffects.clear();
		fallEffects.clear();
		if (rootPanel != null) {
			rootPanel.release();
		}
		poolTwoByKey.clear();
		poolOneByKey.clear();
		slots.clear();
		pulseEffects.clear();
		rankScores = null;
		GameScreen.instance.saveState();
		GameScreen.saveLevelData();
		if (rankDigitSheet != null) {
			rankDigitSheet.dispose();
			rankDigitSheet = null;
		}
	}

	@Override
	public final void init() {
		instance = this;
		GameScreen.battleActive = true;
		AchievementManager.setCounter(AchievementManager.INDEX_8,
				GameScreen.instance.bonusPoints);
		// With 350 coins and wave 100: threshold 100, increment 10, maxClaims 3 and scoreBase 450.
		claimThreshold = GameScreen.instance.currentWave;
		increment = claimThreshold / 10;
		maxClaims = GameScreen.instance.coinCount / claimThreshold;
		scoreBase = GameScreen.instance.coinCount + 100;
		scoreLabel = new TextLabel(12, 25, GameScreen.instance.font, 0);
		timeLabel = new TextLabel(12, 22, GameScreen.instance.font, 0);
		levelLabel = new TextLabel(12, 17, GameScreen.instance.font, 0);
		levelLabel.text = "" + GameScreen.instance.hero.stats[19];
		// In demo mode on level type 1, the time label shows currentLives in place of the elapsed
		// ticks.
		if (demoMode && GameScreen.levelType == 1) {
			GameScreen.elapsedTicks = GameScreen.instance.currentLives;
		}
		// Splits ticks as seconds into h:m:s without zero padding, so 3725 shows 1:2:5; negative
		// parts are clamped to 0.
		int seconds = GameScreen.elapsedTicks % 60;
		int minutes = GameScreen.elapsedTicks / 60 % 60;
		int hours = GameScreen.elapsedTicks / 3600;
		if (seconds < 0) {
			seconds = 0;
		}
		if (minutes < 0) {
			minutes = 0;
		}
		if (hours < 0) {
			hours = 0;
		}
		timeLabel.text = Integer.toString(hours) + ":"
				+ Integer.toString(minutes) + ":" + Integer.toString(seconds);
		digitSheet = MathUtil.loadImage("shuzi");
		int digitWidth = digitSheet.getWidth();
		// The sheet is cut into 16 equal rows; a 320 px tall sheet gives 20 px digits, and frame
		// 11 is 200 px tall.
		int digitHeight = digitSheet.getHeight() / 16;
		digitFrames = new RenderTarget[12];
		for (int i = 0; i < 10; i++) {
			digitFrames[i] = RenderTarget.createSubImage(digitSheet, 0,
					i * digitHeight, digitWidth, digitHeight, 0);
		}
		digitFrames[11] = RenderTarget.createSubImage(digitSheet, 0, 0,
				digitWidth, digitHeight * 10, 0);
		digitFrames[10] = RenderTarget.createSubImage(digitSheet, 0,
				digitHeight * 15, digitWidth, digitHeight, 0);
		counterDisplay = new NumberDisplay(25, digitFrames[11]);
		counterDisplay.setValue(0);
		counterDisplay.computeMax();
		frameDisplay = new NumberDisplay(24, digitFrames[11]);
		frameDisplay.setValue(0);
		frameDisplay.computeMax();
		counterSprite = new AnimatedSprite(12, 8);
		counterSprite.setFrame2(1);
		if (demoMode) {
			counterSprite.setLoopMode(0);
		} else {
			counterSprite.setLoopMode(1);
		}
		counterGroup = new PagedPanel(counterSprite.bounds);
		counterGroup.addChild(counterSprite);
		counterGroup.animateTo(
				counterGroup.bounds.getX() - 50,
				counterGroup.bounds.getY() - 50,
				counterGroup.bounds.getWidth(),
				counterGroup.bounds.getHeight(), 5);
		counterGroup.setScale(1.0F, 2.0F);
		upButton = new Button2(12, 20);
		downButton = new Button2(12, 19);
		titleLabel = new TextPanel(12, 17);
		summaryGroup = new PagedPanel(upButton.bounds);
		summaryGroup.addChild(upButton);
		summaryGroup.addChild(downButton);
		summaryGroup.addChild(titleLabel);
		summaryGroup
				.animateTo(summaryGroup.bounds.getX() - 800,
						summaryGroup.bounds.getY(),
						summaryGroup.bounds.getWidth(),
						summaryGroup.bounds.getHeight(), 5);
		leftUpButton = new Button2(12, 23);
		leftDownButton = new Button2(12, 18);
		leftTitle = new TextPanel(12, 24);
		panelLeft = new PagedPanel(leftUpButton.bounds);
		panelLeft.addChild(leftUpButton);
		panelLeft.addChild(leftDownButton);
		panelLeft.addChild(leftTitle);
		panelLeft.animateTo(panelLeft.bounds.getX() - 800,
				panelLeft.bounds.getY(), panelLeft.bounds.getWidth(),
				panelLeft.bounds.getHeight(), 5);
		centerUpButton = new Button2(12, 12);
		centerDownButton = new Button2(12, 11);
		centerTitle = new TextPanel(12, 25);
		panelCenter = new PagedPanel(centerUpButton.bounds);
		panelCenter.addChild(centerUpButton);
		panelCenter.addChild(centerTitle);
		panelCenter.addChild(centerDownButton);
		panelCenter.animateTo(panelCenter.bounds.getX() - 800,
				panelCenter.bounds.getY(), panelCenter.bounds.getWidth(),
				panelCenter.bounds.getHeight(), 5);
		rightUpButton = new Button2(12, 16);
		rightDownButton = new Button2(12, 15);
		rightTitle = new TextPanel(12, 22);
		panelRight = new PagedPanel(rightUpButton.bounds);
		panelRight.addChild(rightUpButton);
		panelRight.addChild(rightTitle);
		panelRight.addChild(rightDownButton);
		panelRight.animateTo(panelRight.bounds.getX() - 800,
				panelRight.bounds.getY(), panelRight.bounds.getWidth(),
				panelRight.bounds.getHeight(), 5);
		mainSprite = new AnimatedSprite(12, 9);
		mainSprite.setFrame2(1);
		// Must run before the switch below, which reads rankLevel.
		computeRank();
		switch (rankLevel) {
		case 1:
			mainSprite.setLoopMode(2);
			break;
		case 2:
			mainSprite.setLoopMode(1);
			break;
		case 3:
			mainSprite.setLoopMode(0);
			// A rank-3 result adds one fatigue point while below 5, under the same
			// SettingsStore.values[0] of 3 or more rule that the prev button uses to spend it.
			if (GameScreen.dataStore.getFatigue() < 5) {
				if (SettingsStore.values[0] >= 3) {
					GameScreen.dataStore.addFatigue(1);
				}
			}
			break;
		default:
			break;
		}
		tabSprite0 = new AnimatedSprite(12, 7);
		tabSprite1 = new AnimatedSprite(12, 33);
		tabSprite2 = new AnimatedSprite(12, 2);
		tabSprite3 = new AnimatedSprite(12, 3);
		short[] frameRect = Atlas.getFrameRect(12, 4);
		Rect2 tabRect = new Rect2(frameRect);
		modeTabs = new PagedPanel(tabRect);
		modeTabs.addChild(tabSprite0);
		modeTabs.addChild(tabSprite1);
		modeTabs.addChild(tabSprite2);
		modeTabs.addChild(tabSprite3);
		modeTabs.animateTo(modeTabs.bounds.getX(),
				modeTabs.bounds.getY() + 480, modeTabs.bounds.getWidth(),
				modeTabs.bounds.getHeight(), 5);
		prevButton = new Button2(12, 5);
		prevButton.pressSoundId = SoundManager.buttonSoundId;
		prevButton
				.animateTo(-prevButton.bounds.getX(), prevButton.bounds.getY(),
						prevButton.bounds.getWidth(),
						prevButton.bounds.getHeight(), 10);
		prevButton.setVisible(false);
		nextButton = new Button2(12, 6);
		nextButton.pressSoundId = SoundManager.buttonSoundId;
		nextButton
				.animateTo(nextButton.bounds.getX() + 800,
						nextButton.bounds.getY(),
						nextButton.bounds.getWidth(),
						nextButton.bounds.getHeight(), 10);
		nextButton.setVisible(false);
		confirmButton = new Button2(12, 35);
		confirmButton.pressSoundId = SoundManager.buttonSoundId;
		bottomGroup = new PagedPanel(confirmButton.bounds);
		bottomGroup.addChild(confirmButton);
		bottomGroup.animateTo(
				bottomGroup.bounds.getX(),
				bottomGroup.bounds.getHeight() + 480,
				bottomGroup.bounds.getWidth(),
				bottomGroup.bounds.getHeight(), 5);
		bottomGroup.setVisible(false);
		// Sets the zoom start state for paint: offset 80, step 0, and the pivot from mainSprite's
		// anchor.
		if (mainSprite != null) {
			AnimatedSprite sprite = this.mainSprite;
			fadeStep = 0;
			fadeOffset = 80;
			baseWidth = sprite.bounds.getAnchorPosition(sprite.layoutMode)[0];
			baseHeight = sprite.bounds.getAnchorPosition(sprite.layoutMode)[1];
		}
		GameScreen.instance.bottomMenuLayer.animateTo(
				GameScreen.instance.bottomMenuLayer.bounds.getX(),
				480,
				GameScreen.instance.bottomMenuLayer.bounds.getWidth(),
				GameScreen.instance.bottomMenuLayer.bounds.getHeight(), 5);
		// The Triple keyed by currentCoins stores the best rank in first, the play count in second
		// (not raised for level type 6) and the coin count in third; level type 6 forces first to
		// -1.
		Triple record = (Triple) GameScreen.levelDataTable.get(
				GameScreen.instance.currentCoins);
		if (record == null) {
			record = new Triple(0, 0, 0);
		}
		record.third = GameScreen.instance.coinCount;
		if (GameScreen.levelType != 6) {
			record.second++;
		}
		if (record.first < rankLevel) {
			record.first = rankLevel;
		}
		if (GameScreen.levelType == 6) {
			record.first = -1;
		}
		GameScreen.levelDataTable.put(GameScreen.instance.currentCoins, record);
		// In demo mode SettingsStore.values[0] is raised to goldReward unless goldReward is 100 or
		// lower than the current value.
		if (demoMode && GameScreen.goldReward != 100) {
			if (SettingsStore.values[0] < GameScreen.goldReward) {
				SettingsStore.values[0] = (short) GameScreen.goldReward;
			}
		}
		if (SettingsStore.getFlag(SettingsStore.FLAG_FIRST_RUN) == 0) {
			if (GameScreen.levelType != 6 && GameScreen.levelType != 2
					&& demoMode) {
				// Only here are the card rows built, and buildPools must come before layoutSlots;
				// the other methods check rootPanel for null when it was skipped.
				buildPools();
				layoutSlots();
			}
		}
		particles = new ParticleSystem("31");
		particles.setVisible(false);
		// The overlay starts hidden and is shown by the card state machine in update once a slot
		// reaches state 4.
		if (overlaySprite == null && Config.enabled) {
			overlaySprite = new AnimatedSprite(12, 1);
			overlaySprite.setVisible(false);
			overlaySprite.slideToY(480, 5);
		}
	}
}
