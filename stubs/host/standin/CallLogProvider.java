// A stand-in for the phone's call-log provider (authority call_log): the calls table that
// CallLog.Calls.CONTENT_URI (content://call_log/calls, and .../calls/<id>) reads and inserts.
package standin;

public class CallLogProvider extends StandinProvider {
	protected String[] schema() {
		return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER DEFAULT 1)" };
	}

	protected String table(String path, boolean write) {
		return "calls".equals(path) ? "calls" : null;
	}
}
