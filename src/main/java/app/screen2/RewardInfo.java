package app.screen2;

import com.valvotia.item.Item;
import com.valvotia.ui.UnitView;

/**
 * Holds one reward's icon, id, count and item data; fields keep Java defaults until assigned.
 */
public final class RewardInfo {
	      public UnitView icon;
	      public int id;
	      public int count;
	      public Item itemData;
	}
