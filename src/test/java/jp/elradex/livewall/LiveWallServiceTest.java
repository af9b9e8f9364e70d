/*
 * Checks the live wallpaper under Robolectric by driving its engine through LiveWallHost and
 * comparing the canvas's recorded draws with expected text. start() creates the engine and shows
 * it at 1080x1920. frame() builds the record one draw leaves: a pink fill, then a picture at a
 * position. after() advances the main looper clock and returns what was drawn in that time. Tests
 * clear the record with LiveWallHost.drawn before the step they check, so each assertion sees only
 * that step's drawing.
 */
package jp.elradex.livewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveWallServiceTest
{
	private WallpaperService.Engine engine;
	private Canvas canvas;

	private void start()
	{
		engine=Robolectric.setupService(LiveWallService.class).onCreateEngine();
		canvas=LiveWallHost.show(engine, 1080, 1920);
	}

	/**
	 * The positions are the picture's top-left corner: 508,928 on 1080x1920 and 328,608 on
	 * 720x1280 both fit a 64-pixel square centred, e.g. (1080-64)/2=508.
	 */
	private static String frame(String picture, int x, int y)
	{
		return "draw color "+Color.rgb(255, 182, 255)+"\nBitmap for resource:jp.elradex.livewall:drawable/"+picture+" at ("+x+","+y+")";
	}

	private String after(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		return LiveWallHost.drawn(canvas);
	}

	@Test
	public void registration() throws Exception
	{
		WallpaperInfo wallpaper=LiveWallHost.find();
		assertEquals(LiveWallService.class.getName(), wallpaper.getServiceName());
		assertEquals(LiveWallSetting.class.getName(), wallpaper.getSettingsActivity());
	}

	@Test
	public void startDrawsFirstPictureCentredOnPink()
	{
		start();
		assertEquals(frame("h00000000", 508, 928)+frame("h00000000", 508, 928), LiveWallHost.drawn(canvas));
	}

	@Test
	public void animationRunsEvery60msWhileShown()
	{
		start();
		LiveWallHost.drawn(canvas);
		for(String picture : new String[]{"h00000017", "h00000020", "h00000023", "h00000027", "h00000030", "h00000033", "h00000037", "h00000040", "h00000043", "h00000000"})
		{
			// One millisecond short of the 60 ms period nothing is drawn, and the next millisecond
			// draws exactly one frame; after ten frames the first picture returns.
			assertEquals("", after(59));
			assertEquals(frame(picture, 508, 928), after(1));
		}
		engine.onVisibilityChanged(false);
		assertEquals("", after(1000));
		engine.onVisibilityChanged(true);
		// Drawing stops once the surface is gone, even though the engine still counts as visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		LiveWallHost.drawn(canvas);
		assertEquals("", after(1000));
	}

	@Test
	public void redrawCentresForNewSizeAndOnOffsets()
	{
		start();
		LiveWallHost.drawn(canvas);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 720, 1280);
		// A size or offset change redraws at once and advances to the next picture.
		assertEquals(frame("h00000017", 328, 608), LiveWallHost.drawn(canvas));
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -360, 0);
		assertEquals(frame("h00000020", 328, 608), LiveWallHost.drawn(canvas));
	}

	@Test
	public void settingScreenChoosesPattern() throws Exception
	{
		start();
		LiveWallHost.choose(LiveWallHost.find(), 5);
		assertEquals(9, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pattern_list_key", null));
		// Choosing a pattern redraws immediately with its first picture, and 60 ms later its next
		// picture follows.
		assertTrue(LiveWallHost.drawn(canvas).endsWith(frame("h00000350", 508, 928)));
		assertEquals(frame("h00000354", 508, 928), after(60));
	}

	@Test
	public void storedPatternSelectsRow()
	{
		SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		setting.edit().putString("pattern_list_key", "3").commit();
		start();
		assertEquals(frame("h00000214", 508, 928)+frame("h00000214", 508, 928), LiveWallHost.drawn(canvas));
		setting.edit().putString("pattern_list_key", "9").commit();
		// Changing the stored preference redraws without the looper being advanced.
		assertEquals(frame("h00000664", 508, 928), LiveWallHost.drawn(canvas));
	}
}
