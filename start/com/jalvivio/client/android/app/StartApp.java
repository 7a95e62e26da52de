/*
 * Launches the app in Robolectric the way a launcher would, then runs its queued work, saves a
 * picture of the screen and prints the texts it shows. RechargeActivityTest and Screens reuse
 * hostBackgroundTasks and settle, so every screen under test runs its AsyncTask work only when
 * settle is called.
 */
package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, as Android's launcher would: the manifest's
 * launcher activity, or the declared activity named by -Dactivity. It lets the app's work finish,
 * saves the screen as target/NAME.png and prints the texts that the screen shows. Not a test:
 * mvn -q test -Dtest=StartApp [-Dactivity=RechargeActivity]
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp {
	/**
	 * Shared by every caller in the JVM; tasks sit here until runAll is called, so
	 * hostBackgroundTasks has to run before the app starts any.
	 */
	private static final PausedExecutorService BACKGROUND = new PausedExecutorService();

	@Test
	public void start() throws Exception {
		hostBackgroundTasks();
		Context context = RuntimeEnvironment.getApplication();
		// With -Dactivity=RechargeActivity the class name becomes the app package plus
		// ".activity.RechargeActivity"; with no value, the manifest's launcher intent is used.
		String name = System.getProperty( "activity", "" );
		Intent intent = name.isEmpty()
						? context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() )
						: new Intent().setClassName( context, context.getPackageName() + ".activity." + name );
		// Resolves only activities declared in the manifest, so a name without a declaration fails
		// here and not inside Robolectric.
		ResolveInfo declared = context.getPackageManager().resolveActivity( intent, 0 );
		if( declared == null ) {
			throw new IllegalArgumentException( "No declared activity " + intent );
		}
		Activity activity = Robolectric.buildActivity(
						Class.forName( declared.activityInfo.name ).asSubclass( Activity.class ), intent ).setup().get();
		settle();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
		screen.draw( new Canvas( bitmap ) );
		// The target directory must already exist, or FileOutputStream throws.
		File png = new File( "target", activity.getClass().getSimpleName() + ".png" );
		try( FileOutputStream out = new FileOutputStream( png ) ) {
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( activity.getClass().getSimpleName() + " (" + png + ")" );
		print( screen );
		if( ShadowToast.shownToastCount() > 0 ) {
			System.out.println( "last toast: " + ShadowToast.getTextOfLatestToast() );
		}
	}

	/** Holds the app's AsyncTask work until settle runs it; before the app starts any. */
	public static void hostBackgroundTasks() {
		ShadowPausedAsyncTask.overrideExecutor( BACKGROUND );
	}

	/** Runs the app's background tasks and main-looper work until both stay quiet. */
	public static void settle() throws InterruptedException {
		// Returns only after ten rounds in a row, each followed by a 50 ms sleep, find no work;
		// any busy round resets the count, so work that keeps requeueing itself never lets this
		// return.
		for( int quiet = 0; quiet < 10; ) {
			boolean busy = BACKGROUND.runAll() > 0 || !shadowOf( Looper.getMainLooper() ).isIdle();
			// Runs the looper even on a quiet round, so messages posted by the tasks just run are
			// handled in this same round.
			shadowOf( Looper.getMainLooper() ).idle();
			if( busy ) {
				quiet = 0;
			}
			else {
				quiet++;
				Thread.sleep( 50 );
			}
		}
	}

	private static void print( View view ) {
		// A hidden view's children are not shown either, so the whole subtree is skipped.
		if( !view.isShown() ) {
			return;
		}
		// Buttons are TextViews too, so their labels print, marked when pressed.
		if( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
			System.out.println( ( view.isPressed() ? "[pressed] " : "" ) + ( (TextView) view ).getText() );
		}
		else if( view instanceof ProgressBar && !( (ProgressBar) view ).isIndeterminate() ) {
			System.out.println( "progress " + ( (ProgressBar) view ).getProgress() + "/" + ( (ProgressBar) view ).getMax() );
		}
		else if( view instanceof WebView ) {
			System.out.println( "web page " + shadowOf( (WebView) view ).getLastLoadedUrl() );
		}
		if( view instanceof ViewGroup ) {
			for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {
				print( ( (ViewGroup) view ).getChildAt( i ) );
			}
		}
	}
}
