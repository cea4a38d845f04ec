/*
 * Checks the app's custom views and the app's Glide setup on a 720 pixel wide xhdpi screen. One
 * test opens the radio screen to check the title's focus and that the list drops its adapter when
 * detached. Two tests build bare activities to measure the column grid and to draw the scrim into
 * a bitmap. The last test reads Glide's decode format through reflection.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/**
 * The app's own views do what they are for, and Glide applies the app's module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewsTest {

	@Test
	public void radioScreenUsesMarqueeTitleAndDetachingList() throws Exception {
		AppHost host = new AppHost();
		Radio22800 screen = host.openRadio();
		ScrollingTextView title = screen.findViewById(R.id.track_title);
		// Focus is what lets a marquee title keep scrolling.
		assertTrue(title.isFocused());

		DetachingRecyclerView list = screen.findViewById(R.id.recycler);
		list.setAdapter(new PlaylistAdapter(screen, screen, screen, null));
		((ViewGroup) list.getParent()).removeView(list);
		// Once it is removed from its parent, the list has let go of its adapter.
		assertNull(list.getAdapter());
		host.close();
	}

	@Test
	public void gridTakesColumnsFromScreenWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		// Two is the base column count, which gives 360 px cells on the 720 px screen.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		// The screen is 720 px wide, so two columns make 360 px cells; a 1440 px list fits four.
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recycler, new FrameLayout.LayoutParams(1440, 200));
		activity.setContentView(frame);
		// Idling the main looper runs the layout pass that sets the span count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
		// attached again, it counts from its own two columns, not from the last count
		frame.removeView(recycler);
		frame.addView(recycler, new FrameLayout.LayoutParams(1440, 200));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimCoversOnlyTheInsets() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#FF00FF00").build());
		layout.layout(0, 0, 100, 100);
		// Only the top 10 px are inset, so the scrim should paint only that strip.
		layout.fitSystemWindows(new Rect(0, 10, 0, 0));
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		// (50, 5) lies inside the 10 px inset and is painted green, while (50, 50) lies outside it
		// and stays fully transparent.
		assertEquals(0xFF00FF00, bitmap.getPixel(50, 5));
		assertEquals(0, bitmap.getPixel(50, 50));
	}

	@Test
	public void glideDecodesAtFullColour() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is reached through reflection.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
