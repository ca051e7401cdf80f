/*
 * Pairs a LoadCallback with the scanned list; run delivers the list to onLoaded on whichever
 * thread executes it.
 */
package task;

import java.util.List;

import collection.MusicLibrary;
import model.Song;

/**
 * Posted to the main looper by LibraryScanTask: hands the scanned snapshot to the callback there.
 */
public final class ResultPoster implements Runnable {

    public final MusicLibrary.LoadCallback callback;
    public final List<Song> songs;

    // mode: the scan passes 1, its only kind of result.
    public ResultPoster(MusicLibrary.LoadCallback callback, int mode, List<Song> songs) {
        this.callback = callback;
        this.songs = songs;
    }

    @Override
    public void run() {
        callback.onLoaded(songs);
    }
}
