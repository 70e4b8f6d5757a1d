/*
 * Drives the photo screens against the server AppTest starts. Pictures are written as noisy JPEGs
 * under a temporary DCIM/Camera folder and registered with the media provider. The tests then sign
 * in, tap through home, the photo menu and the folder or import screen, and check what lands in
 * the server's files folder or comes back to ApiInterface.IMAGEPATH. Screens and services the app
 * asks for are started by hand through Host, so each step that opens one is followed by
 * Host.startNext, startServices or waitForReplies before anything is asserted.
 */
package com.braneza.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.braneza.backup.activity.BackUpPhotoActivity;
import com.braneza.backup.activity.ChangeInfoActivity;
import com.braneza.backup.activity.ExportPhotoActivity;
import com.braneza.backup.activity.HomeActivity;
import com.braneza.backup.activity.ImportPhotoActivity;
import com.braneza.backup.activity.PhotoDetailActivity;
import com.braneza.backup.activity.PhotoFilePathActivity;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.DownloadPhotoModel;
import com.braneza.backup.model.ImageUploadModel;
import com.braneza.backup.model.LoginModel;
import com.braneza.backup.model.PhotoModel;
import com.braneza.backup.protocol.ImageBean;
import com.braneza.backup.protocol.PICTURE;
import com.braneza.backup.service.ImageUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Host;
import standin.MediaProvider;

public class PhotoTest extends AppTest
{
	/** 2024-05-01, in the hour of 10 o'clock UTC. */
	private static final long TEN_O_CLOCK = 1714557600000L;

	/**
	 * Lives under the test's temporary folder, so its pictures go away after each test; picture()
	 * creates it through mkdirs.
	 */
	private File camera;

	@Before
	public void phone()
	{
		// MediaStore URIs use the "media" authority, so picture()'s inserts and the app's image
		// queries both reach MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		camera = new File(folder.getRoot(), "DCIM/Camera");
	}

	/** A noisy bitmap, so that its JPEG is well over 10 KB at 200 px. */
	private static Bitmap bitmap(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The seed depends only on the size, so two bitmaps of one size match pixel for pixel,
		// while 200 and 180 px pictures differ; for example, 200 by 200 gives seed 6400.
		Random random = new Random(width * 31 + height);
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				// The 0xff alpha byte makes each pixel opaque, with 24 random colour bits below
				// it; this noise keeps JPEG from compressing the file small.
				bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
			}
		}
		return bitmap;
	}

	/** Writes a JPEG picture dated at time and adds it to the media store; returns its URI. */
	private static Uri picture(File dir, String name, int side, long time) throws Exception
	{
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap(side, side).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The modification time is set only after the try block has closed the stream, because
		// writing would change it again.
		file.setLastModified(time);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		// This URI is what a gallery pick hands back in chooseAvatar.
		return Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Lays the list out and returns its row'th row on screen. */
	private static View row(Activity activity, int list, int row)
	{
		ListView listView = (ListView) activity.findViewById(list);
		// Without an exact measure and layout the ListView creates no child views, and getChildAt
		// would return null; 480 by 800 leaves room for the first rows.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
		// The index counts rows laid out on screen, not adapter positions; the two agree here only
		// because the list sits at its top.
		return listView.getChildAt(row);
	}

	private static void waitForReplies() throws Exception
	{
		// The models show a progress dialog while a request runs and dismiss it when the reply
		// comes, so a hidden latest dialog means the last request has been answered.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static boolean shown(View view, int id)
	{
		// INVISIBLE and GONE both count as not shown.
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Home, photo backup, export, then the first folder. */
	private static ExportPhotoActivity openFolder(HomeActivity home) throws Exception
	{
		BackUpPhotoActivity menu = (BackUpPhotoActivity) tapAndOpen(home, R.id.home_photo_backup_view1);
		PhotoFilePathActivity folders = (PhotoFilePathActivity) tapAndOpen(menu, R.id.photo_export);
		((ListView) folders.findViewById(R.id.photo_file_path_list)).performItemClick(row(folders, R.id.photo_file_path_list, 0), 0, 0);
		// Clicking the folder item queues ExportPhotoActivity, which Host starts here.
		ExportPhotoActivity export = (ExportPhotoActivity) Host.startNext();
		startServices();
		// Services the screen started run first; the wait then lasts until its progress dialog
		// closes.
		waitForReplies();
		return export;
	}

	private static ImportPhotoActivity openImport(HomeActivity home) throws Exception
	{
		BackUpPhotoActivity menu = (BackUpPhotoActivity) tapAndOpen(home, R.id.home_photo_backup_view1);
		ImportPhotoActivity open = (ImportPhotoActivity) tapAndOpen(menu, R.id.photo_import);
		startServices();
		// Same order as openFolder: run the services, then wait for the list reply.
		waitForReplies();
		return open;
	}

	/** Puts the picture on the server as another phone of the user's would: this phone's cache doesn't know it. */
	private void upload(HomeActivity home, String name) throws Exception
	{
		ImageUploadModel model = new ImageUploadModel(home);
		// The flag is a one-element array because a lambda may only capture effectively final
		// locals.
		boolean[] stored = new boolean[1];
		model.addResponseListener((url, jo, status) -> stored[0] = true);
		model.uploadFile(new File(camera, name).getPath(), null);
		waitFor(() -> stored[0]);
	}

	/** Does the host's part for the services the app started since the last call. */
	private static void startServices() throws Exception
	{
		// Loops until no service start is left in the queue; Host.startNextService must take the
		// queued start off, or the loop never ends.
		while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
		{
			Host.startNextService();
		}
	}

	private static void tap(View view, int id)
	{
		view.findViewById(id).performClick();
	}

	private static void tap(Activity activity, int id)
	{
		// Searching from the decor view finds ids anywhere in the window.
		tap(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void exportListsFoldersAndUploadsThePickedPictures() throws Exception
	{
		picture(camera, "a.jpg", 200, TEN_O_CLOCK);
		picture(camera, "b.jpg", 200, TEN_O_CLOCK + 60000);
		// small.jpg and the only picture in Icons are 20 px wide, so the folder list shows Camera
		// with two pictures and no Icons row.
		picture(camera, "small.jpg", 20, TEN_O_CLOCK);
		picture(new File(folder.getRoot(), "Icons"), "icon.jpg", 20, TEN_O_CLOCK);
		HomeActivity home = signIn("pam@example.com", "secret");
		BackUpPhotoActivity menu = (BackUpPhotoActivity) tapAndOpen(home, R.id.home_photo_backup_view1);
		PhotoFilePathActivity folders = (PhotoFilePathActivity) tapAndOpen(menu, R.id.photo_export);
		// endsWith skips the title bar and checks the whole list after the heading: one folder
		// holding two pictures.
		assertTrue(Host.screen(folders).endsWith("选择相册\nCamera\n2张照片\n"));
		// Both screens are closed so that openFolder walks from home again.
		folders.finish();
		menu.finish();

		ExportPhotoActivity export = openFolder(home);
		// The first tap switches the screen to picking, shown by the new label; the second tap,
		// with nothing picked, only warns.
		tap(export, R.id.photo_list_upload);
		assertEquals("备 份", text(export, R.id.photo_list_upload));
		tap(export, R.id.photo_list_upload);
		waitForToast("请选定要上传的图片");
		// Row 0 holds a and b, and both are picked, so their order within the row does not matter.
		View row = row(export, R.id.photo_list, 0);
		tap(row, R.id.image_item_image1);
		tap(row, R.id.image_item_image2);
		// With the cache folder gone the list can't be written: no upload starts, and a retry
		// uploads each picture once.
		File cache = new File(ApiInterface.FILEPATH);
		// listFiles returns null for a missing folder, so this needs FILEPATH to exist at this
		// point.
		for (File old : cache.listFiles())
		{
			old.delete();
		}
		// The folder is emptied first because File.delete cannot remove a directory that still has
		// files in it.
		cache.delete();
		tap(export, R.id.photo_list_upload);
		waitForToast("生成文件出错");
		// The failure stopped the upload before any service start was queued.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		cache.mkdirs();
		// The picks made earlier still hold, so this tap uploads them without picking again.
		tap(export, R.id.photo_list_upload);
		startServices();
		waitForToast("上传成功");
		assertEquals("当前上传第2张，共2张", text(export, R.id.backup_photo_text));
		// File names containing "_" are left out, so only the two stored pictures are counted.
		File[] stored = new File(folder.getRoot(), "server/files/u1/picture").listFiles((dir, name) -> !name.contains("_"));
		assertEquals(2, stored.length);

		row = row(openFolder(home), R.id.photo_list, 0);
		// A fresh export screen marks both pictures as uploaded.
		assertTrue(shown(row, R.id.image_item_isUpload1) && shown(row, R.id.image_item_isUpload2));
	}

	@Test
	public void importShowsCachedAndNewPicturesAndRestoresThePickedOnes() throws Exception
	{
		// a is 200 px and b is 180 px, so they differ in seed and bytes, and the byte comparisons
		// below can tell them apart.
		picture(camera, "a.jpg", 200, TEN_O_CLOCK);
		picture(camera, "b.jpg", 180, TEN_O_CLOCK);
		HomeActivity home = signIn("ray@example.com", "secret");
		// Both uploads fall in one hour, to share a row.
		while (Calendar.getInstance().get(Calendar.MINUTE) == 59 && Calendar.getInstance().get(Calendar.SECOND) > 50)
		{
			// Polls every 200 ms until the clock has left the last ten seconds of the hour.
			Thread.sleep(200);
		}
		upload(home, "a.jpg");
		// a is the only upload so far, so it is the first stored file whose name has no "_".
		File a = new File(folder.getRoot(), "server/files/u1/picture").listFiles((dir, name) -> !name.contains("_"))[0];
		// A second request of the list brings no picture twice.
		DownloadPhotoModel model = new DownloadPhotoModel(home);
		int[] replies = new int[1];
		model.addResponseListener((url, jo, status) -> replies[0]++);
		model.getPhotoList();
		// Each wait counts one more reply, so the second request is sent only after the first
		// reply has been handled.
		waitFor(() -> replies[0] == 1);
		model.getPhotoList();
		waitFor(() -> replies[0] == 2);
		// One picture after two replies: the second list was merged without adding a a second
		// time.
		assertEquals(1, model.picture_list_unpadded.size());
		// Opening the import screen once here lets it see the list holding only a, before b is
		// uploaded.
		openImport(home).finish();
		upload(home, "b.jpg");
		// b is the stored file that is not a.
		File b = new File(folder.getRoot(), "server/files/u1/picture").listFiles((dir, name) -> !name.contains("_") && !new File(dir, name).equals(a))[0];

		ImportPhotoActivity restore = openImport(home);
		View row = row(restore, R.id.download_photo_list, 0);
		// Row 0 shows its hour heading and both pictures; the third slot is INVISIBLE, keeping its
		// place, because that hour has only two.
		assertTrue(shown(row, R.id.download_time_view) && shown(row, R.id.download_image_item_image2));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.download_image_item_image3).getVisibility());
		// As on the export screen, the first tap switches to picking, shown by the new label.
		tap(restore, R.id.download_photo_list_upload);
		assertEquals("还 原", text(restore, R.id.download_photo_list_upload));
		tap(row, R.id.download_image_item_image1);
		tap(row, R.id.download_image_item_image2);
		tap(restore, R.id.download_photo_list_upload);
		startServices();
		waitForToast("下载完成，文件保存在" + ApiInterface.IMAGEPATH + "目录下");
		assertEquals("当前下载第2张，共2张", text(restore, R.id.download_photo_text));
		for (String name : new String[] { "a.jpg", "b.jpg" })
		{
			// Each restored file must match its original byte for byte, so what was uploaded came
			// back unchanged.
			assertArrayEquals(Files.readAllBytes(new File(camera, name).toPath()), Files.readAllBytes(new File(ApiInterface.IMAGEPATH, name).toPath()));
		}

		// b is gone from the server since the list showed it: its download fails, and a's still comes.
		ImportPhotoActivity again = openImport(home);
		// b is removed on the server after this screen got its list, and a's local copy is removed
		// so that a fresh download of a can be seen.
		b.delete();
		new File(ApiInterface.IMAGEPATH, "a.jpg").delete();
		tap(again, R.id.download_photo_list_upload);
		row = row(again, R.id.download_photo_list, 0);
		tap(row, R.id.download_image_item_image1);
		tap(row, R.id.download_image_item_image2);
		tap(again, R.id.download_photo_list_upload);
		startServices();
		// The progress view hides once the queue has ended, even with b's download failing; a's
		// file then matches its original.
		waitFor(() -> !shown(again.getWindow().getDecorView(), R.id.download_photo_pro_view));
		assertArrayEquals(Files.readAllBytes(new File(camera, "a.jpg").toPath()), Files.readAllBytes(new File(ApiInterface.IMAGEPATH, "a.jpg").toPath()));
	}

	/** The hours of a padded list, row by row; "-" for a blank. */
	private static String rows(java.util.List<String> hours)
	{
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < hours.size(); i++)
		{
			// substring(11) drops the "yyyy-MM-dd " part of "yyyy-MM-dd HH时", leaving the hour,
			// and every third entry ends a line; for hours x, x, x, x, null, null it returns "x x
			// x\nx - -\n".
			rows.append(hours.get(i) == null ? "-" : hours.get(i).substring(11)).append(i % 3 == 2 ? "\n" : " ");
		}
		return rows.toString();
	}

	@Test
	public void theLastTwoPicturesOfDifferentHoursTakeTwoRows() throws Exception
	{
		HomeActivity home = signIn("amy@example.com", "secret");
		// Offsets of 64, 63, 62 and 61 minutes fall in the hour after TEN_O_CLOCK's, and the 5
		// minute offset falls in TEN_O_CLOCK's own hour.
		long[] times = { 3840000, 3780000, 3720000, 3660000, 300000 };
		DownloadPhotoModel remote = new DownloadPhotoModel(home);
		for (int i = 0; i < times.length; i++)
		{
			picture(camera, i + ".jpg", 200, TEN_O_CLOCK + times[i]);
			PICTURE picture = new PICTURE();
			picture.creation_time = TEN_O_CLOCK + times[i];
			// Uses the same pattern the screens show, formatted in the default time zone, so
			// eleven and ten are read from the data and not written in.
			picture.time = new java.text.SimpleDateFormat("yyyy-MM-dd HH时").format(picture.creation_time);
			remote.picture_list.add(picture);
			remote.picture_list_unpadded.add(picture);
		}
		// sortList pads picture_list with blanks; remoteHours then reads the padded slots, with
		// null for each blank.
		remote.sortList();
		PhotoModel local = new PhotoModel(home);
		// The local model reads the same five files from the folder, so both lists must pad alike.
		local.getImageList(camera.getPath());
		java.util.List<String> remoteHours = new java.util.ArrayList<String>();
		java.util.List<String> localHours = new java.util.ArrayList<String>();
		for (PICTURE picture : remote.picture_list)
		{
			remoteHours.add(picture.time);
		}
		for (ImageBean image : local.imageList)
		{
			localHours.add(image.imageLastTime);
		}
		String eleven = remoteHours.get(0).substring(11), ten = remote.picture_list_unpadded.get(4).time.substring(11);
		// The later hour's four pictures take a full row plus one slot with two blanks, and the
		// earlier hour's single picture gets its own row: 9 slots for 5 pictures.
		String expected = eleven + " " + eleven + " " + eleven + "\n" + eleven + " - -\n" + ten + " - -\n";
		assertEquals(expected, rows(remoteHours));
		assertEquals(expected, rows(localHours));

		// 32 pictures taken at three moments, so many share a time, sort without an error.
		DownloadPhotoModel equal = new DownloadPhotoModel(home);
		for (int i = 0; i < 32; i++)
		{
			PICTURE picture = new PICTURE();
			// i % 3 gives only three times, 0, 1 and 2 ms past TEN_O_CLOCK, so each time is shared
			// by ten or eleven of the 32 pictures.
			picture.creation_time = TEN_O_CLOCK + i % 3;
			picture.time = remote.picture_list_unpadded.get(4).time;
			equal.picture_list.add(picture);
			equal.picture_list_unpadded.add(picture);
		}
		equal.sortList();
		// TEN_O_CLOCK + 2, the latest time, comes first, so later pictures sort first.
		assertEquals(TEN_O_CLOCK + 2, equal.picture_list.get(0).creation_time);
	}

	@Test
	public void emptyListsAndQueues() throws Exception
	{
		// Nothing on the server, and a tap before the list arrives.
		signIn("sue@example.com", "secret");
		startServices();
		// Only create runs, and the tap follows at once, before the list's reply has been waited
		// for.
		ImportPhotoActivity restore = Robolectric.buildActivity(ImportPhotoActivity.class).create().get();
		tap(restore, R.id.download_photo_list_upload);
		// The download service finds no queue and stops itself; so does the upload service.
		assertTrue(shadowOf(Host.startNextService()).isStoppedBySelf());
		// ImageUploadService, created here directly with nothing queued, stops itself too.
		assertTrue(shadowOf(Robolectric.buildService(ImageUploadService.class).create().get()).isStoppedBySelf());
		waitForReplies();
		tap(restore, R.id.download_photo_list_upload);
		// The earlier tap switched to picking, so this tap finds nothing picked.
		waitForToast("请选定要恢复的图片");

		// A folder whose pictures are gone since the folder list showed it.
		camera.mkdirs();
		// The folder exists but is empty; the test passes if setup completes without throwing.
		Robolectric.buildActivity(ExportPhotoActivity.class, new Intent().putExtra("path", camera.getPath())).setup();
	}

	@Test
	public void aTapOutsidePickingShowsThePicture() throws Exception
	{
		picture(camera, "a.jpg", 200, TEN_O_CLOCK);
		HomeActivity home = signIn("tom@example.com", "secret");
		// Outside picking mode, a tap on a picture opens PhotoDetailActivity instead of selecting
		// it.
		tap(row(openFolder(home), R.id.photo_list, 0), R.id.image_item_image1);
		PhotoDetailActivity local = (PhotoDetailActivity) Host.startNext();
		upload(home, "a.jpg");
		tap(row(openImport(home), R.id.download_photo_list, 0), R.id.download_image_item_image1);
		PhotoDetailActivity remote = (PhotoDetailActivity) Host.startNext();
		for (PhotoDetailActivity detail : new PhotoDetailActivity[] { local, remote })
		{
			// shownWidth stays 0 until the image is set, so each wait ends once its screen shows
			// the 200 px picture.
			waitFor(() -> shownWidth(detail, R.id.photo_detail_image) == 200);
		}
	}

	/** The user as the server has it now. */
	private static LoginModel serverUser(Activity activity) throws Exception
	{
		LoginModel info = new LoginModel(activity);
		info.getUserInfo();
		// Polls until the reply has filled in user.
		waitFor(() -> info.user != null);
		return info;
	}

	private static int serverAvatarWidth(Activity activity) throws Exception
	{
		String photo = serverUser(activity).user.photo;
		// The photo field holds a URL, which the test opens with URL.openStream.
		try (InputStream in = new URL(photo).openStream())
		{
			return BitmapFactory.decodeStream(in).getWidth();
		}
	}

	/** The width of the picture the view shows, or 0 when it shows none. */
	private static int shownWidth(Activity activity, int id)
	{
		Drawable shown = ((ImageView) activity.findViewById(id)).getDrawable();
		// Anything other than a BitmapDrawable, null included, counts as 0.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
	}

	/** Taps the avatar, then the camera (A) or gallery (B) choice, and hands back the result. */
	private static void chooseAvatar(Activity activity, int avatar, int choice, Intent result)
	{
		tap(activity, avatar);
		// The choice buttons are in the dialog that the avatar tap shows, so that dialog is the
		// latest one.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		// The result is paired with the intent the choice started for a result, so the activity
		// sees RESULT_OK with result as its data.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}

	@Test
	public void homeAvatarChangesByCameraAndByGallery() throws Exception
	{
		HomeActivity home = signIn("uma@example.com", "secret");
		// A camera result carries its bitmap in the "data" extra.
		chooseAvatar(home, R.id.home_avarta, R.id.register_photoA, new Intent().putExtra("data", bitmap(120, 90)));
		assertEquals(120, shownWidth(home, R.id.home_avarta));
		waitForReplies();
		assertEquals(120, serverAvatarWidth(home));

		Uri picked = picture(camera, "a.jpg", 300, TEN_O_CLOCK);
		chooseAvatar(home, R.id.home_avarta, R.id.register_photoB, new Intent().setData(picked));
		assertEquals(300, shownWidth(home, R.id.home_avarta));
		waitForReplies();
		// The gallery's 300 px picture shows at full size, but the server holds it 250 px wide, so
		// this upload was shrunk, while the 120 px camera picture went up unchanged.
		assertEquals(250, serverAvatarWidth(home));
	}

	@Test
	public void avatarPicksThatCannotBeReadOrWrittenLeaveTheScreensUp() throws Exception
	{
		HomeActivity home = signIn("wes@example.com", "secret");
		ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
		Uri unknown = Uri.parse("content://nowhere/1");
		chooseAvatar(home, R.id.home_avarta, R.id.register_photoB, new Intent().setData(unknown));
		// The unknown content URI cannot be read; neither screen may crash, and the home avatar
		// keeps the no_avatar resource.
		chooseAvatar(info, R.id.change_avatar, R.id.register_photoB, new Intent().setData(unknown));
		assertEquals(R.drawable.no_avatar, shadowOf(((ImageView) home.findViewById(R.id.home_avarta)).getDrawable()).getCreatedFromResId());

		// A folder in temp.jpg's place keeps it from being opened for writing.
		File blocked = new File(ApiInterface.FILEPATH, "temp.jpg");
		// Creating a child makes temp.jpg a non-empty directory, so it can neither be opened as a
		// file nor deleted.
		new File(blocked, "in").mkdirs();
		try
		{
			Uri picked = picture(camera, "a.jpg", 300, TEN_O_CLOCK);
			chooseAvatar(home, R.id.home_avarta, R.id.register_photoA, new Intent().putExtra("data", bitmap(60, 40)));
			// The camera pick still shows on screen although temp.jpg cannot be written.
			assertEquals(60, shownWidth(home, R.id.home_avarta));
			chooseAvatar(home, R.id.home_avarta, R.id.register_photoB, new Intent().setData(picked));
			chooseAvatar(info, R.id.change_avatar, R.id.register_photoA, new Intent().putExtra("data", bitmap(60, 40)));
			chooseAvatar(info, R.id.change_avatar, R.id.register_photoB, new Intent().setData(picked));
		}
		finally
		{
			// The child is removed first because File.delete fails on a non-empty directory.
			new File(blocked, "in").delete();
			blocked.delete();
		}
	}

	@Test
	public void nicknameAndAvatarChangeTogether() throws Exception
	{
		HomeActivity home = signIn("viv@example.com", "secret");
		ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
		// The avatar is only chosen here; it goes up together with the nickname when change is
		// tapped.
		chooseAvatar(info, R.id.change_avatar, R.id.register_photoA, new Intent().putExtra("data", bitmap(100, 80)));
		((EditText) info.findViewById(R.id.change_nickName)).setText("Viv");
		tap(info, R.id.change_change);
		waitForToast("信息修改成功");
		assertTrue(info.isFinishing());
		assertEquals("Viv", serverUser(home).user.nick_name);
		// The 100 px camera picture reaches the server at full width.
		assertEquals(100, serverAvatarWidth(home));
	}
}
