/*
 * Feeds JSON strings straight to the entity parsers and checks what each keeps, drops or rejects.
 * It covers request lists, upload transactions filtered by the current user, language lists,
 * survey configs with their answers, and user detail updates. Keys a parser doesn't read are shown
 * to be skipped, and a multiple-choice answer without an answerId is shown to raise IOException.
 * It runs under Robolectric because one localized title is resolved through the application
 * context.
 */
package com.eldaza.android.stringr.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldaza.android.stringr.model.entity.profile.APAnswer;
import com.eldaza.android.stringr.model.entity.profile.APConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntityParsingTest {

    /**
     * A single response by user u1 with accepted true, spliced into the request JSON.
     */
    private static final String RESPONSE = "\"response\":[{\"userId\":\"u1\",\"accepted\":true,\"uploaded\":false}]";

    @Test
    public void requestListKeepsRegionalPolygonsAndDropsARequestWithoutCoordinates() throws Exception {
        // r1 gives its coordinates as a location array, r2 has no coordinates and is dropped, and
        // r3 is regional with a two-ring polygon.
        String json = "["
                + "{\"_id\":\"r1\",\"title\":\"Fire\",\"details\":\"Film it\",\"address\":\"Main St\",\"location\":[13.4,52.5],"
                + "\"deadline\":\"2030-01-02T03:04:05.000Z\",\"price\":{\"currency\":\"EUR\",\"amount\":50}," + RESPONSE + "},"
                + "{\"_id\":\"r2\",\"title\":\"Parade\",\"details\":\"Wide shots\",\"address\":\"Downtown\"," + RESPONSE + "},"
                + "{\"_id\":\"r3\",\"title\":\"Storm\",\"details\":\"Sky\",\"address\":\"Coast\",\"contentRequestType\":\"regional\","
                + "\"latitude\":1.5,\"longitude\":2.5,\"regionalLocation\":{\"coordinates\":[[[0,0],[0,1],[1,1],[0,0]],[[5,5],[6,6]]],"
                + "\"type\":\"Polygon\"},\"response\":[]}]";

        // The user id u1 matches the response's userId, so r1 reads as accepted.
        List<Request> requests = Request.requestListFromJson(json, new User("u1", "a@b.example"));

        assertEquals(2, requests.size());
        Request address = requests.get(0);
        // The location array is longitude first: [13.4, 52.5] gives latitude 52.5 and longitude
        // 13.4.
        assertEquals(52.5, address.getLatitude(), 0);
        assertEquals(13.4, address.getLongitude(), 0);
        assertTrue(address.isAccepted());
        // Replacing ',' with '.' keeps the check independent of the locale's decimal separator;
        // amount 50 is printed with two decimals.
        assertEquals("50.00 EUR", address.getPriceFormatted().replace(',', '.'));
        assertTrue(address.getDeadline() > 0);
        Request regional = requests.get(1);
        assertTrue(regional.isRegional());
        // Of the polygon's two rings, only one is kept.
        assertEquals(1, regional.getRegionalLocation().size());
        // Point [0, 1] of that ring yields latitude 1.0, so polygon points are also longitude
        // first.
        assertEquals(1.0, regional.getRegionalLocation().get(0).get(1).getLat(), 0);
        // r3's response list is empty, so it is not accepted.
        assertFalse(regional.isAccepted());
    }

    @Test
    public void uploadTransactionsKeepOnlyTheCurrentUsersValidOnes() throws Exception {
        // t1 has userId "U1", t2 belongs to u2, and t3's only upload has a null url; only t1 is
        // expected to remain for user u1.
        String json = "{\"videos\":["
                + "{\"_id\":\"t1\",\"title\":\"Clip\",\"userId\":\"U1\",\"status\":\"failed\",\"visible\":true,\"description\":null,"
                + "\"createDate\":\"2030-01-02T03:04:05.000Z\",\"UploadObj\":[{\"url\":\"http://v/1\",\"status\":\"completed\"}],"
                + "\"translations\":[{\"title\":\"Clip DE\",\"details\":\"d\",\"language\":\"de\"}]},"
                + "{\"_id\":\"t2\",\"title\":\"Other\",\"userId\":\"u2\",\"UploadObj\":[{\"url\":\"http://v/2\"}]},"
                + "{\"_id\":\"t3\",\"title\":\"No clips\",\"userId\":\"u1\",\"UploadObj\":[{\"url\":null}]}],\"total\":3}";

        List<UploadTransaction> transactions = UploadTransaction.transactionListFromJson(json, new User("u1", "a@b.example"));

        assertEquals(1, transactions.size());
        UploadTransaction transaction = transactions.get(0);
        assertEquals(UploadTransaction.UploadTransactionStatus.FAILED, transaction.getStatus());
        // The boolean visible: true is read back as the string "true".
        assertEquals("true", transaction.getVisible());
        // An upload object with status "completed" maps to SUBMITTED.
        assertEquals(UploadObject.UploadObjectStatus.SUBMITTED, transaction.getUploadObjectList().get(0).getStatus());
        // With a null context the untranslated title comes back, even though a German translation
        // exists.
        assertEquals("Clip", transaction.getTitleLocalized(null));
    }

    @Test
    public void languagesDropBlankEntries() throws Exception {
        // The second id is a single space, which counts as blank, so that entry is dropped.
        List<Language> languages = Language.languageListFromJson(
                "{\"languages\":[{\"_id\":\"en\",\"name\":\"English\"},{\"_id\":\" \",\"name\":\"Blank\"}]}");

        assertEquals(1, languages.size());
        assertEquals("English", languages.get(0).getName());
    }

    @Test
    public void keysAndValuesTheParsersDoNotReadAreSkipped() throws Exception {
        // The extra top-level keys "status" and "total" surround the array the parser reads.
        List<Language> languages = Language.languageListFromJson(
                "{\"status\":\"ok\",\"languages\":[{\"_id\":\"en\",\"name\":\"English\"}],\"total\":1}");
        // The fr translation has a null title, and the en one carries an extra "address" key.
        List<Request> requests = Request.requestListFromJson("[{\"_id\":\"r1\",\"title\":\"Fire\",\"details\":\"Film it\","
                + "\"address\":\"Main St\",\"location\":[13.4,52.5],\"translations\":[{\"title\":null,\"details\":\"d\",\"language\":\"fr\"},"
                + "{\"title\":\"Fire EN\",\"details\":\"d\",\"language\":\"en\",\"address\":null}]," + RESPONSE + "}]", null);

        assertEquals("English", languages.get(0).getName());
        // Under Robolectric's default English locale, the en translation's title is chosen.
        assertEquals("Fire EN", requests.get(0).getTitleLocalized(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void surveyQuestionsAndAnswersAreRead() throws Exception {
        // A template filled by String.format with an id and a text; both questions share option o1
        // in section 2.
        String question = "{\"_id\":\"q%d\",\"text\":\"%s\",\"textTranslationKey\":\"k\",\"type\":\"multiple\",\"keyword\":\"cam\","
                + "\"options\":[{\"_id\":\"o1\",\"text\":\"Phone\",\"textTranslationKey\":\"p\",\"section\":2}]}";
        // Only one of the two equipment questions is expected to remain after parsing.
        String json = "{\"data\":{\"equipmentQuestions\":[" + String.format(question, 1, "Cameras") + ","
                + String.format(question, 2, "Interview Questions") + "],\"personalQuestions\":[],\"questions\":[],"
                + "\"currentUser\":{\"_id\":\"p1\"}}}";

        APConfig config = APConfig.initWithJson(json);
        // The subInfo object {"x": 1} is expected to parse to null.
        List<APAnswer> answers = APConfig.readAnswers("{\"data\":[{\"questionId\":\"q1\",\"questionType\":\"multiple\","
                + "\"providerId\":\"p1\",\"answerId\":\"o1\",\"subInfo\":{\"x\":1}}]}");

        assertEquals("p1", config.getProviderId());
        assertEquals(1, config.getEquipmentQuestions().size());
        assertEquals(2, (int) config.getEquipmentQuestions().get(0).getOptionList().get(0).getSection());
        assertEquals("o1", answers.get(0).getAnswerId());
        assertNull(answers.get(0).getSubInfo());
        // findAnswerForOption looks up the answers set here by question id and option id.
        config.setAnswers(answers);
        assertEquals(answers.get(0), config.findAnswerForOption("q1", "o1"));
    }

    @Test(expected = java.io.IOException.class)
    public void aMultipleChoiceAnswerWithoutAnswerIdIsRejected() throws Exception {
        // A multiple-type answer with no answerId makes readAnswers throw IOException.
        APConfig.readAnswers("{\"data\":[{\"questionId\":\"q1\",\"questionType\":\"multiple\",\"providerId\":\"p1\"}]}");
    }

    @Test
    public void userDetailsUpdateTheUser() throws Exception {
        User user = new User("u1", "old@b.example");

        // "Stringrid" fills the name and local.location fills the location; the "unknown" array is
        // skipped.
        user.updateDetails("{\"_id\":\"u1\",\"Stringrid\":\"Ann Lee\",\"email\":\"new@b.example\",\"local\":{\"location\":\"Berlin\",\"zip\":\"1\"},"
                + "\"isAppReviewRequestEnabled\":true,\"referralCode\":\"R1\",\"unknown\":[1]}");

        assertEquals("Ann Lee", user.getName());
        assertEquals("new@b.example", user.getEmail());
        assertEquals("Berlin", user.getLocation());
        assertTrue(user.isAppReviewRequestEnabled());
    }
}
