/*
 * Plays a one-off animation when mode asks for one: mode 1 shows animation 1, which returns to 0
 * when done, and mode 2 shows animation 2, which moves on to 3 and stays there.
 */
package app.battle;

import wp.display.PaintCanvas;

public final class Trap extends Sprite {
	public byte mode = 0;
	
	public Trap() {
	}
	
	@Override
	public final void reset() {
		super.reset();
		if (this.hasStateFlag(1074266112)) {
			this.clearStateFlags(1074266112);
		}
	}

	@Override
	public final void drawSprite(PaintCanvas canvas) {
		super.drawSprite(canvas);
	}

	@Override
	public final boolean tickActions() {
		if (super.tickActions()) {
			// A request waits, unchanged, while animation 2 or 3 is showing; once taken, mode goes
			// back to 0.
			if (this.mode != 0
			&& this.animId != 2
			&& this.animId != 3) {
				switch(this.mode) {
				case 1:
					this.setAnimIndex(1);
					this.displayAnim.clearFlag(15);
					this.displayAnim.setFlag(8);
					this.mode = 0;
			        break;
				case 2:
					this.setAnimIndex(2);
					this.displayAnim.clearFlag(15);
					this.displayAnim.setFlag(8);
					this.mode = 0;
			   }
			}

			if (this.animId == 1) {
				if (this.isAnimDone()) {
					this.setAnimIndex(0);
					this.displayAnim.clearFlag(15);
			     }
			} else if (this.animId == 2 && this.isAnimDone()) {
			   this.setAnimIndex(3);
			   this.displayAnim.clearFlag(15);
		    }
			
			return false;
		} else {
			return true;
		}
	}
}
