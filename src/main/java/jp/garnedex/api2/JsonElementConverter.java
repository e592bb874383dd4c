/*
 * Walks a parsed JSON tree depth first and rewrites it in place. Every object member named json
 * whose value is itself an object becomes a string holding that object's JSON text. Other json
 * values are put back unchanged.
 */
package jp.garnedex.api2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * APIレスポンスからの対象JSONを変換します。
 * 対象JSONの定義はJsonエレメントに"json"というJsonObjectが含まれている構造が対象です
 * 
 */
public class JsonElementConverter {

	private static void convertJsonObject(JsonObject obj){
		if(obj.has("json")){
			JsonElement targetElem = obj.get("json");
			obj.remove("json");
			//オブジェクトの場合のみ、PrimitiveStringに変換
			if(targetElem.isJsonObject()){
				// For example, {"json":{"a":1}} becomes {"json":"{\"a\":1}"}; the member is
				// removed and added again, so it moves to the end of the object.
				String str = targetElem.toString();
				obj.add("json", new JsonPrimitive(str));	
			}
			else{
				obj.add("json", targetElem);
			}
		}
	}
	
	private static void convertSub(JsonElement element){
		if(element.isJsonObject()){
			JsonObject obj = element.getAsJsonObject();
			if(obj.has("json")){
				convertJsonObject(obj);
			}
			// Conversion runs before the entries are taken, so the map is not changed during the
			// loop; the new string value is a primitive and is not descended into.
			Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
			for(Map.Entry<String, JsonElement> entry:entries){
				JsonElement elm = entry.getValue();
				convertSub(elm);
			}
		}
		else if(element.isJsonArray()){
			JsonArray array = element.getAsJsonArray();
			Iterator<JsonElement> it = array.iterator();
			while(it.hasNext()){
				JsonElement elm = it.next();
				convertSub(elm);
			}
		}
	}
	
	public static JsonElement convert(JsonElement element){
		convertSub(element);
		return element;
	}
}
