package app.model;

import java.io.Serializable;

/**
 * idKey is the key CarStatus.addItem uses for itemMap.
 */
public final class CarItem implements Serializable {
	/**
	 * The form's No (CarFormNo)
	 */
	public int formNo;
	/**
	 * Size in bytes
	 */
	public int size;
	/**
	 * ID (Key)
	 */
	public String idKey;
	/**
	 * 項目名稱
	 */
	public String name;
	/**
	 * 值
	 */
	public String value;
	/**
	 * 項目是否啟用
	 */
	public boolean enabled = false;
	/**
	 * 項目順序
	 */
	public int order = 0;
}
