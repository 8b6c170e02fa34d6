/*
 * Keeps a fixed array of Particle objects used in three independent modes, each with its own
 * fields. update and render make falling particles that respawn at the top of a 176×208 area;
 * scatterAt, advance and drawParticles run a spark burst with life and fade; emit, tick and
 * drawAll run emitted particles in world coordinates with age, lifeTime and repeats. The
 * count-only constructor fills every slot, while the image constructors leave slots null, so emit
 * must fill each slot before tick or drawAll, which read every slot. One static Random serves all
 * instances.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem {
	//粒子系统
	public int velocityX;
	public int velocityY;
	public int finishedCount;
	public int repeatCount;
	//粒子
	Particle[] particles;
	
	public boolean finished;
	//0: 只用第一张图片, 1: 每个粒子使用自己的图片
	public byte imageMode = 0;
	public String tag;
	public static Random random = new Random();
	public Image[] images;
	public ParticleSystem(int particleCount) {
		particles = new Particle[particleCount];
		for (int i = 0; i < particleCount; i++) {
			particles[i] = new Particle();
		}
	}
	public ParticleSystem(Image image, int particleCount, int repeatCount) {
		images = new Image[1];
		images[0] = image;
		particles = new Particle[particleCount];
		this.repeatCount = repeatCount;
	}
	//更新粒子（从顶部落下，超出屏幕后重新生成）
	public void update(){
		int size=particles.length;
		for(int i=0;i<size;i++){
    	  if (!particles[i].active){
    		  // Respawn ranges: x 0..175, size 1..5, vx -3..-5 (drifting left), vy 5..12.
    		  particles[i].x=Math.abs(random.nextInt()%176);
    		  particles[i].size=1+Math.abs(random.nextInt()%5);
    		  particles[i].y=0;
    		  particles[i].vx=-(3+Math.abs(random.nextInt()%3));
    		  particles[i].vy=5+Math.abs(random.nextInt()%8);
    		  particles[i].active=true;
    	  }else{
    		  particles[i].x+=particles[i].vx;
    		  if (particles[i].x<0)
    			  particles[i].x=176;
    		  particles[i].y+=particles[i].vy;
    		  // A particle below y 208 is deactivated, so the next update respawns it at the top.
    		  if (particles[i].y>208)
    			  particles[i].active=false; 
    	  }
      }
	}
	//type 1 画圆点, type 2 画随机图片
	public void render(Graphics g,int type){
		 // One of two images is picked per call, so all particles in a frame share it; type 2
		 // reads GameCanvas.particleImages, not the images field.
		 int index=Math.abs(random.nextInt()%2);
		int size=particles.length;
		for(int i=0;i<size;i++){
			if (type==1){
			g.setColor(0xffffff);
			g.fillArc(particles[i].x,particles[i].y,particles[i].size,particles[i].size,0,359);
			}
			if (type==2){
			if (GameCanvas.particleImages[index]!=null)
				g.drawImage(GameCanvas.particleImages[index],particles[i].x,particles[i].y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	//在指定位置附近随机散布粒子
	public void scatterAt(final int x,final int y) {
		int size=particles.length;
		for (int i = 0; i < size; i++) {
	         particles[i]=new Particle();
	   	  // nextInt()%176 may be negative, so sparks spread -175..175 around x. Velocities are
	   	  // (-9..9)*200+1.
	   	  particles[i].sparkX = x + (random.nextInt()%176);
	   	  particles[i].sparkY = y + (random.nextInt()%208);

	   	  particles[i].sparkVx = (random.nextInt()%10) * 200 + 1;
	   	  particles[i].sparkVy = (random.nextInt()%10) * 200 + 1;
	   	  particles[i].gravity = 50;
	   	  particles[i].life = 1000;
	   	  particles[i].fade = 5*(Math.abs(random.nextInt())%25);
		}
	  }
	//移动散布的粒子，出界或寿命耗尽则消失
	public void advance() {
  	  if (particles!=null&&particles.length>0){
		  int size=particles.length;
		  for (int i = 0; i < size; i++) 
		  if (particles[i]!=null&&particles[i].life > 0) {
			  // Dividing by 200 turns the k*200+1 velocity back into about k pixels per step (Java
			  // truncates toward zero, e.g. -1799/200 = -8), while y uses /100 and so moves about
			  // twice as far.
			  particles[i].sparkX += particles[i].sparkVx / 200;
			  particles[i].sparkY += particles[i].sparkVy / 100;
			// d takes 5, 10, 15 or 0 (replaced by 1), so gravity 50 adds 10, 5, 3 or 50 to sparkVy
			// each step.
			int d=5*(Math.abs(random.nextInt()%4)+1)%20;
			if (d==0)
				d=1;
		    particles[i].sparkVy += particles[i].gravity /d;
		    // fade is 0..120, so fade/100 is 1 only when fade is at least 100 and 0 otherwise;
		    // most sparks therefore end by leaving the area, not by life running out.
		    particles[i].life -= particles[i].fade / 100;
		    if (particles[i].sparkX <= 0 || particles[i].sparkX >= 176) {
		    	particles[i].life = 0;
		    }
		    if (particles[i].sparkY <= 0 || particles[i].sparkY >= 208)
		    	particles[i].life = 0; 
		   }
  	  }
	  }
	public void drawParticles(Graphics g,Image image) {
		if (particles == null)
			return;
		int size=particles.length;
		for (int i = 0; i < size; i++) {
			if (particles[i]!=null && particles[i].life > 0)
		g.drawImage(image, particles[i].sparkX, particles[i].sparkY, Graphics.TOP | Graphics.LEFT);
		
		}
	  }
	public ParticleSystem(Image[] images, int particleCount, int repeatCount) {
		this.images = new Image[images.length];
		for (int i = 0; i < this.images.length; i++)
			this.images[i] = images[i];
		imageMode = 1;
		particles = new Particle[particleCount];
		this.repeatCount = repeatCount;
		}
	//发射一个粒子
	public void emit(int index, int posX, int posY, int velX, int velY,
			int lifeTime) {
		particles[index] = new Particle();
		// Positions are stored in world space by adding the absolute scroll; drawAll adds the
		// scroll back when drawing.
		particles[index].x = posX + Math.abs(GameCanvas.scrollX);
		particles[index].y = posY + Math.abs(GameCanvas.scrollY);
		particles[index].vx = velX;
		particles[index].vy = velY;
		particles[index].lifeTime = lifeTime;
		particles[index].repeats = repeatCount;
		// With several images, slots take them in turn, e.g. three images give slot 4 image 1.
		particles[index].imageIndex = index % images.length;
	  }
	//设置每帧速度增量
	public void setVelocity(int vecX, int vecY) {
	    // These values are added to each emitted particle's velocity every tick, acting as
	    // constant acceleration.
	    velocityX = vecX;
	    velocityY = vecY;
	  }
	   //更新发射的粒子
	public void tick() {
	    if (finished)
	    return;
	      int particleCount = particles.length;
	      // finishedCount counts the dead slots of this frame, so finished waits for the last one.
	      finishedCount = 0;
	      for (int i = 0; i < particleCount; i++) {
	    	  	if (!particles[i].dead) {
	    	  	  	particles[i].x += particles[i].vx;
	    	  	  	particles[i].y += particles[i].vy;
    	  	particles[i].vx += velocityX;
    	  	particles[i].vy += velocityY;
    	  	particles[i].age++;
    	  	  if(particles[i].age > particles[i].lifeTime)
    	  	         particles[i].dead = true; 
    	  	} else {
    			finishedCount ++;
    			// The slot that brings the dead count up to the array length sets finished; its
    			// repeats is lowered and, if one or more remain, a new burst is spawned at its
    			// position, at most once since tick returns early once finished is set.
    			if(finishedCount >= particles.length){
    	    			finished = true;
    	    			particles[i].repeats --;
    	    			if(particles[i].repeats >= 1){
    	    			GameMidlet.gameScreen.spawnParticles(particles[i].x, particles[i].y,  
    	    			  40, 20, 0, 1, false);
    	    			}
    	    			}
    	    		}
    	  	 	}
	  }
    //绘图
	public void drawAll(Graphics g) {
		if (finished)
		return;
		int particleCount = particles.length;
		for (int i = 0; i < particleCount; i++) {
			if (!particles[i].dead) {
			// imageMode 0 always draws the first image; mode 1 draws each particle's own
			// imageIndex.
			if (imageMode == 0)
			g.drawImage(images[0], particles[i].x + GameCanvas.scrollX, particles[i].y + GameCanvas.scrollY,
				Graphics.TOP | Graphics.LEFT);
		 	  else
		g.drawImage(images[particles[i].imageIndex], particles[i].x +GameCanvas.scrollX, particles[i].y + GameCanvas.scrollY,
		Graphics.TOP | Graphics.LEFT); 
		    }
	  	   }
	  }
}
