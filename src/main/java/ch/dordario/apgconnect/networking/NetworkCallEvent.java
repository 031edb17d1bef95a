package ch.dordario.apgconnect.networking;

import java.io.Serializable;
import java.util.HashMap;

/** The values of one event, sent along with the SDK's own fields. */
public class NetworkCallEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> mValues = new HashMap<>();

	public NetworkCallEvent() {
	}

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	public HashMap<String, String> getValues() {
		return mValues;
	}
}
