/*
 * Holds an item's id, etag, existence flag and an optional extra map. toString renders all of them
 * for display, e.g. Id:5 Etag:abc Exist:true Extra:{"k":"v"}.
 */
package app.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ItemMeta {
	public long id;
	public String etag;
	public boolean exists;
	public HashMap extra;

	public ItemMeta() {
	}

	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Id:").append(this.id).append(" Etag:").append(this.etag)
				.append(" Exist:").append(this.exists).append(" Extra:{");
		if (this.extra != null) {
			for (Iterator iterator = this.extra.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Pairs are appended with no separator between them; keys and values must be
				// Strings or the casts fail.
				builder.append((new StringBuilder()).append("\"")
						.append((String) entry.getKey()).append("\":\"")
						.append((String) entry.getValue()).append("\"")
						.toString());
			}
		}
		builder.append("}");
		return builder.toString();
	}

}
