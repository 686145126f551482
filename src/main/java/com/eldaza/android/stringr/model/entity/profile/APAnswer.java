/*
 * Holds one answer to a profile question. The question's id, keyword and type and the provider id
 * are fixed at construction, while the answer fields (option id and keyword, subInfo, free text
 * and boolean value) can be changed through setters. Instances are built by the two factories from
 * an APQuestion, or by APConfig when it reads server JSON, and APConfig writes them back out with
 * writeAnswers.
 */
package com.eldaza.android.stringr.model.entity.profile;

import java.io.Serializable;

public class APAnswer implements Serializable {

    /**
     * The question fields and providerId are final; APConfig finds and removes answers by
     * questionId and questionKeyword.
     */
    private final String questionId;
    private final String questionKeyword;
    private final String questionType;

    private final String providerId;

    private String answerId;
    private String answerKeyword;
    private String subInfo;
    private String answerText;
    /**
     * Boxed so that null can mean no value; APConfig.writeAnswers leaves answerValue out when it
     * is null.
     */
    private Boolean answerValue;

    public APAnswer(String questionId,
                    String questionKeyword,
                    String questionType,
                    String providerId,
                    String answerId,
                    String answerKeyword,
                    String subInfo,
                    String answerText,
                    Boolean answerValue) {
        this.questionId = questionId;
        this.questionKeyword = questionKeyword;
        this.questionType = questionType;
        this.providerId = providerId;
        this.answerId = answerId;
        this.answerKeyword = answerKeyword;
        this.subInfo = subInfo;
        this.answerText = answerText;
        this.answerValue = answerValue;
    }

    /**
     * Builds an answer that picks one option: the option's id and keyword become answerId and
     * answerKeyword, and subInfo, answerText and answerValue start null.
     */
    public static APAnswer answerForOption(APQuestion question, APOption option, String providerId) {
        return new APAnswer(question.getId(),
                question.getKeyword(),
                question.getType(),
                providerId,
                option.getId(),
                option.getKeyword(),
                null,
                null,
                null);
    }

    /**
     * Builds an answer with every answer field null, for the caller to fill through the setters,
     * for example setAnswerText for an open-ended question.
     */
    public static APAnswer answerForQuestion(APQuestion question, String providerId) {
        return new APAnswer(question.getId(),
                question.getKeyword(),
                question.getType(),
                providerId,
                null,
                null,
                null,
                null,
                null);
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getAnswerKeyword() {
        return answerKeyword;
    }

    public String getAnswerText() {
        return answerText;
    }

    public Boolean getAnswerValue() {
        return answerValue;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionKeyword() {
        return questionKeyword;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getSubInfo() {
        return subInfo;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public void setAnswerKeyword(String answerKeyword) {
        this.answerKeyword = answerKeyword;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public void setAnswerValue(Boolean answerValue) {
        this.answerValue = answerValue;
    }

    public void setSubInfo(String subInfo) {
        this.subInfo = subInfo;
    }
}
