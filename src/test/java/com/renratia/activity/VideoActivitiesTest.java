/*
 * Launches VideoPlaybackActivity and VideoCallbackActivity with different intent extras and checks
 * what each does with them: where the video comes from, how the screen looks and what ends the
 * activity. Intro movies are expected to be copied into the app's files folder, from the APK
 * assets or else from an expansion file that the tests write to external storage, and then played
 * from that copy.
 */
package com.renratia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivitiesTest
{
    /**
     * Creates, starts and resumes the activity with the given intent, then returns it.
     */
    private static <T extends android.app.Activity> T launch(Class<T> type, Intent intent)
    {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Views are found by resource name, so the lookups need no generated ids.
     */
    private static VideoView video(android.app.Activity activity, String id)
    {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id",
                activity.getPackageName()));
    }

    @Test
    public void playbackTakesItsSettingsFromTheIntent()
    {
        VideoPlaybackActivity activity = launch(VideoPlaybackActivity.class, new Intent()
                .putExtra(VideoPlaybackActivity.MOVIE_URI, "https://example.org/movie.mp4")
                .putExtra(VideoPlaybackActivity.RED, 0.5f).putExtra(VideoPlaybackActivity.GREEN, 0f)
                .putExtra(VideoPlaybackActivity.BLUE, 0f).putExtra(VideoPlaybackActivity.SHOW_UI, true)
                .putExtra(VideoPlaybackActivity.START_POS, 2.5f));
        VideoView videoView = video(activity, "video_playback");
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals("https://example.org/movie.mp4", shadow.getVideoURIString());
        // START_POS is in seconds, so 2.5f becomes a position of 2500 ms.
        assertEquals(2500, videoView.getCurrentPosition());
        assertNotNull(ReflectionHelpers.getField(videoView, "mMediaController"));
        // Colour parts run from 0 to 1 and are scaled by 255 and cut to an int: 0.5f gives 127.5,
        // kept as 127, and alpha is 255.
        assertEquals(Color.argb(255, 127, 0, 0),
                ((ColorDrawable) ((View) videoView.getParent()).getBackground()).getColor());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackWithoutExtrasKeepsTheLayoutAndHidesTheController()
    {
        VideoPlaybackActivity activity = launch(VideoPlaybackActivity.class,
                new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, "movie.mp4"));
        VideoView videoView = video(activity, "video_playback");
        // Without SHOW_UI no media controller is attached, and without colour extras the video's
        // parent has no background.
        assertNull(ReflectionHelpers.getField(videoView, "mMediaController"));
        assertNull(((View) videoView.getParent()).getBackground());
        assertEquals(0, videoView.getCurrentPosition());
    }

    @Test
    public void introIsCopiedFromTheAssetsAndClosesOnTap()
    {
        VideoCallbackActivity activity = launch(VideoCallbackActivity.class, new Intent()
                .putExtra(VideoCallbackActivity.MOVIE_URI, "intro.mp4")
                .putExtra(VideoCallbackActivity.IS_INTROMOVIE, true));
        // The intro is played from its copy's absolute path, not from the name passed in.
        File copy = new File(activity.getFilesDir(), "intro.mp4");
        assertTrue(copy.exists());
        assertEquals(copy.getAbsolutePath(), shadowOf(video(activity, "video")).getVideoURIString());

        // Back only moves the task behind others; a tap on the view named video_input_receiver is
        // what finishes the intro.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        activity.findViewById(activity.getResources().getIdentifier("video_input_receiver", "id",
                activity.getPackageName())).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introComesFromTheExpansionFileWhenNotInTheAssetsAndClosesWhenDone() throws Exception
    {
        byte[] movie = "expansion movie".getBytes();
        writeExpansionFile("outro.mp4", movie);

        VideoCallbackActivity activity = launch(VideoCallbackActivity.class, new Intent()
                .putExtra(VideoCallbackActivity.MOVIE_URI, "outro.mp4")
                .putExtra(VideoCallbackActivity.IS_INTROMOVIE, true));
        File copy = new File(activity.getFilesDir(), "outro.mp4");
        // The copy's length matching the 15-byte entry shows that it came from the expansion file.
        assertEquals(movie.length, copy.length());
        ShadowVideoView shadow = shadowOf(video(activity, "video"));
        assertEquals(copy.getAbsolutePath(), shadow.getVideoURIString());
        // Ending playback through the completion listener the intro sets finishes the activity.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    private static File writeExpansionFile(String name, byte[] movie) throws Exception
    {
        // The expansion file is a zip at this path under external storage, with each movie stored
        // under an assets/ prefix.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.renratia.tocaschool/main.45057.com.renratia.tocaschool.obb");
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("assets/" + name));
        zip.write(movie);
        zip.close();
        return obb;
    }

    @Test
    public void anIntroThatCannotBeCopiedFinishesAndLeavesNoFile() throws Exception
    {
        Intent intro = new Intent().putExtra(VideoCallbackActivity.MOVIE_URI, "missing.mp4")
                .putExtra(VideoCallbackActivity.IS_INTROMOVIE, true);
        // An intro that cannot be found finishes the activity at once.
        assertTrue(launch(VideoCallbackActivity.class, intro).isFinishing());

        // The movie's compressed data ends early, so reading it fails after the copy has begun.
        Path obb = writeExpansionFile("broken.mp4", new byte[64 * 1024]).toPath();
        // The zip is read little-endian, the byte order of every zip header field.
        ByteBuffer zip = ByteBuffer.wrap(Files.readAllBytes(obb)).order(ByteOrder.LITTLE_ENDIAN);
        // compressedSize holds a position, not a size: the 22-byte end record that closes a zip
        // with no comment keeps the central directory's start offset at its byte 16, and byte 20
        // of the first central directory header holds the entry's compressed size.
        int compressedSize = zip.getInt(zip.capacity() - 22 + 16) + 20;
        // Halving that size for the only entry, which ZipOutputStream deflates by default, gives
        // the reader only half of the compressed data.
        zip.putInt(compressedSize, zip.getInt(compressedSize) / 2);
        Files.write(obb, zip.array());
        VideoCallbackActivity activity = launch(VideoCallbackActivity.class,
                intro.putExtra(VideoCallbackActivity.MOVIE_URI, "broken.mp4"));
        // The partly written copy is removed, and the activity finishes.
        assertFalse(new File(activity.getFilesDir(), "broken.mp4").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherVideosPlayTheirUriAndFinishOnBack()
    {
        VideoCallbackActivity activity = launch(VideoCallbackActivity.class,
                new Intent().putExtra(VideoCallbackActivity.MOVIE_URI, "intro.mp4"));
        ShadowVideoView shadow = shadowOf(video(activity, "video"));
        // Without IS_INTROMOVIE the URI is played as given, no completion listener is set, and
        // back finishes the activity.
        assertEquals("intro.mp4", shadow.getVideoURIString());
        assertNull(shadow.getOnCompletionListener());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
