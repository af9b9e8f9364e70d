/*
 * Runs an Android live wallpaper whose engine loops through IMGMAX bitmaps taken from one row of a
 * resource table, drawing each centred on a solid fill colour. Each call to drawFrame paints the
 * current frame and then, if the engine is visible, posts itself again after 60 ms and advances
 * the frame index. Lifecycle and scroll callbacks trigger extra draws, and visibility or surface
 * loss cancels the pending post. A shared-preference listener picks the row, decodes that row's
 * bitmaps into the image array and restarts the loop at frame 0.
 */
package jp.elradex.livewall;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class LiveWallService extends WallpaperService
{
	/**
	 * One handler per service instance, so every engine posts to it; removeCallbacks with an
	 * engine's own drawRunnable cancels only that engine's pending frame.
	 */
	private final Handler mHandler=new Handler();

	public LiveWallService()
	{
		super();
	}

	@Override
	public Engine onCreateEngine()
	{
		return new LiveEngine();
	}

	public class LiveEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Number of frames decoded per pattern and the loop length; any row that can be selected
		 * must hold at least this many entries, since the loaders read entries 0 to IMGMAX-1.
		 */
		public static final int IMGMAX=10;
		/**
		 * Read by drawFrame to decide whether to schedule the next frame, so clearing it stops the
		 * loop after at most one more draw.
		 */
		private boolean visible;
		/**
		 * Zero until onSurfaceChanged runs, so earlier draws centre the bitmap on the canvas
		 * origin instead of the surface centre.
		 */
		private int width, height;
		/**
		 * Decoded frames of the current pattern, replaced in full whenever the pattern changes.
		 */
		private Bitmap image[]=new Bitmap[IMGMAX];
		private boolean flag=false;
		private int color=Color.rgb(255, 182, 255);
		/**
		 * ptn is the selected row of imgSetMap; index is the frame drawFrame paints next.
		 */
		private int ptn=0, index=0;

		//ピクチャ一覧
		private int imgSetMap[][][]=
			{{{R.drawable.h00000000, 17},
			{R.drawable.h00000017, 3},
			{R.drawable.h00000020, 3},
			{R.drawable.h00000023, 4},
			{R.drawable.h00000027, 3},
			{R.drawable.h00000030, 3},
			{R.drawable.h00000033, 4},
			{R.drawable.h00000037, 3},
			{R.drawable.h00000040, 3},
			{R.drawable.h00000043, 4},
			{R.drawable.h00000047, 3},
			{R.drawable.h00000050, 3},
			{R.drawable.h00000053, 4},
			{R.drawable.h00000057, 3},
			{R.drawable.h00000060, 3},
			{R.drawable.h00000063, 4},
			{R.drawable.h00000067, 3},
			{R.drawable.h00000070, 3},
			{R.drawable.h00000073, 4},
			{R.drawable.h00000077, 3}}
			,
			{{R.drawable.h00000080, 0},
			{R.drawable.h00000083, 0},
			{R.drawable.h00000087, 0},
			{R.drawable.h00000090, 0},
			{R.drawable.h00000093, 0},
			{R.drawable.h00000097, 0},
			{R.drawable.h00000100, 0},
			{R.drawable.h00000103, 0},
			{R.drawable.h00000107, 0},
			{R.drawable.h00000110, 0},
			{R.drawable.h00000113, 0},
			{R.drawable.h00000117, 0},
			{R.drawable.h00000120, 0},
			{R.drawable.h00000123, 0},
			{R.drawable.h00000127, 0},
			{R.drawable.h00000143, 0},
			{R.drawable.h00000160, 0},
			{R.drawable.h00000200, 0},
			{R.drawable.h00000204, 0},
			{R.drawable.h00000210, 0}}
			,
			{{R.drawable.h00000214, 0},
			{R.drawable.h00000217, 0},
			{R.drawable.h00000220, 0},
			{R.drawable.h00000224, 0},
			{R.drawable.h00000227, 0},
			{R.drawable.h00000230, 0},
			{R.drawable.h00000234, 0},
			{R.drawable.h00000237, 0},
			{R.drawable.h00000240, 0},
			{R.drawable.h00000244, 0},
			{R.drawable.h00000247, 0},
			{R.drawable.h00000250, 0},
			{R.drawable.h00000254, 0},
			{R.drawable.h00000257, 0},
			{R.drawable.h00000260, 0},
			{R.drawable.h00000264, 0},
			{R.drawable.h00000267, 0},
			{R.drawable.h00000270, 0},
			{R.drawable.h00000274, 0},
			{R.drawable.h00000277, 0}}
			,
			{{R.drawable.h00000280, 0},
			{R.drawable.h00000284, 0},
			{R.drawable.h00000287, 0},
			{R.drawable.h00000290, 0},
			{R.drawable.h00000294, 0},
			{R.drawable.h00000297, 0},
			{R.drawable.h00000300, 0},
			{R.drawable.h00000304, 0},
			{R.drawable.h00000307, 0},
			{R.drawable.h00000310, 0},
			{R.drawable.h00000314, 0},
			{R.drawable.h00000317, 0},
			{R.drawable.h00000320, 0},
			{R.drawable.h00000324, 0},
			{R.drawable.h00000327, 0},
			{R.drawable.h00000330, 0},
			{R.drawable.h00000334, 0},
			{R.drawable.h00000337, 0},
			{R.drawable.h00000340, 0},
			{R.drawable.h00000347, 0}}
			,
			{{R.drawable.h00000350, 0},
			{R.drawable.h00000354, 0},
			{R.drawable.h00000357, 0},
			{R.drawable.h00000360, 0},
			{R.drawable.h00000364, 0},
			{R.drawable.h00000367, 0},
			{R.drawable.h00000370, 0},
			{R.drawable.h00000374, 0},
			{R.drawable.h00000380, 0},
			{R.drawable.h00000384, 0},
			{R.drawable.h00000387, 0},
			{R.drawable.h00000390, 0},
			{R.drawable.h00000394, 0},
			{R.drawable.h00000400, 0},
			{R.drawable.h00000404, 0},
			{R.drawable.h00000407, 0},
			{R.drawable.h00000410, 0},
			{R.drawable.h00000414, 0},
			{R.drawable.h00000417, 0},
			{R.drawable.h00000420, 0}}
			,
			{{R.drawable.h00000424, 0},
			{R.drawable.h00000427, 0},
			{R.drawable.h00000430, 0},
			{R.drawable.h00000434, 0},
			{R.drawable.h00000437, 0},
			{R.drawable.h00000440, 0},
			{R.drawable.h00000450, 0},
			{R.drawable.h00000454, 0},
			{R.drawable.h00000467, 0},
			{R.drawable.h00000470, 0},
			{R.drawable.h00000474, 0},
			{R.drawable.h00000477, 0},
			{R.drawable.h00000480, 0},
			{R.drawable.h00000484, 0},
			{R.drawable.h00000487, 0},
			{R.drawable.h00000490, 0},
			{R.drawable.h00000494, 0},
			{R.drawable.h00000497, 0},
			{R.drawable.h00000500, 0},
			{R.drawable.h00000504, 0}}
			,
			{{R.drawable.h00000507, 0},
			{R.drawable.h00000511, 0},
			{R.drawable.h00000514, 0},
			{R.drawable.h00000517, 0},
			{R.drawable.h00000534, 0},
			{R.drawable.h00000537, 0},
			{R.drawable.h00000541, 0},
			{R.drawable.h00000547, 0},
			{R.drawable.h00000554, 0},
			{R.drawable.h00000557, 0},
			{R.drawable.h00000561, 0},
			{R.drawable.h00000564, 0},
			{R.drawable.h00000567, 0},
			{R.drawable.h00000571, 0},
			{R.drawable.h00000574, 0},
			{R.drawable.h00000577, 0},
			{R.drawable.h00000581, 0},
			{R.drawable.h00000584, 0},
			{R.drawable.h00000587, 0},
			{R.drawable.h00000591, 0}}
			,
			{{R.drawable.h00000594, 0},
			{R.drawable.h00000601, 0},
			{R.drawable.h00000604, 0},
			{R.drawable.h00000607, 0},
			{R.drawable.h00000611, 0},
			{R.drawable.h00000614, 0},
			{R.drawable.h00000617, 0},
			{R.drawable.h00000621, 0},
			{R.drawable.h00000624, 0},
			{R.drawable.h00000627, 0},
			{R.drawable.h00000631, 0},
			{R.drawable.h00000634, 0},
			{R.drawable.h00000637, 0},
			{R.drawable.h00000641, 0},
			{R.drawable.h00000644, 0},
			{R.drawable.h00000647, 0},
			{R.drawable.h00000651, 0},
			{R.drawable.h00000654, 0},
			{R.drawable.h00000657, 0},
			{R.drawable.h00000661, 0}}
			,
			{{R.drawable.h00000664, 0},
			{R.drawable.h00000667, 0},
			{R.drawable.h00000671, 0},
			{R.drawable.h00000674, 0},
			{R.drawable.h00000677, 0},
			{R.drawable.h00000681, 0},
			{R.drawable.h00000684, 0},
			{R.drawable.h00000687, 0},
			{R.drawable.h00000691, 0},
			{R.drawable.h00000694, 0},
			{R.drawable.h00000697, 0},
			{R.drawable.h00000701, 0},
			{R.drawable.h00000704, 0},
			{R.drawable.h00000707, 0},
			{R.drawable.h00000711, 0},
			{R.drawable.h00000714, 0},
			{R.drawable.h00000717, 0},
			{R.drawable.h00000721, 0},
			{R.drawable.h00000724, 0},
			{R.drawable.h00000727, 0}}
			,
			{{R.drawable.h00000731, 0},
			{R.drawable.h00000734, 0},
			{R.drawable.h00000737, 0},
			{R.drawable.h00000741, 0},
			{R.drawable.h00000744, 0},
			{R.drawable.h00000747, 0},
			{R.drawable.h00000751, 0}}};

		/**
		 * A single held instance, so removeCallbacks can find and cancel the exact runnable that
		 * was posted.
		 */
		private final Runnable drawRunnable=new Runnable()
		{
			public void run()
			{
				drawFrame();
			}
		};

		/**
		 * Decodes row 0 first, then reads the stored pattern, which decodes the chosen row again
		 * and draws.
		 */
		public LiveEngine()
		{
			super();

			for(int n=0;n<IMGMAX;n++)
			{
				image[n]=BitmapFactory.decodeResource(getResources(), imgSetMap[ptn][n][0]);
			}

			SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			setting.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener directly applies a pattern saved in an earlier session; with no
			// stored value it falls back to "1", which is row 0.
			onSharedPreferenceChanged(setting, "pattern_list_key");
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Cancels the pending frame so the loop stops, and unregisters so later preference
			// changes no longer reach this engine.
			mHandler.removeCallbacks(drawRunnable);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			// Stored before drawFrame runs, because drawFrame reads it to decide whether to
			// reschedule.
			this.visible=visible;
			if(visible)
				drawFrame();
			else
				mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder)
		{
			super.onSurfaceCreated(surfaceHolder);
		}

		@Override
		public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// Kept for centring: with width 1080 and a 400-pixel-wide bitmap, the left edge is 540
			// - 200 = 340.
			this.width=width;
			this.height=height;

			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Clearing visible and removing the pending post ends the loop, so no later frame
			// tries to lock a destroyed surface.
			this.visible=false;
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset, final int yPixelOffset)
		{
			// Redraws while the home screen scrolls; because drawFrame removes its pending post
			// before reposting, extra calls never start a second loop, though they advance the
			// frames sooner.
			drawFrame();
		}

		private void drawFrame()
		{
			// lockCanvas can return null when the surface is not ready; nothing is drawn then, but
			// scheduling and the index advance below still run.
			final SurfaceHolder holder=getSurfaceHolder();
			Canvas c=null;

			try
			{
				c=holder.lockCanvas();
				if(c!=null)
				{
					c.drawColor(color);
					c.drawBitmap(image[index], width/2-image[index].getWidth()/2, height/2-image[index].getHeight()/2, null);
				}
			}
			finally
			{
				// Posting in finally releases the locked canvas even if a draw call throws.
				if(c!=null)
					holder.unlockCanvasAndPost(c);
			}

			// Removing before reposting keeps at most one pending frame per engine, however many
			// callbacks call drawFrame.
			mHandler.removeCallbacks(drawRunnable);

			if(visible)
			{
				// A 60 ms delay gives roughly 16 frames per second, so a 10-frame loop lasts 600
				// ms; the index advances only while visible and wraps from 9 back to 0.
				mHandler.postDelayed(drawRunnable, 60);
				index++;
				if(index>=IMGMAX)
					index=0;
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// Toggles flag on each finger lift; all other touch actions are ignored.
			switch(event.getAction())
			{
				case MotionEvent.ACTION_UP:
				{
					if(flag)
						flag=false;
					else
						flag=true;
					break;
				}
			}
		}

		/**
		 * Any changed key is read as a pattern string, an absent one as "1". "1" to "8" select
		 * rows 0 to 7; any other value selects row 8.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// The changed key is read whatever its name, so every preference change goes through
			// this pattern lookup.
			String select=sharedPreferences.getString(key, "1");
			if(select.equals("1"))
				ptn=0;
			else if(select.equals("2"))
				ptn=1;
			else if(select.equals("3"))
				ptn=2;
			else if(select.equals("4"))
				ptn=3;
			else if(select.equals("5"))
				ptn=4;
			else if(select.equals("6"))
				ptn=5;
			else if(select.equals("7"))
				ptn=6;
			else if(select.equals("8"))
				ptn=7;
			else
				ptn=8;

			// Restarting at frame 0 keeps index inside the new row, and the decode replaces all
			// IMGMAX bitmaps synchronously on the calling thread.
			index=0;
			for(int n=0;n<IMGMAX;n++)
			{
				image[n]=BitmapFactory.decodeResource(getResources(), imgSetMap[ptn][n][0]);
			}

			// Shows the first frame of the new pattern at once; drawFrame's own remove-then-post
			// keeps the loop single.
			drawFrame();
		}
	}
}
