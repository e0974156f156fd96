/*
 * Holds base sprite state and a per-frame animation protocol that subclasses wrap around their
 * drawing. updateAnim applies any color effect and shake, saves bounds into lastBounds, and moves
 * bounds and scale one step of an animateTo animation. The subclass then draws from the moved
 * bounds, and endDraw clears the color effect and puts the saved bounds and scale back. animateTo,
 * the slide methods and shake only set targets and counters, while all stepping happens in that
 * pair, so every updateAnim must be followed by endDraw on the same frame.
 */
package com.valvotia.ui;

import app.game.MathUtil;
import com.valvotia.animation.Animation2;
import com.valvotia.font.BitmapFont;
import wp.display.PaintCanvas;

public class Sprite
{
  public Animation2 texture;
  public Rect2 bounds;
  public Rect2 prevBounds;
  public Rect2 nextBounds;
  public Rect2 reservedBounds;
  /** Text shown with the sprite (a button's caption). */
  public String label;
  public int posX;
  public int posY;
  public int layoutMode;
  public Rect2 targetBounds;
  public Rect2 animBounds;
  public int counter;
  public byte state;
  public boolean looping;
  public boolean visible;
  public float scale;
  public int rotation;
  public int pivotX;
  public int pivotY;
  public int slot;
  public int slotBase;
  int group;
  public float[] colorMatrix;
  public int tintColor;
  public boolean enabled;
  public int lastX;
  public int lastY;
  public short reserved4;
  public short reserved5;
  public short reserved6;
  public short duration;
  /**
   * remaining counts frames left and is decremented in updateAnim; endDraw turns 0 into -1, which
   * isDone reads as idle.
   */
  public short remaining;
  public Rect2 lastBounds;
  public boolean reserved7;
  public float prevScale;
  public float targetScale;
  public boolean reserved8;
  public int colorTimer;
  public int reserved9;
  public int reserved10;
  public int reserved11;
  public int reserved12;
  public int reserved13;
  public int reserved14;
  public int pressSoundId;
  public int releaseSoundId;
  public int dragSoundId;
  BitmapFont font;
  public int fixedFrame;
  public int elementParam;
  public int elementId;
  int shakeTicks;
  int shakeX;
  int shakeY;
  Object tag;

  public Sprite()
  {
    this.layoutMode = 3;

    this.counter = 0;
    this.state = 0;
    this.looping = true;
    this.visible = true;
    this.scale = 1.0F;
    this.rotation = 0;
    this.pivotX = 0;
    this.pivotY = 0;
    this.group = 0;
    this.tintColor = -1;

    this.posX = 0;
    this.posY = 0;

    this.enabled = false;
    this.reserved4 = 0;
    this.reserved5 = 0;
    this.reserved6 = 0;
    this.duration = 0;
    // Starting at -1 means no animation is pending, so isDone is true for a fresh sprite and a
    // shake can start at once.
    this.remaining = -1;

    this.lastBounds = new Rect2(0, 0, 0, 0);
    this.reserved7 = false;
    this.prevScale = 1.0F;
    this.targetScale = 1.0F;
    this.colorTimer = 0;
    this.reserved8 = true;

    this.reserved9 = 0;
    this.reserved10 = 0;
    this.reserved11 = 0;
    this.reserved12 = 0;

    this.reserved13 = -1;
    this.reserved14 = 1;
    this.pressSoundId = -1;
    this.releaseSoundId = -1;
    this.dragSoundId = -1;

    this.shakeTicks = 0;

    this.bounds = new Rect2(0, 0, 0, 0);
    this.visible = true;
  }

  /**
   * Releases and drops the texture and nulls the three bounds. bounds is null afterward, so draw
   * and the slide methods need a new bounds before the sprite is reused.
   */
  public void release()
  {
    if (this.texture != null) {
      this.texture.release();
      this.texture = null;
    }
    if (this.bounds != null) {
      this.bounds = null;
    }
    if (this.prevBounds != null) {
      this.prevBounds = null;
    }
    if (this.nextBounds != null) {
      this.nextBounds = null;
    }
  }

  public final void setScale(float scale, float targetScale)
  {
    this.scale = scale;
    this.targetScale = targetScale;
  }

  public final void setRotation(int angle, int pivotX, int pivotY) {
    // Rotation changes are ignored while the sprite is hidden.
    if (!this.visible) {
      return;
    }

    this.rotation = angle;

    this.pivotX = pivotX;
    this.pivotY = pivotY;
  }

  public final void animateTo(int x, int y, int w, int h, int duration)
  {
    animateTo((short)x, (short)y, (short)w, (short)h, duration);
  }

  public final void animateTo(Rect2 target, int duration) {
    if (this.animBounds == null) {
      this.animBounds = new Rect2(0, 0, 0, 0);
    }
    // targetBounds is created on the first call and reused after that. bounds itself doesn't move
    // until updateAnim runs.
    if (this.targetBounds == null)
      this.targetBounds = new Rect2(target);
    else this.targetBounds.set(target);

    this.animBounds.set(this.targetBounds);

    // duration is cut to a short, so only 1..32767 gives a countdown. A duration of 0 leaves
    // remaining at 0; updateAnim skips it and endDraw turns it into -1.
    this.duration = (short)duration;
    this.remaining = this.duration;
  }

  public final void setTag(Object tag) {
    this.tag = tag;
  }

  public void draw(PaintCanvas g) {
  }

  public final void animateTo(short x, short y, short w, short h, int duration) {
    if (this.animBounds == null) {
      this.animBounds = new Rect2(0, 0, 0, 0);
    }
    if (this.targetBounds == null)
      this.targetBounds = new Rect2(x, y, w, h);
    else this.targetBounds.setBounds(x, y, w, h);

    this.animBounds.set(this.targetBounds);

    this.duration = (short)duration;
    this.remaining = this.duration;
  }

  public void setVisible(boolean b) {
    this.visible = b;
  }

  public boolean contains(int tx, int ty, byte mode) {
    return false;
  }

  public void setPalette(int tintColor)
  {
    this.tintColor = tintColor;
  }

  public final void slideToX(int x, int duration) {
    // Keeps the current y, width and height, so only x is animated. The int arguments are cast to
    // short, so values outside that range wrap.
    animateTo((short)x, this.bounds.getY(), (short)this.bounds.getWidth(), this.bounds.getHeight(), duration);
  }

  public final void slideTo(int x, int y, int duration)
  {
    animateTo((short)x, (short)y, (short)this.bounds.getWidth(), this.bounds.getHeight(), duration);
  }

  public final void setFont(BitmapFont font) {
    this.font = font;
  }

  public final void applyRotation(PaintCanvas g) {
    // Uses the same rotation % 360 test as restoreRotation so the two calls stay paired. Changing
    // rotation between them would unbalance the pair.
    if (this.rotation % 360 != 0)
      g.rotateCanvas(this.rotation, this.pivotX, this.pivotY);
  }

  public int getKind()
  {
    return 0;
  }

  public final void slideToY(int y, int duration) {
    animateTo(this.bounds.getX(), (short)y, (short)this.bounds.getWidth(), this.bounds.getHeight(), duration);
  }

  public final void shake(int duration, int rangeX, int rangeY) {
    // The shake only starts ticking while no animation runs; see updateAnim.
    this.shakeTicks = duration;
    this.shakeX = rangeX;
    this.shakeY = rangeY;
  }

  public final void restoreRotation(PaintCanvas g) {
    if (this.rotation % 360 != 0)
      g.resetMatrix();
  }

  // Applies the color effect, the shake and one step of the bounds/scale animation before drawing.
  public final void updateAnim(PaintCanvas g)
  {
    // The matrix is applied on every frame that colorTimer is positive. endDraw counts the timer
    // down and clears the filter, so flash(3) affects three draws.
    if (this.colorTimer > 0)
    {
      g.setColorMatrix(this.colorMatrix);
    }

    // When idle, each shake tick starts a 2-frame slide to bounds plus a random offset of
    // randomInt(0, 2*range) minus range. For example, shakeX 4 gives randomInt(0, 8) - 4. The
    // block below applies the slide in this same call.
    if ((this.shakeTicks > 0) && (isDone())) {
      this.shakeTicks -= 1;
      slideTo(this.bounds.getX() + MathUtil.randomInt(0, this.shakeX << 1) - this.shakeX, this.bounds.getY() + MathUtil.randomInt(0, this.shakeY << 1) - this.shakeY, 2);
    }

    if (this.remaining > 0) {
      // bounds is saved before it is moved. endDraw copies lastBounds back, so the move lasts only
      // for this frame's drawing.
      this.lastBounds.set(this.bounds);
      int dx = this.targetBounds.getX() - this.lastBounds.getX();
      int dy = this.targetBounds.getY() - this.lastBounds.getY();

      // Scale steps by the fraction remaining/duration, taken before the decrement. prevScale
      // keeps the old value so endDraw can restore it.
      if (this.scale != this.targetScale) {
        this.prevScale = this.scale;
        this.scale += (this.targetScale - this.scale) * this.remaining / this.duration;
      }

      this.remaining = (short)(this.remaining - 1);
      // Each branch sets bounds to lastBounds + delta * remaining/duration with the target's size,
      // using the decremented remaining. Example: x 0, target x 100, duration 10 draws at x 90,
      // 80, ... 0 on successive frames, and endDraw restores x 0 after each. The final else also
      // covers dx and dy both 0.
      if ((dx != 0) && (dy == 0)) {
        if (dx > 0) {
          int interpX = this.lastBounds.getX() + dx * this.remaining / this.duration;
          this.bounds.setBounds(interpX, this.targetBounds.getY(), this.targetBounds.getWidth(), this.targetBounds.getHeight());
          this.animBounds.set(this.bounds);
        } else {
          int interpX = this.lastBounds.getX() + dx * this.remaining / this.duration;
          this.bounds.setBounds(interpX, this.targetBounds.getY(), this.targetBounds.getWidth(), this.targetBounds.getHeight());
          this.animBounds.set(this.bounds);
        }
      } else if ((dx == 0) && (dy != 0)) {
        int interpY = this.lastBounds.getY() + dy * this.remaining / this.duration;
        this.bounds.setBounds(this.targetBounds.getX(), interpY, this.targetBounds.getWidth(), this.targetBounds.getHeight());
        this.animBounds.set(this.bounds);
      } else {
        int interpX = this.lastBounds.getX() + dx * this.remaining / this.duration;
        int interpY = this.lastBounds.getY() + dy * this.remaining / this.duration;
        this.bounds.setBounds(interpX, interpY, this.targetBounds.getWidth(), this.targetBounds.getHeight());
        this.animBounds.set(this.bounds);
      }
    }
  }

  public final void setRotationCentered(int rotation) {
    int[] anchorPos = this.bounds.getAnchorPosition(3);
    setRotation(rotation, anchorPos[0], anchorPos[1]);
  }

  // Clears the color effect and restores the bounds and scale saved by updateAnim.
  public final void endDraw(PaintCanvas g)
  {
    if (this.colorTimer > 0) {
      this.colorTimer -= 1;
      g.clearColorFilter();
    }

    // There is nothing to restore unless an animation has run; remaining -1 also covers sprites
    // that never animated.
    if ((this.remaining < 0) || (this.targetBounds == null)) return;

    // The last frame's 0 becomes -1 here, which isDone and the shake check read as finished.
    if (this.remaining == 0) {
      this.remaining = -1;
    }
    // Scale returns to the value saved in updateAnim unless that saved value already equals the
    // target.
    if (this.prevScale != this.targetScale)
      this.scale = this.prevScale;
    // Undoes this frame's move, so between frames bounds keeps its position from before the
    // animation.
    this.bounds.set(this.lastBounds);
  }

  public final void setGroup(int group) {
    this.group = group;
  }

  public final void flash(int duration)
  {
    // Starts from identity and doubles the first three diagonal entries, leaving entry 18 at 1.
    // colorTimer sets how many draws show the effect.
    resetColorMatrix();

    this.colorMatrix[0] = 2.0F;
    this.colorMatrix[6] = 2.0F;
    this.colorMatrix[12] = 2.0F;
    this.colorTimer = duration;
  }

  // Resets the 4x5 color matrix to identity.
  public void resetColorMatrix()
  {
    if (this.colorMatrix == null)
      this.colorMatrix = new float[20];
    // Allocates 20 floats on first use. In a row-major 4x5 layout the diagonal sits at row*6,
    // giving 0, 6, 12 and 18.
    for (int i = 0; i < this.colorMatrix.length; i++)
      if ((i == 0) || (i == 6) || (i == 12) || (i == 18))
        this.colorMatrix[i] = 1.0F;
      else
        this.colorMatrix[i] = 0.0F;
  }

  public final void setSlot(int slot)
  {
    // Ignored without a texture, or when slotBase or the current slot is negative. Otherwise the
    // new slot goes to setAction and the texture is reset.
    if (this.texture == null) return; if ((this.slotBase < 0) || (this.slot < 0)) return;
    this.slot = slot;
    this.texture.setAction(this.slot);
    this.texture.reset();
  }

  public final void clearCache()
  {
    this.lastX = -1;
    this.lastY = -1;
  }

  public final void setFrame(int frame) {
    // Uses the same guard as setSlot, but the frame goes to setSequence without a reset.
    if (this.texture == null) return; if ((this.slotBase < 0) || (this.slot < 0)) {
      return;
    }

    this.texture.setSequence(frame);
  }

  public final void resetAnim()
  {
    this.counter = 0;
    this.state = 0;
    this.looping = true;
  }

  public final Object getTag() {
    return this.tag;
  }

  public final int getGroup() {
    return this.group;
  }

  public final boolean isDone() {
    // Returns true only for -1. A remaining of 0 has finished stepping but isn't done until
    // endDraw runs.
    return this.remaining == -1;
  }
}
