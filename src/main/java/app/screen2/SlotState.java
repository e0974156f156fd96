/*
 * Holds one cell's views and progress. GachaScreen.update moves state through 1, 2, 3, 4 and 6;
 * isLeft selects the row's pool, paid gates the reveal, and confirmed gates the flying effect.
 */
package app.screen2;

import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.UnitView;

public final class SlotState {

	final GachaScreen owner;
	public byte state;
	public boolean isLeft;
	public boolean paid;
	public boolean confirmed;
	public UnitView item;
	public AnimatedSprite frame;
	public TextLabel label;

	public SlotState(GachaScreen screen, UnitView item,
			AnimatedSprite frame, TextLabel lbl) {
		owner = screen;
		state = 0;
		isLeft = true;
		paid = false;
		confirmed = false;
		this.item = item;
		this.item.setShowCount(false);
		this.frame = frame;
		this.label = lbl;
	}
}
