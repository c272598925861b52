package Ama;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the game's music natively: one player at a time, loaded from a range of a file (the whole
 * file, or an asset inside the package file).
 */
public class NativeAudioPlayer {

    private static MediaPlayer mediaPlayer;

    /** Replaces any music loaded before. A file that can't be opened or played throws. */
    public static void onSettingMusicPlayer(String path, int offset, int length) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try (FileInputStream stream = new FileInputStream(path)) {
            player.setDataSource(stream.getFD(), offset, length);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = player;
    }

    public static void onPlayAtPosition(long position, float left, float right) {
        mediaPlayer.seekTo((int) position);
        mediaPlayer.setVolume(left, right);
        mediaPlayer.start();
    }
}
