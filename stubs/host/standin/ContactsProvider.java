// A stand-in for the phone's contacts provider (authority com.android.contacts): raw contacts and
// their data rows (name, phone, e-mail by mimetype), with the contacts, phones and e-mails views.
package standin;

public class ContactsProvider extends StandinProvider {
	private static final String NAME = "'vnd.android.cursor.item/name'";
	private static final String PHONE = "'vnd.android.cursor.item/phone_v2'";
	private static final String EMAIL = "'vnd.android.cursor.item/email_v2'";

	private static String first(String column, String mimetype) {
		return "(SELECT " + column + " FROM data WHERE raw_contact_id=r._id AND mimetype=" + mimetype + " ORDER BY _id LIMIT 1)";
	}

	protected String[] schema() {
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		return new String[] {
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, deleted INTEGER DEFAULT 0)",
				data.append(")").toString(),
				// one contact per raw contact; the display name comes from the name row
				// (data1, else given and family name), else the first phone number or e-mail
				"CREATE VIEW contacts AS SELECT *, display_name AS sort_key,"
						+ " CAST(_id AS TEXT) AS lookup, NULL AS photo_id FROM (SELECT r._id AS _id, COALESCE("
						+ first("COALESCE(data1, data2 || COALESCE(' ' || data3, ''), data3)", NAME) + ", "
						+ first("data1", PHONE) + ", " + first("data1", EMAIL) + ") AS display_name, EXISTS"
						+ first("1", PHONE) + " AS has_phone_number FROM raw_contacts r WHERE r.deleted=0)",
				"CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.sort_key,"
						+ " c.lookup, c.photo_id, c.has_phone_number FROM data d JOIN contacts c ON c._id=d.raw_contact_id",
				"CREATE VIEW phones AS SELECT * FROM view_data WHERE mimetype=" + PHONE,
				"CREATE VIEW emails AS SELECT * FROM view_data WHERE mimetype=" + EMAIL };
	}

	protected String table(String path, boolean write) {
		if (path.equals("raw_contacts")) {
			return "raw_contacts";
		} else if (path.equals("data")) {
			return write ? "data" : "view_data";
		} else if (write) {
			return null;
		} else if (path.equals("contacts")) {
			return "contacts";
		} else if (path.equals("data/phones")) {
			return "phones";
		} else if (path.equals("data/emails")) {
			return "emails";
		}
		return null;
	}
}
