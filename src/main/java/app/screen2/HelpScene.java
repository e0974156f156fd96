/*
 * Shows a paged help screen whose text comes from a resource file split on "*" into one page per
 * section. init builds two panels: scrollGroup holds three sprite layers and the close button, and
 * contentGroup holds one background sprite and one RichText per section, each page placed 800
 * pixels to the right of the one before. update advances contentGroup, and once the close key or
 * button sets scrollRequested it saves each panel's bounds, moves the panel to y -480 and animates
 * it back to the saved bounds, then switches to the menu scene when scrollGroup reports done.
 * release resets the static page state and frees every page text.
 */
package app.screen2;

import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RichText;
import com.valvotia.ui.RoundedSprite;
import com.valvotia.ui.TextResource;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class HelpScene implements Scene {
	public static RenderTarget[] pageImages;
	/**
	 * Static, so it is shared by every HelpScene instance; release puts it back to -1 together
	 * with helpText and pageImages.
	 */
	public static int currentPage = -1;
	public static String helpText = null;
	public AnimatedSprite titleLayer;
	public AnimatedSprite bodyLayer;
	public AnimatedSprite footerLayer;
	public Button2 closeButton;
	public PagedPanel scrollGroup;
	PagedPanel contentGroup;
	RichText[] pageTexts;
	public RoundedSprite[] pageBackgrounds;
	String[] helpLines;
	/**
	 * scrollRequested is set by onKey or onTouch and consumed by the next update; scrollDone stays
	 * set afterwards so that update keeps waiting for scrollGroup to finish before changing scene.
	 */
	public boolean scrollDone = false;
	public boolean scrollRequested = false;

	@Override
	public final void onKey(int code, byte kind) {
		// Only key code 32768 with kind 6 reacts, and it only raises a flag; the animation itself
		// starts in update.
		if (code == 32768 && kind == 6) {
			this.scrollRequested = true;
		}
	}

	@Override
	public final void onTouch(int x, int y, byte kind) {
		if (this.contentGroup != null) {
			// contentGroup sees every touch, of any kind, before the close button is checked; its
			// return value is ignored.
			this.contentGroup.contains(x, y, kind);
		}
		// Only a touch of kind 1 inside the close button requests leaving.
		if (this.closeButton.contains(x, y, kind) && kind == 1) {
			this.scrollRequested = true;
		}
	}

	@Override
	public final void paint(PaintCanvas canvas) {
		GameMenu.paintBackground(canvas);
		this.contentGroup.draw(canvas);
		this.scrollGroup.draw(canvas);
		if (GameScreen.instance.showCountdown) {
			canvas.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
		}
	}

	@Override
	public final void update() {
		GameMenu.updateBackground();
		if (this.contentGroup != null) {
			this.contentGroup.update();
		}
		if (this.scrollRequested) {
			// rect holds each panel's current bounds as the target; the panel is then placed at y
			// -480 and animateTo is given the saved rect, so both panels start from the same
			// height.
			Rect2 rect = new Rect2(0, 0, 0, 0);
			rect.set(this.contentGroup.bounds);
			this.contentGroup.bounds.setBounds(this.contentGroup.bounds.getX(), -480, 800, 480);
			this.contentGroup.animateTo(rect, 6);
			rect.set(this.scrollGroup.bounds);
			this.scrollGroup.bounds.setBounds(0, -480, 800, 480);
			this.scrollGroup.animateTo(rect, 6);
			this.scrollDone = true;
			// Cleared so the animation starts once per request; a later key press would set it
			// again.
			this.scrollRequested = false;
		}
		// Only scrollGroup's completion is checked; contentGroup's animation is not awaited before
		// the menu scene is selected.
		if (this.scrollDone && this.scrollGroup.isDone()) {
			GameScreen.selectIndex(GameScreen.SCENE_MENU);
		}
	}

	@Override
	public final void release() {
		helpText = null;
		currentPage = -1;
		pageImages = null;
		// Needs init to have run, since pageTexts is read without a null check; entries are
		// released and nulled one by one.
		for (int i = 0; i < this.pageTexts.length; i++) {
			if (this.pageTexts[i] != null) {
				this.pageTexts[i].release();
				this.pageTexts[i] = null;
			}
		}
		this.pageTexts = null;
	}

	@Override
	public final void init() {
		this.closeButton = new Button2(15, 15);
		this.closeButton.pressSoundId = SoundManager.buttonSoundId;
		this.titleLayer = new AnimatedSprite(21, 1);
		this.bodyLayer = new AnimatedSprite(21, 2);
		this.footerLayer = new AnimatedSprite(21, 3);
		this.scrollGroup = new PagedPanel(0, 0, 800, 480, 1);
		this.scrollGroup.addChild(this.titleLayer);
		this.scrollGroup.addChild(this.bodyLayer);
		this.scrollGroup.addChild(this.footerLayer);
		this.scrollGroup.addChild(this.closeButton);
		this.scrollGroup.animateTo(0, -480, 800, 480, 6);
		new Rect2(Atlas.getFrameRect(21, 4));
		// Reads help_content.txt decoded as GBK and splits it on "*"; each element of the result
		// becomes one page.
		TextResource resource = new TextResource("help_content.txt", "GBK");
		this.helpLines = MathUtil.split(resource.content, "*");
		// Only the split pieces are needed from here on, so the resource's content reference is
		// dropped.
		resource.content = null;
		this.contentGroup = new PagedPanel(0, 0, 800, 480, this.helpLines.length);
		this.pageTexts = new RichText[this.helpLines.length];
		this.pageBackgrounds = new RoundedSprite[this.helpLines.length];

		// One page per help section, laid out side by side
		for (int i = 0; i < this.helpLines.length; i++) {
			this.pageBackgrounds[i] = new RoundedSprite(21, 4, -1726480128);
			this.pageTexts[i] = new RichText(21, 4);
			// Page i spans x from i*800 to i*800+800; for example page 2 starts at x 1600, and its
			// background keeps its own y and size but is shifted by the same 1600.
			this.pageTexts[i].bounds.setBounds(i * 800 + 0, 0, 800, 480);
			this.pageBackgrounds[i].bounds.setBounds(this.pageBackgrounds[i].bounds.getX() + i * 800,
					this.pageBackgrounds[i].bounds.getY(), this.pageBackgrounds[i].bounds.getWidth(),
					this.pageBackgrounds[i].bounds.getHeight());
			this.contentGroup.addChild(this.pageBackgrounds[i]);
			this.contentGroup.addChild(this.pageTexts[i]);
			this.pageTexts[i].setText(this.helpLines[i]);
		}

		// Moves the content panel to x 0, so page 0 is the first one shown; helpLines is dropped
		// once every page has received its text.
		this.contentGroup.moveTo(0, 0);
		this.contentGroup.animateTo(0, -480, 800, 480, 6);
		this.helpLines = null;
	}
}
