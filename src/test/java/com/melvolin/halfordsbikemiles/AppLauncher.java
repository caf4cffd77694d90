/*
 * Runs the app under Robolectric with native graphics so the screen can be drawn into a bitmap.
 * The test builds MainActivity and drains the main looper so that posted work has run. It then
 * draws the window and, if a dialog is showing, draws that dialog centred over a dimmed copy of
 * the window. print walks the view tree depth first and writes each visible text or content
 * description to standard output.
 */
package com.melvolin.halfordsbikemiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start (README): opens MainActivity as on a fresh install, prints the texts on the
 * screen and writes target/screen.png of the window with any dialog over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; setup() has already measured and laid
		// it out.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		print(window);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			View over = dialog.getWindow().getDecorView();
			// An ARGB colour, black with partial alpha, which dims the window under the dialog.
			canvas.drawColor(0x99000000);
			// Centres the dialog. For example, a 1080-pixel-wide window and an 800-pixel-wide
			// dialog give a shift of (1080-800)/2 = 140 pixels.
			canvas.translate((bitmap.getWidth() - over.getWidth()) / 2, (bitmap.getHeight() - over.getHeight()) / 2);
			over.draw(canvas);
			System.out.println("-- dialog --");
			print(over);
		}
		// The path is relative to the working directory, so target/ must already exist;
		// FileOutputStream does not create directories.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screen.png");
	}

	private static void print(View view)
	{
		// Views hidden or off the screen, such as the pager's neighbouring pages, are left out.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView)view;
			// An empty field falls back to its hint, so empty inputs still print their prompt.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
		else if (view.getContentDescription() != null)
			System.out.println(view.getClass().getSimpleName() + ": [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
		}
	}
}
