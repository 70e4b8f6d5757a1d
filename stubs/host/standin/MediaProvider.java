// A stand-in for the phone's media provider (authority media): the picture files behind
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI (content://media/external/images/media and .../media/<id>).
package standin;

public class MediaProvider extends StandinProvider {
	protected String[] schema() {
		return new String[] { "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, date_taken INTEGER)" };
	}

	protected String table(String path, boolean write) {
		return "external/images/media".equals(path) ? "images" : null;
	}
}
