/*
 * Drives the main screen of a local music player: it builds five tabs, checks the audio-read
 * permission, and either scans the library on a background thread or asks for the permission.
 * Scanned tracks in MusicLibrary.shared are grouped by artist, album and folder, and LibraryStore
 * data becomes playlist cards. refreshContent shows the chosen tab in one RecyclerView, using
 * either the track adapter or the collection adapter. The mini player follows PlaybackService
 * through registered callbacks and through a 500 ms polling runnable that runs from onResume until
 * onPause. rebuildGroups must run before refreshContent, because the status line reads the group
 * list sizes.
 */
package com.welbero;

import permission.PermissionChecker;
import permission.PermissionRequester;

import app.listener.MainClickListener;
import app.listener.MainDataListener;
import app.listener.MainListListener;
import app.listener.MainTabClickListener;
import app.listener.PlaybackControlListener;
import app.listener.SongDialogListener;

import sort.OrderComparator;

import collection.LibraryStore;
import collection.MusicLibrary;
import collection.LibraryScanTask;

import model.Song;

import adapter.CollectionAdapter;
import adapter.ImageLoader;
import adapter.TrackAdapter;

import base.HostActivity;

import dialog.AlertDialogBuilder;

import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.play.PlaybackService;
import com.welbero.update.SanjinUpdateManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Hosts the library UI and receives PlaybackService callbacks while resumed; the public fields are
 * shared with the listener classes, which receive this activity.
 */
public class MainActivity extends HostActivity implements PlaybackService.PlaybackCallback {

    /**
     * Index 0 is the songs tab; it is used both as the field's initial value and in onCreate's
     * selectTab call.
     */
    public static final int DEFAULT_TAB = 0;

    public LinearLayout tabContainer;
    public RecyclerView recyclerView;
    public View emptyView;
    public TextView emptyTitleText;
    public TextView emptyMessageText;
    public TextView statusText;
    public TextView actionButton;
    public View miniPlayerView;
    public ImageView artworkView;
    public TextView songTitleView;
    public TextView artistView;
    public ImageView playPauseButton;
    public ProgressBar progressBar;
    public ImageView fabButton;

    /**
     * Follows the order of the tab labels and the switch in refreshContent: 0 songs, 1 artists, 2
     * albums, 3 playlists, 4 folders.
     */
    public int tabIndex = DEFAULT_TAB;
    /**
     * Values 1, 2 and 3 select OrderComparator modes 1 to 3 for the songs tab; any other value,
     * including the initial 0, selects mode 4.
     */
    public int sortMode = 0;
    public TrackAdapter songAdapter;
    public CollectionAdapter categoryAdapter;

    /**
     * Feeds the songs tab, the empty-state checks and the song count; refreshContent sorts a copy,
     * so the order of this list is never changed here.
     */
    public List<Song> allSongs = new ArrayList<Song>();
    /**
     * These lists hold MusicLibrary.SearchFilter items; rebuildGroups and buildPlaylistGroups
     * replace each list with a new one instead of editing it.
     */
    public ArrayList artistGroups = new ArrayList();
    public ArrayList albumGroups = new ArrayList();
    public ArrayList folderGroups = new ArrayList();
    public ArrayList playlistGroups = new ArrayList();

    /**
     * Bound to the main looper so that progressUpdater can touch views directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps progressUpdater from adding this activity as a callback more than once; onPause clears
     * it so the next resume or poll registers again.
     */
    public boolean callbackRegistered = false;
    /**
     * -1 means no song is shown; updateNowPlaying compares against it so that the title, artwork
     * and selection reload only when the track changes.
     */
    public long currentSongId = -1;

    /**
     * Polls the service every 500 ms; if the service appears after onResume, it also performs the
     * late callback registration.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            PlaybackService service = PlaybackService.peek();
            if (service != null && !callbackRegistered) {
                service.addCallback(MainActivity.this);
                callbackRegistered = true;
            }
            // With no service or no current song it only reschedules itself and leaves the views
            // as they are.
            if (service != null && service.currentSong() != null) {
                if (service.currentSong().songId != currentSongId) {
                    updateNowPlaying();
                }
                int duration = service.duration();
                int position = service.position();
                if (miniPlayerView.getVisibility() == View.VISIBLE) {
                    // Math.max(1, duration) keeps the max at one or more: duration 0 with position
                    // 300 gives max 1 and progress 1, and duration 180000 with position 200000
                    // clamps progress to 180000.
                    progressBar.setMax(Math.max(1, duration));
                    progressBar.setProgress(Math.min(position, Math.max(1, duration)));
                }
                playPauseButton.setImageResource(service.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            }
            // Reposting itself keeps the loop alive until onPause removes it with removeCallbacks.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Binds the views, builds the tab strip, wires the click listeners, then either starts a
     * silent scan or requests the permission with code 2001.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabContainer = findViewById(R.id.tab_container);
        recyclerView = findViewById(R.id.content_list);
        emptyView = findViewById(R.id.layout_empty);
        emptyTitleText = findViewById(R.id.text_empty_title);
        emptyMessageText = findViewById(R.id.text_empty_msg);
        statusText = findViewById(R.id.text_status);
        actionButton = findViewById(R.id.btn_action);
        miniPlayerView = findViewById(R.id.mini_player);
        artworkView = findViewById(R.id.mini_artwork);
        songTitleView = findViewById(R.id.mini_title);
        artistView = findViewById(R.id.mini_artist);
        playPauseButton = findViewById(R.id.mini_btn_play);
        progressBar = findViewById(R.id.mini_progress);
        fabButton = findViewById(R.id.fab_add_playlist);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, swapping adapters and item lists in refreshContent redraws at
        // once.
        recyclerView.setItemAnimator(null);
        // Both adapters are created once here and swapped in and out by refreshContent according
        // to tabIndex.
        songAdapter = new TrackAdapter(new MainListListener(this));
        categoryAdapter = new CollectionAdapter(new MainDataListener(this));

        // The five labels follow tabIndex order; each tab's index i is passed to its
        // MainTabClickListener.
        String[] tabNames = {"歌曲", "歌手", "专辑", "歌单", "文件夹"};
        tabContainer.removeAllViews();
        for (int i = 0; i < tabNames.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(tabNames[i]);
            tab.setTextSize(13);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            // Each tab is 34 dp tall with a 10 dp gap and 18 dp of side padding, converted to
            // pixels by dp().
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
            params.rightMargin = dp(10);
            tab.setLayoutParams(params);
            tab.setPadding(dp(18), 0, dp(18), 0);
            tab.setOnClickListener(new MainTabClickListener(this, i));
            tabContainer.addView(tab);
        }
        // Runs refreshContent before the permission check below, so a missing permission already
        // shows the permission prompt.
        selectTab(DEFAULT_TAB);

        // Each MainClickListener carries an action number: 0 to 4 are wired here, and 5, 6 and 7
        // are set by the prompts further down.
        findViewById(R.id.btn_search).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.btn_sort).setOnClickListener(new MainClickListener(this, 2));
        findViewById(R.id.btn_theme).setOnClickListener(new MainClickListener(this, 3));
        fabButton.setOnClickListener(new MainClickListener(this, 4));
        findViewById(R.id.mini_player).setOnClickListener(new MainClickListener(this, 0));
        // PlaybackControlListener gets 0 for the play/pause button and 1 for the next button.
        playPauseButton.setOnClickListener(new PlaybackControlListener(0));
        findViewById(R.id.mini_btn_next).setOnClickListener(new PlaybackControlListener(1));
        // Stays hidden until updateNowPlaying finds a current song.
        miniPlayerView.setVisibility(View.GONE);

        try {
            SanjinUpdateManager.check(this, Settings.Secure.getString(getContentResolver(), "android_id"), "com.welbero",
                    2);
        } catch (Exception e) {
            // update check failures are ignored
        }

        // API 33 and above need READ_MEDIA_AUDIO; older versions need READ_EXTERNAL_STORAGE.
        int sdk = Build.VERSION.SDK_INT;
        String storagePermission = "android.permission.READ_EXTERNAL_STORAGE";
        String permission;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            permission = "android.permission.READ_MEDIA_AUDIO";
        } else {
            permission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        int result;
        // notification permission is checked through the notification manager, others directly
        if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            PermissionChecker checker = new PermissionChecker(this);
            boolean enabled;
            if (sdk >= Build.VERSION_CODES.N) {
                enabled = PermissionChecker.Api24.areNotificationsEnabled(checker.notificationManager);
            } else {
                AppOpsManager appOps = (AppOpsManager) getSystemService("appops");
                ApplicationInfo applicationInfo = getApplicationInfo();
                String packageName = getApplicationContext().getPackageName();
                int uid = applicationInfo.uid;
                try {
                    Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                    int opValue = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                    enabled = ((Integer) checkOpNoThrow.invoke(appOps, opValue, uid, packageName)).intValue() == AppOpsManager.MODE_ALLOWED;
                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                    enabled = true;
                }
            }
            // The notification state becomes PERMISSION_GRANTED or PERMISSION_DENIED, so both
            // branches feed the same result test.
            result = enabled ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        } else {
            // Checks against this process's own pid and uid, which gives PERMISSION_GRANTED or
            // PERMISSION_DENIED.
            result = checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            // false means no toast when the scan finishes, unlike the scan that follows a granted
            // request.
            startScan(false);
        } else {
            // On API 33 and above the list is the audio permission plus POST_NOTIFICATIONS; below
            // that it is only the storage permission.
            ArrayList<String> requested = new ArrayList<>();
            int sdkInt = Build.VERSION.SDK_INT;
            requested.add(sdkInt >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_AUDIO" : storagePermission);
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                requested.add("android.permission.POST_NOTIFICATIONS");
            }
            String[] permissions = requested.toArray(new String[0]);
            HashSet<Integer> skipped = new HashSet<>();
            // An empty entry throws IllegalArgumentException; below API 33, POST_NOTIFICATIONS
            // positions are collected as skipped. For example, a pre-33 list holding only the
            // storage permission skips nothing.
            for (int i = 0; i < permissions.length; i++) {
                if (TextUtils.isEmpty(permissions[i])) {
                    throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                            + " must not contain null or empty values");
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                    skipped.add(i);
                }
            }
            int skippedCount = skipped.size();
            String[] filtered = skippedCount > 0 ? new String[permissions.length - skippedCount] : permissions;
            if (skippedCount > 0) {
                // When every entry is skipped, onCreate returns without sending any request.
                if (skippedCount == permissions.length) {
                    return;
                }
                int next = 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (!skipped.contains(i)) {
                        filtered[next] = permissions[i];
                        next++;
                    }
                }
            }
            // Code 2001 is the value onRequestPermissionsResult matches.
            PermissionRequester.request(this, permissions, 2001);
        }
    }

    /**
     * Ignores grantResults and asks the system again for the same audio permission; granted starts
     * a scan with a toast, and any other outcome shows the permission prompt.
     */
    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code == 2001) {
            int sdk = Build.VERSION.SDK_INT;
            String permission;
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                permission = "android.permission.READ_MEDIA_AUDIO";
            } else {
                permission = "android.permission.READ_EXTERNAL_STORAGE";
            }
            int result;
            if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                PermissionChecker checker = new PermissionChecker(this);
                boolean enabled;
                if (sdk >= Build.VERSION_CODES.N) {
                    enabled = PermissionChecker.Api24.areNotificationsEnabled(checker.notificationManager);
                } else {
                    AppOpsManager appOps = (AppOpsManager) getSystemService("appops");
                    ApplicationInfo applicationInfo = getApplicationInfo();
                    String packageName = getApplicationContext().getPackageName();
                    int uid = applicationInfo.uid;
                    try {
                        Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                        Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                        int opValue = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                        enabled = ((Integer) checkOpNoThrow.invoke(appOps, opValue, uid, packageName)).intValue() == AppOpsManager.MODE_ALLOWED;
                    } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                        enabled = true;
                    }
                }
                result = enabled ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                result = checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
            }
            if (result == PackageManager.PERMISSION_GRANTED) {
                startScan(true);
            } else {
                showPermissionPrompt();
            }
        }
    }

    /**
     * Reuses the empty view for a permission message; its button carries action 5, and the list's
     * visibility is left unchanged.
     */
    public final void showPermissionPrompt() {
        emptyView.setVisibility(View.VISIBLE);
        emptyTitleText.setText("需要音乐权限");
        emptyMessageText.setText("授权后才能自动扫描本机音乐文件");
        actionButton.setText("去授权");
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new MainClickListener(this, 5));
    }

    /**
     * Shows the scanning state and then runs LibraryScanTask on its own thread, so the scan stays
     * off the main thread. It gets a main-looper handler and the data listener to report back.
     */
    public final void startScan(boolean showToast) {
        // Puts the empty view into its scanning state before the thread starts, so the message
        // shows even if the scan takes a while.
        emptyView.setVisibility(View.VISIBLE);
        emptyTitleText.setText("正在扫描曲库…");
        emptyMessageText.setText("首次扫描会读取本机音频信息，请稍候");
        // Hides any button left by an earlier prompt, so no action can be tapped during the scan.
        actionButton.setVisibility(View.GONE);
        // The same shared library that rebuildGroups reads and whose loaded and loading flags
        // refreshContent checks.
        MusicLibrary library = MusicLibrary.shared;
        MainDataListener listener = new MainDataListener(this);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new LibraryScanTask(library, showToast, this, mainHandler, listener), "black-music-scan").start();
    }

    /**
     * Makes three passes over MusicLibrary.shared.getTracks(), grouping songs by artist, album and
     * folder. Each LinkedHashMap keeps first-seen order until OrderComparator modes 5, 7 and 6
     * sort the groups; the playlist cards are rebuilt as well.
     */
    public final void rebuildGroups() {
        LinkedHashMap artistMap = new LinkedHashMap();
        for (Song song : MusicLibrary.shared.getTracks()) {
            String artist = song.getArtist();
            MusicLibrary.SearchFilter group = (MusicLibrary.SearchFilter) artistMap.get(artist);
            if (group == null) {
                group = new MusicLibrary.SearchFilter();
                group.key = artist;
                group.title = artist;
                artistMap.put(artist, group);
            }
            group.songs.add(song);
        }
        ArrayList artists = new ArrayList(artistMap.values());
        for (MusicLibrary.SearchFilter group : (ArrayList<MusicLibrary.SearchFilter>) artists) {
            // Subtitles are set after grouping, because a group's song count is known only once
            // every track has been added.
            group.subtitle = group.songs.size() + " 首歌曲";
        }
        Collections.sort(artists, new OrderComparator(5));
        artistGroups = artists;

        LinkedHashMap albumMap = new LinkedHashMap();
        for (Song song : MusicLibrary.shared.getTracks()) {
            // The key joins the album name and albumId, so albums with the same name but different
            // ids stay apart, for example "Best@12" and "Best@40".
            String key = song.getAlbum() + "@" + song.albumId;
            MusicLibrary.SearchFilter group = (MusicLibrary.SearchFilter) albumMap.get(key);
            if (group == null) {
                group = new MusicLibrary.SearchFilter();
                group.key = key;
                group.title = song.getAlbum();
                albumMap.put(key, group);
            }
            group.songs.add(song);
        }
        ArrayList albums = new ArrayList(albumMap.values());
        for (MusicLibrary.SearchFilter group : (ArrayList<MusicLibrary.SearchFilter>) albums) {
            // Each group was created with at least one song, so get(0) always finds one; the
            // subtitle shows that first song's artist.
            group.subtitle = group.songs.get(0).getArtist() + " · " + group.songs.size() + " 首";
        }
        Collections.sort(albums, new OrderComparator(7));
        albumGroups = albums;

        LinkedHashMap folderMap = new LinkedHashMap();
        for (Song song : MusicLibrary.shared.getTracks()) {
            String path = song.path;
            String songPath = "";
            // A null path is treated as empty, which makes it fall into the "/" folder below.
            if (path == null) {
                path = "";
            }
            // The folder is the path up to its last slash: "/sdcard/Music/a.mp3" gives
            // "/sdcard/Music", while "/a.mp3" (slash at 0) and a path with no slash both give "/".
            int slash = path.lastIndexOf('/');
            String folder;
            if (slash > 0) {
                folder = path.substring(0, slash);
            } else {
                folder = "/";
            }
            MusicLibrary.SearchFilter group = (MusicLibrary.SearchFilter) folderMap.get(folder);
            if (group == null) {
                group = new MusicLibrary.SearchFilter();
                group.key = folder;
                if (song.path != null) {
                    songPath = song.path;
                }
                // The title is the folder's last segment: "/sdcard/Music/a.mp3" gives "Music", and
                // "Music/a.mp3" also gives "Music" because parentSlash is -1. With no usable
                // segment, the root label stays.
                int lastSlash = songPath.lastIndexOf('/');
                String folderName = "根目录";
                if (lastSlash > 0) {
                    String parent = songPath.substring(0, lastSlash);
                    int parentSlash = parent.lastIndexOf('/');
                    if (parentSlash >= 0) {
                        parent = parent.substring(parentSlash + 1);
                    }
                    if (!parent.isEmpty()) {
                        folderName = parent;
                    }
                }
                group.title = folderName;
                group.subtitle = folder;
                folderMap.put(folder, group);
            }
            group.songs.add(song);
        }
        ArrayList folders = new ArrayList(folderMap.values());
        for (MusicLibrary.SearchFilter group : (ArrayList<MusicLibrary.SearchFilter>) folders) {
            // The final subtitle joins the count and the full folder key, for example "3 首 ·
            // /sdcard/Music".
            group.subtitle = group.songs.size() + " 首 · " + group.key;
        }
        Collections.sort(folders, new OrderComparator(6));
        folderGroups = folders;

        playlistGroups = buildPlaylistGroups();
    }

    /**
     * Builds the playlist cards from LibraryStore in a fixed order: favorites, recent, each stored
     * playlist, and the create card last. The cards hold song ids rather than Song objects.
     */
    public static ArrayList buildPlaylistGroups() {
        ArrayList groups = new ArrayList();
        LibraryStore store = LibraryStore.getInstance();

        MusicLibrary.SearchFilter favorites = new MusicLibrary.SearchFilter();
        favorites.title = "我的收藏";
        ArrayList favoriteIds = store.getFavorites();
        // An empty favorites list gets a placeholder line instead of a count of 0.
        favorites.subtitle = favoriteIds.isEmpty() ? "还没有收藏" : favoriteIds.size() + " 首歌曲";
        favorites.iconRes = R.drawable.ic_card_favorites;
        favorites.songIds.addAll(favoriteIds);
        groups.add(favorites);

        MusicLibrary.SearchFilter recent = new MusicLibrary.SearchFilter();
        recent.title = "最近播放";
        ArrayList recentIds;
        // Copies recent while holding the store's lock, so the copy is not taken while other code
        // holding that lock changes the list.
        synchronized (store) {
            recentIds = new ArrayList(store.recent);
        }
        recent.subtitle = recentIds.isEmpty() ? "还没有播放记录" : recentIds.size() + " 首歌曲";
        recent.iconRes = R.drawable.ic_card_recent;
        recent.songIds.addAll(recentIds);
        groups.add(recent);

        for (LibraryStore.Playlist playlist : store.getPlaylists()) {
            MusicLibrary.SearchFilter group = new MusicLibrary.SearchFilter();
            group.title = playlist.name;
            group.subtitle = playlist.trackIds.size() + " 首歌曲";
            group.iconRes = R.drawable.ic_card_playlist;
            group.songIds.addAll(playlist.trackIds);
            groups.add(group);
        }

        MusicLibrary.SearchFilter create = new MusicLibrary.SearchFilter();
        // Only the create entry gets a key here, which sets it apart from the real
        // playlists.
        create.key = "__new__";
        create.title = "新建歌单";
        create.subtitle = "把喜欢的歌整理成一张私藏唱片";
        create.iconRes = R.drawable.ic_card_new;
        groups.add(create);
        return groups;
    }

    /**
     * Gates on the audio permission, sets the empty state and the status line, then loads the list
     * for the current tabIndex.
     */
    public final void refreshContent() {
        int sdk = Build.VERSION.SDK_INT;
        String permission;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            permission = "android.permission.READ_MEDIA_AUDIO";
        } else {
            permission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        int result;
        if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            PermissionChecker checker = new PermissionChecker(this);
            boolean enabled;
            if (sdk >= Build.VERSION_CODES.N) {
                enabled = PermissionChecker.Api24.areNotificationsEnabled(checker.notificationManager);
            } else {
                AppOpsManager appOps = (AppOpsManager) getSystemService("appops");
                ApplicationInfo applicationInfo = getApplicationInfo();
                String packageName = getApplicationContext().getPackageName();
                int uid = applicationInfo.uid;
                try {
                    Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                    int opValue = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                    enabled = ((Integer) checkOpNoThrow.invoke(appOps, opValue, uid, packageName)).intValue() == AppOpsManager.MODE_ALLOWED;
                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                    enabled = true;
                }
            }
            result = enabled ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        } else {
            result = checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }
        // Without the permission only the prompt is shown; the status line and the list stay as
        // they were.
        if (result != PackageManager.PERMISSION_GRANTED) {
            showPermissionPrompt();
            return;
        }
        // An empty list after a finished load shows the rescan prompt with action 6 and hides the
        // list. Otherwise the list shows, and the empty view stays up while allSongs is empty, as
        // during a scan.
        if (allSongs.isEmpty() && MusicLibrary.shared.loaded) {
            emptyView.setVisibility(View.VISIBLE);
            emptyTitleText.setText("曲库还是空的");
            emptyMessageText.setText("把音乐放进手机存储，然后点这里重新扫描");
            actionButton.setText("重新扫描");
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new MainClickListener(this, 6));
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(allSongs.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Reads the group list sizes, so the counts are current only after rebuildGroups has run.
        statusText.setText(allSongs.size() + " 首本地音乐 · "
                + artistGroups.size() + " 位歌手 · "
                + albumGroups.size() + " 张专辑");

        switch (tabIndex) {
            case 0:
                recyclerView.setAdapter(songAdapter);
                // Sorts a copy with the comparator mode chosen by sortMode, so allSongs itself
                // keeps its order.
                List<Song> sorted = new ArrayList<Song>(allSongs);
                if (sortMode == 1) {
                    Collections.sort(sorted, new OrderComparator(1));
                } else if (sortMode == 2) {
                    Collections.sort(sorted, new OrderComparator(2));
                } else if (sortMode == 3) {
                    Collections.sort(sorted, new OrderComparator(3));
                } else {
                    Collections.sort(sorted, new OrderComparator(4));
                }
                songAdapter.setItems(sorted);
                PlaybackService service = PlaybackService.peek();
                Song current = service != null ? service.currentSong() : null;
                // -1 marks no row as selected when nothing is playing.
                songAdapter.setSelectedId(current != null ? current.songId : -1);
                // On the songs tab, this rescan prompt with action 7 replaces the texts and button
                // set above for an empty library; while a scan runs, the scanning text stays.
                if (allSongs.isEmpty() && !MusicLibrary.shared.loading) {
                    emptyTitleText.setText("没有找到音乐");
                    emptyMessageText.setText("把 mp3 / flac / m4a 等音频放入手机后重新扫描");
                    actionButton.setText("重新扫描");
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new MainClickListener(this, 7));
                }
                break;
            case 1:
                recyclerView.setAdapter(categoryAdapter);
                categoryAdapter.setItems(artistGroups);
                break;
            case 2:
                recyclerView.setAdapter(categoryAdapter);
                categoryAdapter.setItems(albumGroups);
                break;
            case 3:
                // Rebuilt each time this tab is shown, so favorites, recent plays and playlists
                // changed elsewhere appear.
                playlistGroups = buildPlaylistGroups();
                recyclerView.setAdapter(categoryAdapter);
                categoryAdapter.setItems(playlistGroups);
                break;
            case 4:
                recyclerView.setAdapter(categoryAdapter);
                categoryAdapter.setItems(folderGroups);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the index, restyles each tab so only the selected one is bold and highlighted, then
     * refreshes the content; every child of tabContainer is cast to TextView.
     */
    public final void selectTab(int index) {
        tabIndex = index;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabContainer.getChildAt(i);
            boolean selected = i == tabIndex;
            tab.setTextColor(Color.parseColor(selected ? "#E8C87A" : "#9A968E"));
            tab.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
            tab.setBackgroundResource(selected ? R.drawable.bg_tab_active : 0);
        }
        // INVISIBLE rather than GONE keeps the button's layout space on the other tabs.
        fabButton.setVisibility(tabIndex == 0 ? View.VISIBLE : View.INVISIBLE);
        refreshContent();
    }

    /**
     * Registers for service callbacks, syncs the mini player and starts the poll; groups are
     * rebuilt only when songs are already present.
     */
    @Override
    public final void onResume() {
        super.onResume();
        PlaybackService service = PlaybackService.peek();
        if (service != null) {
            service.addCallback(this);
            callbackRegistered = true;
        }
        updateNowPlaying();
        handler.post(progressUpdater);
        if (!allSongs.isEmpty()) {
            rebuildGroups();
            refreshContent();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        PlaybackService service = PlaybackService.peek();
        if (service != null) {
            service.removeCallback(this);
        }
        // Cleared even when no service exists, so the next onResume or poll registers again.
        callbackRegistered = false;
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Hides the mini player and resets currentSongId when nothing is current. Text, artwork and
     * adapter selection reload only when the song id changes, while the play/pause icon updates on
     * every call.
     */
    public final void updateNowPlaying() {
        PlaybackService service = PlaybackService.peek();
        Song current = service == null ? null : service.currentSong();
        if (current == null) {
            miniPlayerView.setVisibility(View.GONE);
            currentSongId = -1;
            return;
        }
        miniPlayerView.setVisibility(View.VISIBLE);
        if (current.songId != currentSongId) {
            currentSongId = current.songId;
            songTitleView.setText(current.getTitle());
            artistView.setText(current.getArtist());
            ImageLoader.displayArt(artworkView, current, 200);
            songAdapter.setSelectedId(current.songId);
        }
        playPauseButton.setImageResource(service.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Multiplies by screen density and rounds: at density 2.75, dp(34) is 93.5, which rounds to 94
     * pixels.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onQueueChanged() {
        // Queue and song changes both go through updateNowPlaying, which reloads the display only
        // when the song id differs.
        updateNowPlaying();
    }

    @Override
    public final void onPlayStateChanged(boolean playing) {
        // Only the icon changes; the title and artwork are left untouched.
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public final void onSongChanged(Song song) {
        updateNowPlaying();
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The EditText is handed to SongDialogListener with action 1, which is wired to the positive
     * button; the negative button gets no listener.
     */
    public final void showCreatePlaylistDialog() {
        EditText input = new EditText(this);
        input.setHint("歌单名称");
        input.setTextColor(Color.parseColor("#F2EEE6"));
        input.setHintTextColor(Color.parseColor("#565349"));
        int padding = dp(20);
        input.setPadding(padding, 0, padding, 0);
        new AlertDialogBuilder(this)
                .setTitle("新建歌单")
                .setView(input)
                .setPositiveButton("创建", new SongDialogListener(this, input, 1))
                .setNegativeButton("取消", null)
                .show();
    }
}
