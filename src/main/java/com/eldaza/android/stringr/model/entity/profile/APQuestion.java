/*
 * Immutable value for one profile question, built by APConfig from the JSON question arrays.
 * APConfig ensures id, title, translationKey, type and keyword are non-null; section may be null,
 * and optionList is null when the JSON has no "options" key. Its id and keyword identify the
 * question when APConfig looks up or removes answers.
 */
package com.eldaza.android.stringr.model.entity.profile;

import java.io.Serializable;
import java.util.List;

public class APQuestion implements Serializable {

    private final String id;
    /**
     * Filled from the JSON "text" key; readQuestions drops questions whose title is exactly
     * "Interview Questions".
     */
    private final String title;
    private final String translationKey;
    private final String section;
    private final String type;
    private final String keyword;
    private final List<APOption> optionList;

    public APQuestion(String id,
                      String title,
                      String translationKey,
                      String section,
                      String type,
                      String keyword,
                      List<APOption> optionList) {
        this.id = id;
        this.title = title;
        this.translationKey = translationKey;
        this.section = section;
        this.type = type;
        this.keyword = keyword;
        this.optionList = optionList;
    }

    public String getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

    public List<APOption> getOptionList() {
        return optionList;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public String getType() {
        return type;
    }
}
