/*
 * Shows the achievement list as a scrollable screen. init builds one row per achievement with a
 * medal, a name and a progress bar, adds a claim button entry after each row that is triggered or
 * completed but not yet claimed, and then opens the detail panel of every tagged kind-8 entry.
 * onTouch either claims a reward through a claim button or toggles a row's detail panel, while
 * onKey and the close button only raise pendingKey. update turns pendingKey into slide animations
 * and switches to the hub scene once the scene panel's animation is done. init must run before
 * paint, update or any input, because it creates every widget those methods use.
 */
package app.screen2;

import app.game.Achievement;
import app.game.AchievementManager;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ListEntry;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar;
import com.valvotia.ui.ProgressBar2;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RichText;
import com.valvotia.ui.RoundedSprite;
import com.valvotia.ui.ScrollList;
import com.valvotia.ui.TextPanel;
import wp.display.PaintCanvas;

import java.util.Vector;

// 成就面板
public final class AchievementPanel implements Scene {
   
   /**
    * Rotation counter in degrees. It grows by one on each update after the spinner's own animation
    * ends and is reduced mod 360 before use, so 361 gives 1.
    */
   public int angle = 0;
   /**
    * Set when the exit animations start. From then on, each update checks whether the scene
    * animation is done before leaving for the hub.
    */
   public boolean finished = false;
   /**
    * Close request raised by the back key or the close button. The next update consumes it, so
    * input handlers never touch widget bounds themselves.
    */
   public boolean pendingKey = false;
   /**
    * Rotation pivot for the spinner. init takes it from anchor 3 of the spinner's bounds before
    * the spinner starts sliding, so the pivot reflects the starting position.
    */
   public int centerY;
   public int centerX;
   public AnimatedSprite titleBar;
   Vector items;
   public AnimatedSprite spinner;
   AnimatedSprite header;
   ScrollList list;
   ProgressBar2 scrollbar;
   AnimatedSprite footer;
   /**
    * Container for the header, list, footer, scrollbar, background and title. Only its animation
    * gates the switch to the hub; the spinner and close button are not waited on.
    */
   public PagedPanel scene;
   public Button2 closeButton;

   // (int,byte)
   @Override
   public final void onKey(int keyCode, byte action) {
      // Only key 32768 with action 6 counts here, and it just flags the close.
      if(keyCode == 32768) {
         if(action == 6) {
            this.pendingKey = true;
            return;
         }
      }
   }

   // (int,int,byte)
   @Override
   public final void onTouch(int x, int y, byte touchState) {
      // The list is tested first, so the close button only sees touches that fall outside the
      // list.
      if(this.list.contains(x, y, touchState)) {
         // In list state 2, hits are scanned from the last added to the first, and the break
         // handles at most one entry per touch.
         if(this.list.state == 2) {
            this.list.resetAnim();
            this.list.hitTest(x, y);
            if(this.list.hits.size() > 0) {
               for(int index = this.list.hits.size() - 1; index >= 0; --index) {
                  ListEntry entry = (ListEntry)this.list.hits.get(index);
                  // A kind-2 entry is a claim button whose tag is its achievement, and only a
                  // visible one can claim.
                  if(entry.view.getKind() == 2 && entry.view.getTag() != null && entry.view.visible) {
                     Button2 claimButton = (Button2)entry.view;
                     // The touch is passed to the button so it reacts to the press. The button is
                     // then hidden, so a later touch cannot claim the same reward twice.
                     claimButton.contains(x, y, touchState);
                     claimButton.setVisible(false);
                     Achievement achievement = (Achievement)claimButton.getTag();
                     // Rewards are applied before the claimed flag is set, and both saves run
                     // afterwards so the game state and the achievement list are stored together.
                     AchievementManager.applyRewards(achievement);
                     achievement.claimed = true;
                     GameScreen.instance.saveState();
                     AchievementManager.saveAchievements();
                     break;
                  }

                  // A tagged kind-8 row toggles its detail panel only on touch state 1.
                  if(touchState == 1 && entry.view.getKind() == 8 && entry.view.getTag() != null) {
                     this.toggleDetail(entry, true);
                     break;
                  }
               }
            }
         } else {
            // In any other list state, touches are only forwarded to visible claim buttons, so
            // nothing is claimed from this branch.
            this.list.resetAnim();
            this.list.hitTest(x, y);
            if(this.list.hits.size() > 0) {
               for(int index = 0; index < this.list.hits.size(); ++index) {
                  ListEntry entry = (ListEntry)this.list.hits.get(index);
                  if(entry.view.getKind() == 2 && entry.view.getTag() != null && entry.view.visible) {
                     Button2 claimButton = (Button2)entry.view;
                     claimButton.contains(x, y, touchState);
                  }
               }
            }
         }
      } else if(this.closeButton.contains(x, y, touchState) && touchState == 1) {
         this.pendingKey = true;
      }

   }

   /**
    * Opens or closes a row's detail panel. Opening builds the panel and shifts the list by the
    * panel's height; closing shifts it by the negative of that height and drops the panel, so an
    * open followed by a close restores the offset. playSound is false when init opens panels
    * silently.
    */
   private void toggleDetail(ListEntry entry, boolean playSound) {
      if(entry.panel == null) {
         if(playSound) {
            SoundManager.getInstance().play(SoundManager.buttonSoundId);
         }

         Achievement achievement = (Achievement)entry.view.getTag();
         entry.panel = new PagedPanel(19, 14);
         RoundedSprite background = new RoundedSprite(19, 14, -1726480127);
         RoundedSprite frame = new RoundedSprite(19, 15, 515602228);
         RichText intro = new RichText(19, 15);
         intro.dividerColor = 16760064;
         // The text uses the #color16=…# markup that RichText reads; the description follows the
         // intro label.
         StringBuilder builder = new StringBuilder(String.valueOf("#color16=00ff00#"));
         builder.append("成就介绍:").append("|-|").append("#color16=00ff00#").append(achievement.description);
         intro.setText(builder.toString());
         TextPanel rewardTitle = new TextPanel(16, "成就完成奖励:");
         rewardTitle.textColor = 16760064;
         RichText rewardText = new RichText(19, 17);
         String rewards;
         short itemType;
         // Each of the three reward slots uses id 0 to mean none. A set slot appends an icon tag
         // built from propData[id][0]. Then, for stats 7 and 5 in that order, a nonzero value on
         // an item whose type propData[id][7] is 2 appends a coloured "+value". For example, stat
         // 7 equal to 50 on a type-2 item adds "#color16=ffbd00#+50".
         if(achievement.rewardItemA != 0) {
            builder = new StringBuilder(String.valueOf(""));
            builder.append("#2,2,").append(TextTable.propData[achievement.rewardItemA][0]).append("#");
            rewards = builder.toString();
            if(TextTable.propStats[achievement.rewardItemA][7] != 0) {
               itemType = TextTable.propData[achievement.rewardItemA][7];
               if(itemType == 2) {
                  builder = new StringBuilder(String.valueOf(rewards));
                  builder.append("#color16=ffbd00#").append("+").append(TextTable.propStats[achievement.rewardItemA][7]);
                  rewards = builder.toString();
               }
            }

            if(TextTable.propStats[achievement.rewardItemA][5] != 0) {
               itemType = TextTable.propData[achievement.rewardItemA][7];
               if(itemType == 2) {
                  builder = new StringBuilder(String.valueOf(rewards));
                  builder.append("#color16=ffbd00#").append("+").append(TextTable.propStats[achievement.rewardItemA][5]);
                  rewards = builder.toString();
               }
            }
         } else {
            // With slot A empty, slots B and C append onto an empty string, and all three empty
            // leave the reward text empty.
            rewards = "";
         }

         if(achievement.rewardItemB != 0) {
            builder = new StringBuilder(String.valueOf(rewards));
            builder.append("#2,2,").append(TextTable.propData[achievement.rewardItemB][0]).append("#");
            rewards = builder.toString();
            if(TextTable.propStats[achievement.rewardItemB][7] != 0) {
               itemType = TextTable.propData[achievement.rewardItemB][7];
               if(itemType == 2) {
                  builder = new StringBuilder(String.valueOf(rewards));
                  builder.append("#color16=ffbd00#").append("+").append(TextTable.propStats[achievement.rewardItemB][7]);
                  rewards = builder.toString();
               }
            }

            if(TextTable.propStats[achievement.rewardItemB][5] != 0) {
               itemType = TextTable.propData[achievement.rewardItemB][7];
               if(itemType == 2) {
                  builder = new StringBuilder(String.valueOf(rewards));
                  builder.append("#color16=ffbd00#").append("+").append(TextTable.propStats[achievement.rewardItemB][5]);
                  rewards = builder.toString();
               }
            }
         }

         if(achievement.rewardItemC != 0) {
            builder = new StringBuilder(String.valueOf(rewards));
            builder.append("#2,2,").append(TextTable.propData[achievement.rewardItemC][0]).append("#");
            rewards = builder.toString();
            if(TextTable.propStats[achievement.rewardItemC][7] != 0) {
               itemType = TextTable.propData[achievement.rewardItemC][7];
               if(itemType == 2) {
                  builder = new StringBuilder(String.valueOf(rewards));
                  builder.append("#color16=ffbd00#").append("+").append(TextTable.propStats[achievement.rewardItemC][7]);
                  rewards = builder.toString();
               }
            }

            if(TextTable.propStats[achievement.rewardItemC][5] != 0) {
               itemType = TextTable.propData[achievement.rewardItemC][7];
               if(itemType == 2) {
                  builder = new StringBuilder(String.valueOf(rewards));
                  builder.append("#color16=ffbd00#").append("+").append(TextTable.propStats[achievement.rewardItemC][5]);
                  rewards = builder.toString();
               }
            }
         }

         rewardText.setText(rewards);
         entry.panel.addChild(background);
         entry.panel.addChild(frame);
         entry.panel.addChild(intro);
         entry.panel.addChild(rewardTitle);
         entry.panel.addChild(rewardText);
         // The list is shifted by the new panel's height so the rows below it move to make room.
         this.list.scrollBy(entry.panel.bounds.getHeight());
      } else {
         if(playSound) {
            SoundManager.getInstance().play(SoundManager.buttonSoundId);
         }

         this.list.scrollBy(-entry.panel.bounds.getHeight());
         entry.panel = null;
      }

   }

   @Override
   public final void paint(PaintCanvas canvas) {
      // Drawing order sets the layering: title bar, spinner, scene, close button, and last the
      // countdown image over everything.
      this.titleBar.draw(canvas);
      this.spinner.draw(canvas);
      this.scene.draw(canvas);
      this.closeButton.draw(canvas);
      if(GameScreen.instance.showCountdown) {
         canvas.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
      }

   }

   @Override
   public final void update() {
      // The spinner only starts rotating after its slide animation has finished, moving one degree
      // per update.
      if(this.spinner.isDone()) {
         ++this.angle;
         this.spinner.setRotation(this.angle % 360, this.centerX, this.centerY);
      }

      Rect2 target;
      // For each of the scene, spinner and close button, the current bounds are copied into
      // target. The widget is then placed off-screen (the scene at minus its width, the spinner at
      // x 800, the close button above the top by its own height) and animated toward the copied
      // bounds. Clearing pendingKey makes this run once per request.
      if(this.pendingKey) {
         target = new Rect2(0, 0, 0, 0);
         target.set(this.scene.bounds);
         this.scene.bounds.setBounds(-this.scene.bounds.getWidth(), this.scene.bounds.getY(), this.scene.bounds.getWidth(), this.scene.bounds.getHeight());
         this.scene.animateTo(target, (byte)6);
         target.set(this.spinner.bounds);
         this.spinner.bounds.setBounds(800, this.spinner.bounds.getY(), this.spinner.bounds.getWidth(), this.spinner.bounds.getHeight());
         this.spinner.animateTo(target, (byte)6);
         this.spinner.setRotation(0, this.centerX, this.centerY);
         target.set(this.closeButton.bounds);
         this.closeButton.bounds.setBounds(this.closeButton.bounds.getX(), -this.closeButton.bounds.getHeight(), this.closeButton.bounds.getWidth(), this.closeButton.bounds.getHeight());
         this.closeButton.animateTo(target, (byte)6);
         this.finished = true;
         this.pendingKey = false;
      }

      // Only the scene panel's animation is waited on before the switch to the hub.
      if(this.finished && this.scene.isDone()) {
         GameScreen.selectIndex(GameScreen.SCENE_HUB);
      }

   }

   @Override
   public final void release() {
   }

   @Override
   public final void init() {
      this.items = new Vector();
      this.titleBar = new AnimatedSprite(19, 1);
      this.header = new AnimatedSprite(19, 4);
      this.list = new ScrollList(19, 2);
      // Scrolling is locked before any entry is added.
      this.list.lockScroll();
      // Frames 6 and 5 give the first and second row positions. Their y difference is the row
      // spacing: with y values 100 and 160, row 2 sits at 100 + 60 × 2 = 220.
      Rect2 firstRow = new Rect2(Atlas.getFrameRect(19, 6));
      Rect2 secondRow = new Rect2(Atlas.getFrameRect(19, 5));
      new Rect2(Atlas.getFrameRect(19, 11));
      new Rect2(Atlas.getFrameRect(19, 12));
      new Rect2(Atlas.getFrameRect(19, 13));
      this.scrollbar = new ProgressBar2(19, 10, "scrollbar");
      this.footer = new AnimatedSprite(19, 21);
      // Links the scrollbar to the list; init later also adds it to the scene as a separate child.
      this.list.setScrollBar(this.scrollbar);

      for(int index = 0; index < AchievementManager.achievements.size(); ++index) {
         Achievement achievement = (Achievement)AchievementManager.achievements.get(index);
         PagedPanel row = new PagedPanel(firstRow.getX(), firstRow.getY(), firstRow.getWidth(), firstRow.getHeight(), 1);
         row.setTag(achievement);
         RoundedSprite rowBackground = new RoundedSprite(19, 8, -1726480127);
         AnimatedSprite icon = new AnimatedSprite(19, 6);
         AnimatedSprite medal = new AnimatedSprite(19, 11);
         medal.setFrame2(1);
         // Bonuses 10, 20 and 30 pick loop modes 0, 1 and 2; any other bonus keeps the medal's
         // default loop mode.
         switch(achievement.bonus) {
         case 10:
            medal.setLoopMode(0);
            break;
         case 20:
            medal.setLoopMode(1);
            break;
         case 30:
            medal.setLoopMode(2);
         }

         TextPanel nameText = new TextPanel(12, "");
         nameText.setText(achievement.name);
         nameText.textColor = 16760064;
         ProgressBar progress = new ProgressBar(19, 13, 0, 16760064);
         progress.cornerRadius = 5;
         RoundedSprite progressFrame = new RoundedSprite(19, 13, -1426080512);
         // Enlarges the frame by 3 pixels on every side, which adds 6 to both width and height, so
         // it surrounds the bar.
         progressFrame.bounds.setBounds(progressFrame.bounds.getX() - 3, progressFrame.bounds.getY() - 3, progressFrame.bounds.getWidth() + 6, progressFrame.bounds.getHeight() + 6);
         progressFrame.setCorners(5, 5);
         progressFrame.shape = 1;
         progressFrame.alpha = 3;
         int shown;
         // With a positive goal, a completed achievement shows a full 1/1 bar. Otherwise the
         // stored counter is clamped to the goal, so a counter of 12 against a goal of 10 shows
         // 10/10. With no positive goal, the bar is a plain 0 or 1 out of 1, depending on
         // completion.
         if(achievement.goal > 0) {
            if(achievement.completed) {
               progress.setMax(1);
               progress.setValue(1);
            } else {
               int current = ((Integer)AchievementManager.counters.get(achievement.id)).intValue();
               shown = current;
               if(current > achievement.goal) {
                  shown = achievement.goal;
               }

               progress.setValue(shown);
               progress.setMax(achievement.goal);
            }
         } else {
            progress.setMax(1);
            if(achievement.completed) {
               progress.setValue(1);
            } else {
               progress.setValue(0);
            }
         }

         progress.smoothing = 0.2F;
         row.addChild(rowBackground);
         row.addChild(icon);
         row.addChild(medal);
         row.addChild(nameText);
         row.addChild(progressFrame);
         row.addChild(progress);
         Button2 claimButton = new Button2(19, 22);
         claimButton.setTag(achievement);
         claimButton.pressSoundId = SoundManager.buttonSoundId;
         // Only completed achievements get the done mark.
         if(achievement.completed) {
            AnimatedSprite doneMark = new AnimatedSprite(19, 20);
            row.addChild(doneMark);
         }

         // Rows stack at the row spacing computed above, and the claim button is shifted by the
         // same amount so it lines up with its row.
         row.moveTo(firstRow.getX(), firstRow.getY() + (secondRow.getY() - firstRow.getY()) * index);
         this.list.addEntry(row);
         claimButton.bounds.setPosition(claimButton.bounds.getX(), claimButton.bounds.getY() + (secondRow.getY() - firstRow.getY()) * index);
         // The claim button becomes its own list entry right after its row, but only while the
         // achievement is triggered or completed and still unclaimed.
         if((achievement.triggered || achievement.completed) && !achievement.claimed) {
            this.list.addEntry(claimButton);
         }
      }

      // Every tagged kind-8 entry, which includes the rows tagged above, starts with its detail
      // panel open and no sound played.
      for(int index = 0; index < this.list.entries.size(); ++index) {
         ListEntry entry = (ListEntry)this.list.entries.get(index);
         if(entry.view.getKind() == 8 && entry.view.getTag() != null) {
            this.toggleDetail(entry, false);
         }
      }

      // The scene takes the header's bounds, and children are added after the list and scrollbar
      // are fully built.
      this.scene = new PagedPanel(this.header.bounds);
      this.scene.addChild(this.header);
      this.scene.addChild(this.list);
      this.scene.addChild(this.footer);
      this.scene.addChild(this.scrollbar);
      AnimatedSprite panelTitle = new AnimatedSprite(19, 18);
      RoundedSprite panelBackground = new RoundedSprite(19, 19, -1726480127);
      this.scene.addChild(panelBackground);
      this.scene.addChild(panelTitle);
      // The scene, spinner and close button each start a type-6 animation toward an off-screen
      // spot: left by the scene's width, x 800, and above the top.
      this.scene.animateTo(-this.scene.bounds.getWidth(), this.scene.bounds.getY(), this.scene.bounds.getWidth(), this.scene.bounds.getHeight(), (byte)6);
      this.spinner = new AnimatedSprite(19, 3);
      this.centerX = this.spinner.bounds.getAnchorPosition(3)[0];
      this.centerY = this.spinner.bounds.getAnchorPosition(3)[1];
      this.spinner.slideTo(800, this.spinner.bounds.getY(), (byte)6);
      this.closeButton = new Button2(15, 15);
      this.closeButton.pressSoundId = SoundManager.buttonSoundId;
      this.closeButton.slideTo(this.closeButton.bounds.getX(), -this.closeButton.bounds.getHeight(), (byte)6);
   }
}
