/*
 * Runs a detail and purchase scene for hero 6. init() builds sprites, stat bars, labels, skill and
 * card views from atlas 37 and puts them on a single root panel; paint() draws that panel and then
 * the tooltip. onTouch() fills or hides the tooltip, sends a pay request and sets flags, while
 * update() does the real work each frame: it applies a finished purchase, spins a sprite, switches
 * buttons on the hero's owned flag and leaves the scene once finished is set. init() must run
 * before paint(), onTouch() or update(), since those read rootPanel, tooltip and the views without
 * null checks.
 */
package app.screen2;

import app.game.GameScreen;
import app.battle.HeroStats;
import app.sound.SoundManager;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar;
import com.valvotia.ui.RichText;
import com.valvotia.ui.UnitView;
import java.util.Enumeration;
import wp.display.PaintCanvas;

/**
 * Detail and purchase screen for hero 6 in GameScreen.heroTable. The hero counts as owned once its
 * stats[28] is 1, and update() switches the visible buttons on that value.
 */
public final class HeroPanel
  implements Scene
{
  /**
   * Stat bars built in init() from row 6 of TextTable.heroAttributes, each with its own maximum; a
   * zero attribute is shown as 5.
   */
  ProgressBar fangyuBar;
  ProgressBar fashuBar;
  ProgressBar fangweiBar;
  ProgressBar yidongBar;
  TextLabel statLabelA;
  TextLabel statLabelB;
  TextLabel statLabelC;
  TextLabel statLabelD;
  /**
   * Created only when null, so it survives repeated init() calls while every other view is
   * rebuilt; onTouch() fills and hides it and paint() draws it last, above rootPanel.
   */
  RichText tooltip;
  /**
   * Rotation pivot of the spinner, taken in init() from the spinner bounds.
   */
  int centerX;
  int centerY;
  /**
   * Grows by one on each update() that does not apply a purchase; only angle % 360 reaches the
   * sprite.
   */
  int angle;
  PagedPanel rootPanel;
  AnimatedSprite background;
  AnimatedSprite border;
  Button2 closeButton;
  AnimatedSprite spinner;
  AnimatedSprite decor;
  AnimatedSprite skillToggle;
  Button2 useButton;
  Button2 confirmButton;
  AnimatedSprite portrait;
  AnimatedSprite iconSlot;
  AnimatedSprite helmSlot;
  AnimatedSprite upgradeButton;
  AnimatedSprite armorSlot;
  AnimatedSprite bootsSlot;
  AnimatedSprite ringSlot;
  AnimatedSprite amuletSlot;
  AnimatedSprite beltSlot;
  Button2 focusButton;
  AnimatedSprite skillSlotA;
  AnimatedSprite skillSlotB;
  /**
   * The two skill slots hold items made from hero stats[18] and stats[19], and the two equip slots
   * hold category-10 cards; tapping any of them opens the tooltip at the touch point.
   */
  UnitView skillSlot1;
  UnitView skillSlot2;
  UnitView equipSlot1;
  UnitView equipSlot2;
  ProgressBar gongjiBar;
  
  /**
   * Builds the RichText markup for an equipment tooltip: a level-requirement token, the name with
   * a cancel element, positive stats, gem effects, the item's description and the sell price, in
   * that order with "|" between segments.
   */
  private static String describeItem(Item item) {
    StringBuffer description = new StringBuffer();
    description.append("#2,2," + (int)item.getLevelRequirement() + "#");
    description.append(new StringBuilder().append(item.getDisplayName()).append("#0,5,16,2,cancel#").toString());
    description.append("|-");
    // Only positive stats give a line, and only indices 0, 1, 3, 4, 6, 7, 8, 10 and 11 have one;
    // for example stats[1] = 12 and stats[3] = 5 append "|物理攻击+12|暴击率+5%", while a positive
    // stats[2] adds nothing.
    for (int i = 0; i < item.stats.length; i++) {
      if (item.stats[i] > 0) {
        switch (i) {
        case 0:
          description.append("|移动速度+" + (int)item.stats[i]);
          break;
        case 1:
          description.append("|物理攻击+" + (int)item.stats[i]);
          break;
        case 3:
          description.append("|暴击率+" + (int)item.stats[i] + "%");
          break;
        case 4:
          description.append("|生命值+" + (int)item.stats[i]);
          break;
        case 6:
          description.append("|法术穿透+" + (int)item.stats[i]);
          break;
        case 7:
          description.append("|技能冷却缩减-" + (int)item.stats[i] + "%");
          break;
        case 8:
          description.append("|法术攻击+" + (int)item.stats[i]);
          break;
        case 10:
          description.append("|攻击速度+" + (int)item.stats[i]);
          break;
        case 11:
          description.append("|护甲穿透+" + (int)item.stats[i]);
        }
      }
    }
    if (item.gems != null) {
      // Gems are read in steps of two: each even entry is an effect index into
      // TextTable.effectNames, the odd entry is skipped, and the shown percentage comes from
      // effectValues[idx][1], not from the gem array.
      for (int i = 0; i < item.gems.length; i += 2) {
        int idx = ((int)item.gems[i]);
        String name = TextTable.effectNames[idx];
        short val = TextTable.effectValues[idx][1];
        description.append("|#color16=00ff00#" + (int)val + "%" + name);
      }
    }
    description.append("|-|#color16=ffffff#").append(new StringBuilder().append(item.loadDescription()).append("|-|").toString());
    // The token before the price uses the constant 63 in place of the item-based value used in the
    // header token.
    description.append(new StringBuilder().append("出售价格:#2,2,").append(63).append("#").toString()).append(item.getSellPrice());
    return description.toString();
  }

  @Override
  public final void onKey(int event_type, byte event_param)
  {
    // Ignored while GameScreen.frozen. The screen closes later, in update(), which reads finished.
    if (event_type == 32768 && event_param == 6 && !GameScreen.frozen)
    {
          this.finished = true;
    }
  }

  @Override
  public final void onTouch(int x, int y, byte type)
  {
    // A touch of any type outside the tooltip hides it, so tapping a slot first hides the old
    // tooltip and then shows a new one at the touch point.
    if (this.tooltip.contains(x, y, type))
    {
          if (type == 1)
          {
                if ((this.tooltip.touchedChildren == null) || (this.tooltip.touchedChildren.size() <= 0))
                {
                }
                else
                {
                      // a tap on the tooltip's "cancel" element closes it
                      for (int j = 0; j < this.tooltip.touchedChildren.size(); ++j)
                      {
                      
                            Sprite drawable = (Sprite)this.tooltip.touchedChildren.get(j);
                          // The tag "cancel" comes from the "#0,5,16,2,cancel#" token that
                          // describeItem() puts after the item name.
                          if ((drawable.getTag() == null) || (!(drawable.getTag().equals("cancel"))))
                          {
                              continue;
                          }
                          
                            this.tooltip.hide();
                      }
                }
          }
    }
    else
    {
          this.tooltip.hide();
    }
    // Only sends request 14; the purchase is applied later, in update(), when
    // GameScreen.itemsBought is set.
    if ((this.useButton.contains(x, y, type)) && (type == 1))
    {
          GameScreen.payRequest.request((byte)14);
    }
    
    if ((this.confirmButton.contains(x, y, type)) && (type == 1))
    {
          // Same value update() writes after a purchase when canSelect is true.
          GameScreen.instance.lastLevel = 6;
    }
    
    if (this.skillSlot1.contains(x, y, type))
    {
          if (type == 1)
          {
            Item item = this.skillSlot1.getCard();
            if (item != null)
            {
                  // Skill tooltips are worded against hero 6's stats; an empty skill slot shows
                  // nothing.
                  this.tooltip.setTextAt(item.describeCombat((HeroStats)GameScreen.heroTable.get(Integer.valueOf(6))), 
                    x, y, item);
            }
          
          }
    
    }
    
    if (this.skillSlot2.contains(x, y, type))
    {
          if (type == 1)
          {
            Item item = this.skillSlot2.getCard();
            if (item != null)
            {
                  this.tooltip.setTextAt(item.describeCombat((HeroStats)GameScreen.heroTable.get(Integer.valueOf(6))), 
                    x, y, item);
            }
          }
    
    }
    if (this.equipSlot1.contains(x, y, type))
    {
          if (type == 1)
          {
            // Equipment cards use describeItem() markup instead of describeCombat().
            Item item = this.equipSlot1.getCard();
            this.tooltip.setTextAt(describeItem(item), x, y, item);
          
          }
    
    }
    
    if (this.equipSlot2.contains(x, y, type))
    {
          if (type == 1)
          {
            Item item = this.equipSlot2.getCard();
            this.tooltip.setTextAt(describeItem(item), x, y, item);
          }
    
    }
    if ((this.closeButton.contains(x, y, type)) && (type == 1))
    {
          // Only sets the flag; update() moves to the next scene.
          this.finished = (true | this.finished);
    }
  }

  @Override
  public final void paint(PaintCanvas g)
  {
    // The tooltip is drawn after the panel so it overlaps every view.
    this.rootPanel.draw(g);
    if (this.tooltip != null)
    {
          this.tooltip.draw(g);
    }
  }

  @Override
  public final void update()
  {
    HeroStats hero;
    Item item;
    Enumeration<String> enumProtos;
    String protoName;
    Item proto;
    // hero purchased: unlock it, equip the shown cards and hand out the rewards
    if (GameScreen.itemsBought)
    {
          // The int key is autoboxed, so this reaches the same entry as the Integer.valueOf(6)
          // lookups elsewhere.
          hero = (HeroStats)GameScreen.heroTable.get(6);
          hero.stats[28] = 1;
          // Score is raised by the hero's own stat 39 once per purchase.
          hero.addScore(hero.getStat(39));
          GameScreen.logMessage("恭喜你获得英雄" + TextTable.heroNames[6][0]);
          if (GameScreen.instance.canSelect)
          {
            GameScreen.instance.lastLevel = 6;
          }
    
          // The two cards shown on this screen become the hero's first two gems.
          hero.gems[0] = this.equipSlot1.getCard();
          hero.gems[1] = this.equipSlot2.getCard();
          GameScreen.instance.addGold(1000);
          
          // Built only for its display name and icon in the reward message matching the 1000 gold
          // just added.
          item = Item.createFromCategory((byte)1, (short)31);
    
          GameScreen.showMessage("恭喜你获得1000个" + item.getDisplayName() + ":#color16=bbbbbb##2,2," + (int)TextTable.itemIcons[item.getId()][0] + "#");
          // Walks every prop; the three props named in the condition each get 5 added to
          // attributes[2] and a message, and every other prop is skipped by the continue.
          enumProtos = PropManager.itemsByKey.keys();
          while (enumProtos.hasMoreElements())
          {
            protoName = (String)enumProtos.nextElement();
            proto = (Item)PropManager.itemsByKey.get(protoName);
            if ((!(proto.getDisplayName().equals("西维尔的财富"))) && (!(proto.getDisplayName().equals("索拉卡的治疗药瓶"))) && (!(proto.getDisplayName().equals("基兰的时间沙漏"))))
            {
                  continue;
            }
            proto.attributes[2] += 5;
            GameScreen.showMessage("恭喜你获得5个" + proto.getDisplayName() + ":#color16=bbbbbb##2,2," + (int)TextTable.itemIcons[proto.getId()][0] + "#");
          }
    
          // State is saved before the flag is cleared, and the return skips the spinner, button
          // and finished handling for this frame; they run on the next update().
          GameScreen.instance.saveState();
          GameScreen.itemsBought = false;
    
          return;
    }
    if (this.spinner != null)
    {
          this.angle += 1;
          this.spinner.setRotation(this.angle % 360, 
            this.centerX, 
            this.centerY);
    }
    
    // Once owned, the use button and skill toggle are hidden and the upgrade sprite shown; while
    // not owned, only the confirm button is hidden. Nothing here shows them again, so only a fresh
    // init() restores them.
    if (((HeroStats)GameScreen.heroTable.get(Integer.valueOf(6))).stats[28] == 1)
    {
          if (this.useButton != null)
          {
            this.useButton.setVisible(false);
          }
    
          if (this.skillToggle != null)
          {
            this.skillToggle.setVisible(false);
          }
    
          if (this.upgradeButton != null)
          {
            this.upgradeButton.setVisible(true);
          }
    
    }
    else if (this.confirmButton != null)
    {
          this.confirmButton.setVisible(false);
    }
    
    if (this.finished)
    {
          // With canSelect set the scene goes to stage 0 loading and clears canSelect, so a later
          // close goes to SCENE_HUB; the branch runs on every update() while finished stays true.
          if (GameScreen.instance.canSelect)
          {
            GameScreen.currentStage = 0;
            GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
            GameScreen.instance.canSelect = false;
          }
          else
          {
            GameScreen.selectIndex(GameScreen.SCENE_HUB);
          }
    
    }
  }

  @Override
  public final void release()
  {
    this.rootPanel.release();
    // The tooltip is released here, but because init() only creates it when null, the same object
    // is reused after the next init().
    this.tooltip.release();
  }

  @Override
  public final void init()
  {
    if (this.tooltip == null)
    {
          this.tooltip = new RichText();
          this.tooltip.setTextStyle();
          this.tooltip.dividerColor = -1711293184;
          this.tooltip.setPalette(16760064);
          this.tooltip.setMaxWidth(325);
          this.tooltip.startDrag();
          this.tooltip.clearTextColor();
    }
    
    // Every view takes its layout from atlas 37, the second argument picking the element.
    this.background = new AnimatedSprite(37, 1);
    this.border = new AnimatedSprite(37, 17);
    this.spinner = new AnimatedSprite(37, 3);
    // The centre of the spinner bounds is its rotation centre, so the spinner must exist before
    // these reads.
    this.centerX = this.spinner.bounds.getAnchorPosition(3)[0];
    this.centerY = this.spinner.bounds.getAnchorPosition(3)[1];
    this.closeButton = new Button2(37, 25);
    this.closeButton.pressSoundId = SoundManager.buttonSoundId;
    this.focusButton = new Button2(37, 24);
    this.focusButton.pressSoundId = SoundManager.buttonSoundId;
    this.upgradeButton = new AnimatedSprite(37, 30);
    this.upgradeButton.setFrame2(1);
    this.upgradeButton.setLoopMode( 6);
    this.upgradeButton.setVisible(false);
    this.decor = new AnimatedSprite(37, 4);
    this.useButton = new Button2(37, 18);
    this.useButton.pressSoundId = SoundManager.buttonSoundId;
    this.confirmButton = new Button2(37, 19);
    this.confirmButton.pressSoundId = SoundManager.buttonSoundId;
    // init() hides confirm when selection is off and update() hides it when the hero is not owned,
    // so it shows only with both.
    if (!GameScreen.instance.canSelect)
    {
          this.confirmButton.setVisible(false);
    }
    
    this.skillToggle = new AnimatedSprite(37, 31);
    this.skillToggle.setFrame2(1);
    this.skillToggle.setLoopMode( 1);
    
    HeroStats hero = (HeroStats)GameScreen.heroTable.get(Integer.valueOf(6));
    // Skill items use category 2 with the ids stored in the hero's stats[18] and stats[19].
    Item skill1 = Item.create((byte)2, (short)hero.stats[18]);
    this.skillSlot1 = new UnitView(37, 21, skill1);
    Item skill2 = Item.create((byte)2, (short)hero.stats[19]);
    this.skillSlot2 = new UnitView(37, 20, skill2);
    
    this.skillSlotA = new AnimatedSprite(37, 21);
    this.skillSlotB = new AnimatedSprite(37, 20);
    this.helmSlot = new AnimatedSprite(37, 6);
    this.armorSlot = new AnimatedSprite(37, 7);
    // missing base stats are shown as 5
    short attack = TextTable.heroAttributes[6][1];
    if (attack == 0)
    {
      attack = 5;
    }
    // Attack is drawn against a maximum of 100; defense uses 1000 and fangwei 150.
    this.gongjiBar = new ProgressBar(37, 12, attack, 100, "gongji");
    this.bootsSlot = new AnimatedSprite(37, 8);
    short defense_wu = TextTable.heroAttributes[6][4];
    if (defense_wu == 0)
    {
      defense_wu = 5;
    }
    this.fangyuBar = 
      new ProgressBar(37, 16, defense_wu, 1000, "fangyu");
    this.ringSlot = new AnimatedSprite(37, 9);
    short defense_fa = TextTable.heroAttributes[6][8];
    if (defense_fa == 0)
    {
      defense_fa = 5;
    }
    this.fashuBar = new ProgressBar(37, 15, defense_fa, 
      100, "fashu");
    this.amuletSlot = new AnimatedSprite(37, 10);
    short fangwei = TextTable.heroAttributes[6][5];
    if (fangwei == 0)
    {
      fangwei = 5;
    }
    this.fangweiBar = 
      new ProgressBar(37, 14, fangwei, 150, "fangwei");
    this.beltSlot = new AnimatedSprite(37, 11);
    short yidong = TextTable.heroAttributes[6][0];
    if (yidong == 0)
    {
      yidong = 5;
    }
    // Movement is scaled by ten against a maximum of 100: a raw 7 fills 70 of 100, and a missing
    // value becomes 5 and fills 50.
    this.yidongBar = 
      new ProgressBar(37, 13, yidong * 10, 
      100, "yidong");
    this.portrait = new AnimatedSprite(37, 2);
    this.iconSlot = new AnimatedSprite(37, 22);
    
    // Card ids come from Atlas.lookup on the same element that later positions the view.
    Item card1 = Item.create((byte)10, Atlas.lookup(37, 5));
    this.equipSlot1 = new UnitView(37, 5, card1);
    Item card2 = Item.create((byte)10, Atlas.lookup(37, 23));
    this.equipSlot2 = new UnitView(37, 23, card2);
    
    // Each label shows the number Atlas.lookup returns for its own element, formatted as a decimal
    // string.
    short statA = Atlas.lookup(37, 27);
    this.statLabelA = new TextLabel(37, 27, GameScreen.instance.font, 0);
    this.statLabelA.text = "" + (int)statA;
    short statB = Atlas.lookup(37, 28);
    this.statLabelB = new TextLabel(37, 28, GameScreen.instance.font, 0);
    this.statLabelB.text = "" + (int)statB;
    short statC = Atlas.lookup(37, 29);
    this.statLabelC = new TextLabel(37, 29, GameScreen.instance.font, 0);
    this.statLabelC.text = "" + (int)statC;
    short statD = Atlas.lookup(37, 26);
    this.statLabelD = new TextLabel(37, 26, GameScreen.instance.font, 0);
    this.statLabelD.text = "" + (int)statD;
    
    this.rootPanel = new PagedPanel(0, 0, 800, 480, 1);
    this.rootPanel.addChild(this.background);
    this.rootPanel.addChild(this.spinner);
    this.rootPanel.addChild(this.border);
    this.rootPanel.addChild(this.closeButton);
    this.rootPanel.addChild(this.focusButton);
    this.rootPanel.addChild(this.decor);
    this.rootPanel.addChild(this.confirmButton);
    this.rootPanel.addChild(this.skillToggle);
    this.rootPanel.addChild(this.upgradeButton);
    this.rootPanel.addChild(this.skillSlotA);
    this.rootPanel.addChild(this.skillSlotB);
    this.rootPanel.addChild(this.skillSlot1);
    this.rootPanel.addChild(this.skillSlot2);
    this.rootPanel.addChild(this.helmSlot);
    this.rootPanel.addChild(this.armorSlot);
    this.rootPanel.addChild(this.gongjiBar);
    this.rootPanel.addChild(this.bootsSlot);
    this.rootPanel.addChild(this.fangyuBar);
    this.rootPanel.addChild(this.ringSlot);
    this.rootPanel.addChild(this.fashuBar);
    this.rootPanel.addChild(this.amuletSlot);
    this.rootPanel.addChild(this.fangweiBar);
    this.rootPanel.addChild(this.beltSlot);
    this.rootPanel.addChild(this.yidongBar);
    this.rootPanel.addChild(this.portrait);
    this.rootPanel.addChild(this.statLabelA);
    this.rootPanel.addChild(this.statLabelB);
    this.rootPanel.addChild(this.statLabelC);
    this.rootPanel.addChild(this.statLabelD);
    this.rootPanel.addChild(this.equipSlot1);
    this.rootPanel.addChild(this.equipSlot2);
    this.rootPanel.addChild(this.iconSlot);
    this.rootPanel.addChild(this.useButton);
    this.rootPanel.animateTo(0, -480, 800, 480, 6);
  }
  
  /**
   * Set by the close key or close button and read only by update(); nothing in this class resets
   * it to false.
   */
  boolean finished = false;
}
