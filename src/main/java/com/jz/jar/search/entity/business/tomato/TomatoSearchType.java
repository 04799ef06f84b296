/*
 * Content types stored in the search index, each with a numeric code that Gson reads and writes as
 * a string, e.g. video_playlist as "2".
 */
package com.jz.jar.search.entity.business.tomato;

import com.google.gson.annotations.SerializedName;

public enum TomatoSearchType {
	@SerializedName("1") video(1), // 视频
	@SerializedName("2") video_playlist(2), // 视频播单
	@SerializedName("3") img_txt(3), // 图文
	@SerializedName("4") img_txt_playlist(4); // 图文播单

	private final int code; // 搜索中的类型值, 与SerializedName一致

	TomatoSearchType(int code) {
		this.code = code;
	}

	/**
	 * Joins both video codes, e.g. separator "|" gives "1|2".
	 */
	public static String getVideoCode(String separator) {
		return video.code + separator + video_playlist.code;
	}

	public static String getImageTxtCode(String separator) {
		return img_txt.code + separator + img_txt_playlist.code;
	}
}
