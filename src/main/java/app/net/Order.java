/*
 * A Serializable order that holds totals, status, text and a list of lines. Each new order gets a
 * random UUID string, and firstLine returns null when there are no lines.
 */
package app.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public final class Order implements Serializable {

	public int total;
	public int status;
	public String uuid;
	public String title;
	public String note;
	public int itemCount;
	public boolean paid;
	/**
	 * Final reference, so lines are added to this list rather than replacing it.
	 */
	public final ArrayList<OrderLine> lines;

	public Order() {
		uuid = UUID.randomUUID().toString();
		lines = new ArrayList<>();
	}

	public final OrderLine firstLine() {
		if (lines.size() == 0)
			return null;
		return lines.get(0);
	}

	public static final class OrderLine implements Serializable {

		public int quantity;
		public String productName;

		public OrderLine() {
			quantity = 0;
		}
	}
}
