/*
 * Moves and draws one battle effect per frame, driven from renderFrame. Kinds 0 and 2 test their
 * animation's hit box against every listed actor and apply a Skill to each one they overlap. Kinds
 * 1, 3, 4 and 5 fly an Item. It moves by velocity, with an optional vertical bounce, until
 * beginPath picks a target rectangle and samples a random curve toward it. It then walks that
 * curve until it leaves the 800x480 screen or enters the rectangle, and at that point the item is
 * credited once. isReady tells the owner when either kind has finished, and the static rectA/rectB
 * buffers are scratch space shared by every instance.
 */
package app.battle;

import android.graphics.Path;
import android.graphics.PathMeasure;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;

import com.valvotia.graphics.MapChunk;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Rect2;

import wp.display.PaintCanvas;

public final class PathMover {
    /**
     * Scratch boxes shared by all instances and overwritten on each overlap test, so their
     * contents are only meaningful inside a single renderFrame call.
     */
    public static short[] rectA = new short[4];
    public static short[] rectB = new short[4];
    public com.valvotia.ui.Sprite soundPlayer;
    public Animation2 renderer;
    public int posX;
    public int posY;
    public float velX;
    public float velY;
    public float accelX;
    public float accelY;
    public float bounceOffset = 0.0F;
    public float bounceSpeed = 0.0F;
    /**
     * Selects the behaviour in renderFrame, isReady and beginPath; target is cast to Skill for
     * kinds 0 and 2 and to Item for kinds 1, 3, 4 and 5.
     */
    public byte kind;
    public Object target;
    public boolean bouncing = false;
    public int pending = 0;
    public byte state;
    /**
     * Values of -1 or 0 mean no countdown; a positive value drops by one on each moving frame, and
     * beginPath runs when it hits 0.
     */
    public int waitFrames = -1;
    public int pathIndex = 0;
    public int pathStep = 1;
    public Rect2 endRect;
    public int[] pathXs;
    public int[] pathYs;
    public static byte STATE_START = 0;
    public static byte STATE_RUN = 1;
    public static byte STATE_END = 2;
    public float bounceAccel = 0.0F;
    public float bounceDecay = 0.0F;
    int frames = 0;

    public PathMover() {
        state = STATE_START;
    }

    /**
     * Positive strengths are multiplied by 8 before the 0.8 factor, while zero and negative
     * strengths are only scaled by 0.8; strength 2 gives bounceSpeed 16 * 0.8 = 12.8, strength -10
     * gives -8.
     */
    public final void startBounce(int strength) {
        this.bouncing = true;
        strength = strength > 0 ? (int)((float)strength * 8.0F) : strength;
        this.bounceSpeed = (float)strength * 0.8F;
        this.bounceAccel = 0.0F;
        this.bounceDecay += 0.0F;
    }

    /**
     * Advances this effect by one frame according to kind, then draws it with the shared chunk set
     * swapped in.
     */
    public final void renderFrame(PaintCanvas canvas) {
        switch(this.kind) {
        case 0:
            if (this.renderer.isHitFrame()) {
                this.renderer.copyBox(2, rectA);
                Skill skill = (Skill)this.target;

                // Walks the actors as a linked list: firstActorIndex is the head, nextIndex[i] the
                // successor, and -1 ends the chain.
                for(int index = GameScreen.firstActorIndex; index != -1; index = GameScreen.nextIndex[index]) {
                    Sprite actor = GameScreen.actors[index];
                    if (actor.hasStateFlag(-2147483640) && actor.hasFlagBit(16) && actor.actionState != 11 && actor.actionState != 28) {
                        actor.readBox(1, rectB);
                        if (MathUtil.boxesOverlap(rectA, rectB)) {
                            actor.setStateFlags(48);
                            actor.applySkill(skill);
                            skill.attackTarget(actor);
                        }
                    }
                }
            }
            break;
        case 1:
        case 3:
        case 4:
        case 5:
            if (this.endRect != null) {
                ++this.frames;
            }

            // An item resting at (0,0) with zero velocity is neither moved nor tested for arrival.
            if (this.posX != 0 || this.posY != 0 || this.velX != 0.0F || this.velY != 0.0F) {
                if (this.waitFrames > 0) {
                    --this.waitFrames;
                    if (this.waitFrames == 0) {
                        this.beginPath();
                    }
                }

                if (!this.bouncing) {
                    if (this.endRect != null) {
                        // Follow the precomputed curve with a growing step.
                        this.posX = this.pathXs[this.pathIndex];
                        this.posY = this.pathYs[this.pathIndex];
                        // pathStep grows by 2 before being added, so from index 0 and step 1 the
                        // frames read indices 0, 3, 8, 15, 24, which is (n+1)^2-1, speeding up
                        // along the curve; clamping parks the item on the last sample.
                        this.pathIndex += this.pathStep += 2;
                        if (this.pathIndex >= this.pathXs.length - 1) {
                            this.pathIndex = this.pathXs.length - 1;
                        }
                    } else {
                        // Position is advanced before velocity, so a new acceleration first shows
                        // in position one frame later; from velX 2 and accelX 1 the x steps are 2,
                        // 3, 4.
                        this.posX = (int)((float)this.posX + this.velX);
                        this.posY = (int)((float)this.posY + this.velY);
                        this.velX += this.accelX;
                        this.velY += this.accelY;
                    }
                } else {
                    // While bouncing, the precomputed curve is ignored even if endRect is set, and
                    // plain velocity motion is used instead.
                    this.posX = (int)((float)this.posX + this.velX);
                    this.posY = (int)((float)this.posY + this.velY);
                    this.velX += this.accelX;
                    this.velY += this.accelY;
                }

                // Arrived when leaving the screen or reaching the target area.
                if (this.state == STATE_RUN && (this.posX < 0 || this.posY + (int)this.bounceOffset < 0 || this.posX > 800 || this.posY + (int)this.bounceOffset > 480 || this.endRect != null && this.endRect.contains(this.posX, this.posY + (int)this.bounceOffset))) {
                    // Runs at most once per item: state becomes STATE_END and endRect is cleared,
                    // so later frames fail the STATE_RUN test and nothing is credited twice.
                    SoundManager sound = SoundManager.getInstance();
                    sound.play(SoundManager.jewelSoundId);
                    this.state = STATE_END;
                    this.velX = 0.0F;
                    this.velY = 0.0F;
                    this.accelX = 0.0F;
                    this.accelY = 0.0F;
                    this.endRect = null;
                    Item item = (Item)this.target;
                    if (this.soundPlayer != null) {
                        this.soundPlayer.flash(3);
                    }

                    // Type 16 items only raise stock, and only if their group key is registered in
                    // PropManager; other items award stats only for kinds 1 and 3, so kinds 4 and
                    // 5 credit nothing here.
                    if (item.getType() == 16) {
                        if (PropManager.itemsByKey.containsKey(String.valueOf(item.getGroupKey()))) {
                            PropManager.incrementStock(item);
                        }
                    } else if (this.kind == 1 || this.kind == 3) {
                        // Each positive stat is applied through applyUpgrade, except stat 4, which
                        // goes to addBonus or hero.adjustHp when the item's TextTable row has
                        // 30000 or 30001 in column 1.
                        for(int stat = 0; stat < item.stats.length; ++stat) {
                            if (item.stats[stat] > 0) {
                                if (stat == 4 && TextTable.rows[item.getId()][1] == 30000) {
                                    GameScreen.instance.addBonus(stat, item.stats[stat]);
                                } else if (stat == 4 && TextTable.rows[item.getId()][1] == 30001) {
                                    GameScreen.instance.hero.adjustHp(item.stats[stat]);
                                } else {
                                    GameScreen.instance.applyUpgrade(stat, item.stats[stat]);
                                }
                            }
                        }
                    }
                }
            }

            if (this.bouncing) {
                // The offset is capped at 1.0 below, so a positive value means the previous frame
                // landed; a landing slower than 15 in either direction ends the bounce, and an
                // item still in STATE_START also loses its velocity.
                if (this.bounceOffset > 0.0F) {
                    if (this.bounceSpeed > -15.0F && this.bounceSpeed < 15.0F) {
                        this.accelX = 0.0F;
                        this.accelY = 0.0F;
                        this.bouncing = false;
                        this.bounceSpeed = 0.0F;
                        this.bounceOffset = 0.0F;
                        this.bounceAccel = 0.0F;
                        this.bounceDecay = 0.0F;
                        if (this.state == STATE_START) {
                            this.velX = 0.0F;
                            this.velY = 0.0F;
                        }
                    } else {
                        SoundManager sound = SoundManager.getInstance();
                        sound.play(SoundManager.symbolSoundId);
                        this.bounceOffset = 0.0F;
                        // Rebounds upward at one eighth of the landing speed, so landing at 40
                        // restarts at -5; an item still in STATE_START also keeps only a fifth of
                        // its ground velocity.
                        this.bounceSpeed = -this.bounceSpeed / 8.0F;
                        this.bounceAccel = 0.0F;
                        this.bounceDecay /= 3.0F;
                        if (this.state == STATE_START) {
                            this.velX /= 5.0F;
                            this.velY /= 5.0F;
                        }
                    }
                }

                this.bounceOffset += this.bounceSpeed;
                // Capping at 1.0 keeps the landing one pixel below the rest line and makes it
                // visible to the test above on the next frame.
                if (this.bounceOffset >= 1.0F) {
                    this.bounceOffset = 1.0F;
                }

                // Gravity itself grows each frame: from speed -8 and bounceAccel 0 the speed goes
                // -7.2, -5.6, -3.2, then 0.0, so the fall speeds up faster than linearly.
                this.bounceSpeed += 0.8F + this.bounceAccel;
                this.bounceAccel += 0.8F;
            }

            // The drawn y includes the bounce offset, which is why the arrival test also adds it.
            this.renderer.setPosition(this.posX, this.posY + (int)this.bounceOffset);
            break;
        case 2:
            // Kind 2 runs in two phases: while in action 16 or 17, touching an eligible actor
            // switches the animation to action 18; on that action's hit frame the skill is applied
            // to overlapping actors.
            if (this.renderer.actionId == 16 || this.renderer.actionId == 17) {
                this.renderer.copyBox(1, rectA);

                for(int index = GameScreen.firstActorIndex; index != -1; index = GameScreen.nextIndex[index]) {
                    Sprite actor = GameScreen.actors[index];
                    if (actor.hasStateFlag(-2147483640) && actor.hasFlagBit(16) && actor.actionState != 11 && actor.actionState != 19) {
                        actor.readBox(1, rectB);
                        if (MathUtil.boxesOverlap(rectA, rectB)) {
                            this.renderer.setAction(18);
                            this.renderer.setFlag(8);
                            this.renderer.clearFlag(4);
                        }
                    }
                }
            } else if (this.renderer.actionId == 18 && this.renderer.isHitFrame()) {
                this.renderer.copyBox(2, rectA);
                Skill skill = (Skill)this.target;

                for(int index = GameScreen.firstActorIndex; index != -1; index = GameScreen.nextIndex[index]) {
                    Sprite actor = GameScreen.actors[index];
                    if (actor.hasStateFlag(-2147483640) && actor.hasFlagBit(16) && actor.actionState != 11 && actor.actionState != 19 && actor.actionState != 28) {
                        actor.readBox(1, rectB);
                        if (MathUtil.boxesOverlap(rectA, rectB)) {
                            actor.setStateFlags(48);
                            actor.applySkill(skill);
                            skill.attackTarget(actor);
                        }
                    }
                }
            }
        }

        // Animation chunks are global, so Assets.chunks are installed only for this update and
        // draw, and the previous set is restored afterwards for other animations.
        MapChunk[] savedChunks = Animation.getChunks();
        Animation.setChunks(Assets.chunks);
        this.renderer.updateFrame();
        this.renderer.draw(canvas);
        Animation.setChunks(savedChunks);
    }

    /**
     * Kinds 0 and 2 are done when the renderer has both flag 8 and flag 4; item kinds are done
     * once they reach STATE_END; any other kind never reports ready.
     */
    public final boolean isReady() {
        boolean ready = true;
        switch(this.kind) {
        case 0:
        case 2:
            if (this.renderer.hasFlag(8) && this.renderer.hasFlag(4)) {
                return ready;
            }
            break;
        case 1:
        case 3:
        case 4:
        case 5:
            if (this.state == STATE_END) {
                return ready;
            }
        }

        return false;
    }

    /**
     * Only item kinds still in STATE_START get a path; any other call returns without changing
     * anything, so repeated calls are harmless.
     */
    public final void beginPath() {
        if ((this.kind != 1 && this.kind != 3 && this.kind != 4 && this.kind != 5) || this.state != STATE_START) {
            return;
        }

        this.state = STATE_RUN;
        Item item = (Item)this.target;
        // Ordinary items pick their destination rectangle from the first matching test on kind 5,
        // then stats 7, 4 with the TextTable code, and 9, and also pick which screen element
        // flashes on arrival.
        if (this.kind != 4 && item.getType() != 16) {
            if (this.kind == 5) {
                this.endRect = new Rect2(Atlas.getFrameRect(4, 10));
            } else if (item.stats[7] != 0) {
                if (GameScreen.instance.backdrop != null) {
                    this.soundPlayer = GameScreen.instance.backdrop;
                }

                this.endRect = new Rect2(Atlas.getFrameRect(3, 26));
            } else if (item.stats[4] != 0 && TextTable.rows[item.getId()][1] == 30001) {
                if (GameScreen.instance.leftPanel != null) {
                    this.soundPlayer = GameScreen.instance.leftPanel;
                }

                this.endRect = new Rect2(Atlas.getFrameRect(3, 11));
            } else if (item.stats[4] != 0 && TextTable.rows[item.getId()][1] == 30000) {
                if (GameScreen.instance.backdrop != null) {
                    this.soundPlayer = GameScreen.instance.backdrop;
                }

                this.endRect = new Rect2(Atlas.getFrameRect(3, 27));
            } else if (item.stats[9] != 0) {
                if (GameScreen.instance.backdrop != null) {
                    this.soundPlayer = GameScreen.instance.backdrop;
                }

                this.endRect = new Rect2(Atlas.getFrameRect(3, 25));
            } else {
                if (GameScreen.instance.leftPanel != null) {
                    this.soundPlayer = GameScreen.instance.leftPanel;
                }

                this.endRect = new Rect2(Atlas.getFrameRect(3, 11));
            }
        } else {
            // Kind 4 items and type 16 items only get a destination when their id is between 16
            // and 21.
            switch(item.getId()) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                if (GameScreen.instance.bossLayer != null) {
                    this.soundPlayer = GameScreen.instance.bossLayer;
                }

                this.endRect = new Rect2(Atlas.getFrameRect(3, 9));
            }
        }

        // Sample a randomly bent curve from the current position to the target point.
        int endX = this.endRect.getAnchorPosition(3)[0];
        int endY = this.endRect.getAnchorPosition(3)[1];
        Path path = new Path();
        // On an empty Path, setLastPoint sets the starting point, so the curve begins at the
        // current position.
        path.setLastPoint((float)this.posX, (float)this.posY);
        // The control point is the start shifted by randomInt(0, 400) minus 200 horizontally and
        // randomInt(0, 300) minus 150 vertically, which bends each flight differently.
        path.quadTo((float)this.posX + (float)MathUtil.randomInt(0, 400) - 200.0F, (float)this.posY + (float)MathUtil.randomInt(0, 300) - 150.0F, (float)endX, (float)endY);
        PathMeasure measure = new PathMeasure();
        measure.setPath(path, false);
        // One sample is taken per unit of arc length, truncated, so a 250-pixel curve gives 250
        // points at distances 0 to 249.
        int length = (int)measure.getLength();
        this.pathXs = new int[length];
        this.pathYs = new int[length];
        float[] position = new float[2];
        float[] tangent = new float[2];

        for(int distance = 0; distance < length; ++distance) {
            measure.getPosTan((float)distance, position, tangent);
            // Coordinates pass through a short cast before being stored as int, so values outside
            // the 16-bit range wrap.
            this.pathXs[distance] = (short)((int)position[0]);
            this.pathYs[distance] = (short)((int)position[1]);
        }

        this.pathIndex = 0;
    }
}
