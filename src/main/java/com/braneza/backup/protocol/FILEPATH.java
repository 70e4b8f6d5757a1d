/*
 * Plain holder of a file count plus path and first-image name strings.
 */
package com.braneza.backup.protocol;

public class FILEPATH {
	public int file_num;
	public String filepath;
	public String first_image_name;
	public String first_image_path;
}
