/*
 * Bundles the images for one particle system with an optional frame order, a draw anchor and a
 * type code that ParticleSystem.update() switches on to choose the sprite class.
 */
package com.valvotia.particle;

import wp.display.RenderTarget;

public final class ParticleImageSet
{
	public int anchor;
	// 1 帧序列，2 随机帧，3 无图片
	public byte type;
	
	public ParticleImageSet(RenderTarget[] images)
	{
		anchor= 3; // HCENTER | VCENTER
		this.type = -1;
		this.singleImage = null;
		this.images = null;
		this.changeSequence = null;
		
		setImageData(images, null);
		type = 2;
	}
	
	/**
	 * ParticleSystem passes null here when the ChangeSq list has at most one entry.
	 */
	public ParticleImageSet(RenderTarget[] images, int[] changeSequence)
	{
		anchor= 3; // HCENTER | VCENTER
		this.type = -1;
		singleImage = null;
		this.images = null;
		this.changeSequence = null;
		
		setImageData(images, changeSequence);
		type = 1;
	}
	 
	RenderTarget singleImage;
	RenderTarget[] images;
	int[] changeSequence;
	private void setImageData(RenderTarget[] images, int[] changeSequence)
	{
		this.images = images;
		this.changeSequence = changeSequence;
	}
}
