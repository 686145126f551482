/*
 * Immutable value for one selectable choice of an APQuestion, built by APConfig from an element of
 * a question's "options" array. APConfig requires id, text and translationKey to be present. The
 * other fields are null when the JSON leaves them out. APAnswer.answerForOption copies id and
 * keyword into a new answer.
 */
package com.eldaza.android.stringr.model.entity.profile;

import java.io.Serializable;

public class APOption implements Serializable {

    private final String id;
    private final String text;
    private final String translationKey;
    private final String keyword;
    private final String subInfo;
    /**
     * Read with nextInt, so it holds a whole number, unlike APQuestion's section, which is a
     * string.
     */
    private final Integer section;
    private final String sectionText;
    private final String placeHolder;

    public APOption(String id,
                    String text,
                    String translationKey,
                    String keyword,
                    String subInfo,
                    Integer section,
                    String sectionText,
                    String placeHolder) {
        this.id = id;
        this.text = text;
        this.translationKey = translationKey;
        this.keyword = keyword;
        this.subInfo = subInfo;
        this.section = section;
        this.sectionText = sectionText;
        this.placeHolder = placeHolder;
    }

    public String getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public Integer getSection() {
        return section;
    }

    public String getSectionText() {
        return sectionText;
    }

    public String getSubInfo() {
        return subInfo;
    }

    public String getText() {
        return text;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
