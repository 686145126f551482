/*
 * Holds a language id and name, and parses lists of them from JSON with a streaming reader.
 * languageListFromJson walks the top-level object and hands each element of the "languages" array
 * to readLanguage. readLanguage collects "_id" and "name", skips other keys, and returns null when
 * validate finds either missing or blank, so such entries are left out. Malformed JSON, such as an
 * array element that is not an object, throws and aborts the whole list.
 */
package com.eldaza.android.stringr.model.entity;

import java.io.IOException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;

public class Language {
    private String id;
    private String name;

    /**
     * Reads {"languages":[…]}. Invalid entries and other top-level keys are dropped, and a missing
     * "languages" key gives an empty list.
     */
    public static List<Language> languageListFromJson(String json) throws IOException {
        List<Language> list = new ArrayList<>();

        JsonReader jsonReader = new JsonReader(new StringReader(json));
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            // If "languages" appears twice, both arrays are appended; duplicate entries are kept.
            if (key.equals("languages")) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    Language item = readLanguage(jsonReader);
                    if (item != null){
                        list.add(item);
                    }
                }
                jsonReader.endArray();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        jsonReader.close();

        return list;
    }

    /**
     * The reader must be positioned at an object. For {"_id":"en","name":" "}, the name is blank
     * after trimming, so the result is null.
     */
    private static Language readLanguage(JsonReader jsonReader) throws IOException {
        Language language = new Language();
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            switch (key) {
                // nextString throws when the value is null, a boolean or an object, and that
                // exception ends the whole parse.
                case "_id" : language.setId(jsonReader.nextString()); break;
                case "name" : language.setName(jsonReader.nextString()); break;
                default: jsonReader.skipValue();
            }
        }

        jsonReader.endObject();

        if (validate(language)) {
            return language;
        }

        return null;
    }

    /**
     * Both fields must be non-null and contain something other than whitespace.
     */
    private static boolean validate(Language language) {
        if (language.getId() == null || language.getId().trim().isEmpty()) {
            return false;
        }

        if (language.getName() == null || language.getName().trim().isEmpty()) {
            return false;
        }

        return true;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
