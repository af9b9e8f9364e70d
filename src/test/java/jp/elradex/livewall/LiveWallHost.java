package jp.elradex.livewall;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. On a device the wallpaper picker and manager host a live wallpaper; here this class
 * plays their part in Robolectric, which stands in for the device. Run it with
 * mvn -q test -Dtest=LiveWallHost [-Dwidth=W -Dheight=H -Dframes=N -Dpattern=N]
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallHost
{
	private static final Pattern FRAME=Pattern.compile("draw color (-?\\d+)\nBitmap for resource:\\S+/(\\w+) at (\\(-?\\d+,-?\\d+\\))");

	/**
	 * Finds the wallpaper as the picker does: the service answering WallpaperService, read with
	 * its meta-data.
	 */
	static WallpaperInfo find() throws Exception
	{
		Context context=RuntimeEnvironment.getApplication();
		Intent intent=new Intent(WallpaperService.SERVICE_INTERFACE);
		return new WallpaperInfo(context, context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
	}

	/**
	 * Hands the engine a surface of the given size and shows it, as the host does. Returns the
	 * surface's canvas, which keeps a record of what is drawn on it.
	 */
	static Canvas show(WallpaperService.Engine engine, int width, int height)
	{
		SurfaceHolder holder=engine.getSurfaceHolder();
		engine.onCreate(holder);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		Canvas canvas=holder.getSurface().lockCanvas(null);
		holder.getSurface().unlockCanvasAndPost(canvas);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return canvas;
	}

	/**
	 * What was drawn on the canvas since the last call.
	 */
	static String drawn(Canvas canvas)
	{
		ShadowCanvas shadow=Shadows.shadowOf(canvas);
		String drawn=shadow.getDescription();
		shadow.resetCanvasHistory();
		return drawn;
	}

	/**
	 * Opens the settings activity as the picker's Settings button does, taps the Pattern list and
	 * its entry "Pattern n", and goes back.
	 */
	static void choose(WallpaperInfo wallpaper, int n) throws Exception
	{
		Intent intent=new Intent().setComponent(new ComponentName(wallpaper.getPackageName(), wallpaper.getSettingsActivity()));
		ActivityController<? extends Activity> controller=Robolectric.buildActivity(Class.forName(wallpaper.getSettingsActivity()).asSubclass(Activity.class), intent).setup();
		Shadows.shadowOf(((PreferenceActivity)controller.get()).getListView()).clickFirstItemContainingText("Pattern");
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText("Pattern "+n);
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy();
	}

	@Test
	public void run() throws Exception
	{
		WallpaperInfo wallpaper=find();
		System.out.println("wallpaper: "+wallpaper.getServiceName()+", settings: "+wallpaper.getSettingsActivity());
		WallpaperService.Engine engine=Robolectric.setupService(LiveWallService.class).onCreateEngine();
		Canvas canvas=show(engine, Integer.getInteger("width", 1080), Integer.getInteger("height", 1920));
		print(canvas, "shown");
		Integer pattern=Integer.getInteger("pattern");
		if(pattern!=null)
		{
			choose(wallpaper, pattern);
			print(canvas, "pattern "+pattern);
		}
		for(int n=1;n<=Integer.getInteger("frames", 20);n++)
		{
			ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
			print(canvas, "frame "+n);
		}
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}

	private static void print(Canvas canvas, String when)
	{
		Matcher drawn=FRAME.matcher(drawn(canvas));
		while(drawn.find())
			System.out.printf("%s: background #%06X, %s at %s%n", when, Integer.parseInt(drawn.group(1))&0xFFFFFF, drawn.group(2), drawn.group(3));
	}
}
