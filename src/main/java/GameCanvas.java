/*
 * Runs the game screen: a thread started by the constructor loops forever, advancing the rain,
 * spark and optional burst particle systems every 50 ms and repainting, while paint clears to
 * black, draws them and puts the status message at the top left. Key presses arrive on the event
 * thread while that loop runs, and can replace the burst, flip the rain type, toggle sound and
 * music, start a download whose callbacks rewrite the message, or show GameScreens forms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. Its loop moves the particles and repaints; the keys start the effects, the
 * music switch, the download and the forms of GameScreens.
 */
public class GameCanvas extends Canvas implements Runnable, DownloadListener {
	//存档, [0] 声音开关
	public static byte[] saveData = { 1 };
	/**
	 * A failed load prints its trace and skips the rest, so slots stay null on a first run.
	 */
	public static Image[] particleImages = new Image[2];
	public static int scrollX, scrollY;
	public int loginMode;

	ParticleSystem rain = new ParticleSystem(40);
	ParticleSystem sparks = new ParticleSystem(30);
	ParticleSystem burst;
	int rainType = 1;
	DownloadTask download;
	String message = "";

	public GameCanvas() {
		try {
			particleImages[0] = Image.createImage("/particle0.png");
			particleImages[1] = Image.createImage("/particle1.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			rain.update();
			sparks.advance();
			if (burst != null)
				burst.tick();
			repaint();
			try {
				// Gives about 20 frames a second; an interrupt only ends this sleep early.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		rain.render(g, rainType);
		sparks.drawParticles(g, particleImages[1]);
		if (burst != null)
			burst.drawAll(g);
		g.setColor(0xffff00);
		g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	//在(x, y)发射count个粒子, 存活lifeTime帧; allImages为false时只用particleImages[imageIndex]
	public void spawnParticles(int x, int y, int count, int lifeTime, int imageIndex, int repeats, boolean allImages) {
		ParticleSystem ps = allImages ? new ParticleSystem(particleImages, count, repeats)
				: new ParticleSystem(particleImages[imageIndex], count, repeats);
		for (int i = 0; i < count; i++)
			ps.emit(i, x, y, ParticleSystem.random.nextInt() % 6, ParticleSystem.random.nextInt() % 6 - 3, lifeTime);
		ps.setVelocity(0, 1);
		// Replaces any running burst; the loop thread picks it up on its next frame.
		burst = ps;
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
			sparks.scatterAt(getWidth() / 2, getHeight() / 2);
			spawnParticles(getWidth() / 2, getHeight() / 2, 40, 20, 0, 2, true);
		} else if (keyCode == KEY_NUM1) {
			// 3 - 1 = 2 and 3 - 2 = 1, so each press swaps the two rain types.
			rainType = 3 - rainType;
		} else if (keyCode == KEY_NUM0) {
			// Flips the sound flag between 1 and 0; at 0 the music is rewound, which stops it at
			// its start.
			saveData[0] = (byte) (1 - saveData[0]);
			if (saveData[0] == 0)
				GameMidlet.music.rewind();
			else
				GameMidlet.music.play();
		} else if (keyCode == KEY_NUM3) {
			download = new DownloadTask();
			download.setListener(this);
			download.startDownload(GameMidlet.instance.getAppProperty("Download-URL"));
		} else if (keyCode == KEY_STAR) {
			GameMidlet.screens.showQuitPrompt();
		} else if (keyCode == KEY_NUM9) {
			GameMidlet.screens.showRankScreen();
		} else if (keyCode == KEY_NUM7) {
			GameMidlet.screens.showGameOver();
		}
	}

	public void onDownloadState(int state, int code) {
		// STATE_START and any other state leave the message unchanged.
		if (state == DownloadTask.STATE_PROGRESS)
			message = code + "%";
		else if (state == DownloadTask.STATE_DONE)
			message = download.getText();
		else if (state == DownloadTask.STATE_ERROR)
			message = "" + code;
	}

	//把UTF-8字节解码为字符串
	public static String readUtf8(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}
