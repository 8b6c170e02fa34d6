/*
 * Wraps one looping MIDI player loaded from a classpath resource: the constructor realizes and
 * prefetches it, play starts it only when GameCanvas.saveData[0] is non-zero, rewind stops it and
 * seeks to the start, and release frees it and sets player to null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {


    public Player player;
    private Thread playbackThread;

    public MidiPlayer(String resname) {

        try {

            // Class.getResourceAsStream on String's class resolves a name without a leading slash
            // against String's package, so absolute names starting with "/" are needed for game
            // resources.
            player = Manager.createPlayer("0".getClass()
                    .
                    getResourceAsStream(resname), "audio/midi");

            player.realize();//物理化
            // A loop count of -1 makes the player repeat until stopped.
            player.setLoopCount( -1);
            player.prefetch();//预播放
        } catch (Exception ex) {

        }

    }

    //播放
    public void play() {
        // A zero in the first save-data byte mutes music by skipping start.
        if (GameCanvas.saveData[0] == 0)
            return;

        try {
            player.start();
        } catch (Exception ex) {

        }

    }


    public void rewind() {
        try {
            if (player.getState() == Player.STARTED)
                player.stop();

            player.setMediaTime(0);
        } catch (Exception ex) {

        }

    }

    /**
     * After release player is null, so a later play or rewind throws a NullPointerException that
     * their catch blocks swallow.
     */
    public void release() {
        try {
            if (player.getState() == Player.STARTED)
                player.stop();

            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
