/*
 * Groups the widgets of one row in an EquipScreen: an image, a button and two labels.
 * PurchaseClickListener parses the labels' texts as score (left) and price (right).
 */
package app.screen2;

import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Button2;
import com.valvotia.ui.TextLabel;

 public final class TileCell
 {
   final EquipScreen owner;

   public AnimatedSprite sprite;
   public Button2 label;
   public TextLabel leftEdge;
   public TextLabel rightEdge;

   public TileCell(EquipScreen equipScreen, AnimatedSprite image, Button2 button, TextLabel scoreText, TextLabel priceText)
   {
	   owner=equipScreen;
	  this.sprite = image;
      this.label = button;
     this.leftEdge = scoreText;
     this.rightEdge = priceText;
   }
 }
