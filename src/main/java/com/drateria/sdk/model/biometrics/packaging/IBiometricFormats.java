/*
 * Maps template formats between integer codes, short tag strings, file extensions and display
 * names, and lets each format carry an optional configuration parsed from JSON. A format is
 * resolved from a code plus a JSON string or map, or from a string such as 'TAG;json', and both
 * paths write the parsed config onto the enum constant itself. Because enum constants are shared,
 * that config stays attached, and getConfigJsonString serializes it until a later resolve of the
 * same format sets it again.
 */
package com.drateria.sdk.model.biometrics.packaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IBiometricFormats 
{
    enum TemplateFormat {
		FORMAT_VERIDFP (0), FORMAT_NIST(1), FORMAT_INTERPOL(2), FORMAT_ZIP(3), FORMAT_JSON(4), FORMAT_ISO_4_2005(5), FORMAT_ISO_2_2005(6),FORMAT_ANSI378_2004(7),FORMAT_EBTS_11(8) ;

		/**
		 * Equals the number of constants, but it is not derived from values(), so it has to be
		 * updated by hand.
		 */
		public static final int nStates = 9;
		private int code;
		Map<String, Object> formatconfig;

		TemplateFormat(int code){
			this.code = code;
		}



		/**
		 * Copies only the top-level members into a HashMap, so nested objects and arrays stay as
		 * org.json values. Throws JSONException if s is not a JSON object.
		 */
		public static Map<String, Object>  JsonStringtoMap(String s) throws JSONException {
			Map<String, Object> map = new HashMap<>();
			JSONObject jObject = new JSONObject(s);
			Iterator<?> keys = jObject.keys();

			while( keys.hasNext() ){
				String key =(String)keys.next();
				Object value = jObject.get(key) ;
				map.put(key, value);
			}

			return map;
		}

		/**
		 * A null map yields an empty string rather than "{}".
		 */
		public static String MaptoJsonString(Map<String, Object> map){

			if(map != null){
				JSONObject jObject = new JSONObject(map);
				String jsonText = jObject.toString();

				return jsonText;
			}else {
				return "";
			}
		}

		/**
		 * A null, empty or unparseable string becomes a null config, which resolve(int, Map) then
		 * stores, clearing any earlier config.
		 */
		public static TemplateFormat resolve(int value, String stringconfig){
			Map<String, Object> config = null;
			try {
				if(stringconfig != null && !stringconfig.isEmpty())
					config = JsonStringtoMap(stringconfig);
			}catch (JSONException e){
				config = null;
			}
			return resolve(value, config);
		}

		public static TemplateFormat resolve(int value, Map<String, Object> config){
			// Linear scan by code; an unknown code returns null and changes no constant.
			for(TemplateFormat format : TemplateFormat.values()){
				if(format.code == value){
					format.formatconfig = config;
					return format;
				}
			}
			return null;
		}

		/**
		 * For example, 'ANSI378;{"k":1}' resolves FORMAT_ANSI378_2004 with config {k=1}. Tag
		 * matching is exact and case-sensitive.
		 */
		public static TemplateFormat resolve(String string){
			TemplateFormat resolvedFormat = null;

			String[] splitString = string.split(";");


			switch (splitString[0]){
				case "ISO42005":
					resolvedFormat = FORMAT_ISO_4_2005; break;
				case "ISO22005":
					resolvedFormat = FORMAT_ISO_2_2005; break;
				case "ANSI378":
					resolvedFormat = FORMAT_ANSI378_2004; break;
				case "NIST":
					resolvedFormat = FORMAT_NIST; break;
				case "INTERPOL":
					resolvedFormat = FORMAT_INTERPOL; break;
				case "VERIDFP":
					resolvedFormat = FORMAT_VERIDFP; break;
				case "ZIP":
					resolvedFormat = FORMAT_ZIP; break;
				case "JSON":
					resolvedFormat = FORMAT_JSON; break;
				case "EBTS11":
					resolvedFormat = FORMAT_EBTS_11; break;
				default:
					// Unknown tags throw here, whereas the int resolvers return null.
					throw new IllegalArgumentException("Invalid format: " + splitString[0]);
			}
			// Config applies only with exactly two parts, so JSON containing ';' is skipped. A
			// parse failure keeps the previous config.
			try {
				if(splitString.length == 2)
					resolvedFormat.formatconfig = JsonStringtoMap(splitString[1]);
			}catch (JSONException e){
			}

			return resolvedFormat;
		}
		
		public static String getExtension(TemplateFormat format){
			// NIST, INTERPOL and both ISO formats share .an2, and every constant has its own case.
			String extension = ".an2";
			switch(format){
				case FORMAT_ZIP :
					extension = ".zip";
					break;
				case FORMAT_INTERPOL :
					extension = ".an2";
					break;
				case FORMAT_JSON :
					extension = ".txt";
					break;
				case FORMAT_NIST :
					extension = ".an2";
					break;
				case FORMAT_ISO_4_2005 :
					extension = ".an2";
					break;
				case FORMAT_ISO_2_2005 :
					extension = ".an2";
					break;
				case FORMAT_VERIDFP :
					extension = ".veridfp";
					break;
				case FORMAT_ANSI378_2004:
					extension = ".ansi378";
					break;
				case FORMAT_EBTS_11:
					extension = ".ebts";
					break;
				default :
					extension = ".unknown";
			}

			return extension;
		}

		public static String resolveFriendly(TemplateFormat format){
			String resolvedFormat = "Unknown";

			switch (format){
				case FORMAT_ISO_4_2005:
					resolvedFormat = "ISO-4 2005"; break;
				case FORMAT_ISO_2_2005:
					resolvedFormat = "ISO-2 2005"; break;
				case FORMAT_NIST:
					resolvedFormat = "Nist"; break;
				case FORMAT_INTERPOL:
					resolvedFormat = "Interpol"; break;
				case FORMAT_VERIDFP:
					resolvedFormat = "Veridium FP"; break;
				case FORMAT_ZIP:
					resolvedFormat = "ZIP"; break;
				case FORMAT_JSON:
					resolvedFormat = "JSON"; break;
				case FORMAT_ANSI378_2004:
					resolvedFormat = "ANSI378"; break;
				case FORMAT_EBTS_11:
					resolvedFormat = "EBTS11"; break;
				default:
					break;
			}

			return  resolvedFormat;
		}

		/**
		 * Differs from resolveFriendly only by the spaces in the ANSI and EBTS names.
		 */
		public static String resolveFriendlyForTouchlessShowcase(TemplateFormat format){
			String resolvedFormat = "Unknown";

			switch (format){
				case FORMAT_ISO_4_2005:
					resolvedFormat = "ISO-4 2005"; break;
				case FORMAT_ISO_2_2005:
					resolvedFormat = "ISO-2 2005"; break;
				case FORMAT_NIST:
					resolvedFormat = "Nist"; break;
				case FORMAT_INTERPOL:
					resolvedFormat = "Interpol"; break;
				case FORMAT_VERIDFP:
					resolvedFormat = "Veridium FP"; break;
				case FORMAT_ZIP:
					resolvedFormat = "ZIP"; break;
				case FORMAT_JSON:
					resolvedFormat = "JSON"; break;
				case FORMAT_ANSI378_2004:
					resolvedFormat = "ANSI 378"; break;
				case FORMAT_EBTS_11:
					resolvedFormat = "EBTS 11"; break;
				default:
					break;
			}

			return  resolvedFormat;
		}

		public int getCode(){
			return this.code;
		}

		/**
		 * Returns "" when resolve attached no config.
		 */
		public String getConfigJsonString(){

			return MaptoJsonString(this.formatconfig);
		}
    }
}
