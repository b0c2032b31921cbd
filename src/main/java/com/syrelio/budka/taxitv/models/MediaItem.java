/*
 * Models one scheduled media entry, built either from explicit values or from a server JSON
 * object. Both constructors turn any field error into a warning and then run init. init clears
 * empty dates, parses the daily time window, infers the media type from the URL extension, and
 * names the local file as an MD5 of the URL plus that extension. Playback code asks
 * canDisplayContentByDateTime whether the item may show now and reads settings such as scale type
 * and interval. Each impression it reports updates one of two MediaShowingStats objects, one for
 * before display and one for after.
 */
package com.syrelio.budka.taxitv.models;

import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.GeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IEventService;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaItem implements Comparable<MediaItem> {
	public enum Type {
		None,
		Image,
		Video,
		Audio,
		HTML,
	}

	public enum ScaleType {
		ScaleToFill(0),
		Center(1),
		ScaleAspectFill(2),
		ScaleAspectFit(3),
		;

		private final int value;

		ScaleType(int value) {
			this.value = value;
		}

		public int asInt() {
			return value;
		}

		private final static ScaleType[] allScaleTypes = new ScaleType[] {
				ScaleType.ScaleToFill,
				ScaleType.Center,
				ScaleType.ScaleAspectFill,
				ScaleType.ScaleAspectFit,
		};

		/**
		 * Linear lookup by numeric code. For example, 2 gives ScaleAspectFill, while -1 (which the
		 * JSON constructor passes when scale_type is absent) and any other unknown code give
		 * ScaleToFill.
		 */
		public static ScaleType get(int type) {
			for (ScaleType st : allScaleTypes) {
				if (st.asInt() == type) {
					return st;
				}
			}

			// unknown values fall back to the default scale type
			return ScaleType.ScaleToFill;
		}
	}

	public static final String[] supportedHTMLExtensions = new String[] { "html" };
	public static final String[] supportedAudioExtensions = new String[] { "mp3" };
	public static final String[] supportedVideoExtensions = new String[] { "mp4", "avi", "mov" };
	public static final String[] supportedImagesExtensions = new String[] { "png", "jpg", "jpeg" };

	private int id;
	private String name;
	private String dateStartStr;
	private String dateEndStr;
	private String timeStartStr;
	private String timeEndStr;
	private int showIntervalInSec;
	private int order;
	private int category;
	/**
	 * Starts as the caller's value, but init clears it unless a file exists at getFullPath.
	 */
	public boolean isContentReadyToDisplay;
	public boolean isContentMissingOnServer;
	private long updatedTimestamp;
	private String url;
	private String fileName;
	private int playbackID;
	private ScaleType scaleType = ScaleType.ScaleToFill;
	public boolean alreadyTriedToDownload;
	private String checksum;
	private boolean isSkip;
	private Type type = Type.None;
	private TimeOptions timeStart;
	private TimeOptions timeEnd;
	/**
	 * Set when either time string fails to parse; canDisplayContentByDateTime then refuses to show
	 * the item.
	 */
	private boolean invalidTimeLimits = false;
	/**
	 * Running total kept by setTotalDisplayTime and incTotalDisplayTime; only the value-based
	 * constructor seeds it, while the JSON constructor leaves it 0.
	 */
	private long totalDisplayTime = 0;
	/**
	 * Impressions reported with isBeforeDisplay true land here and false ones in endShowingStats.
	 * Passing null to either update method replaces the object with a fresh zeroed one.
	 */
	private MediaShowingStats startShowingStats = new MediaShowingStats();
	private MediaShowingStats endShowingStats = new MediaShowingStats();

	public MediaItem(IEventService eventService,
			int id, String name, int showIntervalInSec, String url,
			String dateStartStr, String dateEndStr, String timeStartStr, String timeEndStr,
			boolean isContentReadyToDisplay, boolean isContentMissingOnServer, int order, int category, long updatedTimestamp,
			int scaleType, int playbackID, String checksum, boolean isSkip, long totalDisplayTime) {
		try {
			this.id = id;
			this.name = name;
			this.showIntervalInSec = showIntervalInSec;
			this.url = url;
			this.dateStartStr = dateStartStr;
			this.dateEndStr = dateEndStr;
			this.timeStartStr = timeStartStr;
			this.timeEndStr = timeEndStr;
			this.isContentReadyToDisplay = isContentReadyToDisplay;
			this.isContentMissingOnServer = isContentMissingOnServer;
			this.order = order;
			this.category = category;
			this.updatedTimestamp = updatedTimestamp;
			this.scaleType = ScaleType.get(scaleType);
			this.playbackID = playbackID;
			this.checksum = checksum;
			this.isSkip = isSkip;
			this.totalDisplayTime = totalDisplayTime;
		} catch (Throwable e) {
			warn(eventService, "Exception: MediaItem(...)", Utils.getStackTrace(e));
		}

		// init runs even after a failed assignment, so the derived type, file name and time limits
		// come from whatever fields did get set.
		init(eventService);
	}

	public MediaItem(IEventService eventService, JsonObject jsonObject) {
		try {
			// id and date_update are read without a default, so a missing key throws and leaves
			// every later field at its default. A missing id stays 0, which makes isValid false.
			this.id = jsonObject.get("id").getAsInt();
			this.name = Utils.getOptionalString(jsonObject, "name");
			this.showIntervalInSec = Utils.getOptionalInt(jsonObject, "interval");
			this.url = Utils.getOptionalString(jsonObject, "url");
			this.dateStartStr = Utils.getOptionalString(jsonObject, "date_start");
			this.dateEndStr = Utils.getOptionalString(jsonObject, "date_end");
			this.timeStartStr = Utils.getOptionalString(jsonObject, "time_start");
			this.timeEndStr = Utils.getOptionalString(jsonObject, "time_end");
			this.order = Utils.getOptionalInt(jsonObject, "order");
			this.category = Utils.getOptionalInt(jsonObject, "category");
			this.updatedTimestamp = jsonObject.get("date_update").getAsLong();
			this.playbackID = Utils.getOptionalInt(jsonObject, "playback_id");
			this.checksum = Utils.getOptionalString(jsonObject, "checksum");
			this.isSkip = Utils.getOptionalBoolean(jsonObject, "is_skip");
			this.scaleType = ScaleType.get(Utils.getOptionalInt(jsonObject, "scale_type", -1));
		} catch (Throwable e) {
			warn(eventService, "Exception: MediaItem(JsonObject jsonObject)", Utils.getStackTrace(e));
		}

		init(eventService);
	}

	/**
	 * isBeforeDisplay selects the start or end stats; the count rises by one and the time is
	 * stamped in epoch seconds.
	 */
	public void impressionSucceeded(boolean isBeforeDisplay) {
		MediaShowingStats stats = getMediaStats(isBeforeDisplay);

		++stats.succeededShowingCount;
		stats.lastSucceededShowingTime = getCurrentTimeForShowingStats();
	}

	public void impressionFailed(boolean isBeforeDisplay) {
		MediaShowingStats stats = getMediaStats(isBeforeDisplay);

		++stats.failedShowingCount;
		stats.lastFailedShowingTime = getCurrentTimeForShowingStats();
	}

	public void setTotalDisplayTime(long totalDisplayTimeInSeconds) {
		this.totalDisplayTime = totalDisplayTimeInSeconds;
	}

	public void incTotalDisplayTime(long increment) {
		this.totalDisplayTime += increment;
	}

	private void warn(IEventService eventService, String msg, String comment) {
		if (eventService != null) {
			eventService.warn(Event.Type.MediaItem, msg, comment);
		}
	}

	private void init(IEventService eventService) {
		// Empty date strings become null so canDisplayContentByDateTime treats them as no bound.
		if (dateStartStr != null && dateStartStr.isEmpty()) {
			dateStartStr = null;
		}
		if (dateEndStr != null && dateEndStr.isEmpty()) {
			dateEndStr = null;
		}
		// If the start time fails to parse, timeEnd is never parsed and stays null;
		// invalidTimeLimits already blocks display in that case.
		try {
			timeStart = TimeOptions.parse(timeStartStr);
			timeEnd = TimeOptions.parse(timeEndStr);
		} catch (Throwable e) {
			invalidTimeLimits = true;
			warn(eventService, "Exception: TimeOptions.parse() couldn't parse time", Utils.getStackTrace(e));
		}

		// With no URL or no dot in it, init stops here, leaving type None (so isValid is false)
		// and fileName null.
		int idx = this.url != null ? this.url.lastIndexOf('.') : -1;
		if (idx < 0) {
			return;
		}

		String extension = this.url.substring(idx + 1);

		if (Utils.containsCaseInsensitive(supportedVideoExtensions, extension)) {
			type = Type.Video;
		} else if (Utils.containsCaseInsensitive(supportedImagesExtensions, extension)) {
			type = Type.Image;
		} else if (Utils.containsCaseInsensitive(supportedAudioExtensions, extension)) {
			type = Type.Audio;
		} else if (Utils.containsCaseInsensitive(supportedHTMLExtensions, extension)) {
			type = Type.HTML;
		}

		try {
			fileName = getMD5FromURL();
		} catch (NoSuchAlgorithmException e) {
			warn(eventService, "Exception: init() - md5 algorithm exception", Utils.getStackTrace(e));
			// Without MD5 every item would share the "content" base name, told apart only by
			// extension.
			fileName = "content";
		}
		fileName += "." + extension;

		// Readiness survives only when the caller passed true and the file really exists; any
		// exception while checking clears it.
		try {
			this.isContentReadyToDisplay = this.isContentReadyToDisplay
					&& new File(getFullPath()).exists();
		} catch (Throwable e) {
			this.isContentReadyToDisplay = false;
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the given zone, using UTC when tz is null or empty; null or
	 * empty input returns null, meaning no bound.
	 */
	private Date parseDate(String str, String tz) throws ParseException {
		if (str == null || str.isEmpty()) {
			return null;
		}

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (tz == null || tz.isEmpty()) {
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		} else {
			formatter.setTimeZone(TimeZone.getTimeZone(tz));
		}
		return formatter.parse(str);
	}

	/**
	 * Returns the literal "null" for a missing URL. The hex form from BigInteger drops leading
	 * zeros, so the name can be shorter than 32 characters.
	 */
	private String getMD5FromURL() throws NoSuchAlgorithmException {
		if (url == null) {
			return "null";
		}

		// One host name is rewritten to the other before hashing, so the same path on either host
		// maps to the same local file.
		String normalizedUrl = url.replace("media-host-a.example", "media-host-b.example");

		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();
		md.update(normalizedUrl.getBytes());
		byte[] digest = md.digest();
		BigInteger bigInt = new BigInteger(1, digest);
		return bigInt.toString(16);
	}

	/**
	 * Needs a nonzero id and a URL extension from one of the supported lists.
	 */
	public boolean isValid() {
		return id != 0 && type != Type.None;
	}

	public boolean isVideo() {
		return type == Type.Video;
	}

	public boolean isAudio() {
		return type == Type.Audio;
	}

	public boolean isImage() {
		return type == Type.Image;
	}

	public boolean isHTML() {
		return type == Type.HTML;
	}

	/**
	 * Maps the item's scale type onto the Android ImageView equivalent, with FIT_XY for
	 * ScaleToFill and any other case.
	 */
	public ImageView.ScaleType getImageViewScaleType() {
		switch (this.scaleType) {
			case ScaleToFill:
			default:
				return ImageView.ScaleType.FIT_XY;
			case Center:
				return ImageView.ScaleType.CENTER;
			case ScaleAspectFill:
				return ImageView.ScaleType.CENTER_CROP;
			case ScaleAspectFit:
				return ImageView.ScaleType.FIT_CENTER;
		}
	}

	public ScaleType getScaleType() {
		return this.scaleType;
	}

	public long getUpdatedTimestamp() { return updatedTimestamp; }

	public String getName() { return name; }

	public boolean shouldSkip() { return this.isSkip; }

	public String getChecksum() { return checksum != null ? checksum : ""; }

	public String getDateStart() {
		return dateStartStr;
	}
	public String getDateEnd() {
		return dateEndStr;
	}
	public String getTimeStart() {
		return timeStartStr;
	}
	public String getTimeEnd() {
		return timeEndStr;
	}

	/**
	 * Sorts by order only; two items with the same order compare as 0 whatever their ids.
	 */
	@Override
	public int compareTo(MediaItem mediaItem) {
		return Integer.compare(this.order, mediaItem.order);
	}

	public int getOrder() { return order; }

	public int getCategory() {
		return category;
	}

	public Type getType() {
		return type;
	}

	public int getId() {
		return id;
	}
	public int getPlaybackID() { return playbackID; }

	/**
	 * Copies the URL and the derived file name but not type or readiness, which keep the values
	 * from this item's own init.
	 */
	public void updateURL(MediaItem other) {
		this.url = other.getURL();
		this.fileName = other.fileName;
	}

	public void updateStartShowingStats(MediaShowingStats stats) {
		this.startShowingStats = stats;
		if (this.startShowingStats == null) {
			this.startShowingStats = new MediaShowingStats();
		}
	}

	public void updateEndShowingStats(MediaShowingStats stats) {
		this.endShowingStats = stats;
		if (this.endShowingStats == null) {
			this.endShowingStats = new MediaShowingStats();
		}
	}

	public String getURL() {
		return url != null ? url : "";
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * With fileName null this yields the content directory followed by "null".
	 */
	public String getFullPath() {
		return GeoScreenApp.MediaContentDir + fileName;
	}

	/**
	 * An image with a zero or negative interval shows for 5 seconds; other types return the raw
	 * value, which may be 0.
	 */
	public int getShowIntervalInSec() {
		if (showIntervalInSec <= 0 && type == Type.Image) {
			return 5;
		}
		return showIntervalInSec;
	}

	public MediaShowingStats getStartShowingStats() { return getMediaStats(true); }

	public MediaShowingStats getEndShowingStats() { return getMediaStats(false); }

	public long getTotalDisplayTime() { return totalDisplayTime; }

	/**
	 * Skipped items, and items whose time strings failed to parse, never show. If any date or time
	 * limit exists, a null now returns false; with no limits now is not needed. The date check and
	 * the daily time check must both pass, and both use the same tz.
	 */
	public boolean canDisplayContentByDateTime(Date now, String tz) {
		boolean result = true;
		if (this.isSkip || this.invalidTimeLimits) {
			result = false;
		}

		boolean displayByDate = true;
		if (result && (dateStartStr != null || dateEndStr != null)) {
			if (now != null) {
				try {
					Date dateStart = parseDate(dateStartStr, tz);
					Date dateEnd = parseDate(dateEndStr, tz);

					// Both date bounds are strict, so a start equal to now does not show yet and
					// an end equal to now has already stopped.
					displayByDate = (dateStart == null || dateStart.before(now)) &&
							(dateEnd == null || dateEnd.after(now));
				} catch (Throwable e) {
					// A malformed date hides the item rather than ignoring that bound.
					displayByDate = false;
				}
			} else {
				result = false;
			}
		}

		boolean displayByTime = true;
		if (result && (timeStart != null || timeEnd != null)) {
			if (now != null) {
				// Converts now to hour, minute and second in tz before testing the daily window,
				// which is inclusive unless it wraps past midnight.
				displayByTime = (new TimeOptions(now, tz)).inInterval(timeStart, timeEnd);
			} else {
				result = false;
			}
		}

		return result && displayByDate && displayByTime;
	}

	private MediaShowingStats getMediaStats(boolean isBeforeDisplay) {
		return isBeforeDisplay ? this.startShowingStats : this.endShowingStats;
	}

	private long getCurrentTimeForShowingStats() {
		// Epoch seconds, the unit both stats timestamps are stored in.
		return new Date().getTime() / 1000;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Media { ");
		sb.append("id = ").append(id);
		sb.append(", type = ").append(type.toString());
		sb.append(", name = ").append(name != null ? name : "null");
		sb.append(", order = ").append(order);
		sb.append(", url = ").append(url != null ? url : "null");
		sb.append(", checksum = ").append(checksum != null ? checksum : "");
		sb.append(", isContentReadyToDisplay = ").append(isContentReadyToDisplay ? "true" : "false");
		sb.append(", isContentMissingOnServer = ").append(isContentMissingOnServer ? "true" : "false");
		sb.append(", dateStart = ").append(dateStartStr != null ? dateStartStr : "null");
		sb.append(", dateEnd = ").append(dateEndStr != null ? dateEndStr : "null");
		sb.append(", timeStart = ").append(timeStartStr != null ? timeStartStr : "null");
		sb.append(", timeEnd = ").append(timeEndStr != null ? timeEndStr : "null");
		sb.append(", showIntervalInSec = ").append(showIntervalInSec);
		sb.append(", totalDisplayTime = ").append(totalDisplayTime);
		sb.append(" }");
		return sb.toString();
	}
}
