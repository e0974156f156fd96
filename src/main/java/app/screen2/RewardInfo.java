package app.screen2;

import com.valvotia.item.Item;
import com.valvotia.ui.UnitView;

/**
 * Holds one reward's icon, id, count, item data and wheel segment; fields keep Java defaults until assigned.
 */
public final class RewardInfo {
	      public UnitView icon;
	      public int id;
	      public int count;
	      public Item itemData;
	      /** The wheel segment of this reward, in degrees. */
	      public int startAngle;
	      public int sweepAngle;
	}
