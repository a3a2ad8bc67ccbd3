// Stand-in for the JEX framework's class: a json-simple object, whose toString() is its JSON text.
package jex.json;

@SuppressWarnings("serial")
public class JSONObject extends org.json.simple.JSONObject {

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public JSONArray getJSONArray(String key) {
		return (JSONArray) get(key);
	}
}
