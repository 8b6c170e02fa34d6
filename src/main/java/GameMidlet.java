/*
 * startApp fills the static fields other classes read, then builds the canvas, whose loop starts
 * at once, loads the stage, starts the music and shows the canvas; exitGame releases the music
 * before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static Display display;
	public static GameCanvas gameScreen;
	public static GameScreens screens;
	public static MidiPlayer music;

	protected void startApp() {
		instance = this;
		display = Display.getDisplay(this);
		gameScreen = new GameCanvas();
		screens = new GameScreens();
		screens.loadStage();
		music = new MidiPlayer("/music.mid");
		music.play();
		display.setCurrent(gameScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	//退出游戏
	public static void exitGame() {
		music.release();
		instance.notifyDestroyed();
	}
}
