/*
 * Parses the advanced profile configuration and saved answers from server JSON with a streaming
 * JsonReader, holds the three question lists and the provider id, and keeps a mutable list of
 * answers that callers edit and then serialize with writeAnswers. initWithJson builds the config
 * from a response whose "data" object carries the question arrays and the current user.
 * readAnswers separately reads answers from a "data" array, and its result is stored through
 * setAnswers. The answers field stays null until setAnswers is called, so addAnswer and the find
 * and remove methods need that call first.
 */
package com.eldaza.android.stringr.model.entity.profile;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.util.CollectionUtils;

import com.google.gson.stream.JsonReader;

import com.google.gson.stream.JsonWriter;

import app.text.StringUtils;

public class APConfig implements Serializable {

    private final List<APQuestion> equipmentQuestions;
    private final List<APQuestion> personalQuestions;
    private final List<APQuestion> questions;
    private final String providerId;

    /**
     * Replaced with a new list by both remove methods, so a list obtained earlier from getAnswers
     * does not show later removals.
     */
    private List<APAnswer> answers;

    public APConfig(List<APQuestion> equipmentQuestions,
                    List<APQuestion> personalQuestions,
                    List<APQuestion> questions,
                    String providerId) {
        this.equipmentQuestions = equipmentQuestions;
        this.personalQuestions = personalQuestions;
        this.questions = questions;
        this.providerId = providerId;
    }

    /**
     * Walks the top-level object and reads only its "data" object, skipping other top-level keys.
     * Inside "data", the three question arrays go through readQuestions and "currentUser" goes
     * through readProviderId, and unknown keys are skipped. If a key appears twice, the later
     * value wins. All four parts must be present or an IOException is thrown; an empty array still
     * counts as present, so a config may have empty question lists.
     */
    public static APConfig initWithJson(String json) throws IOException {
        JsonReader r = new JsonReader(new StringReader(json));
        r.beginObject();

        List<APQuestion> equipmentQuestions = null;
        List<APQuestion> personalQuestions = null;
        List<APQuestion> questions = null;
        String providerId = null;

        while (r.hasNext()) {
            final String tag = r.nextName();
            if (tag.equals("data")) {
                r.beginObject();
                while (r.hasNext()) {
                    final String dataTag = r.nextName();
                    switch (dataTag) {
                        case "equipmentQuestions":
                            equipmentQuestions = readQuestions(r);
                            break;
                        case "personalQuestions":
                            personalQuestions = readQuestions(r);
                            break;
                        case "questions":
                            questions = readQuestions(r);
                            break;
                        case "currentUser":
                            providerId = readProviderId(r);
                            break;
                        default:
                            r.skipValue();
                            break;
                    }
                }
                r.endObject();
            } else {
                r.skipValue();
            }
        }

        r.endObject();
        r.close();

        if (equipmentQuestions == null || personalQuestions == null
                || questions == null || providerId == null) {
            throw new IOException("Invalid response. Could not parse the advanced profile questions.");
        }

        return new APConfig(equipmentQuestions, personalQuestions, questions, providerId);
    }

    /**
     * Reads one answer object. questionId and providerId are required, a "multiple" question also
     * needs answerId, and an "open-ended" question also needs answerText; other types, or a
     * missing questionType, need nothing more. For example
     * {"questionId":"q","providerId":"p","questionType":"multiple"} fails, and adding
     * "answerId":"o" makes it pass.
     */
    private static APAnswer readAnswer(JsonReader r) throws IOException {
        r.beginObject();
        String questionId = null;
        String questionKeyword = null;
        String questionType = null;
        String providerId = null;
        String answerId = null;
        String answerKeyword = null;
        String subInfo = null;
        String answerText = null;
        Boolean answerValue = null;
        while (r.hasNext()) {
            final String tag = r.nextName();
            switch (tag) {
                case "questionId":
                    questionId = r.nextString();
                    break;
                case "questionKeyword":
                    questionKeyword = r.nextString();
                    break;
                case "questionType":
                    questionType = r.nextString();
                    break;
                case "providerId":
                    providerId = r.nextString();
                    break;
                case "answerId":
                    answerId = r.nextString();
                    break;
                case "answerKeyword":
                    answerKeyword = r.nextString();
                    break;
                case "subInfo":
                // Both keys feed the same field, so when both appear the one later in the object
                // wins.
                case "subInfo2":
                    // A subInfo value that cannot be read as a string is skipped.
                    try {
                        // Gson's nextString also accepts a number and returns its text; other
                        // tokens, such as a JSON null or an object, throw without being consumed,
                        // so skipValue then moves past them.
                        subInfo = r.nextString();
                    } catch (IllegalStateException e) {
                        r.skipValue();
                    }
                    break;
                case "answerText":
                    answerText = r.nextString();
                    break;
                case "answerValue":
                    // Must be a JSON boolean; a string such as "true" makes nextBoolean throw an
                    // IllegalStateException, which is not caught here.
                    answerValue = r.nextBoolean();
                    break;
                default:
                    r.skipValue();
                    break;
            }
        }

        r.endObject();

        if (questionId == null || providerId == null) {
            throw new IOException("Invalid server response. Failed to read an answer. " +
                    "questionId or providerId is missing.");
        }
        if ("multiple".equals(questionType) && answerId == null) {
            throw new IOException("Invalid server response. Failed to read an answer. " +
                    "The type is 'multiple' but the answerId is missing.");
        }

        if ("open-ended".equals(questionType) && answerText == null) {
            throw new IOException("Invalid server response. Failed to read an answer. " +
                    "The type is 'open-ended' but the answerText is missing.");
        }

        return new APAnswer(questionId, questionKeyword, questionType, providerId, answerId,
                answerKeyword, subInfo, answerText, answerValue);
    }

    /**
     * Expects {"data":[answer, ...]} and skips other top-level keys. With no "data" key the result
     * is an empty list rather than an error, while one invalid answer fails the whole read with an
     * IOException.
     */
    public static List<APAnswer> readAnswers(String json) throws IOException {
        List<APAnswer> answers = new ArrayList<>();
        JsonReader r = new JsonReader(new StringReader(json));
        r.beginObject();

        while (r.hasNext()) {
            final String tag = r.nextName();
            if (tag.equals("data")) {
                r.beginArray();
                while (r.hasNext()) {
                    answers.add(readAnswer(r));
                }
                r.endArray();
            } else {
                r.skipValue();
            }
        }

        r.endObject();
        r.close();

        return answers;
    }

    /**
     * Reads one option object; id ("_id"), text and translationKey ("textTranslationKey") are
     * required, and the other fields stay null when absent.
     */
    private static APOption readOption(JsonReader r) throws IOException {
        r.beginObject();
        String id = null;
        String text = null;
        String translationKey = null;
        String keyword = null;
        String subInfo = null;
        Integer section = null;
        String sectionText = null;
        String placeHolder = null;

        while (r.hasNext()) {
            final String tag = r.nextName();
            switch (tag) {
                case "_id":
                    id = r.nextString();
                    break;
                case "text":
                    text = r.nextString();
                    break;
                case "textTranslationKey":
                    translationKey = r.nextString();
                    break;
                case "keyword":
                    keyword = r.nextString();
                    break;
                case "subInfo":
                    subInfo = r.nextString();
                    break;
                case "section":
                    // nextInt also parses a quoted integer; a value that is not a whole int fails
                    // the read.
                    section = r.nextInt();
                    break;
                case "sectionText":
                    sectionText = r.nextString();
                    break;
                case "placeHolder":
                    placeHolder = r.nextString();
                    break;
                default:
                    r.skipValue();
                    break;
            }
        }

        r.endObject();

        if (id == null || text == null || translationKey == null) {
            throw new IOException("Invalid server response. Failed to read options.");
        }

        return new APOption(id, text, translationKey, keyword, subInfo, section, sectionText, placeHolder);
    }

    /**
     * Reads a JSON array of options in order; an empty array gives an empty list.
     */
    private static List<APOption> readOptions(JsonReader r) throws IOException {
        List<APOption> options = new ArrayList<>();
        r.beginArray();
        while (r.hasNext()) {
            final APOption option = readOption(r);
            options.add(option);
        }

        r.endArray();
        return options;
    }

    /**
     * Reads the "currentUser" object and returns its "_id", skipping every other key; the object
     * must contain an id.
     */
    private static String readProviderId(JsonReader r) throws IOException {
        r.beginObject();
        String providerId = null;
        while (r.hasNext()) {
            final String tag = r.nextName();
            if ("_id".equals(tag)) {
                providerId = r.nextString();
            } else {
                r.skipValue();
            }
        }
        r.endObject();

        if (providerId == null) {
            throw new IOException("Invalid server response. User id is null");
        }

        return providerId;
    }

    /**
     * Reads one question object. The "text" key becomes the title; id, title, keyword,
     * translationKey and type are required, while section and options may be missing, and a
     * missing options key leaves optionList null rather than empty.
     */
    private static APQuestion readQuestion(JsonReader r) throws IOException {
        r.beginObject();

        String id = null;
        String title = null;
        String translationKey = null;
        String section = null;
        String type = null;
        String keyword = null;
        List<APOption> optionList = null;

        while (r.hasNext()) {
            final String tag = r.nextName();
            switch (tag) {
                case "_id":
                    id = r.nextString();
                    break;
                case "text":
                    title = r.nextString();
                    break;
                case "textTranslationKey":
                    translationKey = r.nextString();
                    break;
                case "section":
                    // Read as a string, unlike the integer section of an option.
                    section = r.nextString();
                    break;
                case "type":
                    type = r.nextString();
                    break;
                case "keyword":
                    keyword = r.nextString();
                    break;
                case "options":
                    optionList = readOptions(r);
                    break;
                default:
                    r.skipValue();
                    break;
            }
        }

        r.endObject();

        if (id == null || title == null || keyword == null || translationKey == null || type == null) {
            throw new IOException("Invalid server response. Failed to read a question.");
        }

        return new APQuestion(id, title, translationKey, section, type, keyword, optionList);
    }

    /**
     * Keeps questions in array order. Each question is still fully parsed and validated before the
     * title check, so an invalid one fails the read even if it would be dropped. The match is
     * exact and case-sensitive, so "interview questions" is kept.
     */
    private static List<APQuestion> readQuestions(JsonReader r) throws IOException {
        List<APQuestion> questionList = new ArrayList<>();

        r.beginArray();
        // Questions titled "Interview Questions" are left out.
        while (r.hasNext()) {
            final APQuestion question = readQuestion(r);
            if (!"Interview Questions".equals(question.getTitle())) {
                questionList.add(question);
            }
        }
        r.endArray();

        return questionList;
    }

    /**
     * Produces {"answers":[...]}, one object per answer in list order. An empty list gives
     * {"answers":[]}. Each object uses the keys readAnswer understands, but under "answers" rather
     * than the "data" array that readAnswers looks for.
     */
    public static String writeAnswers(List<APAnswer> answers) throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter w = new JsonWriter(writer);
        w.beginObject();
        w.name("answers");
        w.beginArray();
        for (APAnswer answer : answers) {
            w.beginObject();

            // These four are always written; Gson's JsonWriter writes a null one as JSON null.
            w.name("questionId").value(answer.getQuestionId());
            w.name("questionKeyword").value(answer.getQuestionKeyword());
            w.name("questionType").value(answer.getQuestionType());
            w.name("providerId").value(answer.getProviderId());

            // Optional strings are written only when StringUtils.isEmpty returns false for them,
            // so a field it reports as empty is left out rather than written.
            if (!StringUtils.isEmpty(answer.getAnswerId())) {
                w.name("answerId").value(answer.getAnswerId());
            }
            if (!StringUtils.isEmpty(answer.getAnswerKeyword())) {
                w.name("answerKeyword").value(answer.getAnswerKeyword());
            }
            if (!StringUtils.isEmpty(answer.getSubInfo())) {
                w.name("subInfo").value(answer.getSubInfo());
            }
            if (!StringUtils.isEmpty(answer.getAnswerText())) {
                w.name("answerText").value(answer.getAnswerText());
            }
            // Checked against null instead, so a false answerValue is still written.
            if (answer.getAnswerValue() != null) {
                w.name("answerValue").value(answer.getAnswerValue());
            }

            w.endObject();
        }

        w.endArray();
        w.endObject();

        w.close();

        return writer.toString();
    }

    /**
     * Appends to the list passed to setAnswers, without checking for an existing answer to the
     * same question or option.
     */
    public void addAnswer(APAnswer answer) {
        answers.add(answer);
    }

    /**
     * Matches on question id and option id only, not on keyword. Both arguments must be non-null,
     * since equals is called on them. Returns what CollectionUtils.findFirst yields for the
     * answers in list order.
     */
    public APAnswer findAnswerForOption(String questionId, String answerId) {
        return CollectionUtils.findFirst(answers,
                answer -> questionId.equals(answer.getQuestionId())
                        && answerId.equals(answer.getAnswerId()));
    }

    /**
     * Calls equals on each answer's questionId, so every answer in the list must have it set; an
     * answer read without a questionKeyword matches no question.
     */
    public APAnswer findAnswerForQuestion(APQuestion question) {
        return CollectionUtils.findFirst(answers,
                answer -> answer.getQuestionId().equals(question.getId())
                        && question.getKeyword().equals(answer.getQuestionKeyword()));
    }

    public List<APAnswer> getAnswers() {
        return answers;
    }

    public List<APQuestion> getEquipmentQuestions() {
        return equipmentQuestions;
    }

    public List<APQuestion> getPersonalQuestions() {
        return personalQuestions;
    }

    public String getProviderId() {
        return providerId;
    }

    public List<APQuestion> getQuestions() {
        return questions;
    }

    /**
     * Keeps an answer unless its answerId, questionId and questionKeyword all match the given
     * option and question. For example, with optionId "o1" on question "q", an answer for "q" with
     * answerId "o2" is kept, while every answer for "q" with "o1" is removed.
     */
    public void removeAnswerForOption(APQuestion question, String optionId) {
        answers = answers.stream()
                .filter(answer -> !optionId.equals(answer.getAnswerId())
                        || !question.getId().equals(answer.getQuestionId())
                        || !question.getKeyword().equals(answer.getQuestionKeyword()))
                .collect(Collectors.toList());
    }

    /**
     * Removes every answer with this question id, whatever its option or keyword. It relies on
     * each stored answer having a non-null questionId, which readAnswer enforces and the APAnswer
     * factories get from a parsed question.
     */
    public void removeAnswerForQuestion(String questionId) {
        answers = answers.stream()
                .filter(answer -> !answer.getQuestionId().equals(questionId))
                .collect(Collectors.toList());
    }

    /**
     * Stores the given list itself; addAnswer adds to it directly, so it must support add until a
     * remove method replaces it.
     */
    public void setAnswers(List<APAnswer> answers) {
        this.answers = answers;
    }
}
