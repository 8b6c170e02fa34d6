/*
 * Boots GameMidlet once through MicroEmulator's headless runner and shares that live game across
 * all tests, while its loop thread keeps updating particles in the background. Tests call
 * keyPressed directly, paint into off-screen images and poll with waitFor where timing varies.
 * Each download goes to a local HTTP server started for that call. Because state is shared, a test
 * that changes rainType or the current screen sets it back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Each job through the game as MicroEmulator starts it; the game's own loop runs meanwhile. */
public class GameTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		// startApp runs on the emulator's thread, so the canvas appears only after a wait.
		waitFor("started", () -> GameMidlet.gameScreen != null);
		game = GameMidlet.gameScreen;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 400 tries 25 ms apart give about ten seconds before failing with the given description.
		for (int i = 0; i < 400; i++) {
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		fail(what);
	}

	@Test
	public void startShowsTheGameScreenWithTheStageStore() throws Exception {
		waitFor("game screen current", () -> GameMidlet.display.getCurrent() == game);
		assertEquals(1, RecordStore.openRecordStore("STAGE", false).getNumRecords());
	}

	@Test
	public void particlesFallAndComeBackFromTheTop() throws Exception {
		Particle p = game.rain.particles[0];
		waitFor("falls", () -> p.y > 20);
		// Particle 0 must pass below y 20 and then come back above it, showing that it restarts at
		// the top.
		waitFor("back at the top", () -> p.y < 20);
		game.keyPressed(Canvas.KEY_NUM1);
		assertEquals(2, game.rainType);
		game.paint(Image.createImage(176, 208).getGraphics());
		game.keyPressed(Canvas.KEY_NUM1);
		assertEquals(1, game.rainType);
	}

	@Test
	public void sparksSpreadAndEndOffScreen() throws Exception {
		game.keyPressed(Canvas.KEY_NUM5);
		game.paint(Image.createImage(176, 208).getGraphics());
		waitFor("all sparks ended", () -> {
			for (Particle p : game.sparks.particles)
				if (p.life > 0)
					return false;
			return true;
		});
		for (Particle p : game.sparks.particles)
			assertTrue(p.sparkX <= 0 || p.sparkX >= 176 || p.sparkY <= 0 || p.sparkY >= 208);
	}

	@Test
	public void burstRepeatsOnceWhereTheLastEnded() throws Exception {
		game.keyPressed(Canvas.KEY_NUM5);
		ParticleSystem first = game.burst;
		assertEquals(2, first.repeatCount);
		game.paint(Image.createImage(176, 208).getGraphics());
		// When a burst with repeats left finishes, a new system replaces it.
		waitFor("repeat burst", () -> game.burst != first);
		Thread.sleep(100);
		ParticleSystem second = game.burst;
		waitFor("repeat finished", () -> second.finished);
		Thread.sleep(200);
		// After 200 ms, about four frames, no third burst has replaced the one that counted down
		// to 1.
		assertSame(second, game.burst);
		assertEquals(1, second.repeatCount);
		Particle p = second.particles[0];
		// x minus age times vx gives the start x, so the repeat starts where the first burst's
		// last particle is; for x 126, age 3 and vx 2 the start is 120.
		assertEquals(first.particles[first.particles.length - 1].x, p.x - p.age * p.vx);

		ParticleSystem ps = new ParticleSystem(GameCanvas.particleImages, 2, 0);
		ps.emit(0, 0, 0, 0, 0, 1);
		ps.emit(1, 0, 0, 0, 0, 100);
		for (int i = 0; i < 50; i++)
			ps.tick();
		// Particle 1, with lifetime 100, is still alive at age 50, so the system is not finished
		// even though particle 0 has ended.
		assertFalse(ps.finished);
		assertEquals(50, ps.particles[1].age);
	}

	@Test
	public void soundKeyStopsAndRestartsTheMusic() throws Exception {
		Player player = GameMidlet.music.player;
		waitFor("music plays", () -> player.getState() == Player.STARTED);
		game.keyPressed(Canvas.KEY_NUM0);
		assertNotEquals(Player.STARTED, player.getState());
		assertEquals(0, player.getMediaTime());
		GameMidlet.music.play();
		// With the sound flag at 0, play leaves the player stopped.
		assertNotEquals(Player.STARTED, player.getState());
		game.keyPressed(Canvas.KEY_NUM0);
		assertEquals(Player.STARTED, player.getState());
		waitFor("media time advances", () -> player.getMediaTime() > 0);
		// Rewinding a player for a resource that does not exist must not throw.
		new MidiPlayer("/missing.mid").rewind();
	}

	Vector<Integer> download(String path) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler text = exchange -> {
			boolean unsized = exchange.getRequestURI().getPath().equals("/long.txt");
			byte[] body = (unsized ? LONG : NEWS).getBytes("UTF-8");
			// A length of 0 makes HttpServer send a chunked body, so long.txt arrives with no
			// Content-Length.
			exchange.sendResponseHeaders(200, unsized ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
		server.createContext("/news.txt", text);
		server.createContext("/long.txt", text);
		server.start();
		Vector<Integer> heard = new Vector<>();
		boolean[] ended = { false };
		game.download = new DownloadTask();
		game.download.setListener((state, code) -> {
			game.onDownloadState(state, code);
			heard.add(state);
			// States and codes are stored as flat pairs: the state at an even index, its code
			// right after it.
			heard.add(code);
			ended[0] |= state == DownloadTask.STATE_DONE || state == DownloadTask.STATE_ERROR;
		});
		game.download.startDownload("http://127.0.0.1:" + server.getAddress().getPort() + path);
		waitFor("download ended", () -> ended[0]);
		server.stop(0);
		return heard;
	}

	static final String NEWS = "新的关卡已经开放，欢迎回来！New stages are open: welcome back. 祝你游戏愉快。";
	static final String LONG = NEWS + new String(new char[2000]).replace('\0', '.');

	@Test
	public void downloadShowsTheTextAfterRisingProgress() throws Exception {
		Vector<Integer> heard = download("/news.txt");
		assertEquals(NEWS, game.message);
		assertEquals(DownloadTask.STATE_START, (int) heard.get(0));
		int last = 0;
		// Skips the first pair, the start, and the last, the end; every pair between must be
		// progress with a higher percent.
		for (int i = 2; i < heard.size() - 2; i += 2) {
			assertEquals(DownloadTask.STATE_PROGRESS, (int) heard.get(i));
			assertTrue(heard.get(i + 1) > last);
			last = heard.get(i + 1);
		}
		assertEquals(100, last);
		assertEquals(DownloadTask.STATE_DONE, (int) heard.get(heard.size() - 2));
		download("/long.txt");
		assertEquals(LONG, game.message);
	}

	@Test
	public void downloadOfAMissingFileShows101() throws Exception {
		// No context matches this path, so the server answers 404, which the task reports as error
		// 101.
		Vector<Integer> heard = download("/missing.txt");
		assertEquals(DownloadTask.STATE_ERROR, (int) heard.get(2));
		assertEquals(101, (int) heard.get(3));
		assertEquals("101", game.message);
	}

	@Test
	public void urlEncodeEscapesUtf8AndKeepsAscii() {
		// ASCII, including / ? and =, stays as it is; é becomes its two UTF-8 bytes and 中 its
		// three, in lowercase hex.
		assertEquals("a/b?c=1%c3%a9%e4%b8%ad", DownloadTask.urlEncode("a/b?c=1é中"));
	}

	@Test
	public void quitPromptRankSavesTheStageAndReturns() throws Exception {
		GameScreens screens = GameMidlet.screens;
		screens.stage = 3;
		game.keyPressed(Canvas.KEY_STAR);
		waitFor("quit prompt", () -> GameMidlet.display.getCurrent() == screens.quitForm);
		screens.commandAction(screens.rankCommand, screens.quitForm);
		waitFor("back to the game", () -> GameMidlet.display.getCurrent() == game);
		GameScreens next = new GameScreens();
		next.loadStage();
		// A fresh GameScreens reads stage 3 back, so the rank command on the quit form saved it to
		// the record store.
		assertEquals(3, next.stage);
	}

	@Test
	public void rankAndGameOverFormsShow() throws Exception {
		GameScreens screens = GameMidlet.screens;
		game.keyPressed(Canvas.KEY_NUM9);
		waitFor("rank form", () -> GameMidlet.display.getCurrent() == screens.rankForm);
		game.keyPressed(Canvas.KEY_NUM7);
		waitFor("game over form", () -> GameMidlet.display.getCurrent() == screens.gameOverForm);
		GameMidlet.display.setCurrent(game);
	}

	@Test
	public void smsGoesToTheSenderUnlessTheNumberIsEmpty() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stub SMS connection prints to standard output, so that output is captured here.
		System.setOut(new PrintStream(printed));
		try {
			assertTrue(GameMidlet.screens.sendSms("10086", "hello"));
			// The stub refuses an empty number, so sendSms returns false.
			assertFalse(GameMidlet.screens.sendSms("", "hello"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("sms://10086: hello"));
	}
}
