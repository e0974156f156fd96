/*
 * Dialog click listener that keeps its EquipScreen but takes no action when clicked.
 */
package app.screen2;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{

	CancelClickListener(EquipScreen equipScreen){
		owner=equipScreen;
	}
   final EquipScreen owner;
	
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
