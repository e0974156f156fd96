/*
 * Base particle with an integer position moved by velocity, velocity changed by acceleration, and
 * a life counter. Its draw methods draw nothing; they only hide the sprite once life is zero or
 * less. Subclasses that draw call them first and count life down themselves.
 */
package com.valvotia.particle;

import wp.display.PaintCanvas;

public class Sprite {
   public int x;
   public int y;
   public int velocityX;
   public int velocityY;
   public int accelX;
   public int accelY;
   public int life;
   public int anchor = 3;
   public int maxLife = 0;
   public float scale = 1.0F;
   public boolean visible = true;

   /**
    * Position moves by the old velocity before acceleration is added: with velocityX 2 and accelX
    * 1, x grows by 2 and velocityX becomes 3.
    */
   public void update() {
      this.x += this.velocityX;
      this.velocityX += this.accelX;
      this.y += this.velocityY;
      this.velocityY += this.accelY;
   }

   /**
    * Life zero or below leaves visible as it was; only a positive life shows the sprite again.
    */
   public final void setLife(int life) {
      this.life = life;
      this.maxLife = life;
      if(this.life > 0) {
         this.visible = true;
      }

   }

   public final void setAcceleration(int accelX, int accelY) {
      this.accelX = accelX;
      this.accelY = accelY;
   }

   public void draw(PaintCanvas canvas) {
      if(this.life <= 0) {
         this.visible = false;
      }

   }

   public int getWidth() {
      return 0;
   }

   public final void setVelocity(int velocityX, int velocityY) {
      this.velocityX = velocityX;
      this.velocityY = velocityY;
   }

   public void drawWithCamera(PaintCanvas canvas) {
      if(this.life <= 0) {
         this.visible = false;
      }

   }

   public int getHeight() {
      return 0;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
