package com.prinotix.tools.finalmail.utils;

/**
 * MIME types of common attachment file extensions.
 */
public class MimeUtility {

	/**
	 * Entries are { lower-case extension, MIME type }.
	 */
	public static final String[][] MIME_TYPE_BY_EXTENSION_MAP = new String[][] {
		{ "3gp", "video/3gpp" },
		{ "7z", "application/x-7z-compressed" },
		{ "aac", "audio/aac" },
		{ "amr", "audio/amr" },
		{ "apk", "application/vnd.android.package-archive" },
		{ "avi", "video/x-msvideo" },
		{ "bmp", "image/bmp" },
		{ "csv", "text/csv" },
		{ "doc", "application/msword" },
		{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
		{ "eml", "message/rfc822" },
		{ "flac", "audio/flac" },
		{ "gif", "image/gif" },
		{ "gz", "application/gzip" },
		{ "htm", "text/html" },
		{ "html", "text/html" },
		{ "ics", "text/calendar" },
		{ "jpeg", "image/jpeg" },
		{ "jpg", "image/jpeg" },
		{ "js", "application/javascript" },
		{ "json", "application/json" },
		{ "m4a", "audio/mp4" },
		{ "mid", "audio/midi" },
		{ "midi", "audio/midi" },
		{ "mkv", "video/x-matroska" },
		{ "mov", "video/quicktime" },
		{ "mp3", "audio/mpeg" },
		{ "mp4", "video/mp4" },
		{ "mpeg", "video/mpeg" },
		{ "mpg", "video/mpeg" },
		{ "odp", "application/vnd.oasis.opendocument.presentation" },
		{ "ods", "application/vnd.oasis.opendocument.spreadsheet" },
		{ "odt", "application/vnd.oasis.opendocument.text" },
		{ "ogg", "audio/ogg" },
		{ "pdf", "application/pdf" },
		{ "png", "image/png" },
		{ "ppt", "application/vnd.ms-powerpoint" },
		{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
		{ "rar", "application/x-rar-compressed" },
		{ "rtf", "application/rtf" },
		{ "svg", "image/svg+xml" },
		{ "tar", "application/x-tar" },
		{ "tif", "image/tiff" },
		{ "tiff", "image/tiff" },
		{ "txt", "text/plain" },
		{ "vcf", "text/x-vcard" },
		{ "wav", "audio/x-wav" },
		{ "webm", "video/webm" },
		{ "webp", "image/webp" },
		{ "wma", "audio/x-ms-wma" },
		{ "wmv", "video/x-ms-wmv" },
		{ "xls", "application/vnd.ms-excel" },
		{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
		{ "xml", "text/xml" },
		{ "zip", "application/zip" },
	};
}
