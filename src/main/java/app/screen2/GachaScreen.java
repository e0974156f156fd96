/*
 * Runs a two-row prize draw screen. init groups Items built from two TextTable.waveDrops rows into
 * leftPool and rightPool, keyed by item id. buildLayout then lays out four cells per row, each
 * showing an item picked by rank and the random mode. update moves every SlotState through shown,
 * hidden at tick 60, waiting for a touch, paid, and revealed. onTouch makes first-row cells free
 * and second-row cells cost 100 gold through a dialog; one reveal opens the rest of that row
 * without payment. Confirmed rewards become PathMover effects drawn by paint.
 */
package app.screen2;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.battle.PathMover;
import com.valvotia.animation.Animation2;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.DialogHelper;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.UnitView;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import wp.display.PaintCanvas;

/**
 * 随机出货页面
 */
public final class GachaScreen implements Scene {

	/**
	 * Zero-size rectangle whose anchor point is read as the target coordinates when a reward
	 * effect starts.
	 */
	static Rect2 EMPTY_RECT = new Rect2(0,0,0,0);
	public AnimatedSprite leftPanel, rightPanel, bottomBar;
	public PagedPanel stage;
	/**
	 * Maps an Integer item id to a Vector of the Items built for that id; init fills it from the
	 * maxWave row of TextTable.waveDrops, and the first-row cells read it.
	 */
	public Hashtable leftPool = new Hashtable();
	/**
	 * Same structure as leftPool, filled from the bonusCoins row and read by the second-row cells.
	 */
	public Hashtable rightPool = new Hashtable();
	/**
	 * Items shown in the first-row cells, in cell order; left rewards are drawn from here, and
	 * each win removes that entry.
	 */
	public Vector leftDrawn = new Vector();
	/**
	 * Items shown in the second-row cells, sorted by ascending field 8 at the end of buildLayout;
	 * the second-row reward draw depends on that order.
	 */
	public Vector rightDrawn = new Vector();
	public final byte kindZero = 0;
	public final byte kindOne = 1;
	public final byte kindTwo = 2;
	public final byte kindThree = 3;
	public final byte kindFour = 4;
	/**
	 * onKey returns to the hub only when the key state equals this value.
	 */
	public final byte kindSix = 6;

	public byte phase = 0;
	public final int columns = 3, rows = 2, spacing = 1;
    /**
     * One SlotState per cell, cells 0-3 and then 4-7, in the order buildLayout creates them;
     * update and onTouch walk them in that order.
     */
    public Vector slots = new Vector();
	/**
	 * Frame counter, incremented at the start of every update even before the stage exists.
	 */
	public int tick = 0;
	/**
	 * PathMover effects of confirmed rewards; paint draws each one until it is ready and then
	 * drops it.
	 */
	public Vector effects = new Vector();
	/**
	 * Picked once per screen instance; it selects which rank positions the first cell of each row
	 * draws from.
	 */
	public int mode = MathUtil.randomInt(1, 3);

	public GachaScreen() {
	}

	/**
	 * Builds the stage and the eight cells, and fills slots, leftDrawn and rightDrawn. It must run
	 * after init has filled both pools, because it sorts their keys and picks items from them.
	 */
	private void buildLayout() {
		// --- 主面板(12,10) + 点阵网格(12,34) + 底部横幅(12,42) ---
		leftPanel = new AnimatedSprite(12, 10);
		rightPanel = new AnimatedSprite(12, 34);
		// 底部横幅(12,42)稍后添加到stage
		bottomBar = new AnimatedSprite(12, 42);

		// The stage takes the left panel's bounds as its own area.
		stage = new PagedPanel(leftPanel.bounds);
		stage.addChild(leftPanel);
		stage.addChild(rightPanel);

		// 面板起始位置左移50，再移回原位
		Rect2 startRect = new Rect2(stage.bounds.getX() - 50, stage.bounds.getY(),
				stage.bounds.getWidth(), stage.bounds.getHeight());
		stage.animateTo(startRect, 5);
		stage.setScale(1.0f, 0.01f);
		stage.setVisible(true);

		// --- 计算点阵格子 ---
		short[] slotSize = Atlas.getFrameRect(12, 14);
		short slotW = slotSize[0], slotH = slotSize[1];
		short slotRight = slotSize[2], slotBot = slotSize[3];
		// Column gap is the x of frame rect (12, 13) minus the first cell's right edge. Example:
		// with that x at 54, origin 10 and width 40, the gap is 4.
		int colGap = (Atlas.getFrameRect(12, 13)[0] - slotW - slotRight);
		// The row gap is worked out the same way from the y of frame rect (12, 28).
		int rowGap = (Atlas.getFrameRect(12, 28)[1] - slotH - slotBot);

		// 物品图标和标签的相对偏移
		Rect2 iconSlot = new Rect2(Atlas.getFrameRect(12, 30));
		// Icon and label offsets are taken relative to the grid origin and then added to each
		// cell's position, so every cell places them alike.
		int iconOffX = iconSlot.getX() - slotW;
		int iconOffY = iconSlot.getY() - slotH;
		Rect2 labelSlot = new Rect2(Atlas.getFrameRect(12, 29));
		int labelOffX = labelSlot.getX() - slotW;
		int labelOffY = labelSlot.getY() - slotH;

		Rect2 slot39 = new Rect2(Atlas.getFrameRect(12, 39));
		slot39.getX();
		slot39.getY();
		Rect2 slot40 = new Rect2(Atlas.getFrameRect(12, 40));
		slot40.getX();
		slot40.getY();

		// --- 生成物品对照表 ---
		int[] leftIds = sortByRank(keysOf(leftPool));
		int[] rightIds = sortByRank(keysOf(rightPool));

		// --- 填充格子 ---
		int cell = 0, li = 0, ri = 0;
		// col = cell % 4 and row = cell / 4, so cells 0-3 form the first row (left pool) and cells
		// 4-7 the second (right pool). Example: cell 6 is col 2, row 1, at x = 2 * (slotRight +
		// colGap) + slotW.
		for (int i = 0; i < 8; i++) {
			int col = cell % 4, row = cell / 4;
			Item pickedItem = null;

			if (cell < 4) {
				AnimatedSprite slotBg = new AnimatedSprite(12, 14);
				slotBg.texture.setFlag(8);
				slotBg.setVariant(25);
				slotBg.bounds.setBounds(col * (slotRight + colGap) + slotW, row * (slotBot + rowGap) + slotH, slotRight, slotBot);
				stage.addChild(slotBg);
				switch (mode) {
				case 1:
					// 模式1
					if (leftPool.size() == 1) {
						pickedItem = (Item) ((Vector)leftPool.get(leftIds[0])).get(0);
					} else {
						// For the row's first cell, a randomInt(0, 10) result of 3 picks rank
						// index 2 and anything else picks index 3. This branch therefore reads
						// index 3, which needs at least four ids. Later cells read length - li;
						// with five ids, li 1, 2 and 3 give indexes 4, 3 and 2, highest rank
						// first.
						if (li == 0) {
							if (MathUtil.randomInt(0, 10) == 3) {
								Vector list = (Vector) leftPool.get(leftIds[li + 2]);
								// Within the chosen id, one of its Items is taken at random.
								pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
							} else {
								Vector list = (Vector) leftPool.get(leftIds[li+2+1]);
								pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
							}
						} else {
							Vector list = (Vector) leftPool.get(leftIds[leftIds.length - li]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						}
					}
					break;
				case 2:
					// 模式2
					if (leftPool.size() == 1) {
						pickedItem = (Item) ((Vector)leftPool.get(leftIds[0])).get(0);
					} else {
						// Mode 2 uses rank indexes 1 and 2 for the first cell instead.
						if (li == 0) {
							if (MathUtil.randomInt(0, 10) == 3) {
								Vector list = (Vector) leftPool.get(leftIds[li + 1]);
								pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
							} else {
								Vector list = (Vector) leftPool.get(leftIds[li+1+1]);
								pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
							}
						} else {
							Vector list = (Vector) leftPool.get(leftIds[leftIds.length - li]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						}
					}
					break;
				case 3:
					// 模式3
					if (leftPool.size() == 1) {
						pickedItem = (Item) ((Vector)leftPool.get(leftIds[0])).get(0);
					} else {
						// Mode 3 uses index li (0 here) on a roll of 3 and index 1 otherwise.
						if (li == 0) {
							int idx = 1;
							if (MathUtil.randomInt(0, 10) == 3) {
								idx = li;
								Vector list = (Vector) leftPool.get(leftIds[idx]);
								pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
							} else {
								Vector list = (Vector) leftPool.get(leftIds[idx]);
								pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
							}
						} else {
							Vector list = (Vector) leftPool.get(leftIds[leftIds.length - li]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						}
					}
					break;
				}

				// The icon sits at the cell position plus the offset from frame rect (12, 30); the
				// label uses the offset from (12, 29).
				UnitView iv = new UnitView(12, 30, pickedItem);
				iv.setShowCount(false);
				iv.bounds.setBounds(slotBg.bounds.getX() + iconOffX,
						slotBg.bounds.getY() + iconOffY, iv.bounds.getWidth(), iv.bounds.getHeight());
				stage.addChild(iv);

				TextLabel lbl = new TextLabel(12, 29, GameScreen.instance.iconSprite, 0);
				lbl.bounds.setBounds(slotBg.bounds.getX() + labelOffX,
						slotBg.bounds.getY() + labelOffY, lbl.bounds.getWidth(), lbl.bounds.getHeight());

				bindItemText(lbl, pickedItem);
				stage.addChild(lbl);

				SlotState state;
				// A new SlotState defaults isLeft to true, so only the second-row branch sets it.
				// State 1 starts the reveal sequence in update.
				slots.add(state = new SlotState(this, iv, slotBg, lbl));
				state.state = 1;
				leftDrawn.add(pickedItem);
				li++;
			} else {
				AnimatedSprite slotBg = new AnimatedSprite(12, 14);
				slotBg.texture.setFlag(8);
				slotBg.setVariant(25);
				slotBg.bounds.setBounds(col * (slotRight + colGap) + slotW, row * (slotBot + rowGap) + slotH, slotRight, slotBot);
				stage.addChild(slotBg);
				switch (mode) {
				case 1:
					// 模式1
					if (rightPool.size() == 1) {
						pickedItem = (Item) ((Vector)rightPool.get(rightIds[0])).get(0);
					} else {
						// The second row has no roll for its first cell: mode 1 reads rank 2, mode
						// 2 rank 1 and mode 3 rank 0. Later cells use length - ri, as on the left.
						if (ri == 0) {
							Vector list = (Vector) rightPool.get(rightIds[ri + 2]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						} else {
							Vector list = (Vector) rightPool.get(rightIds[rightIds.length - ri]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						}
					}
					break;
				case 2:
					// 模式2
					if (rightPool.size() == 1) {
						pickedItem = (Item) ((Vector)rightPool.get(rightIds[0])).get(0);
					} else {
						if (ri == 0) {
							Vector list = (Vector) rightPool.get(rightIds[ri + 1]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						} else {
							Vector list = (Vector) rightPool.get(rightIds[rightIds.length - ri]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						}
					}
					break;
				case 3:
					// 模式3
					if (rightPool.size() == 1) {
						pickedItem = (Item) ((Vector)rightPool.get(rightIds[0])).get(0);
					} else {
						if (ri == 0) {
							Vector list = (Vector) rightPool.get(rightIds[ri]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						} else {
							Vector list = (Vector) rightPool.get(rightIds[rightIds.length - ri]);
							pickedItem = (Item) list.get(MathUtil.randomInt(0, list.size() - 1));
						}
					}
					break;
				}

				UnitView iv = new UnitView(12, 30, pickedItem);
				iv.setShowCount(false);
				iv.bounds.setBounds(slotBg.bounds.getX() + iconOffX,
						slotBg.bounds.getY() + iconOffY, iv.bounds.getWidth(), iv.bounds.getHeight());
				stage.addChild(iv);

				TextLabel lbl = new TextLabel(12, 29, GameScreen.instance.iconSprite, 0);
				lbl.bounds.setBounds(slotBg.bounds.getX() + labelOffX,
						slotBg.bounds.getY() + labelOffY, lbl.bounds.getWidth(), lbl.bounds.getHeight());

				bindItemText(lbl, pickedItem);
				stage.addChild(lbl);

				SlotState state;
				slots.add(state = new SlotState(this, iv, slotBg, lbl));
				state.isLeft = false;
				state.state = 1;
				rightDrawn.add(pickedItem);
				ri++;
			}
			cell++;
		}

		// 底部横幅在格子之后添加
		stage.addChild(bottomBar);

		// right侧物品按字段8升序排列
		Item[] arr = new Item[rightDrawn.size()];
		for (int i = 0; i < rightDrawn.size(); i++) {
			arr[i] = (Item) rightDrawn.get(i);
		}
		// Each pair (i, j) is compared, and the two are swapped when arr[i] is smaller. Example:
		// weights 300, 100, 200 become 100, 200, 300 after all passes.
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr.length; j++) {
				if (TextTable.itemWeights[arr[i].getId()][8] < TextTable.itemWeights[arr[j].getId()][8]) {
					Item tmp = arr[i];
					arr[i] = arr[j];
					arr[j] = tmp;
				}
			}
		}
		rightDrawn.clear();
		for (int i = 0; i < arr.length; i++) {
			rightDrawn.add(arr[i]);
		}
	}

	/**
	 * Puts one value in lbl.text. Each qualifying stat overwrites the previous one, so the last
	 * positive stat with a handled index wins. Ids 16 to 21 always show 1, and indexes not listed
	 * in the switch leave the text unchanged.
	 */
	private static void bindItemText(TextLabel lbl, Item card) {
		for(int i=0; i<card.stats.length; i++){
			if(card.getId()==16||card.getId()==17||card.getId()==18||card.getId()==19||card.getId()==20||card.getId()==21){
				lbl.text = "" + Integer.toString(1);
				continue;
			}
			if(card.stats[i]>0){
				// On an item whose TextTable.rows[id][1] is 30000, a positive stat 4 is shown as a
				// plain integer.
				if(i==4&&TextTable.rows[card.getId()][1]==30000){
					if(i==4) lbl.text = ""+(int)card.stats[i];
					continue;
				}
				short val = card.stats[i];
				switch(i){
				case 0:
				case 1:
				case 2:
				case 3:
				case 6:
				case 10:
				case 11:
					// These stats are stored in hundredths, so a stat of 250 shows as 2.5.
					lbl.text = ""+Float.toString(val/100f);break;
				case 4:
				case 5:
				case 7:
				case 9:
					// These indexes show the raw value; for example, 120 shows as 120.
					lbl.text = ""+Integer.toString(val);break;
				}
			}
		}
	}

	/**
	 * Returns the Hashtable's Integer keys as ints in its enumeration order, which is unspecified;
	 * sortByRank fixes the order afterwards. An empty table gives an empty array.
	 */
	private static int[] keysOf(Hashtable h) {
		int[] ks = new int[h.size()];
		for (int i = 0; i < h.size(); i++) {
			Enumeration e = h.keys();
			int k = 0;
			while (e.hasMoreElements()) {
				ks[k++] = (int) ((Integer) e.nextElement()).intValue();
			}
		}
		return ks;
	}

	// 按字段(8)升序排序（直接修改原数组）
	private static int[] sortByRank(int[] ids) {
		// Uses the same all-pairs exchange as the rightDrawn sort at the end of buildLayout.
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < ids.length; j++) {
				if (TextTable.itemWeights[ids[i]][8] < TextTable.itemWeights[ids[j]][8]) {
					int tmp = ids[i];
					ids[i] = ids[j];
					ids[j] = tmp;
				}
			}
		}
		return ids;
	}

	@Override
	public final void onKey(int k, byte state) {
		if (k == 32768) {
			if(state==kindSix){
				GameScreen.selectIndex(GameScreen.SCENE_HUB);
			}
		}
	}

	@Override
	public final void onTouch(int x, int y, byte eventType) {
		for (int si = 0; si < slots.size(); si++) {
			SlotState slot = (SlotState) slots.get(si);
			if (slot.state == 3 && !slot.paid) {
				if (slot.frame.contains(x, y, eventType) && eventType == 1) {
					if(slot.isLeft){
						slot.paid = true;
						slot.confirmed = true;
					}else{
						DialogHelper dialog = new DialogHelper();
						dialog.setTitle("\u662f\u5426\u82b1\u8d39100\u94bb\u77f3\u62bd\u53d6\u5361\u724c?");
						dialog.addButton("\u786e\u5b9a", 0, new ConfirmBuyListener(this, slot));
						dialog.addButton("\u53d6\u6d88", 2, new CancelBuyListener(this));
						dialog.show();
					}
				}
			}
		}
	}

	@Override
	public final void paint(PaintCanvas g) {
		// Draws the overlay, then the stage, then the effects on top of both.
		GameScreen.drawOverlay(g);
		stage.draw(g);
		// The won cards fly off and are handed over on arrival, as on RankScreen.
		for (int i = 0; i < effects.size(); i++) {
			PathMover mover = (PathMover) effects.get(i);
			if (mover.isReady()) {
				// The decrement keeps the loop from skipping the element that shifts into the
				// removed index.
				effects.remove(i--);
			} else {
				mover.renderFrame(g);
			}
		}
	}

	@Override
	public final void release() {
	}

	@Override
	public final void update() {
		tick++;

		if (stage == null || !stage.visible) return;

		for (int si = 0; si < slots.size(); si++) {
			SlotState slot = (SlotState) slots.get(si);
			switch (slot.state) {
			case 1:
				// Because the check uses ==, it fires on one frame only, and all cells, which
				// start in state 1 together, hide together. If the stage is not visible at tick
				// 60, they stay shown.
				if (tick == 60) {
					slot.item.setVisible(false);
					slot.label.setVisible(false);
					slot.state = 2;
				}
				break;
			case 2:
				// First-row and second-row frames get actions 26 and 27 respectively, then wait in
				// state 3 for onTouch.
				if(slot.isLeft){
					slot.frame.texture.setAction(26);
					slot.state = 3;
				}else{
					slot.frame.texture.setAction(27);
					slot.state = 3;
				}
				break;
			case 3:
				// Flag 4 is cleared here and awaited in case 4, so the reward is drawn only after
				// flag 4 is set on the texture again. With no break, case 4 runs for this cell in
				// the same pass.
				if (slot.paid) {
					slot.frame.texture.clearFlag(4);
					slot.frame.texture.setFlag(2);
					slot.state = 4;
				}
			case 4:
				if (slot.paid) {
					if (slot.frame.texture.hasFlag(4)) {
						Item rewardItem = null;

						// 右侧按字段8的阈值抽取，未命中则重抽
						while(rewardItem==null){
							if(slot.isLeft){
								int idx = MathUtil.randomInt(0, leftDrawn.size() - 1);
								rewardItem = (Item) leftDrawn.get(idx);
							}else{
								// Right-side reward: r above 500 gives the last (highest field-8)
								// item and r of 0 gives the first. Otherwise r is compared with
								// field 8 of items 1 and 2, and a miss loops to redraw.
								int r = MathUtil.randomInt(0, 600);
								// Four items start in the second row, so this branch applies from
								// that row's third reveal onward.
								if(rightDrawn.size() < 3){
									// Fewer than three left: the lightest one, as RankScreen's second row does.
									rewardItem = (Item) rightDrawn.get(0);
								}else if(r>500){
									rewardItem = (Item) rightDrawn.get(rightDrawn.size() - 1);
								}else if (r==0){
									rewardItem = (Item) rightDrawn.get(0);
								}else{
									// Example with field 8 of items 1 and 2 at 200 and 450: r =
									// 150 gives item 1, r = 300 gives item 2, and r = 480 misses
									// and loops. Ascending order makes item 1's threshold the
									// lower one.
									int id = ((Item)rightDrawn.get(1)).getId();
									if(r<TextTable.itemWeights[id][8]){
										rewardItem = (Item) rightDrawn.get(1);
									}else{
										id = ((Item)rightDrawn.get(2)).getId();
										if(r<TextTable.itemWeights[id][8]){
											rewardItem = (Item) rightDrawn.get(2);
										}
									}
								}
							}
						}

						// The cell now shows the reward instead of the item it showed earlier, and
						// the label text follows it.
						slot.item.setCard(rewardItem);
						bindItemText(slot.label, slot.item.getCard());

						// Cells opened by the row cascade below get paid but not confirmed, so
						// unless a touch confirmed them earlier, they get no effect.
						if (slot.confirmed) {
							final UnitView slotIcon = slot.item;
							PathMover em = new PathMover();
							em.renderer = new Animation2(Assets.animations[2]);
							// The effect's animation action comes from column 0 of the reward's
							// TextTable.rows entry.
							em.renderer.setAction(TextTable.rows[slotIcon.getCard().getId()][0]);
							em.kind = 1;
							em.bouncing = true;
							// The effect starts at the icon's anchor 3 point.
							em.posX = slotIcon.bounds.getAnchorPosition(3)[0];
							em.posY = slotIcon.bounds.getAnchorPosition(3)[1];
							int targetX = EMPTY_RECT.getAnchorPosition(3)[0], targetY = EMPTY_RECT.getAnchorPosition(3)[1];
							MathUtil.distance(targetX, targetY, em.posX, em.posY);
							int angle = MathUtil.randomInt(90, 90);
							// At 90 degrees with speed 7, velY is 7 and velX truncates to 0.
							em.velY = (int) (Math.sin(Math.toRadians(angle)) * 7);
							em.velX = (int) (Math.cos(Math.toRadians(angle)) * 7);
							em.waitFrames = 2;
							em.target = slotIcon.getCard();
							effects.add(em);
						}

						slot.item.setVisible(true);
						slot.label.setVisible(true);
						slot.state = 6;

						// Removing the reward stops another cell of this row from winning the same
						// entry. Vector.remove shifts later entries down, so the second row stays
						// ascending.
						if(slot.isLeft){
							leftDrawn.remove(rewardItem);
						}else{
							rightDrawn.remove(rewardItem);
						}

						// Every other cell in the same row that has not reached state 6 goes back
						// to state 3 with paid set. It then reveals without a touch or charge and
						// draws from what remains. Example: one first-row win opens the other
						// three first-row cells.
						for(int ai=0; ai<slots.size(); ai++){
							SlotState other = (SlotState) slots.get(ai);
							if(other.isLeft==slot.isLeft&&other.state!=6){
								other.state = 3;
								other.paid = true;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void init() {
		// Each id in the waveDrops row for GameScreen.instance.maxWave becomes an Item through
		// Item.createFromCategory, and ids for which that returns null are skipped.
		for (int i = 0; i < TextTable.waveDrops[GameScreen.instance.maxWave].length; i++) {
			short en = TextTable.waveDrops[GameScreen.instance.maxWave][i];
			Item ti = Item.createFromCategory((byte) 1, en);
			if (ti != null) {
				if (leftPool.size() == 0) {
					Vector lv = new Vector();
					lv.add(ti);
					leftPool.put((int) en, (Object) lv);
				} else if (leftPool.size() > 0) {
					Enumeration it = leftPool.keys();
					while (it.hasMoreElements()) {
						int key = ((Integer) it.nextElement()).intValue();
						if (key == en) {
							Vector lv = (Vector) leftPool.get(key);
							lv.add(ti);
							leftPool.put(key, (Object) lv);
						} else if (!leftPool.containsKey((int) en)) {
							Vector lv = new Vector();
							lv.add(ti);
							leftPool.put((int) en, (Object) lv);
							break;
						}
					}
				}
			}
		}
		// The second row's pool is built the same way from the waveDrops row indexed by
		// GameScreen.instance.bonusCoins.
		for (int j = 0; j < TextTable.waveDrops[GameScreen.instance.bonusCoins].length; j++) {
			short en = TextTable.waveDrops[GameScreen.instance.bonusCoins][j];
			Item ti = Item.createFromCategory((byte) 1, en);
			if (ti != null) {
				if (rightPool.size() == 0) {
					Vector lv = new Vector();
					lv.add(ti);
					rightPool.put((int) en, (Object) lv);
				} else if (rightPool.size() > 0) {
					Enumeration it = rightPool.keys();
					while (it.hasMoreElements()) {
						int key = ((Integer) it.nextElement()).intValue();
						if (key == en) {
							Vector lv = (Vector) rightPool.get(key);
							lv.add(ti);
							rightPool.put(key, (Object) lv);
						} else if (!rightPool.containsKey((int) en)) {
							Vector lv = new Vector();
							lv.add(ti);
							rightPool.put((int) en, (Object) lv);
							break;
						}
					}
				}
			}
		}
		buildLayout();
	}

}
