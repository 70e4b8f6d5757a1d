/*
 * Plain holder for one image; the services here fill only name and path.
 */
package com.braneza.backup.protocol;

public class ImageBean {

	public String imageName;
	public String imageSize;
	public long time;
	public String imageLastTime;
	public String imagePath;
}
