/*
 * Runs a screen of five lanes, borders and two gate buttons drawn over a HeroScreen. init builds
 * every element from atlas entries under 33, starts most of them animating toward a position with
 * one coordinate mirrored, and shows only the first lane. Each update reveals the next hidden
 * lane, with a move sound, while the lane before it has remaining equal to 1. A key or a left-gate
 * tap sets flipPending; the next update mirrors the animated elements' bounds, animates each back
 * to its prior rectangle, and once laneOne is done calls GameScreen.selectIndex. init must run
 * before the other callbacks, which read the fields it sets.
 */
package app.screen2;

import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextLabel;
import wp.display.PaintCanvas;

public final class GameScene implements Scene
{
	public AnimatedSprite leftBorder;
	public AnimatedSprite rightBorder;
	public AnimatedSprite topBorder;
	public AnimatedSprite floor;
	public AnimatedSprite ceiling;
	public AnimatedSprite leftWall;
	public AnimatedSprite rightWall;
	public AnimatedSprite backWall;
	public Button2 leftGate;
	public Button2 rightGate;
	public TextLabel counterOne;
	public TextLabel counterTwo;
	public TextLabel counterThree;
	public TextLabel counterFour;
	public TextLabel counterFive;
	/**
	 * Each lane is a PagedPanel holding one sprite and one counter label; only laneOne is visible
	 * after init, and update reveals the rest in order.
	 */
	public PagedPanel laneOne;
	public PagedPanel laneTwo;
	public PagedPanel laneThree;
	public PagedPanel laneFour;
	public PagedPanel laneFive;
	/**
	 * Holds the new HeroScreen only during init; loader keeps the reference used afterwards.
	 */
	Scene pendingLoader;
	HeroScreen loader;

	/**
	 * Set by the input handlers and cleared by the next update, so several presses between two
	 * updates start only one flip.
	 */
	boolean flipPending = false;
	/**
	 * Set when a flip starts and cleared once laneOne reports done, so selectIndex runs once per
	 * flip.
	 */
	boolean resetPending = false;

	@Override
	public final void onKey(int code, byte kind)
	{
		// Only this exact code and kind pair starts a flip; every other key is ignored.
		if(code == 32768 && kind == 6) flipPending = true;
	}

	@Override
	public final void onTouch(int x, int y, byte kind)
	{
		// contains is evaluated before the kind test, so it is called for every touch kind, not
		// only kind 1.
		if(leftGate.contains(x, y, kind) && kind == 1) flipPending = true;
		// A kind 1 touch on the right gate sends request 5 through GameScreen.payRequest instead
		// of starting a flip.
		if(rightGate.contains(x, y, kind) && kind == 1) GameScreen.payRequest.request((byte)5);
	}

	@Override
	public final void paint(PaintCanvas canvas)
	{
		// The hero screen is painted first so every element below draws over it.
		loader.paint(canvas);
		// Later draws sit on top, so the side borders overlap the top border and the gates are
		// drawn over the lanes.
		topBorder.draw(canvas);
		leftBorder.draw(canvas);
		rightBorder.draw(canvas);
		laneOne.draw(canvas);
		laneTwo.draw(canvas);
		laneThree.draw(canvas);
		laneFour.draw(canvas);
		laneFive.draw(canvas);
		leftGate.draw(canvas);
		rightGate.draw(canvas);
	}

	@Override
	public final void update()
	{
		// These checks chain the lanes: laneOne at remaining 1 shows laneTwo, and so on up to
		// laneFive, which has no successor and only plays the sound. The sound plays on every
		// update in which a count equals 1, not just once.
		if(laneOne.remaining == 1)
		{
			SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
			laneTwo.setVisible(true);
		}
		if(laneTwo.remaining == 1)
		{
			SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
			laneThree.setVisible(true);
		}
		if(laneThree.remaining == 1)
		{
			SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
			laneFour.setVisible(true);
		}
		if(laneFour.remaining == 1)
		{
			SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
			laneFive.setVisible(true);
		}
		if(laneFive.remaining == 1) SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
		if(flipPending)
		{
			// One rect is reused for every element. It must copy the current bounds before
			// setBounds overwrites them, because animateTo needs the pre-flip rectangle.
			Rect2 rect = new Rect2(0, 0, 0, 0);
			rect.set(leftBorder.bounds);
			// Borders and gates mirror their Y and lanes their X, as in init; a border at y = 40
			// jumps to y = -40, then animates back to 40 with the same argument (6 here, 3 for
			// lanes) that init used.
			leftBorder.bounds.setBounds(leftBorder.bounds.getX(), -leftBorder.bounds.getY(), leftBorder.bounds.getWidth(), leftBorder.bounds.getHeight());
			leftBorder.animateTo(rect, 6);
			rect.set(rightBorder.bounds);
			rightBorder.bounds.setBounds(rightBorder.bounds.getX(), -rightBorder.bounds.getY(), rightBorder.bounds.getWidth(), rightBorder.bounds.getHeight());
			rightBorder.animateTo(rect, 6);
			rect.set(laneOne.bounds);
			laneOne.bounds.setBounds(-laneOne.bounds.getX(), laneOne.bounds.getY(), laneOne.bounds.getWidth(), laneOne.bounds.getHeight());
			laneOne.animateTo(rect, 3);
			rect.set(laneTwo.bounds);
			laneTwo.bounds.setBounds(-laneTwo.bounds.getX(), laneTwo.bounds.getY(), laneTwo.bounds.getWidth(), laneTwo.bounds.getHeight());
			laneTwo.animateTo(rect, 3);
			rect.set(laneThree.bounds);
			laneThree.bounds.setBounds(-laneThree.bounds.getX(), laneThree.bounds.getY(), laneThree.bounds.getWidth(), laneThree.bounds.getHeight());
			laneThree.animateTo(rect, 3);
			rect.set(laneFour.bounds);
			laneFour.bounds.setBounds(-laneFour.bounds.getX(), laneFour.bounds.getY(), laneFour.bounds.getWidth(), laneFour.bounds.getHeight());
			laneFour.animateTo(rect, 3);
			rect.set(laneFive.bounds);
			laneFive.bounds.setBounds(-laneFive.bounds.getX(), laneFive.bounds.getY(), laneFive.bounds.getWidth(), laneFive.bounds.getHeight());
			laneFive.animateTo(rect, 3);
			rect.set(leftGate.bounds);
			leftGate.bounds.setBounds(leftGate.bounds.getX(), -leftGate.bounds.getY(), leftGate.bounds.getWidth(), leftGate.bounds.getHeight());
			leftGate.animateTo(rect, 6);
			rect.set(rightGate.bounds);
			// The right gate jumps to the fixed Y of 480 rather than a negated Y, matching its
			// init call.
			rightGate.bounds.setBounds(rightGate.bounds.getX(), 480, rightGate.bounds.getWidth(), rightGate.bounds.getHeight());
			rightGate.animateTo(rect, 6);
			// Clearing flipPending here keeps later updates from restarting the flip while it
			// runs.
			resetPending = true;
			flipPending = false;
		}
		// Only laneOne's animation is waited on; other elements may still be moving when
		// selectIndex is called.
		if(resetPending && laneOne.isDone())
		{
			GameScreen.selectIndex(111);
			resetPending = false;
		}
	}

	@Override
	public final void release()
	{
		topBorder.release();
		leftBorder.release();
		rightBorder.release();
		laneOne.release();
		laneTwo.release();
		laneThree.release();
		laneFour.release();
		laneFive.release();
		leftGate.release();
		rightGate.release();
		loader.release();
		// After this, paint and release would dereference a null loader, so the scene needs init
		// again before any reuse.
		loader = null;
	}

	@Override
	public final void init()
	{
		topBorder = new AnimatedSprite(33, 1);
		leftBorder = new AnimatedSprite(33, 2);
		// topBorder gets no animateTo call, unlike the side borders.
		leftBorder.animateTo(leftBorder.bounds.getX(), -leftBorder.bounds.getY(), leftBorder.bounds.getWidth(), leftBorder.bounds.getHeight(), 6);
		rightBorder = new AnimatedSprite(33, 5);
		rightBorder.animateTo(rightBorder.bounds.getX(), -rightBorder.bounds.getY(), rightBorder.bounds.getWidth(), rightBorder.bounds.getHeight(), 6);
		// The short from the atlas becomes decimal text, e.g. 250 gives "250"; the same index 12
		// is also passed to counterOne's constructor.
		short value = Atlas.lookup(33, 12);
		floor = new AnimatedSprite(33, 6);
		counterOne = new TextLabel(33, 12, GameScreen.instance.font, 0);
		counterOne.text = "" + (int)value;
		// laneTwo to laneFive repeat this pattern with the next sprite, label and atlas index.
		laneOne = new PagedPanel(floor.bounds);
		laneOne.addChild(floor);
		laneOne.addChild(counterOne);
		laneOne.animateTo(-laneOne.bounds.getX(), laneOne.bounds.getY(), laneOne.bounds.getWidth(), laneOne.bounds.getHeight(), 3);
		value = Atlas.lookup(33, 13);
		ceiling = new AnimatedSprite(33, 7);
		counterTwo = new TextLabel(33, 13, GameScreen.instance.font, 0);
		counterTwo.text = "" + (int)value;
		laneTwo = new PagedPanel(ceiling.bounds);
		laneTwo.addChild(ceiling);
		laneTwo.addChild(counterTwo);
		laneTwo.animateTo(-laneTwo.bounds.getX(), laneTwo.bounds.getY(), laneTwo.bounds.getWidth(), laneTwo.bounds.getHeight(), 3);
		// laneTwo to laneFive start hidden; update reveals each when the lane before it reaches
		// remaining 1.
		laneTwo.setVisible(false);
		value = Atlas.lookup(33, 14);
		leftWall = new AnimatedSprite(33, 8);
		counterThree = new TextLabel(33, 14, GameScreen.instance.font, 0);
		counterThree.text = "" + (int)value;
		laneThree = new PagedPanel(leftWall.bounds);
		laneThree.addChild(leftWall);
		laneThree.addChild(counterThree);
		laneThree.animateTo(-laneThree.bounds.getX(), laneThree.bounds.getY(), laneThree.bounds.getWidth(), laneThree.bounds.getHeight(), 3);
		laneThree.setVisible(false);
		value = Atlas.lookup(33, 15);
		rightWall = new AnimatedSprite(33, 9);
		counterFour = new TextLabel(33, 15, GameScreen.instance.font, 0);
		counterFour.text = "" + (int)value;
		laneFour = new PagedPanel(rightWall.bounds);
		laneFour.addChild(rightWall);
		laneFour.addChild(counterFour);
		laneFour.animateTo(-laneFour.bounds.getX(), laneFour.bounds.getY(), laneFour.bounds.getWidth(), laneFour.bounds.getHeight(), 3);
		laneFour.setVisible(false);
		value = Atlas.lookup(33, 16);
		backWall = new AnimatedSprite(33, 10);
		counterFive = new TextLabel(33, 16, GameScreen.instance.font, 0);
		counterFive.text = "" + (int)value;
		laneFive = new PagedPanel(backWall.bounds);
		laneFive.addChild(backWall);
		laneFive.addChild(counterFive);
		laneFive.animateTo(-laneFive.bounds.getX(), laneFive.bounds.getY(), laneFive.bounds.getWidth(), laneFive.bounds.getHeight(), 3);
		laneFive.setVisible(false);
		leftGate = new Button2(33, 3);
		leftGate.pressSoundId = SoundManager.buttonSoundId;
		// Both gates play the button sound when pressed and, like the side borders, animate with
		// argument 6.
		leftGate.animateTo(leftGate.bounds.getX(), -leftGate.bounds.getY(), leftGate.bounds.getWidth(), leftGate.bounds.getHeight(), 6);
		rightGate = new Button2(33, 11);
		rightGate.pressSoundId = SoundManager.buttonSoundId;
		rightGate.animateTo(rightGate.bounds.getX(), 480, rightGate.bounds.getWidth(), rightGate.bounds.getHeight(), 6);
		pendingLoader = new HeroScreen();
		// loader keeps the reference, so clearing pendingLoader afterwards leaves the hero
		// screen reachable.
		loader = (HeroScreen)pendingLoader;
		// The hero screen is initialised here because paint and release in this class call into it
		// through loader.
		loader.init();
		pendingLoader = null;
	}
}
