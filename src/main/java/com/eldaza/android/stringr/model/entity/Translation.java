/*
 * Parses a request's translation array into a map from language code to Translation.
 * translationListFromJson walks the array and calls translationFromJson for each object.
 * translationFromJson keeps an entry only if it has a title, details and a language.
 */
package com.eldaza.android.stringr.model.entity;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

public class Translation implements Serializable {
    private String title;
    private String details;
    private String language;
    private String address;

    /**
     * Any exception while reading makes this return null instead of throwing, so callers cannot
     * tell a malformed object from one that failed validation.
     */
    private static Translation translationFromJson(JsonReader reader) {
        Translation result = null;
        try {
            Translation tmp = new Translation();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A value nextString cannot read (null, a boolean, an object or an array) is
                // skipped, so the reader stays in step and the translation is judged without it.
                if (reader.peek() != JsonToken.STRING && reader.peek() != JsonToken.NUMBER) {
                    reader.skipValue();
                    continue;
                }
                switch (name) {
                    case "title":
                        tmp.title = reader.nextString();
                        break;
                    case "details":
                    // "description" fills the same details field. If both keys appear, the later
                    // one wins.
                    case "description":
                        tmp.details = reader.nextString();
                        break;
                    case "language":
                        tmp.language = reader.nextString();
                        break;
                    case "address":
                        tmp.address = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            boolean isValid = Translation.validateTranslation(tmp);
            if (isValid) {
                result = tmp;
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static Map<String, Translation> translationListFromJson(JsonReader reader) {
        Map<String, Translation> map = new HashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                Translation translation = Translation.translationFromJson(reader);
                if (translation != null) {
                    // Entries are keyed by language, so a second translation for the same language
                    // replaces the first.
                    map.put(translation.language, translation);
                }
            }
            reader.endArray();
        } catch (Exception e) {
            // On an error, the error is only logged and the map built so far is returned, possibly
            // empty, so readRequest still gets a non-null map.
            Log.e("AppTag", "ERROR: requestTranslationsFromJson: " + e.getMessage());
        }

        return map;
    }

    private static boolean validateTranslation(Translation translation) {
        // Address is not required, so a valid translation may carry a null address.
        return translation.title != null && translation.details != null && translation.language != null;
    }

    public String getAddress() {
        return address;
    }

    public String getDetails() {
        return details;
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

}
