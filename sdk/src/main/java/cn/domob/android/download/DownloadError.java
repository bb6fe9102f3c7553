/*
 * Says why a download ended: a type with its fixed text, the existing file for
 * DOWNLOADFILE_EXISTING, and an optional detail added to the text.
 */
package cn.domob.android.download;

import java.io.File;

public class DownloadError {

	public enum DownloadErrorType {
		DOWNLOADFILE_EXISTING("文件已下载"),
		STOP_DOWNLOAD("下载已取消"),
		REPEAT_DOWNLOAD("正在下载中，请稍候"),
		SDCARD_UNMOUNTED("存储卡不可用，无法下载"),
		FREESPACE_LACK("存储空间不足，无法下载"),
		NETWORK_ERROR("网络错误，下载失败");

		private final String message;

		DownloadErrorType(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private final DownloadErrorType type;
	private final File file;
	private final String detail;

	public DownloadError(DownloadErrorType type, File file, String detail) {
		this.type = type;
		this.file = file;
		this.detail = detail;
	}

	public DownloadErrorType getType() {
		return type;
	}

	/** The file already held (DOWNLOADFILE_EXISTING), or null. */
	public File getFile() {
		return file;
	}

	public String getErrorMessage() {
		// e.g. NETWORK_ERROR with detail "status 404" gives the type's text followed by ": status
		// 404"; with no detail, the type's text alone.
		return detail == null ? type.getMessage() : type.getMessage() + ": " + detail;
	}
}
