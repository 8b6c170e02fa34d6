//粒子
public class Particle {
	/**
	 * No logic here: rain particles move y, sparks use the spark fields, and bursts use age and
	 * vx.
	 */
	public int x, y, size, vx, vy;
	public boolean active;
	//散布粒子
	public int sparkX, sparkY, sparkVx, sparkVy, gravity, life, fade;
	//发射粒子
	public int lifeTime, repeats, imageIndex, age;
	public boolean dead;
}
