package com.norvabex.io;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Well-known URI properties with JSON serialization key.</p>
 *
 */
public enum UriInfoKey {

	/**
	 * jsonKey and scriptKey share one lookup map. A key must not equal any other constant's key of
	 * either kind, though a constant may use the same string for both, as BOM does.
	 */
	ACCOUNT_ID("aid", "accountId", String.class, true),
	AUTH_TOKEN("at", "authToken", String.class, false),
	BOOKMARK("bm", "bookmark", String.class, true),
	DISPLAY_URI("duri", "displayUri", String.class, true),
	EMAIL("eml", "email", String.class, true),
	ENCODING("cs", "encoding", String.class, false),
	BOM("bom", "bom", String.class, false),
	EXPLICIT_MODE("em", "explicitMode", boolean.class, true),
	LINE_ENDING("le", "lineEnding", String.class, false),
	LOCALE("lc", "locale", String.class, false),
	PASSIVE_MODE("pm", "passiveMode", boolean.class, true),
	PASSWORD("pwd", "password", String.class, false),
	SNAPSHOT_PATH("sp", "snapshotPath", String.class, true),
	SNAPSHOT_TREE("st", "snapshotTree", String.class, false),
	SSH_KEY("ssk", "sshKey", String.class, true),
	SSH_PASSPHRASE("ssp", "sshPassphrase", String.class, false),
	TITLE("ttl", "title", String.class, false),
	USER_DIR_IS_ROOT("udr", "userDirIsRoot", boolean.class, true),
	USERNAME("un", "username", String.class, true);

	// Private constants

	/** Index of enums by JSON key and script key. */
	private static final Map<String, UriInfoKey> str2Enum;

	static {
		str2Enum = new HashMap<String, UriInfoKey>(2);
		for (UriInfoKey uik : UriInfoKey.values()) {
			UriInfoKey.str2Enum.put(uik.jsonKey, uik);
			UriInfoKey.str2Enum.put(uik.scriptKey, uik);
		}
	}

	// Private variables

	/** Short key name in JSON */
	private final String jsonKey;

	/** Name of variable in JS script */
	private final String scriptKey;

	/** Type of serialized info */
	private final Class<?> type;

	/** Save this key into JSON representation */
	private final boolean savable;

	/**
	 * @param jsonKey    is NOT null and unique
	 * @return
	 */
	public static UriInfoKey fromJson(String jsonKey) {
		// With assertions disabled, an unknown key returns null. Because the map is shared, a
		// script key is accepted here too.
		assert str2Enum.containsKey(jsonKey);
		return str2Enum.get(jsonKey);
	}

	/**
	 * @param scriptKey    is NOT null and unique
	 * @return
	 */
	public static UriInfoKey fromScript(String scriptKey) {
		assert str2Enum.containsKey(scriptKey);
		return str2Enum.get(scriptKey);
	}

	// Constructors

	/**
	 * <p>Create instance.</p>
	 */
	private UriInfoKey(final String jsonKey, final String scriptKey, final Class<?> type, final boolean savable) {
		this.jsonKey = jsonKey;
		this.scriptKey = scriptKey;
		this.type = type;
		this.savable = savable;
	}

	// Public methods

	public Object fromJsonReader(final JsonReader jr) throws IOException {
		Object value = null;
		
		if (String.class == this.type) {
			value = jr.nextString();
		}
		else if (boolean.class == this.type) {
			// toJsonWriter writes booleans as 0 or 1, so numbers are accepted on read. With
			// assertions off, any non-zero number reads as true.
			if (jr.peek() == JsonToken.NUMBER) {
				int num = jr.nextInt();
				assert (num == 0) || (num == 1);
				value = num != 0;
			}
			else {
				value = jr.nextBoolean();
			}
		}
		else if (int.class == this.type) {
			value = jr.nextInt();
		}
		else if (long.class == this.type) {
			value = jr.nextLong();
		}
		else if ((double.class == this.type) || (float.class == this.type)) {
			value = jr.nextDouble();
		}
		else {
			// Other types still consume the value, so the reader stays positioned at the next
			// name. The result is null.
			jr.skipValue();
		}
		return value;
	}

	/**
	 * @return the savable
	 */
	public boolean isSavable() {
		return this.savable;
	}

	/**
	 * @return key name for JSON serialization
	 */
	public String toJson() {
		return this.jsonKey;
	}

	/**
	 * <p>Write key and value to writer.</p>
	 * @param jw
	 * @param value object to write, must be instance of type
	 */
	public void toJsonWriter(final JsonWriter jw, final Object value) throws IOException {
		if (boolean.class == this.type) {
			// Written as 1 or 0, not true or false. fromJsonReader accepts both forms.
			jw.name(this.jsonKey).value((Boolean)value ? 1 : 0);
		}
		else if (int.class == this.type) {
			jw.name(this.jsonKey).value((Integer)value);
		}
		else if (long.class == this.type) {
			jw.name(this.jsonKey).value((Long)value);
		}
		else if ((double.class == this.type) || (float.class == this.type)) {
			jw.name(this.jsonKey).value((Double)value);
		}
		else {
			assert String.class == this.type;
			// Any object is written through its toString().
			jw.name(this.jsonKey).value(value.toString());
		}
	}

	/**
	 * @return key name in JS script
	 */
	public String toScript() {
		return this.scriptKey;
	}

	@Override
	public String toString() {
		return this.jsonKey;
	}

}
