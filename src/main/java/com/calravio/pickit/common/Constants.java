package com.calravio.pickit.common;

/**
 * Keys of the extras that the screens pass to each other.
 */
public class Constants {

    /** The path of the image that PreviewActivity shows and prints. */
    public static final String CAMERA_CAPTURE_FILE_URI = "CAMERA_CAPTURE_FILE_URI";

    /** Set when the image's resolution is not to be questioned, as for files from the printer. */
    public static final String SUPPRESS_RESOLUTION_WARNING = "SUPPRESS_RESOLUTION_WARNING";
}
