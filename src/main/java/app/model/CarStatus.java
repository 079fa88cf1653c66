/*
 * Holds one car status record: timestamp text, times, place, notes, flags, and CarItem entries
 * kept both as a list and as a map by id. The timestamp is stored as UTC text and shown in the
 * default zone, so getTimestamp and setTimestamp convert between the two.
 */
package app.model;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * 車輛資訊狀況紀錄
 */
public class CarStatus implements Serializable {
	public String label;
	public String timestamp;
	/**
	 * 里程
	 */
	public double distance;
	public int kind;
	public String category;
	public int count;
	/**
	 * 開始時間
	 */
	public long startTime;
	/**
	 * 結束時間
	 */
	public long endTime;
	/**
	 * 地點
	 */
	public String place;
	/**
	 * 備註
	 */
	public String memo;
	/**
	 * 標題
	 */
	public String title;
	public String location;
	/**
	 * 是否打開通知
	 */
	public boolean notifyEnabled;
	/**
	 * 是否打開提醒
	 */
	public boolean reminderEnabled;
	public HashMap<String, CarItem> itemMap = new HashMap<String, CarItem>();
	/**
	 * List代表的狀況資訊
	 */
	public ArrayList<CarItem> items = new ArrayList<CarItem>();
	public boolean changed = false;
	public boolean synced = false;
	public String owner;
	/**
	 * The two formats use the same pattern, but only dateFormat is switched to UTC, by the
	 * initializer that runs before either constructor body.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public int score;
	public int level;

	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public CarStatus() {
		this.timestamp = dateFormat.format(Calendar.getInstance().getTime());
	}

	public void reset() {
		// 紀錄日期設定為現在時間
		Calendar c = Calendar.getInstance();
		String time = dateFormat.format(c.getTime());
		timestamp = time;

		kind = 0;
		startTime = 0;
		place = null;
		memo = null;
		title = null;
		location = null;
		notifyEnabled = true;
		reminderEnabled = false;
		items = new ArrayList<CarItem>();
		itemMap = new HashMap<String, CarItem>();
	}

	public final String getDate() {
		String timestamp = getTimestamp();
		// Keeps the part before the first space, which is the date part of the timestamp.
		return timestamp.split(" ")[0];
	}

	public final String getTimestamp() {
		try {
			// For example, in a UTC+8 zone a stored "... 00:00" comes back as "... 08:00"; text
			// that cannot be parsed is returned unchanged.
			Date date = dateFormat.parse(timestamp);
			return shortDateFormat.format(date);
		} catch (ParseException e) {
			return timestamp;
		}
	}

	public final void setTimestamp(String timestamp) {
		try {
			Date date = shortDateFormat.parse(timestamp);
			this.timestamp = dateFormat.format(date);
		} catch (ParseException e) {
			// Input that cannot be parsed leaves the stored timestamp as it was.
			e.getMessage();
		}
	}

	public final void addItem(CarItem item) {
		// A repeated idKey replaces the map entry but adds a second entry to the list.
		itemMap.put(item.idKey, item);
		items.add(item);
		// Adding a disabled item marks the record as changed.
		if (!item.enabled) {
			changed = true;
		}
	}

	public CarStatus(CarStatus source) {
		Field[] fields = CarStatus.class.getDeclaredFields();

		try {
			for (Field f : fields) {
				// Copies each non-final declared field by reference, so the lists, the map and the
				// formats are shared with the source.
				if (Modifier.isFinal(f.getModifiers())) {
					continue;
				}
				f.set(this, f.get(source));
			}
		} catch (IllegalAccessException e) {
			e.getMessage();
		}
	}
}
