/*
 * Shows a scrollable three-column grid of tiles, with a ListMenu on the left choosing one of three
 * categories and a detail panel for the chosen tile. init creates every widget and fills the grid
 * through rebuildPanel and buildSlots, and may preselect an entry that GameScreen asked for.
 * onTouch and onKey only set the pending flags and selectedIndex. update consumes those flags on
 * the next tick, so highlighting, popup building and grid rebuilding all happen there. After the
 * exit animation starts and the root panel reports done, update switches GameScreen to the hub
 * scene.
 */
package app.screen2;

import app.game.GameScreen;
import app.game.GoodsInfo;
import app.sound.SoundManager;
import com.valvotia.item.Item;
import com.valvotia.item.TalentManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ListMenu;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar2;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RichText;
import com.valvotia.ui.ScrollList;
import com.valvotia.ui.TextPanel;
import wp.display.PaintCanvas;

import java.util.Vector;

public final class BoardScreen implements Scene{
	public AnimatedSprite background,frame,spinner,shadow;
	public Button2 flagBar;
	public ListMenu slider;
	public PagedPanel leftPanel;
	public AnimatedSprite hud ;
	public AnimatedSprite knob ;
	public RichText caption;
	public AnimatedSprite previewIcon,cursor;
	public AnimatedSprite buyButton ;
	public AnimatedSprite upgradeButton;
	public AnimatedSprite closeButton;
	public PagedPanel panel;
	ScrollList tileMap;
	ProgressBar2 scrollbar;
	AnimatedSprite scrollTrack;
	PagedPanel root;
	/**
	 * Tags mark each tileMap entry's role: the tile frame, a price badge or item icon, or a lock
	 * marker.
	 */
	int TAG_SLOT=101,TAG_BADGE=202,TAG_LOCKED=303;
	/**
	 * Slot index picked by the last touch or by init. update reads it while pendingSelect is set,
	 * and a category rebuild resets it to -1.
	 */
	public int selectedIndex;
	/**
	 * Number of itemRows entries shown in category 1. Each row gets one slot, so there the slot
	 * index equals the row index.
	 */
	public final int slotCount=16;
	/**
	 * Rotation angle in degrees, advanced by update and applied modulo 360.
	 */
	int spin=0;
	int  centerX=0,centerY=0;
	/**
	 * hasInitialSelection makes buildSlots scroll to GameScreen's selected entry, and release
	 * clears it. introDone is set once the exit animation starts.
	 */
	public boolean hasInitialSelection=false,introDone=false;
	/**
	 * In categories 0 and 2, tiles and slots grow together, so tiles.get(i) is the goods shown by
	 * slots.get(i). onTouch and update rely on that pairing.
	 */
	public Vector<GoodsInfo> tiles=new Vector<GoodsInfo>();
	public Vector<AnimatedSprite> slots=new Vector<AnimatedSprite>();
	/**
	 * Set by the input handlers and consumed by update: select a slot, clear the selection,
	 * rebuild the grid after a category change, and start the exit animation.
	 */
	public boolean pendingSelect=false,pendingDeselect=false,rebuildPending=false,animatePending=false;
	/**
	 * Index of the highlighted slot, or -1 when none is highlighted.
	 */
	public int selectedSlot=-1;
	public BoardScreen(){
		
	}
	
	/**
	 * Empties the grid and refills it for the slider's current category. Each entry gets a frame
	 * on a three-column grid, plus a badge, icon or lock drawn over it. Layout comes from atlas
	 * frame rectangles: frame 15 is the first cell, frames 12 and 9 give the gaps, and frames 23,
	 * 20 and 2 give the lock, badge and label offsets.
	 */
	private void buildSlots(){
		// All three are cleared together so the indices in slots and tiles stay aligned with the
		// new entries.
		tileMap.clear();
		tiles.clear();
		slots.clear();
		AnimatedSprite item;
		int sx=0;
		int scrollY=0;
		short[] slotRect=Atlas.getFrameRect(24,15);
		short baseX=slotRect[0], baseY=slotRect[1], w=slotRect[2], h= slotRect[3];
		int gapX=baseX+w;
		slotRect =Atlas.getFrameRect(24,12);
		// Horizontal gap is frame 12's left edge minus the first cell's right edge. For example,
		// baseX 10, width 60 and frame 12 at x 80 give a gap of 10 and a column step of 70.
		int sx0=slotRect[0]-gapX;
		slotRect =Atlas.getFrameRect(24,9) ;
		// Vertical gap is frame 9's top minus the first cell's bottom.
		int sy0=slotRect[1]-(baseY+h);
		slotRect = Atlas.getFrameRect(24, 23) ;
		Rect2 glow = new Rect2(slotRect);
		// Offsets of the lock, badge and label relative to a cell's top-left corner, reused for
		// every tile.
		int gx=glow.getX() - baseX;
		int gy = glow.getY() - baseY;
		slotRect = Atlas.getFrameRect(24, 20) ;
		Rect2 badgeRect = new Rect2(slotRect);
		int nx=badgeRect.getX() - baseX;
		int ny = badgeRect.getY() - baseY;
		slotRect = Atlas.getFrameRect(24, 2) ;
		Rect2 labelRect = new Rect2(slotRect);
		int lx=labelRect.getX() - baseX;
		int ly = labelRect.getY() - baseY;
		// Cases 0 and 2 take goods from achievementTable, and case 1 takes the item rows directly.
		// Any other selection leaves the grid empty.
		switch(this.slider.getSelection()){
		case 0:
			tileMap.contentHeight = 0;
			for(int i=0;i<TextTable.goodsRows.length;i++){
				short goodId = TextTable.goodsRows[i][2];
				
				// Rows with a zero goods id are skipped. sx counts only placed tiles, so skipped
				// rows leave no gap in the grid.
				if (goodId == 0)
					continue;
				// Cell position comes from the running tile count. Tile 4 lands at column 1, row
				// 1, which is x = baseX + (w + sx0) and y = baseY + (h + sy0).
				int col = sx % 3, row = sx / 3;
				if(GameScreen.instance.achievementTable.containsKey((int) goodId)){
					GoodsInfo goods = (GoodsInfo) GameScreen.instance.achievementTable.get((int) goodId);
					// A goods entry reached from several rows gets a single tile. This keeps tiles
					// free of duplicates, and init relies on that when it uses indexOf.
					if (!this.tiles.contains(goods)) {
						item = new AnimatedSprite(24,15);
						item.setFrame2(1);
						item.setFrame(0);
						item.bounds.setBounds(baseX + col * (w + sx0), baseY + row * (h + sy0), w, h);
						item.setTag(TAG_SLOT);
						this.tileMap.addEntry(item);
						this.slots.add(item);
						// When opening on a selection, this records the scroll for the tile whose
						// name matches the selected entry. The value is the list's contentHeight
						// read right after this tile was added, minus the tile height.
						scrollY = this.hasInitialSelection && goods.name.equals(((GoodsInfo) GameScreen.instance.achievementTable.get(GameScreen.instance.selectedKey)).name) ? this.tileMap.contentHeight
								- item.bounds.getHeight() : scrollY;
						if (goods != null) {
							// Sellable goods get a price badge and the rest get a lock marker.
							// onTouch uses the same flag to choose between selecting and
							// deselecting.
							if (goods.sellable) {
								AnimatedSprite badge = new AnimatedSprite(24,20,2,goods.price);
								badge.bounds.setBounds(item.bounds.getX()+nx, item.bounds.getY()+ny, badge.bounds.getWidth(), badge.bounds.getHeight());
				                badge.setTag(TAG_BADGE);
				                this.tileMap.addEntry(badge);
							} else {
								AnimatedSprite lock = new  AnimatedSprite(24,23);
						        lock.bounds.setBounds(item.bounds.getX() + gx, item.bounds.getY() + gy, lock.bounds.getWidth(), lock.bounds.getHeight());
				                lock.setTag(TAG_LOCKED);
				                this.tileMap.addEntry(lock);
							}
						}
						this.tiles.add(goods);
						++sx;
					}
				}	
			}
			// The recorded position is applied as a negative vertical offset of the list.
			if (this.hasInitialSelection) {
	            this.tileMap.offsetY = -scrollY;
	 		}
			break;
		case 1: {
			tileMap.contentHeight = 0;
			int cell = 0;
			int startIndex = 0;
			int yOffset = 0 ;
			// One slot is placed per row index, including rows without an item, so slot i
			// corresponds to row i. onTouch and update rely on this.
			for (int i = 0; i < slotCount; ++i) {
				int col = cell % 3;
				int row = cell / 3;
				short itemId = TextTable.itemRows[i][6];
				// An id of -1 gets the row's icon and a label. Other rows show the icon when the
				// talent for the created item has a nonzero count, and a lock otherwise.
				if (itemId== -1) {
					AnimatedSprite slot = new AnimatedSprite(24,15);
					slot.setFrame2(1);
					slot.setFrame(0);
					slot.bounds.setBounds(baseX + col * (w + sx0), baseY + row * (h + sy0), w, h);
					slot.setTag(TAG_SLOT);
					this.tileMap.addEntry(slot);
					this.slots.add(slot);
					// selectedKey values 1 to 4 map to start rows 0, 4, 8 and 12, the same mapping
					// init uses for selectedIndex. The scroll target is recorded only when that
					// row has id -1.
					if (GameScreen.instance.selectedKey == 1)
						startIndex = 0;
					else if (GameScreen.instance.selectedKey == 2)
						startIndex = 4;
					else if (GameScreen.instance.selectedKey == 3)
						startIndex = 8;
					else if (GameScreen.instance.selectedKey == 4)
						startIndex = 12;
					yOffset = (i == startIndex) ? (this.tileMap.contentHeight - slot.bounds.getHeight()) : yOffset;
					// The icon frame is the row index, so row 5 shows frame 5.
					AnimatedSprite lock = new  AnimatedSprite(2, 2, 139);
			        lock.setFrame2(1);
			        lock.setFrame(i);
			        lock.bounds.set(slot.bounds);
			        lock.setTag(TAG_BADGE);
			        this.tileMap.addEntry(lock);
					TextPanel label = new TextPanel(24,2);
	                label.bounds.setBounds(slot.bounds.getX() + lx, slot.bounds.getY() + ly, label.bounds.getWidth(), label.bounds.getHeight());
			        this.tileMap.addEntry(label);
				} else {
					AnimatedSprite slot = new  AnimatedSprite(24,15);
		            slot.setFrame2(1);
		            slot.setFrame(0);
		            slot.bounds.setBounds(baseX + col * (w + sx0), baseY + row * (h + sy0), w, h);
		            slot.setTag(TAG_SLOT);
		            this.tileMap.addEntry(slot);
		            this.slots.add(slot);
		            Item created = Item.create((byte) 17, itemId);
		            Item talent = null;
		            if (created != null && TalentManager.talentsByKey.containsKey(String.valueOf(created.getGroupKey()))) {
		                talent = (Item) TalentManager.talentsByKey.get(String.valueOf(created.getGroupKey()));
		            }
		            AnimatedSprite lock;
		            if (talent.getCount() != 0) {
		            	lock = new  AnimatedSprite(2, 2, 139);
		                lock.setFrame2(1);
		                lock.setFrame(i);
		                lock.bounds.set(slot.bounds);
		                lock.setTag(TAG_BADGE);
		                this.tileMap.addEntry(lock);
		            } else {
		                lock = new  AnimatedSprite(24,23);
		                lock.bounds.setBounds(slot.bounds.getX() + gx, slot.bounds.getY() + gy, lock.bounds.getWidth(), lock.bounds.getHeight());
		                lock.setTag(TAG_LOCKED);
		                this.tileMap.addEntry(lock);
		            }
				}
	            ++cell;
	        }
			if (this.hasInitialSelection) {
	            this.tileMap.offsetY = -yOffset;
	 		}
			break;
		}
		// Category 2 keeps rows whose unlockFlag is 1 or 2 and whose id is nonzero. Those rows are
		// placed as in category 0, one tile per distinct goods entry.
		case 2:
			tileMap.contentHeight = 0;
			for(int i=0;i<TextTable.goodsRows.length;i++){
				short goodId = TextTable.itemRows[i][1];
				int unlockFlag = TextTable.itemRows[i][7];
				if ((unlockFlag == 1 || unlockFlag == 2) && goodId != 0) {
					int col = sx % 3, row = sx / 3;
					if(GameScreen.instance.achievementTable.containsKey((int) goodId)){
						GoodsInfo goods = (GoodsInfo) GameScreen.instance.achievementTable.get((int) goodId);
						if (!this.tiles.contains(goods)) {
							item = new AnimatedSprite(24,15);
							item.setFrame2(1);
							item.setFrame(0);
							item.bounds.setBounds(baseX + col * (w + sx0), baseY + row * (h + sy0), w, h);
							item.setTag(TAG_SLOT);
							this.tileMap.addEntry(item);
							this.slots.add(item);
							scrollY = this.hasInitialSelection && goods.name.equals(((GoodsInfo) GameScreen.instance.achievementTable.get(GameScreen.instance.selectedKey)).name) ? this.tileMap.contentHeight
									- item.bounds.getHeight() : scrollY;
									if (goods != null) {
										if (goods.sellable) {
											AnimatedSprite badge = new AnimatedSprite(24,20,2,goods.price);
											badge.bounds.setBounds(item.bounds.getX()+nx, item.bounds.getY()+ny, badge.bounds.getWidth(), badge.bounds.getHeight());
											badge.setTag(TAG_BADGE);
											this.tileMap.addEntry(badge);
										} else {
											AnimatedSprite lock = new  AnimatedSprite(24,23);
											lock.bounds.setBounds(item.bounds.getX() + gx, item.bounds.getY() + gy, lock.bounds.getWidth(), lock.bounds.getHeight());
											lock.setTag(TAG_LOCKED);
											this.tileMap.addEntry(lock);
										}
									}
							this.tiles.add(goods);
							++sx;
						}
					}
				}
			}
			if (this.hasInitialSelection) {
	            this.tileMap.offsetY = -scrollY;
	 		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removes the preview icon and caption from the current panel and releases them. Either may be
	 * absent, and the fields are nulled so a second call does nothing.
	 */
	private void clearPopup() {
		if (this.previewIcon != null) {
            this.panel.children.remove(this.previewIcon);
            this.previewIcon.release();
            this.previewIcon = null;
        }
        if (this.caption != null) {
            this.panel.children.remove(this.caption);
            this.caption.release();
            this.caption = null;
        }
	}
	
	/**
	 * Replaces the detail panel with a fresh one holding hud, cursor and three buttons. clearPopup
	 * must run first, because it removes the popup from the panel that is about to be replaced.
	 */
	private void rebuildPanel() {
		clearPopup();
		this.hud = new AnimatedSprite(24,10);
        this.cursor = new AnimatedSprite(24,13);
        this.cursor.setFrame2(1);
        this.cursor.setFrame(0);
        this.buyButton = new AnimatedSprite(24,24);
        this.upgradeButton = new AnimatedSprite(24,17);
        this.closeButton = new AnimatedSprite(24,28);
        this.panel = new PagedPanel(this.hud.bounds);
        this.panel.addChild(this.hud);
        this.panel.addChild(this.cursor);
        this.panel.addChild(this.buyButton);
        this.panel.addChild(this.upgradeButton);
        this.panel.addChild(this.closeButton);
	}
	@Override
	public final void onKey(int keyCode, byte action) {
		// Only this key code together with this action starts the exit animation; all other keys
		// are ignored.
		if ((keyCode == 32768) && (action == 6))
	      this.animatePending = true;
		
	}
	@Override
	public final void onTouch(int x, int y, byte pressDir){	
	
		Item talent = null;
		 // The selection is read before the slider handles the touch. This lets a press that
		 // changes category be detected and trigger a grid rebuild.
		 int previousSelection = this.slider.getSelection();
	      if (this.slider.contains(x, y, pressDir)) {
	        if ((pressDir == 1) && (previousSelection != this.slider.getSelection())) {
	          this.rebuildPending = true;
	        }
	      }
	      // The list receives every touch, whatever the slider did with it.
	      this.tileMap.contains(x, y, pressDir);
	      // Slots are not hit-tested on a touch that changed category, because they are about to
	      // be rebuilt.
	      if (!this.rebuildPending) {
		        if (this.slider.getSelection() != 1) {
		          if (this.slots.size() != 0)
		            for (int index = 0; index < this.slots.size(); index++) {
		              AnimatedSprite slot = (AnimatedSprite) this.slots.get(index);
		              if (slot.contains(x, y, pressDir))
		                if (pressDir == 1) {
		                	GoodsInfo goods = (GoodsInfo) this.tiles.get(index);
		                	if (goods.sellable) {
			                	  this.pendingSelect = true;
			                	  this.selectedIndex = index;
		                  } else 
		                	  pendingDeselect=true;
		                }
		            }
		        } else
		          for (int index = 0; index < 16; index++) {
		        	  short itemId = TextTable.itemRows[index][6];
		            AnimatedSprite slot = (AnimatedSprite) this.slots.get(index);
		            if (slot.contains(x, y, pressDir))
		              if (pressDir == 1) {
		              // Rows with id -1 are always selectable. Other rows are selectable only when
		              // the matching talent's count is nonzero.
		              if (itemId == -1) {
		                  this.pendingSelect = true;
		                  this.selectedIndex = index;
		                } else {
		                  Item created = Item.create((byte) 17, (short)itemId);
		                  if ((created != null) && (TalentManager.talentsByKey.containsKey(String.valueOf(created.getGroupKey()))))
		                    talent = (Item)TalentManager.talentsByKey.get(String.valueOf(created.getGroupKey()));
		                  if (talent.getCount() != 0) {
		                    this.pendingSelect = true;
		                    this.selectedIndex = index;
		                  }
		                  else {
		                    this.pendingDeselect = true;
		                  }
		                }
		              }
		          }
	      }
		 // A press on the flag bar starts the exit animation, whichever category is shown.
		 if(flagBar.contains(x,y,pressDir) == true && pressDir == 1)
		    	this.animatePending = true;
		 
	}
	
	@Override
	public final void paint(PaintCanvas c){
		background.draw(c);
		leftPanel.draw(c);
		shadow.draw(c);
		flagBar.draw(c);
		this.root.draw(c);
	    this.panel.draw(c);
	    
		
		this.spinner.draw(c);
		
		if (GameScreen.instance.showCountdown) {
            c.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
	}
	@Override
	public final void update(){
		 // The spinner turns one degree per tick around the pivot captured in init, but only once
		 // its own animation is done.
		 if (this.spinner.isDone()) {
		      this.spin += 1;
		      this.spinner.setRotation(this.spin % 360, this.centerX, this.centerY);
		 }
		// pendingSelect takes precedence over pendingDeselect. A deselect left pending is handled
		// on a later tick.
		if (this.pendingSelect) {
	        // Selecting a different slot moves the highlight (frame 1) and builds a new preview.
	        // Selecting the highlighted slot again turns it off and resets the panel.
	        if (this.selectedSlot != this.selectedIndex) {
	          if (this.selectedSlot != -1)
	            ((AnimatedSprite)this.slots.get(this.selectedSlot)).setFrame(0);
	          ((AnimatedSprite)this.slots.get(this.selectedIndex)).setFrame(1);
	          clearPopup();
	          int index = this.selectedIndex;
	          this.buyButton.setVisible(false);
	          this.upgradeButton.setVisible(false);
	          this.closeButton.setVisible(false);
	          // Categories 0 and 2 preview the goods price icon and name. Category 1 previews the
	          // item icon at the row's frame, placed at frame 22's rectangle, with the row's text.
	          if (this.slider.getSelection() != 1) {
	        	  GoodsInfo goods = (GoodsInfo)this.tiles.get(index);
		          this.previewIcon = new  AnimatedSprite(24,22,2,goods.price);
		          this.caption = new RichText(24, 16);
		          caption.setTextStyle();
		          caption.clearTextColor();
		          this.caption.setPalette(16766720);
		          this.caption.setText(goods.name);
					   
	          }else{
	        	  Rect2 slotRect = new  Rect2(Atlas.getFrameRect(24,22) );
	        	  this.previewIcon = new AnimatedSprite(2, 2, 139);
	        	  this.previewIcon.setFrame2(1);
	    		  this.previewIcon.setFrame(index);
		          this.previewIcon.bounds.set(slotRect);
		          this.caption = new  RichText(24,16);
		          
		          caption.setPalette(16766720);
		          caption.setText(TextTable.itemTexts[index][1]);
	          }
			  
	          this.panel.addChild(this.previewIcon);
	          this.panel.addChild(this.caption);
	          
	          this.selectedSlot = this.selectedIndex;
	        } else {
	          ((AnimatedSprite)this.slots.get(this.selectedIndex)).setFrame(0);
	          rebuildPanel();
	          this.selectedSlot = -1;
	        }
	        this.pendingSelect = false;
	      }else if (this.pendingDeselect) {
	        if (this.selectedSlot != -1)
	          ((AnimatedSprite)this.slots.get(this.selectedSlot)).setFrame(0);
	        rebuildPanel();
	        this.pendingDeselect = false;
	      }
			
			
			// A category change rebuilds the panel and grid and forgets any selection, because the
			// old slot indices no longer apply.
			if (this.rebuildPending) {
				 this.rebuildPanel();
			      this.buildSlots();
			      this.selectedSlot = -1;
			      this.selectedIndex = -1;
			      this.rebuildPending = false;
			}
			// slide every part off screen; the screen is left once the list has moved out
			if (this.animatePending) {
				// For each part, the current bounds are saved and the part is moved by a fixed
				// offset. The spinner goes 480 down and the detail panel 800 right. The two left
				// panels go to x equal to minus their width, and the flag bar and shadow to y
				// equal to minus their height. animateTo then receives the saved bounds, and the
				// spinner's rotation is reset to 0 first.
				Rect2 oldBounds = new  Rect2(0,0,0,0);
				oldBounds.set(this.spinner.bounds);
				this.spinner.bounds.setBounds(this.spinner.bounds.getX(), this.spinner.bounds.getY() + 480, this.spinner.bounds.getWidth(), this.spinner.bounds.getHeight());
				this.spinner.setRotation(0, this.centerX, this.centerY);
				this.spinner.animateTo(oldBounds, 6);
				oldBounds.set(this.leftPanel.bounds);
				this.leftPanel.bounds.setBounds(-this.leftPanel.bounds.getWidth(), this.leftPanel.bounds.getY(), this.leftPanel.bounds.getWidth(), this.leftPanel.bounds.getHeight());
				this.leftPanel.animateTo(oldBounds, 6);
				oldBounds.set(this.root.bounds);
				this.root.bounds.setBounds(-this.root.bounds.getWidth(), this.root.bounds.getY(), this.root.bounds.getWidth(), this.root.bounds.getHeight());
				this.root.animateTo(oldBounds, 6);
				oldBounds.set(this.panel.bounds);
				this.panel.bounds.setBounds(this.panel.bounds.getX() + 800, this.panel.bounds.getY(), this.panel.bounds.getWidth(), this.panel.bounds.getHeight());
				this.panel.animateTo(oldBounds, 6);
				oldBounds.set(this.flagBar.bounds);
				this.flagBar.bounds.setBounds(this.flagBar.bounds.getX(), -this.flagBar.bounds.getHeight(), this.flagBar.bounds.getWidth(), this.flagBar.bounds.getHeight());
				this.flagBar.animateTo(oldBounds, 6);
				oldBounds.set(this.shadow.bounds);
				this.shadow.bounds.setBounds(this.shadow.bounds.getX(), -this.shadow.bounds.getHeight(), this.shadow.bounds.getWidth(), this.shadow.bounds.getHeight());
				this.shadow.animateTo(oldBounds, 6);
				introDone=true;
				animatePending = false;
			}
			
			// The scene changes only after introDone is set and the root panel's animation reports
			// done.
			if (this.introDone && (this.root.isDone())) 
				GameScreen.selectIndex(GameScreen.SCENE_HUB);
	}
	@Override
	public final void release(){
		// Releases the widgets init created, empties the grid lists and switches music back to the
		// main menu track. It also clears hasInitialSelection so the next init starts without a
		// forced selection.
		background.release();
		
		this.spinner.release();
		this.shadow.release();
	    this.leftPanel.release();
		this.flagBar.release();
		this.root.release();
		this.panel.release();
		tiles.clear();
		slots.clear();
		GameScreen.audio.play((int) SoundManager.mainMenuMusicId);
		this.hasInitialSelection = false;
		
	}
	@Override
	public final void init(){
		background = new AnimatedSprite(24,1);
		
		this.frame = new AnimatedSprite(24,7);
		this.spinner = new  AnimatedSprite(24,30);
		// The rotation pivot is read before animateTo, while the spinner is at its resting bounds.
		centerX = this.spinner.bounds.getAnchorPosition(3)[0];
		centerY = this.spinner.bounds.getAnchorPosition(3)[1];
		// The animateTo calls in init use the same offsets that update applies on exit: 480 down,
		// left by the width, up by the height, or 800 right.
		this.spinner.animateTo(this.spinner.bounds.getX(), this.spinner.bounds.getY() + 480, this.spinner.bounds.getWidth(), this.spinner.bounds.getHeight(), 6);
		this.shadow = new  AnimatedSprite(24,6);
		this.shadow.animateTo(this.shadow.bounds.getX(), -this.shadow.bounds.getHeight(), this.shadow.bounds.getWidth(), this.shadow.bounds.getHeight(), 6);
		
		slider = new ListMenu(24,3);
		slider.releaseSoundId = SoundManager.buttonSoundId;
		// Category 0 is the starting category, so the first buildSlots fills goods tiles.
		slider.setSelection(0);
		
		this.leftPanel = new PagedPanel(this.frame.bounds);
		this.leftPanel.addChild(this.frame);
		this.leftPanel.addChild(this.slider);
		this.leftPanel.animateTo(-this.leftPanel.bounds.getWidth(), this.leftPanel.bounds.getY(), this.leftPanel.bounds.getWidth(), this.leftPanel.bounds.getHeight(), 6);
		
		flagBar = new Button2(24,29);
		flagBar.pressSoundId = SoundManager.buttonSoundId;
		flagBar.animateTo(flagBar.bounds.getX(), -flagBar.bounds.getHeight(), flagBar.bounds.getWidth(), flagBar.bounds.getHeight(), 6);
		
		this.tileMap = new ScrollList(24,4);
		this.scrollbar = new ProgressBar2(24,27, "scrollbar");
		this.scrollTrack = new  AnimatedSprite(24,27);
		this.tileMap.addEntry(this.scrollbar);
		this.tileMap.lockScroll();
		Rect2 rootRect =  new  Rect2(Atlas.getFrameRect(24,3));
        this.knob = new  AnimatedSprite(24,3);
        this.root = new PagedPanel(rootRect);
        this.root.addChild(this.knob);
        this.root.addChild(this.tileMap);
        this.root.addChild(this.scrollTrack);
        this.root.addChild(this.scrollbar);
        this.root.animateTo(-this.root.bounds.getWidth(), this.root.bounds.getY(), this.root.bounds.getWidth(), this.root.bounds.getHeight(), 6);
        this.rebuildPanel();
        this.buildSlots();
        
        // GameScreen can ask for the screen to open on the entry with selectedKey.
        // hasInitialSelection is set before the final rebuild so buildSlots scrolls to that entry.
        // The request flag is then cleared so it applies only once.
        if (GameScreen.instance.openWithSelection) {
            this.hasInitialSelection = true;
            int targetId = GameScreen.instance.selectedKey;
            GoodsInfo targetItem = (GoodsInfo) GameScreen.instance.achievementTable.get(targetId);
            // If the entry is already among the category 0 tiles, it is selected directly. The
            // slider is set to 0 when the entry's category is 2, and to 2 otherwise.
            if(this.tiles.contains(targetItem)){
            	 int targetIdx = this.tiles.indexOf(targetItem);
            	 this.pendingSelect=true;
            	 this.selectedIndex = targetIdx;
            	 if ( targetItem.category == 2)
                     this.slider.setSelection(0);
                 else this.slider.setSelection(2);
            }else{
            	// Sellable entries outside category 3 are found by switching the slider and
            	// rebuilding first, so indexOf searches the new tiles.
            	if(targetItem.sellable && targetItem.category!=3){
            		if ( targetItem.category == 2)
	                     this.slider.setSelection(0);
	                 else this.slider.setSelection(2);
            		this.rebuildPanel();
                    this.buildSlots();
                    int targetIdx = this.tiles.indexOf(targetItem);
                    this.pendingSelect=true;
                    this.selectedIndex = targetIdx;
            	}else{
            		// All other entries open category 1 with the same key-to-row mapping as
            		// buildSlots: keys 1, 2, 3 and 4 select rows 0, 4, 8 and 12.
            		this.slider.setSelection(1);
 	                this.pendingSelect=true;
 	                if (targetId == 1)
 	                	this.selectedIndex = 0;
 	                else if (targetId == 2)
 	                	this.selectedIndex = 4;
 	                else if (targetId == 3)
 	                	this.selectedIndex = 8;
 	                else if (targetId == 4)
 	                	this.selectedIndex = 12;
            	}
            }
            // The final rebuild runs with hasInitialSelection set, so the grid scrolls to the
            // target. The queued pendingSelect is applied by the first update.
            this.rebuildPanel();
            this.buildSlots();
            GameScreen.instance.openWithSelection = false;

        }
        
        this.panel.animateTo(this.panel.bounds.getX() + 800, this.panel.bounds.getY(), this.panel.bounds.getWidth(), this.panel.bounds.getHeight(), 6);
        GameScreen.audio.play((int) SoundManager.xuanrenAltMusicId);
        
	}
}
