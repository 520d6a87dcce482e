/*
 * Maps English source strings to translations, with one lazily created Translator per supported
 * code held in a fixed array slot. getInstance lowercases the code and substitutes the configured
 * fallback for unknown codes. The fallback must be one of the listed codes, or getIndex returns -1
 * and the array access throws. English instances load nothing and return text unchanged. Other
 * languages read a JSON file of key/value pairs once, in the constructor. getText returns the
 * stored translation, or the input when none exists.
 */
package cn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Translator {

	/**
	 * A code's position here is its slot in currentTranslators.
	 */
	private static final String[] validLanguages = {"da","de","en","fr","tr"};
	
	private static final Translator[] currentTranslators = new Translator[validLanguages.length];
	private final String languageISOcode;
	
	public static Translator getInstance(String languageISOcode) {
		languageISOcode = languageISOcode.toLowerCase();
		languageISOcode = isLanguageAvailable(languageISOcode) ? languageISOcode : Config.getFallbackLanguageISO();
		int index = getIndex(languageISOcode);
		// Created on first request and reused afterwards, so a language file is read once and
		// later edits to it are not picked up.
		if(currentTranslators[index] == null) currentTranslators[index] = new Translator(languageISOcode);
		return currentTranslators[index];
	}
	
	public static String getDefaultText(String text) {
		return Translator.getInstance(Language.getFallbackLanguage().isoString).getText(text);
	}
	
	private final Map<String, String> translation = new HashMap<>();
	private final boolean notEnglish;

	private Translator(String language) {
		this.languageISOcode=language;
		if(this.languageISOcode.contentEquals("en")) {
			this.notEnglish=false;
		} else {
			this.notEnglish=true;
			readFile();
		}
		
	}
	
	public String getText(String text) {
		if(this.notEnglish && text!=null && text.length() > 0 && translation.containsKey(text)) {
			return this.translation.get(text);
		} else {
			return text;
		}
	}
	
	/**
	 * Fills placeholders after translating: {1} takes the first value, {2} the second, e.g. "{1}
	 * of {2}" with ["3","5"] gives "3 of 5". Placeholders beyond the array stay as they are.
	 */
	public String getText(String text, String[] replacementValues) {
		String translation = this.getText(text);
		for(int i=0;i<replacementValues.length;i++) {
			translation = translation.replace("{"+(i+1)+"}", replacementValues[i]);
		}
		return translation;	
	}
	
	public Language getLanguage() {
		return Language.getLanguage(this.languageISOcode);
	}
	
	/**
	 * Returns -1 for a code not in validLanguages.
	 */
	private static int getIndex(String languageISOcode) {
		int index = -1;
		for(int i=0;i<validLanguages.length;i++) {
			if(validLanguages[i].equals(languageISOcode)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void readFile() {
		// Language files are read from CN/L10N as "translations_[ISO-639-1 language code].json"
		if(!this.languageISOcode.equals("en")) {		
	        String filename = "CN"+File.separator+"L10N"+File.separator+"translations_"+this.languageISOcode+".json";
	        File f = new File(filename);
	        Log.log(f.getAbsolutePath());
	        try {
	            String jsonString = new String(Files.readAllBytes(Path.of(f.toURI())), StandardCharsets.UTF_8);
	            // Comments are stripped only from the Danish file, so every other file must be
	            // plain JSON. The pattern also removes everything from "//" to the end of the
	            // line, even inside a quoted value.
	            jsonString = languageISOcode.equals("da") ? this.removeComments(jsonString) : jsonString;
	            JSONObject jsonObject = new JSONObject(jsonString);
	            traverseAndMapJson(jsonObject);
	        } catch (Exception e) {
	            Log.log("Translator.readFile Exception while reading translation or parsing JSON file: " + filename);
	            Log.logException(e);
	        }
		} else {
			Log.log("Not reading translation file as the language is English.");
		}
    }
	
    private String removeComments(String jsonString) {
        // Regular expression pattern to match both single-line and multiline comments
        return jsonString.replaceAll("/\\*(.|[\\r\\n])*?\\*/|//.*", "");
    }
	
    /**
     * Reads only top-level keys. A nested object or array is stored as its JSON text. An exception
     * stops the loop but keeps the entries read so far.
     */
    private void traverseAndMapJson(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        String key = "not set yet";
        try {
            while (keys.hasNext()) {
                key = keys.next();
                Object value = jsonObject.get(key);
                String stringValue = value.toString();
                this.translation.putIfAbsent(key, stringValue);
            }
        } catch (Exception e) {
            Log.log("Translating JSON failed at key: " + key);
        }
    }
    
    public static boolean isLanguageAvailable(String languageISOcode) {
        return Arrays.stream(validLanguages).anyMatch(s -> s.equals(languageISOcode));
    }
}
