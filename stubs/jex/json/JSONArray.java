// Stand-in for the JEX framework's class: a json-simple array, whose toString() is its JSON text.
package jex.json;

@SuppressWarnings("serial")
public class JSONArray extends org.json.simple.JSONArray {

	public JSONObject getJSONObject(int index) {
		return (JSONObject) get(index);
	}
}
