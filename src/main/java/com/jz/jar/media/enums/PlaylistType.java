package com.jz.jar.media.enums;

/**
 * The example parses these names with valueOf, so arguments must match them exactly, case
 * included.
 */
public enum PlaylistType {
	video, // 视频
	img_txt // 图文
}
