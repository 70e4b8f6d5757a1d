/*
 * Robolectric tests that back up the contacts, call log and SMS stores to the test server and
 * restore them. Content providers are registered before each test, and fillStores fills them with
 * known rows. Screens and views are found by resource names built at run time from ROWS, while
 * KINDS name the server lists that lastBackup reads over HTTP with the signed-in SESSION; ROWS,
 * KINDS and COUNTS line up by index. On home, a swipe past half a row's width opens its action
 * view for a quick backup, and a tap without movement opens the row's menu, from which the backup
 * and restore screens start.
 */
package com.braneza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BeeFramework.model.BeeQuery;
import com.androidquery.util.AQUtility;
import com.braneza.backup.activity.HomeActivity;
import com.braneza.backup.model.AddressModel;
import com.braneza.backup.model.CallLogModel;
import com.braneza.backup.protocol.SESSION;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.Host;
import standin.SmsProvider;

public class BackupRestoreTest extends AppTest
{
	/** Each kind as the layouts name it, as the server's paths name it, and its count in fillStores. */
	private static final String[] ROWS = { "address", "call_log", "sms" };
	private static final String[] KINDS = { "address", "record", "note" };
	private static final int[] COUNTS = { 2, 3, 2 };
	/** The restore screens' import methods, each run on a thread of its own. */
	private static final String[] IMPORTS = { "addContacts", "importCall", "importSms" };

	@Before
	public void registerStores()
	{
		// Each store answers at the authority the app's queries use, so the exports and imports
		// reach these providers.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}

	@After
	public void dropExceptionHandler()
	{
		AQUtility.setExceptionHandler(null);
	}

	@Test
	public void homeRowsBackUpEachStore() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("ann@example.com", "secret");
		for (int i = 0; i < ROWS.length; i++)
		{
			quickBackup(home, ROWS[i]);
			assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
			// The server's newest backup of the kind should carry the store's row count.
			assertEquals(String.valueOf(COUNTS[i]), lastBackup(KINDS[i]).getString("num"));
			// the exported file stays in the app's private folder
			assertTrue(new File(Host.app().getFilesDir(), "BackUp/cache/" + ROWS[i] + ".txt").exists());
		}
	}

	@Test
	public void exportsThatCannotWriteTheFileReportNothingToUpload() throws Exception
	{
		fillStores();
		// no screen has made the backup folder yet
		assertFalse(new CallLogModel(Host.app()).getCall());
		// Both exports return false, without throwing, when their file can't be written.
		assertFalse(new AddressModel(Host.app()).getContact());
	}

	@Test
	public void uploadsWithNoReplyTellTheUser() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("hal@example.com", "secret");
		List<Throwable> thrown = new ArrayList<>();
		// Collecting what reply handlers throw, rather than failing at once, lets the test check
		// further down that nothing was thrown.
		AQUtility.setExceptionHandler((thread, e) -> thrown.add(e));
		server.stop();
		// A touch down and up at one point opens the row's menu, from which the backup screen
		// starts.
		touch(home.findViewById(id("home_address_backup_view1")), 10, 10);
		Activity backup = tapAndOpen(Host.startNext(), id("address_export"));
		backup.findViewById(id("backup_address_backup")).performClick();
		waitForToast("网络错误，请检查网络连接");
		for (String row : ROWS)
		{
			// Each quick backup from home must also report the network error without a handler
			// throwing.
			openAndTap(home, row);
			waitForToast("网络错误，请检查网络连接");
			assertEquals("[]", thrown.toString());
		}
	}

	@Test
	public void homeRowsAndBackupScreensTellAnEmptyStore() throws Exception
	{
		HomeActivity home = signIn("bob@example.com", "secret");
		String[] empty = { "手机中没有任何联系人！", "手机中没有任何通话记录！", "手机中没有任何短信！" };
		for (int i = 0; i < ROWS.length; i++)
		{
			quickBackup(home, ROWS[i]);
			assertEquals(empty[i], ShadowToast.getTextOfLatestToast());
			// Nothing was uploaded, so the server lists no backup of the kind.
			assertNull(lastBackup(KINDS[i]));
			// the backup screen tells it too, and its button can be tapped again
			touch(home.findViewById(id("home_" + ROWS[i] + "_backup_view1")), 10, 10);
			// Host.startNext gives the row menu opened by the tap, and its export view opens the
			// backup screen.
			View button = tapAndOpen(Host.startNext(), id(ROWS[i] + "_export")).findViewById(id("backup_" + ROWS[i] + "_backup"));
			ShadowToast.reset();
			button.performClick();
			waitForToast(empty[i]);
			// The button must be enabled again after the empty-store toast.
			assertTrue(button.isEnabled());
		}
	}

	@Test
	public void backupScreensUploadAndHandTheNewBackBackToTheMenu() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("cat@example.com", "secret");
		String[] units = { "个联系人", "次通话记录", "条短信" };
		for (int i = 0; i < ROWS.length; i++)
		{
			String row = ROWS[i];
			touch(home.findViewById(id("home_" + row + "_backup_view1")), 10, 10);
			Activity menu = Host.startNext();
			Activity backup = tapAndOpen(menu, id(row + "_export"));
			// A first visit shows the not-backed-up text.
			assertEquals("未备份", text(backup, id("backup_" + row + "_lastTime")));
			backup.findViewById(id("backup_" + row + "_backup")).performClick();
			// The count line joins a fixed prefix, the row's count and its unit, for example 2
			// with the contacts unit.
			String num = "上次备份" + COUNTS[i] + units[i];
			waitFor(() -> num.equals(text(backup, id("backup_" + row + "_num"))));
			// the bar is shown while the file goes up, fed to the end, then hidden
			assertEquals(100, ((ProgressBar) backup.findViewById(id("backup_" + row + "_progress"))).getProgress());
			assertEquals(View.GONE, backup.findViewById(id("backup_" + row + "_pro_view")).getVisibility());
			// The time line uses the server's creation time formatted to the hour, as hour does.
			String time = "上次备份时间  " + hour(lastBackup(KINDS[i]).getLong("creation_time"));
			assertEquals(time, text(backup, id("backup_" + row + "_lastTime")));

			// Pressing back sets the screen's result, which is then handed to the menu as
			// Robolectric would on return. A reopened backup screen must show the new count and
			// time it got from the menu.
			backup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			shadowOf(menu).receiveResult(backup.getIntent(), Activity.RESULT_OK, shadowOf(backup).getResultIntent());
			Activity again = tapAndOpen(menu, id(row + "_export"));
			assertEquals(num, text(again, id("backup_" + row + "_num")));
			assertEquals(time, text(again, id("backup_" + row + "_lastTime")));
		}
	}

	@Test
	public void restoreScreensWithNoBackupsAskForAChoice() throws Exception
	{
		HomeActivity home = signIn("dan@example.com", "secret");
		// AQuery hands what a reply handler throws to this handler rather than to the looper
		List<Throwable> thrown = new ArrayList<>();
		AQUtility.setExceptionHandler((thread, e) -> thrown.add(e));
		for (String row : ROWS)
		{
			// Each restore screen must cope with an empty list without a handler throwing.
			ListView list = openRestore(home, row);
			assertEquals("[]", thrown.toString());
			assertEquals(0, list.getAdapter().getCount());
			ShadowToast.reset();
			list.getRootView().findViewById(id("download_" + row + "_backup")).performClick();
			// Tapping download with nothing picked only asks for a choice.
			assertEquals("请选择您要备份的数据", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void contactsRestoreAddsWhatIsMissing() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("eve@example.com", "secret");
		quickBackup(home, "address");
		// Removing raw contact 2, Bob's, and adding Cat means the restore of the two-contact
		// backup should add back only Bob, after Cat.
		store().delete(ContactsContract.RawContacts.CONTENT_URI, "_id=2", null);
		contact("Cat", "5551009");
		restore(home, 0, "2位联系人");
		// Rows come back in _id order, so the restored contact follows Cat.
		assertEquals("Ann,Cat,Bob", column(ContactsContract.Contacts.CONTENT_URI, "display_name"));
		assertEquals("5551001,5551009,5551002", column(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "data1"));
	}

	@Test
	public void callLogRestoreAddsWhatIsMissing() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("fay@example.com", "secret");
		ContentValues name = new ContentValues();
		name.put(CallLog.Calls.CACHED_NAME, "仿佛"); // 仿 is U+4EFF
		// The name with a non-ASCII character is set before the backup, so the restore must carry
		// it through the file.
		store().update(CallLog.Calls.CONTENT_URI, name, "date=2000", null);
		quickBackup(home, "call_log");
		store().delete(CallLog.Calls.CONTENT_URI, "date=2000", null);
		call(4000, "5551004", CallLog.Calls.OUTGOING_TYPE);
		restore(home, 1, "3次通话记录");
		// Only the deleted call at 2000 comes back, appended after the new one at 4000, and the
		// calls still present are not doubled.
		assertEquals("1000,3000,4000,2000", column(CallLog.Calls.CONTENT_URI, "date"));
		assertEquals("5551001,5551003,5551004,5551002", column(CallLog.Calls.CONTENT_URI, "number"));
		// Calls inserted by call have no name, which column prints as null.
		assertEquals("null,null,null,仿佛", column(CallLog.Calls.CONTENT_URI, "name"));
	}

	@Test
	public void smsRestoreAddsWhatIsMissing() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("gus@example.com", "secret");
		ContentValues body = new ContentValues();
		body.put("body", "仿佛再见＂TD＂＼"); // the full-width quote and backslash stay, so the file stays JSON
		// The backed-up body mixes non-ASCII text with full-width punctuation.
		store().update(Uri.parse("content://sms"), body, "date=2000", null);
		quickBackup(home, "sms");
		store().delete(Uri.parse("content://sms"), "date=2000", null);
		sms(5000, "5551005", "新的");
		restore(home, 2, "2条短信");
		// Only the deleted message returns, last, with its body unchanged.
		assertEquals("1000,5000,2000", column(Uri.parse("content://sms"), "date"));
		assertEquals("你好,新的,仿佛再见＂TD＂＼", column(Uri.parse("content://sms"), "body"));
	}

	@Test
	public void restoreScreensTellAFailedDownload() throws Exception
	{
		fillStores();
		HomeActivity home = signIn("hal@example.com", "secret");
		for (String row : ROWS)
		{
			quickBackup(home, row);
		}
		// the server has lost the stored files
		try (Stream<Path> files = Files.walk(new File(folder.getRoot(), "server/files").toPath()))
		{
			// Deleting what lies under server/files means the listed backups can no longer be
			// downloaded.
			files.forEach(f -> f.toFile().delete());
		}
		for (int i = 0; i < ROWS.length; i++)
		{
			// Each kind still lists its one backup with these counts, but its download fails.
			View screen = choose(home, i, new String[] { "2位联系人", "3次通话记录", "2条短信" }[i]);
			waitForToast("下载失败");
			// The download's progress view is hidden again after the failure.
			assertEquals(View.GONE, screen.findViewById(id("download_" + ROWS[i] + "_pro_view")).getVisibility());
		}
	}

	/** Opens the row's restore screen from home and waits for the server's list. */
	private static ListView openRestore(HomeActivity home, String row) throws Exception
	{
		touch(home.findViewById(id("home_" + row + "_backup_view1")), 10, 10);
		// The menu opened by the tap leads, through its import view, to the restore screen.
		Activity screen = tapAndOpen(Host.startNext(), id(row + "_import"));
		ListView list = (ListView) screen.findViewById(id("download_" + row + "_list"));
		// The adapter is set once the server's list arrives, so null means the screen is still
		// waiting.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Restores the server's one backup of kind i; the thread that imports it then ends. */
	private static void restore(HomeActivity home, int i, String count) throws Exception
	{
		choose(home, i, count);
		waitForToast("导入成功！");
		SystemClock.sleep(4000); // Robolectric's clock: the toast's time passes at once
		// Arrays.deepToString prints each stack frame as class.method(file:line), so matching
		// ".name(" finds a thread still inside the import. Waiting until no such frame is left
		// makes later store reads see every inserted row.
		waitFor(() -> !Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("." + IMPORTS[i] + "("));
	}

	/** Picks the server's one backup of kind i, which the list shows with the count and time, and taps download; returns the screen. */
	private static View choose(HomeActivity home, int i, String count) throws Exception
	{
		String row = ROWS[i];
		ListView list = openRestore(home, row);
		// Exactly one backup of the kind is on the server.
		waitFor(() -> list.getChildCount() == 1);
		View item = list.getChildAt(0);
		assertEquals(count, text(item, "download_" + row + "_item_num"));
		assertEquals("上次备份时间：" + hour(lastBackup(KINDS[i]).getLong("creation_time")), text(item, "download_" + row + "_item_lastTime"));
		// Tapping the item selects it, and the toast reset makes callers wait for the download's
		// own toast.
		item.findViewById(id("download_" + row + "_item_view")).performClick();
		ShadowToast.reset();
		list.getRootView().findViewById(id("download_" + row + "_backup")).performClick();
		return list.getRootView();
	}

	private static String text(View view, String id)
	{
		return ((TextView) view.findViewById(id(id))).getText().toString();
	}

	private static String hour(long time)
	{
		// Formats in the default time zone to whole hours, matching how the screens print backup
		// times.
		return new SimpleDateFormat("yyyy-MM-dd HH时").format(new Date(time));
	}

	/** The column's values in the store, in row order, joined by commas. */
	private static String column(Uri uri, String name)
	{
		StringBuilder out = new StringBuilder();
		// Sorting by _id gives insertion order, so restored rows appear after the ones still
		// present.
		try (Cursor c = store().query(uri, new String[] { name }, null, null, "_id"))
		{
			while (c.moveToNext())
			{
				// A null value appends as the text null.
				out.append(out.length() > 0 ? "," : "").append(c.getString(0));
			}
		}
		return out.toString();
	}

	/** Swipes the home row open, taps its action view and waits for the row's spinner to stop. */
	private static void quickBackup(HomeActivity home, String row) throws Exception
	{
		openAndTap(home, row);
		View cycle = home.findViewById(id("home_" + row + "_cycle"));
		// Both must hold: the spinner is gone and some toast was shown since openAndTap reset
		// them, so the toast belongs to this backup.
		waitFor(() -> cycle.getVisibility() == View.GONE && ShadowToast.getTextOfLatestToast() != null);
	}

	/** Swipes the home row open and taps its action view. */
	private static void openAndTap(HomeActivity home, String row)
	{
		View front = home.findViewById(id("home_" + row + "_backup_view1"));
		// far lies one pixel past half the row's width from the start at x 10; with a 480-pixel
		// row it is 10 + 240 + 1 = 251, a 241-pixel drag.
		float far = 10 + home.findViewById(id("home_" + row + "_backup_view")).getWidth() / 2 + 1;
		// DOWN at 10, then MOVE and UP at far.
		touch(front, 10, far, far);
		View action = home.findViewById(id("home_" + row + "_backup_view2"));
		assertEquals(View.VISIBLE, action.getVisibility());
		ShadowToast.reset();
		action.performClick();
	}

	/** Sends DOWN at the first x, MOVE at the middle ones and UP at the last. */
	private static void touch(View view, float... xs)
	{
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++)
		{
			// With two xs the events are DOWN then UP, a tap; more xs add MOVEs between. Each
			// event comes one millisecond after the last, all at y 10.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xs[i], 10, 0));
		}
	}

	private static int id(String name)
	{
		// Looks ids up by name at run time, giving 0 when the app has no such id.
		return Host.app().getResources().getIdentifier(name, "id", Host.app().getPackageName());
	}

	/** The newest backup of the kind the server lists for the signed-in user, or null. */
	private static JSONObject lastBackup(String kind) throws Exception
	{
		// Posts a form field named json, holding the signed-in session, to the kind's list path,
		// then takes index 0 of result as the newest.
		HttpURLConnection c = (HttpURLConnection) new URL(BeeQuery.serviceUrl() + "/" + kind + "/list").openConnection();
		c.setDoOutput(true);
		String json = new JSONObject().put("session", SESSION.getInstance().toJson()).toString();
		try (OutputStream out = c.getOutputStream())
		{
			out.write(("json=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
		}
		JSONArray list = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONArray("result");
		return list.length() > 0 ? list.getJSONObject(0) : null;
	}

	private static ContentResolver store()
	{
		return Host.app().getContentResolver();
	}

	private static void contact(String name, String number)
	{
		// The empty raw contact's id ties the name and phone data rows together.
		long raw = ContentUris.parseId(store().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		String[][] rows = { { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name },
				{ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number } };
		for (String[] row : rows)
		{
			ContentValues v = new ContentValues();
			v.put("raw_contact_id", raw);
			v.put("mimetype", row[0]);
			v.put("data1", row[1]);
			// Only the name row's mime type ends with name, so only the phone row gets type 2.
			v.put("data2", row[0].endsWith("name") ? null : "2"); // a mobile number
			store().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}

	private static void call(long date, String number, int type)
	{
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DURATION, 30);
		store().insert(CallLog.Calls.CONTENT_URI, v);
	}

	private static void sms(long date, String address, String body)
	{
		ContentValues v = new ContentValues();
		v.put("date", date);
		v.put("address", address);
		v.put("body", body);
		store().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** Two contacts, three calls, two messages (COUNTS). */
	private static void fillStores()
	{
		// Dates 1000 to 3000 are what the tests' where clauses and expected orders refer to.
		contact("Ann", "5551001");
		contact("Bob", "5551002");
		call(1000, "5551001", CallLog.Calls.INCOMING_TYPE);
		call(2000, "5551002", CallLog.Calls.OUTGOING_TYPE);
		call(3000, "5551003", CallLog.Calls.INCOMING_TYPE);
		sms(1000, "5551001", "你好");
		sms(2000, "5551002", "仿佛再见"); // 仿 is U+4EFF
	}
}
