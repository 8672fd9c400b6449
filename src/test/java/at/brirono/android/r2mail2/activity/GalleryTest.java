/*
 * Exercises the encrypted picture gallery end to end, with native graphics and a camera shadow
 * that returns a fixed JPEG. The test builds a solid red JPEG, registers one back-facing camera
 * and the picture content provider, then from first run opens the gallery, grants the camera
 * permission and captures a picture. It then checks the stored file against the JPEG bytes, reads
 * the decrypted picture back through the provider's content URI, views it full screen, attaches it
 * to a new note and finally deletes it. The helpers tapPicture and showsRed poll the UI until the
 * decrypted red bitmap, rather than a loading drawable, is on screen.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Picture;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.PictureProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Job 12: the camera takes a picture into the encrypted gallery, which shows it, gives it to a
 * note and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryTest.JpegCamera.class)
public class GalleryTest {

	/** Robolectric's shadow camera, handing over a real JPEG as the picture taken */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static so the test can set the bytes before capturing without reaching the shadow
		 * instance Robolectric creates; it must be set before the capture button is clicked.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			// Only the JPEG callback runs, synchronously, with a null camera; the shutter and raw
			// callbacks are never called.
			jpegCallback.onPictureTaken(jpeg, null);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pictureTakenIsStoredEncryptedShownAndDeleted() throws Exception {
		// A uniform 64x48 red image: JPEG at quality 90 can shift colour values slightly, which is
		// why showsRed checks with thresholds instead of exact values.
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(red).drawColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		JpegCamera.jpeg = out.toByteArray();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is added to the shadow's camera list as back-facing, so there is a camera
		// for the camera screen to open.
		ShadowCamera.addCameraInfo(0, back);
		// The provider is registered under the authority used in the URI below, and the instance
		// is kept so the stream supplier can call openFile on it directly.
		PictureProvider provider = Robolectric.setupContentProvider(PictureProvider.class, "at.brirono.android.r2mail2.pictureprovider");

		AppHost host = HomeScreen.firstRun("master-secret");
		HomeScreen.menu(host, R.id.account_list_menu_gallery);
		assertEquals(GalleryActivity.class, host.top().getClass());

		// the gallery's camera asks for the camera permission, which the user grants
		HomeScreen.menu(host, 1);
		CameraActivity camera = (CameraActivity) host.top();
		assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
		// Granting on the application, then delivering the result by hand with the activity's own
		// request code, is what lets the camera screen proceed.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		camera.onRequestPermissionsResult(shadowOf(camera).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();

		host.input("click camera_fragment_button_capture");
		PictureDatabase pictures = PictureDatabase.getInstance(app);
		HomeScreen.await(host, "the picture stored", () -> pictures.getAllPictures().size() == 1);
		Picture picture = pictures.getAllPictures().get(0);
		byte[] stored = Files.readAllBytes(new File(picture.getFilepath()).toPath());
		String storedText = new String(stored, StandardCharsets.ISO_8859_1);
		// Bytes 100 to 139 of the JPEG, past its header, must not appear verbatim in the stored
		// file; ISO-8859-1 maps byte to char one to one, so contains is a byte search.
		assertFalse(storedText.contains(new String(Arrays.copyOfRange(JpegCamera.jpeg, 100, 140), StandardCharsets.ISO_8859_1)));
		Uri uri = Uri.parse("content://at.brirono.android.r2mail2.pictureprovider/picture/" + picture.getDatabaseId());
		// Robolectric's pipe is a temp file, which a reader can find empty before the provider's
		// writer thread has filled it: what the provider pipes is read once that thread is done
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				ParcelFileDescriptor pipe = provider.openFile(uri, "r");
				// Joins every live thread whose class name ends in PictureProvider$TransferThread,
				// so the pipe's file is complete before it is wrapped and read.
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getClass().getName().endsWith("PictureProvider$TransferThread"))
						t.join();
				return new ParcelFileDescriptor.AutoCloseInputStream(pipe);
			} catch (Exception e) {
				// The supplier cannot throw checked exceptions, so any failure is rethrown
				// unchecked and fails the test.
				throw new RuntimeException(e);
			}
		});
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			// The full decrypted stream must equal the camera's JPEG byte for byte.
			assertArrayEquals(JpegCamera.jpeg, in.readAllBytes());
		}

		// back in the gallery: the picture is listed with its decrypted thumbnail
		host.input("click camera_fragment_button_gallery");
		assertEquals(GalleryActivity.class, host.top().getClass());
		tapPicture(host);
		assertEquals(GalleryFullscreenActivity.class, host.top().getClass());
		ViewPager pager = host.top().findViewById(R.id.gallery_fullscreen_pager);
		// Decryption into the pager is asynchronous, so the test polls until the full-screen view
		// shows the red bitmap.
		HomeScreen.await(host, "the picture decrypted", () -> showsRed(pager.findViewById(R.id.gallery_fullscreen_picture)));
		host.input("back");

		// picked for a new note: the quick-launch bar leads to the notes, the attachment chooser
		// offers the gallery
		host.input("click quick_launch_btn_note");
		assertEquals(NoteList.class, host.top().getClass());
		HomeScreen.menu(host, 10);
		host.input("type notes_view_title_edit Holiday");
		HomeScreen.menu(host, NoteView.MENU_ATTACH);
		host.pick(HomeScreen.chooserEntry(host, 1));
		assertEquals(GalleryActivity.class, host.top().getClass());
		tapPicture(host);
		assertEquals(NoteView.class, host.top().getClass());
		MessageDatabase notes = MessageDatabase.getInstance(app);
		// Waits for exactly one note holding exactly one attachment that is already stored, since
		// the copy below needs the stored data.
		HomeScreen.await(host, "the note with the picture", () -> notes.getAllNotes().size() == 1
				&& notes.getAllNotes().get(0).getAttachments().size() == 1 && notes.getAllNotes().get(0).getAttachments().get(0).isStored());
		File copy = new File(app.getCacheDir(), "picked.jpg");
		// The decrypted copy equalling the JPEG shows the gallery passed the original picture
		// bytes to the note.
		notes.getAllNotes().get(0).getAttachments().get(0).createDecryptedCopy(copy);
		assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(copy.toPath()));
		host.input("back");
		// The quick-launch bar reopens the gallery so the same picture can be deleted from full
		// screen.
		host.input("click quick_launch_btn_gallery");
		assertEquals(GalleryActivity.class, host.top().getClass());
		tapPicture(host);
		assertEquals(GalleryFullscreenActivity.class, host.top().getClass());
		ViewPager shown = host.top().findViewById(R.id.gallery_fullscreen_pager);
		HomeScreen.await(host, "the picture decrypted", () -> showsRed(shown.findViewById(R.id.gallery_fullscreen_picture)));

		// deleted: its file and row go, the full screen closes and the gallery is empty
		host.input("click gallery_fullscreen_action_delete");
		// Deletion closes the full-screen view, leaving the gallery on top; the row lookup
		// returning null and the missing file confirm both are gone.
		HomeScreen.await(host, "the picture deleted", () -> host.top() instanceof GalleryActivity);
		assertNull(pictures.getPicture(picture.getDatabaseId()));
		assertFalse(new File(picture.getFilepath()).exists());
		RecyclerView after = host.top().findViewById(R.id.gallery_recycle_view);
		// The grid's adapter may refresh after the activity resumes, so its count of zero is
		// awaited rather than asserted.
		HomeScreen.await(host, "the gallery emptied", () -> after.getAdapter().getItemCount() == 0);
	}

	/** the gallery lists the one picture with its decrypted thumbnail; the user taps it */
	private static void tapPicture(AppHost host) throws Exception {
		RecyclerView grid = host.top().findViewById(R.id.gallery_recycle_view);
		// Waits for one adapter item, one child view and a decrypted thumbnail; clicking earlier
		// could hit an unbound row.
		HomeScreen.await(host, "the picture listed", () -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1
				&& showsRed(grid.getChildAt(0).findViewById(R.id.gallery_thumbnail)));
		grid.getChildAt(0).performClick();
		// Lets the click's activity start so host.top() is the next screen for the caller's
		// assertions.
		host.settle();
	}

	/** the view shows the decrypted red picture, not the stand-in the loader shows meanwhile */
	private static boolean showsRed(ImageView view) {
		// Besides null and non-bitmap drawables, a drawable whose class is named AsyncDrawable is
		// rejected, so only the finished decrypted bitmap passes.
		if (view == null || !(view.getDrawable() instanceof BitmapDrawable)
				|| view.getDrawable().getClass().getSimpleName().equals("AsyncDrawable"))
			return false;
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Only the centre pixel is sampled: pure red (255, 0, 0) passes, while grey (128, 128,
		// 128) fails because its red value is not above 200.
		int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}
}
