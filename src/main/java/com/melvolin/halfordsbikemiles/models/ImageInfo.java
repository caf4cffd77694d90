/*
 * Mutable holder for an image's target view, file name and URL. All three start null and are
 * filled one by one through the setters before the object is passed on.
 */
package com.melvolin.halfordsbikemiles.models;

import android.widget.ImageView;

/**
 * One image for ImageAsync: the view to show it in, the private file to save it as and its URL
 * relative to webURL.
 */
public class ImageInfo {
	ImageView imageView;
	String filename;
	String imageURL;

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
