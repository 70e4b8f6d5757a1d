// A stand-in for the phone's SMS provider (authority sms): the sms table behind content://sms
// (and content://sms/<id>); content://sms/inbox, /sent, ... hold the rows of that type.
package standin;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends StandinProvider {
	private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

	protected String[] schema() {
		return new String[] { "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
				+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)" };
	}

	protected String table(String path, boolean write) {
		return BOXES.contains(path) ? "sms" : null;
	}

	protected String[] scope(String path) {
		int box = BOXES.indexOf(path);
		return box > 0 ? new String[] { "type", String.valueOf(box) } : null;
	}
}
