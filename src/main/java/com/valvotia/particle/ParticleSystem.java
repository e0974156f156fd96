/*
 * Builds a particle emitter from the XML description particle/<name>.mrpx, then drives a fixed
 * pool of sprites with it. The constructor parses counts, random ranges, rectangles and images,
 * and sizes the pool. Each update() call either runs a spawning round, filling empty slots and
 * recycling hidden ones, or skips it by the createDelay countdown, and it moves every visible
 * particle. renderWithTouch() hides particles whose box meets unliveTouchRect, optionally shakes
 * the screen and can fade by remaining life. Loaded images are shared through the static
 * imageCache, and release() removes the entries this instance added.
 */
package com.valvotia.particle;

import app.game.GameScreen;
import app.game.MathUtil;

import com.valvotia.ui.Rect2;
import com.valvotia.xml.XmlLoader;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class ParticleSystem
{  
	public int priority;
	 
	/**
	 * Size of the particles pool, fixed in the constructor; live, hidden and empty slots all count
	 * toward it.
	 */
	public int maxCount;
	/**
	 * Cap on spawning rounds counted in createdTimes; zero or less means no cap.
	 */
	public int maxCreateTimes;
	/**
	 * Spawn period in update() calls: with 3, rounds happen on calls 1, 4, 7 and so on, because a
	 * round resets createDelay to this value and the same call then decrements it.
	 */
	public int createBySquare;
	/**
	 * Most particles created or recycled in one spawning round.
	 */
	public int createPerSquare;
	/**
	 * Base life given to every new or recycled particle, before the random extra from rollLife().
	 */
	public int liveTime;
	 
	public Rect2 createRect;
	public Rect2 bounds;
	/**
	 * A particle whose centred box meets this rectangle is hidden by renderWithTouch(); null turns
	 * the test off.
	 */
	public Rect2 unliveTouchRect;
	 

	public boolean fadeAlpha;
		 
	/**
	 * Added to y, as wind is to x, of each visible particle on every update() call.
	 */
	public int gravity;
	public int wind;

	public int speedMinX;
	public int speedMaxX;
	public int speedMinY;
	public int speedMaxY;	 
	public int speedX;
	public int speedY;

	public int accelMinX;
	public int accelMaxX;
	public int accelMinY;
	public int accelMaxY;	 
	public int accelX;
	public int accelY;
	 
	public ParticleImageSet imageSet;
	
	public int createDelay;
	public int createdTimes;
	 
	public Sprite[] particles;

	public int frameCounter;
	public int lifeMin;
	public int lifeMax;
	public int currentLife; 
	/**
	 * When nonzero, new and recycled particles start at scale 1 and grow by this much each
	 * update().
	 */
	public float scaleStep;
	public float fadeStep;
	 
	/**
	 * Static and keyed by file name, so systems that name the same file reuse one loaded image.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Holds only names this instance loaded itself; slots for names already in the cache stay
	 * null, so release() removes only those entries.
	 */
	public String[] imageNames;
	public int bakInfo;
	boolean ownsImages;
	/**
	 * Checked by renderWithTouch() only; render() draws regardless.
	 */
	boolean visible;
	int effectType;
	int effectArg1;
	int effectArg2;
	/**
	 * The top-level attributes read below must all parse as integers, or parseInt throws and
	 * construction fails. Child elements are optional; when absent, speeds, accelerations and
	 * lives stay 0 and the rectangles stay null.
	 */
	public ParticleSystem(String name)
	{
		this.createDelay = 0;
		this.createdTimes = 0;
		this.frameCounter = 0;
		this.fadeAlpha = false;
		this.lifeMin = 0;
		this.lifeMax = 0;
		this.currentLife = 0;
		this.scaleStep = 0;
		this.fadeStep = 0;
		this.ownsImages = true;
		this.visible = true;
		this.effectType = 0;
		this.effectArg1 = 0;
		this.effectArg2 = 0;
		this.priority = 0;
		fadeAlpha = false;
		 
		speedMinX= 0;
		speedMaxX= 0;
		speedMinY= 0;
		speedMaxY= 0;	 

		accelMinX= 0;
		accelMaxX= 0;
		accelMinY= 0;
		accelMaxY= 0;	
		
		touchRect = null;
		int i = 0;
	 
		bakInfo = 0;
		Element elem = XmlLoader.parseXml("particle/"+name+ ".mrpx");
					
		String type;
	
		String str = null;
		
		// 最简单属性
		type= elem.getAttribute("ParticleType")	;		
		str = elem.getAttribute("ParticleMaxCount");
		maxCount= Integer.parseInt(str);
					
	 
		str = elem.getAttribute("ParticleCreateBySq");
		createBySquare= Integer.parseInt(str);
					
	 
		str = elem.getAttribute("ParticleCreateCountByOneSq");
		createPerSquare= Integer.parseInt(str);
					
		str = elem.getAttribute("ParticleCreateTimes");
		maxCreateTimes= Integer.parseInt(str);
								
			
		str = elem.getAttribute("ParticleLiveTime");
		liveTime= Integer.parseInt(str);			
		 
		
		 
		str = elem.getAttribute("Gravity");
		gravity= Integer.parseInt(str);
					
		 
		str = elem.getAttribute("Wind");
		wind= Integer.parseInt(str);
				
		 str = elem.getAttribute("BakInfo");
		 bakInfo = Integer.parseInt(str);
		
		
		
	
		 	
		 // 图片集
		 Element images_elem = null;
		 NodeList list = null;
		 list = elem.getElementsByTagName("Images");
		 // Without an Images element imageSet stays null, and update() then never creates
		 // particles.
		 if(list != null && list.getLength() > 0)
		 {
			 images_elem = (Element)list.item(0);			
			 
			 String[] strarr;
			 strarr = MathUtil.split(images_elem.getAttribute("FileNames"), ",");
			 // 图片
			 RenderTarget[] bgtarr = new RenderTarget[strarr.length]; 
			 imageNames = new String[strarr.length];
			 for(i = 0; i < strarr.length; i++)
			 {
				 if(imageCache.containsKey(strarr[i]))
					 bgtarr[i] = (RenderTarget)imageCache.get(strarr[i]);
			 
				 else
				 {
					bgtarr[i] = MathUtil.loadImage(strarr[i]);		
					imageCache.put(strarr[i], bgtarr[i]);
					imageNames[i] = strarr[i] ;
				 }			
			 } 		
			 strarr = MathUtil.split(images_elem.getAttribute("ChangeSq"), ",");
			 int[] intarr = new int[strarr.length];
			 for(i = 0; i < intarr.length; i++)
			 {
				 intarr[i] = Integer.parseInt(strarr[i]);
			 }
			 // A list of at most one number is passed on as null.
			 if(intarr.length <= 1)
				 intarr = null;
			

			 
			 // ParticleType "Image" selects random frames (type 2); any other value selects the
			 // frame sequence (type 1).
			 if(type.equals("Image"))
			 {	 
				 imageSet= new ParticleImageSet(bgtarr);
			 }
			 else
			 {
				 imageSet = new ParticleImageSet(bgtarr, intarr);
			 }
		 }
		 	 
		 
		 // 创建范围
		 list = elem.getElementsByTagName("PCreateRect");
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);		
			 String[] sarr = null;
			 sarr = MathUtil.split(el.getAttribute("Rect"), ",");
			 // Missing trailing values stay 0, and more than four entries run past i4 and throw;
			 // the same fixed-size parsing is used for the elements below.
			 int[] i4 = new int[4];
			 for(i = 0; i < sarr.length; i++)
			 {
				 i4[i] = Integer.parseInt(sarr[i]);
			 }
			 createRect = new Rect2(i4[0], i4[1], i4[2], i4[3]);
		 }
		 	
		 
		 // 加速度
		 list = elem.getElementsByTagName("PSystemRandomASpeed");
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);		
			 String[] sarr = null;
			 sarr = MathUtil.split(el.getAttribute("ASpeed"), ",");
			 int[] i4 = new int[4];
			 for(i = 0; i < sarr.length; i++)
			 {
				 i4[i] = Integer.parseInt(sarr[i]);
			 }
			 accelMinX= i4[0];
			 accelMaxX= i4[1];
			 accelMinY= i4[2];
			 accelMaxY= i4[3];
		 }
		 		 
		 
		 
		 // 生命时间
		 list = elem.getElementsByTagName("PSystemRandomLifeTime");
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);				
			 String[] sarr = null;
			 sarr = MathUtil.split(el.getAttribute("LifeTime"), ",");
			 int[] i4 = new int[2];
			 for(i = 0; i < sarr.length; i++)
			 {
				 i4[i] = Integer.parseInt(sarr[i]);
			 }
			 lifeMin= i4[0];
			 lifeMax= i4[1];
		 }
		 	
		 
		 
		 // 速度
		 list = elem.getElementsByTagName("PSystemRandomSpeed");
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);				
			 String[] sarr = null;
			 sarr = MathUtil.split(el.getAttribute("Speed"), ",");
			 int[] i4 = new int[4];
			 for(i = 0; i < sarr.length; i++)
			 {
				 i4[i] = Integer.parseInt(sarr[i]);
			 }
			 speedMinX= i4[0];
			 speedMaxX= i4[1];
			 speedMinY= i4[2];
			 speedMaxY= i4[3];
		 }
		 	

		 // 触碰到后不再显示的范围
		 list = elem.getElementsByTagName("PSystemParticleUnLiveTouchRect");
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);				
			 String[] sarr = null;
			 sarr = MathUtil.split(el.getAttribute("Rect"), ",");
			 int[] i4 = new int[4];
			 for(i = 0; i < sarr.length; i++)
			 {
				 i4[i] = Integer.parseInt(sarr[i]);
			 }
			 unliveTouchRect = new Rect2(i4[0], i4[1], i4[2], i4[3]);
		 }
		 	 
		 
		 // 粒子绘制方式		 
		 list = elem.getElementsByTagName("PParticleShowAnchor");
		 // imageSet must already exist here, so this element needs an Images element too; an
		 // Anchor other than HB or HV keeps the constructor's default.
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);				
			 String anchor = el.getAttribute("Anchor");
			 if(anchor.equals("HB"))
				 imageSet.anchor= 33; // HCENTER | BOTTOM
			 else if(anchor.equals("HV"))
				 imageSet.anchor= 3; // HCENTER | VCENTER
		 }
		 	
		 
		 
		 
		 // 自动透明
		 list = elem.getElementsByTagName("PSystemAutoAlpha");
		 if(list != null && list.getLength() > 0)
		 {	 
			 Element el = (Element)list.item(0);		
			// Only the exact value "1" turns fading on.
			if(el.getAttribute("Alpha").equals("1"))
			{
				fadeAlpha = true;
			}
			else
			{
				fadeAlpha = false;
			}
		 }
		 	
	
		 // particles is null on this path, so a new pool of maxCount empty slots is always made;
		 // update() fills the slots later.
		 int val = maxCount;
		 if(particles == null || maxCount != val && particles != null)
		 {
		    maxCount= val;
			particles = null;
			particles = new Sprite[maxCount];
		 }		
	}
	
	/**
	 * Extra life added to liveTime. For example, lifeMin 5 and lifeMax 9 give MathUtil.randomInt(0,
	 * 4) + 5. Both zero or both equal skip the random call.
	 */
	private void rollLife()
	{
		if(lifeMin== 0 && lifeMax== 0)
			currentLife= 0;
		else if(lifeMin== lifeMax)
			currentLife= lifeMin;
		else
			currentLife= MathUtil.randomInt(0, lifeMax- lifeMin) + lifeMin; 
	}
	
	/**
	 * Draws per-axis speeds into speedX and speedY by the same rule as rollLife(), and update()
	 * reads them right after. The axes are independent, so X may be fixed while Y is random.
	 */
	private void rollSpeed()
	{ 
		if(speedMinX== 0 && speedMaxX== 0)
			speedX = 0;
		else if(speedMinX == speedMaxX)
			speedX = speedMinX;
		else
			speedX = MathUtil.randomInt(0, speedMaxX- speedMinX) + speedMinX;
		 
		if(speedMinY == 0 && speedMaxY == 0)
			speedY = 0;
		else if(speedMinY == speedMaxY)
			speedY = speedMinY;
		else
			speedY = MathUtil.randomInt(0, speedMaxY - speedMinY) + speedMinY;	
	}

	/**
	 * Same rule as rollSpeed(), writing accelX and accelY.
	 */
	private void rollAccel()
	{ 	 
		if(accelMinX== 0 && accelMaxX== 0)
			accelX = 0;
		else if(accelMinX == accelMaxX)
			accelX = accelMinX;
		else
			accelX = MathUtil.randomInt(0, accelMaxX- accelMinX) + accelMinX;
		 
		if(accelMinY == 0 && accelMaxY == 0)
			accelY = 0;
		else if(accelMinY == accelMaxY)
			accelY = accelMinY;
		else
			accelY = MathUtil.randomInt(0, accelMaxY - accelMinY) + accelMinY;	
	}
	 
	/**
	 * Static, so shared by every system; rollCreatePosition() writes them and update() reads them
	 * straight after.
	 */
	public static int targetX, targetY;
	
	
	/**
	 * 每次新粒子产生时调用，将位置设置在矩型中的随机处
	 */
	private void rollCreatePosition()
	{			
		// With no PCreateRect, particles start at (-1, -1).
		if(createRect== null)
		{
			targetX= -1;
			targetY= -1;
		}
		else
		{
			if(createRect.getWidth() == 0 && createRect.getHeight() == 0)
			{
				targetX= createRect.getX();
				targetY= createRect.getY();
			}
			else if(createRect.getWidth() == 0)
			{
				targetX= createRect.getX();
				targetY= MathUtil.randomInt(createRect.getY(), createRect.getY() + createRect.getHeight());					
			}
			else if(createRect.getHeight() == 0)
			{
				targetY = createRect.getY();
				targetX= MathUtil.randomInt(createRect.getX(), createRect.getX() + createRect.getWidth());			
			} 
			else
			{
		 
				targetY= MathUtil.randomInt(createRect.getY(), createRect.getY() + createRect.getHeight());
				targetX= MathUtil.randomInt(createRect.getX(), createRect.getX() + createRect.getWidth());				
			}
		}
	 
	}
	
	/**
	 * A nonzero effectType makes renderWithTouch() call GameScreen.instance.shake with
	 * these three values whenever a particle touches unliveTouchRect.
	 */
	public final void setEffectDefaults()
	{
		effectType = 2;
		effectArg1 = 2;
		effectArg2 = 2;
	}
	
	/**
	 * Draws every non-null slot through drawWithCamera, including particles marked not visible,
	 * and applies neither the visible flag nor alpha fading.
	 */
	public final void render(PaintCanvas g)
	{
		if(this.particles == null) return;
		 	 
		for(int i = 0; i < this.particles.length; i++)
		{
			if(particles[i] != null)
			{
				particles[i].drawWithCamera(g);
			}
		}
	}
	
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	/**
	 * A particle hidden by the touch test is still drawn in this call and skipped from the next
	 * one on.
	 */
	public final void renderWithTouch(PaintCanvas g)
	{
		if(this.particles == null) return;
		if(!visible) return;
		 	
		for(int i = 0; i < this.particles.length; i++)
		{
			if(particles[i] != null && particles[i].visible)
			{
				if(unliveTouchRect != null)
				{
					if(touchRect == null)
					{
						// Created once and reused for every particle, so no rectangle is allocated
						// per test.
						touchRect = new Rect2(0, 0, 0, 0);					
					}
					// The box is centred on the particle position: width 10 at x 50 spans 45 to
					// 55.
					touchRect.setBounds(particles[i].x - (particles[i].getWidth() >> 1), 
										particles[i].y - (particles[i].getHeight() >> 1), 
										particles[i].getWidth(), particles[i].getHeight());
					if(touchRect.intersects(unliveTouchRect))
					{
						// Hidden particles are no longer moved by update() and become free for
						// recycling in a later spawning round.
						particles[i].visible = false;
						if(effectType != 0)
							GameScreen.instance.shake(effectType, effectArg1, effectArg2);
					}
				
				}
				 
				int color = 0;
				if(fadeAlpha)
				{
					// Fraction of life left, scaled to 0..255. For example, life 30 of 60
					// gives 127. initialDuration must be nonzero.
					int alpha= particles[i].life* 0xff/ particles[i].maxLife;
			
					// The previous colour is saved and restored after the draw; the alpha goes in
					// the top byte with zero RGB.
					color = g.getColor();
					g.setColor(alpha << 24);
					
					
				}

				
				particles[i].draw(g);	  
				 
				if(fadeAlpha)
				{
					g.setColor(color);
				}
				 
			}
		}
	}
	 
	public final boolean isVisible()
	{
		return visible;
	}
	
	/**
	 * Dropping the pool turns update() and both render methods into no-ops. Later systems that
	 * name a removed file load it again.
	 */
	public final void release()
	{
		particles = null;
		 
		createRect= null;
		bounds= null;
		 
		if(ownsImages && imageNames != null)
		{
			for(int i = 0; i < this.imageNames.length; i++)
			{
				if(imageNames[i] == null) continue;
				
				if(imageCache.containsKey(imageNames[i]))
				{
					imageCache.get(imageNames[i]);
					imageCache.remove(imageNames[i]);
					
				}
			} 
		}
	}
	
	/**
	 * Advances one frame. When createDelay is 0 and maxCreateTimes is not used up, this is a
	 * spawning round in which empty slots get a new sprite and hidden ones are recycled, up to
	 * createPerSquare in total. Visible particles are shifted by wind and gravity, then advanced
	 * by their own update(); hidden ones wait untouched for reuse.
	 */
	public final void update()
	{
		if(particles == null) return;
		 
		boolean flag = true;
		 
		if(createDelay == 0)
		{
			if(maxCreateTimes > 0)
			{
				if(createdTimes< maxCreateTimes)
					createdTimes++;
				else
					flag = false;
			}
			createDelay= createBySquare;
		}
		else
			flag = false;
			
		for(int hh = 0, i = 0; i < particles.length; i++)
		{
			 
			if(particles[i] == null)
			{
				// Outside a spawning round, or once hh reaches createPerSquare, empty slots stay
				// null.
				if(!flag || hh>= createPerSquare || imageSet == null)
					continue;
				 	 
				// 按图片集类型创建粒子：1 帧序列，2 随机帧，3 无图片
				Sprite sprite = null;
				switch(imageSet.type)
				{
					case 1:
						sprite = new FrameSprite(imageSet.images, imageSet.changeSequence);
						sprite.anchor = imageSet.anchor;
						break;
					case 2:
						sprite = new RandomFrameSprite(imageSet.images);
						sprite.anchor = imageSet.anchor;
						break;
					case 3:
						sprite = new EmptySprite();
						break;
					default:
						break;
				}
				particles[i] = sprite;
				rollCreatePosition();
					
				particles[i].setPosition(targetX, targetY);
					
				rollLife();
				particles[i].setLife(liveTime + currentLife);
				 
				rollSpeed();
				particles[i].setVelocity(speedX, speedY);
				 
				rollAccel();
				particles[i].setAcceleration(accelX, accelY);
					
				if(scaleStep != 0)
					particles[i].scale= 1f;
					
				hh++;
			}
			else if(!particles[i].visible)
			{
				if(!flag || hh >= createPerSquare || imageSet == null)
					continue;
					
				// A recycled sprite keeps its class and images and only gets a fresh position,
				// life, speed and acceleration.
				rollCreatePosition();
					
				particles[i].setPosition(targetX, targetY);
				 
				rollLife();
				particles[i].setLife(liveTime + currentLife);
					
				rollSpeed();
				particles[i].setVelocity(speedX, speedY);
					
				rollAccel();
				particles[i].setAcceleration(accelX, accelY);
					
				if(scaleStep != 0)
					particles[i].scale= 1f;
					
				hh++;
			}
			else
			{
				// Wind and gravity are constant per-frame shifts, added on top of the sprite's own
				// motion in update().
				particles[i].x += wind;
				particles[i].y += gravity;
				 
				if(scaleStep != 0)
					particles[i].scale+= scaleStep;
					
				particles[i].update();
			}
		} 
				
		// Runs after the reset above, so a spawning round leaves createDelay at createBySquare
		// minus one for the next call.
		createDelay--;
	}
	

	/**
	 * Allows another maxCreateTimes spawning rounds; the countdown and existing particles are left
	 * as they are.
	 */
	public final void reset()
	{
		createdTimes = 0;		
	}
	
	/**
	 * Scratch rectangle for renderWithTouch(), null until first needed.
	 */
	Rect2 touchRect = null;
	
}
