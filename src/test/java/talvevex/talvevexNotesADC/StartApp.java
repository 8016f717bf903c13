/*
 * Starts whichever activity the package manager resolves as the app's launcher entry, the way the
 * home screen would. It then prints the non-empty texts on that screen and saves a PNG of it. The
 * Ui rule starts the sync server before the test, so the printed URL is the one the app uses. The
 * only assertion is that some text is shown. It runs after the screenshot is written, so the
 * picture exists even when the test fails.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the manifest's launcher activity, under NotesApp, with the sync
 * server's replacement running and the server setting pointing at it. Prints the texts its screen
 * shows and writes the screen to target/start.png.
 */
@RunWith(NotesTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final Ui local = new Ui();

	@Test
	public void start() throws Exception {
		System.out.println("Sync server: " + local.server.getUrl());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Ui.app().getPackageName());
		// resolveActivity returns null when no launcher activity matches the package, and the next
		// line would then throw a NullPointerException.
		ResolveInfo launcher = Ui.app().getPackageManager().resolveActivity(main, 0);
		// Naming the resolved class makes the intent explicit, so the activity gets the same
		// intent the launcher would send.
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// asSubclass throws ClassCastException if the resolved class is not an Activity; Ui.start
		// builds, sets up and idles it.
		View root = Ui.start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).getWindow().getDecorView();
		List<TextView> texts = Ui.all(root, TextView.class);
		// Blank TextViews are dropped, both from the printout and from the emptiness check at the
		// end.
		texts.removeIf(text -> text.getText().length() == 0);
		System.out.println("Screen " + launcher.activityInfo.name + " shows:");
		for (TextView text : texts) {
			System.out.println("  " + text.getText());
		}
		// Bitmap.createBitmap rejects a zero width or height, so this relies on setup() having
		// laid out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// FileOutputStream fails if the target directory does not exist under the working
		// directory.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertFalse(texts.isEmpty());
	}
}
