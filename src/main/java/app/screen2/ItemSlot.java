/*
 * Per-slot state tying a unit view, a button sprite and a label to a RankScreen. The constructor
 * starts the slot at state 0, enabled, unselected and unconfirmed, and turns off the view's count
 * display.
 */
package app.screen2;

import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.UnitView;

public final class ItemSlot {
	
	final RankScreen owner;
	   public byte state;
	   public boolean enabled;
	   public boolean selected;
	   public boolean confirmed;
	   public UnitView view;
	   public AnimatedSprite button;
	   public TextLabel label;

	   public ItemSlot(RankScreen owner, UnitView view, AnimatedSprite button, TextLabel label) {
	      this.owner = owner;
	      this.state = 0;
	      this.enabled = true;
	      this.selected = false;
	      this.confirmed = false;
	      this.view = view;
	      this.view.setShowCount(false);
	      this.button = button;
	      this.label = label;
	   }
	}
