/*
 * Models a content request read from server JSON and orders requests by deadline. requestFromJson
 * and requestListFromJson drive a streaming JsonReader through readRequest, which fills a blank
 * Request through private setters, hands the "response", "regionalLocation" and "translations"
 * values to readAcceptance, readRegionalLocation and Translation, and then keeps the result only
 * if validateRequest passes. The logged-in user is passed down so that acceptance reflects that
 * user's own response entry. Localized getters look up the device language in the translation map
 * and fall back to the base fields. The is* methods classify the request from contentRequestType
 * and the regional geometry type.
 */
package com.eldaza.android.stringr.model.entity;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;
import app.util.DateFormatter;

import com.google.gson.stream.JsonReader;

public class Request implements Serializable, Comparable<Request> {
    private static final long serialVersionUID = 1L;

    /**
     * Acceptance of this request by the logged-in user. When parsing, uploaded outranks accepted,
     * and isAccepted counts both.
     */
    public enum StringrRequestAcceptance {
        accepted, unaccepted, uploaded
    }

    /**
     * Allowed values of contentRequestType. A null type also passes isValidRequestType, and
     * isAddress treats it as an address request.
     */
    static String REQUEST_TYPE_ADDRESS = "address";
    static String REQUEST_TYPE_REGIONAL = "regional";
    static String REQUEST_TYPE_ANYWHERE = "anywhere";

    static String[] REQUEST_TYPES = new String[]{REQUEST_TYPE_ADDRESS, REQUEST_TYPE_REGIONAL, REQUEST_TYPE_ANYWHERE};

    /**
     * GeoJSON geometry type names. readRegionalLocation maps the "type" string with valueOf, so
     * the JSON must match a constant's case exactly, and any other name throws
     * IllegalArgumentException out of the parser.
     */
    enum RegionalLocationType {
        Polygon,
        MultiPolygon,
        Point
    }

    private String id;
    private String title;
    private String details;
    private Double longitude, latitude;
    private String address;
    private String currency;
    private StringrRequestAcceptance acceptance;
    private Double amount;
    /**
     * Holds the long returned by DateFormatter.parseDate. It stays 0 when the JSON has no
     * deadline.
     */
    private long deadline;
    private boolean isLive;

    private String contentRequestType;

    private RegionalLocationType regionalLocationType;
    /**
     * Rings of the regional area, each with at least three points. The field is transient, so it
     * is null after Java deserialization and only the parser or setRegionalLocation fills it. It
     * stays null for Point geometry.
     */
    private transient List<List<MyLocation>> regionalLocation;

    /**
     * Keyed by each translation's "language" value. It is null unless the JSON had "translations"
     * or a map was passed to the constructor.
     */
    private Map<String, Translation> requestTranslations;

    // Constructor
    public Request() {
    }

    /**
     * Returns the base field when no translations were parsed, which keeps the String overloads
     * from looking up in a null map.
     */
    public String getAddressLocalized(Context context) {
        if (requestTranslations == null) return address;
        else return getAddressLocalized(AppUtils.getLanguageCode(context));
    }

    public String getDetailsLocalized(Context context) {
        if (requestTranslations == null) return details;
        else return getDetailsLocalized(AppUtils.getLanguageCode(context));
    }

    public String getTitleLocalized(Context context) {
        if (requestTranslations == null) return title;
        else return getTitleLocalized(AppUtils.getLanguageCode(context));
    }

    /**
     * Used for requests built in code. Parsed requests go through the no-arg constructor, so these
     * defaults don't apply to them.
     */
    public Request(String id, String title, String details, Double longitude, Double latitude, String address,
                   StringrRequestAcceptance acceptance, long deadline, double amount, String currency, boolean isLive,
                   Map<String, Translation> requestTranslations) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
        this.acceptance = acceptance;
        this.deadline = deadline;
        this.amount = amount;
        this.currency = currency;
        // A zero amount becomes 40 and a null currency becomes "USD". With both missing,
        // getPriceFormatted gives "40.00 USD" under a dot-decimal locale.
        if (this.amount == 0) {
            this.amount = 40d;
        }
        if (this.currency == null) {
            this.currency = "USD";
        }
        this.isLive = isLive;
        this.requestTranslations = requestTranslations;
    }

    // NOTE: only to allow ordering, NOT equality check
    @Override
    public int compareTo(Request another) {
        // Earlier deadline sorts first. Requests parsed without a deadline keep 0 and sort before
        // every positive deadline.
        return Long.compare(this.deadline, another.deadline);
    }

    ///////////////////////////////////////////

    // MARK: - Private methods

    private String getAddressLocalized(String language) {
        // A translation found for the language wins even when its address is null, because
        // Translation accepts entries without an address. An unknown language falls back to the
        // base address.
        Translation translation = requestTranslations.get(language);
        if (translation != null) return translation.getAddress();
        else return address;
    }

    private String getDetailsLocalized(String language) {
        Translation translation = requestTranslations.get(language);
        if (translation != null) return translation.getDetails();
        else return details;
    }

    private String getTitleLocalized(String language) {
        // Same lookup as the address and details overloads. A language missing from the map gives
        // the base title.
        Translation translation = requestTranslations.get(language);
        if (translation != null) return translation.getTitle();
        else return title;
    }

    private String getDetails() {
        return details;
    }

    private boolean isValidRequestType() {
        // A null type passes, so requests whose JSON omits contentRequestType stay valid. Any
        // value outside REQUEST_TYPES fails validation.
        return contentRequestType == null || Arrays.asList(REQUEST_TYPES).contains(contentRequestType);
    }

    private static StringrRequestAcceptance readAcceptance(final JsonReader reader, User loggedInUser) throws IOException {
        // Result when the user has no matching entry or the array is empty.
        StringrRequestAcceptance acceptance = StringrRequestAcceptance.unaccepted;
        // Without a user, the whole "response" value is skipped unread, which leaves the reader on
        // the next key, and the result is unaccepted.
        if (loggedInUser == null) {
            reader.skipValue();
            return acceptance;
        }

        boolean isAcceptedField = false;
        boolean isUploadedField = false;
        String userIdField = null;
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            // Flags are reset for each entry so that one entry's values never carry into the next.
            isAcceptedField = false;
            userIdField = null;
            isUploadedField = false;
            while (reader.hasNext()) {
                String nextName = reader.nextName();

                switch (nextName) {
                    case "userId":
                        userIdField = reader.nextString();
                        break;
                    case "accepted":
                        isAcceptedField = reader.nextBoolean();
                        break;
                    case "uploaded":
                        isUploadedField = reader.nextBoolean();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            // Only entries whose userId equals the logged-in user's id change the result, and
            // uploaded takes precedence over accepted. With several matching entries, the last one
            // with a flag set wins. A later matching entry with neither flag leaves the earlier
            // result in place.
            if (userIdField != null) {
                if (userIdField.equals(loggedInUser.getId())) {
                    if (isUploadedField) {
                        acceptance = StringrRequestAcceptance.uploaded;
                    } else if (isAcceptedField) {
                        acceptance = StringrRequestAcceptance.accepted;
                    }
                }
            }
        }
        reader.endArray();

        return acceptance;
    }

    /**
     * Reads MultiPolygon coordinates: an array of polygons, each an array of rings, each an array
     * of [longitude, latitude] positions. All rings of all polygons are flattened into one list.
     * The reader is closed at the end, so it must be one created for this call, as
     * readRegionalLocation does.
     */
    private static List<List<MyLocation>> readMultiPolygon(final JsonReader jsonReader) throws IOException {
        List<List<MyLocation>> multiPolygon = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                List<MyLocation> polygon = new ArrayList<>();
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginArray();
                    try {
                        // GeoJSON positions put longitude first, so the pair is swapped into
                        // MyLocation(lat, lng). A position that fails to read is left out, and
                        // endArray still runs for it.
                        double lng = jsonReader.nextDouble();
                        double lat = jsonReader.nextDouble();
                        polygon.add(new MyLocation(lat, lng));
                    } catch (Exception e) {
                    }
                    jsonReader.endArray();
                }
                jsonReader.endArray();
                // Rings with fewer than three points cannot outline an area and are dropped. For
                // example, a ring of two positions adds nothing.
                if (polygon.size() > 2) multiPolygon.add(polygon);
            }
            jsonReader.endArray();
        }
        jsonReader.endArray();
        jsonReader.close();

        return multiPolygon;
    }

    /**
     * Works like readMultiPolygon one level shallower. Polygon coordinates are an array of rings
     * of [longitude, latitude] positions, and each ring with more than two readable points becomes
     * one list.
     */
    private static List<List<MyLocation>> readPolygon(final JsonReader jsonReader) throws IOException {
        List<List<MyLocation>> multiPolygon = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            List<MyLocation> polygon = new ArrayList<>();
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                jsonReader.beginArray();
                try {
                    double lng = jsonReader.nextDouble();
                    double lat = jsonReader.nextDouble();
                    polygon.add(new MyLocation(lat, lng));
                } catch (Exception e) {
                }

                jsonReader.endArray();
            }
            jsonReader.endArray();
            if (polygon.size() > 2) multiPolygon.add(polygon);

        }
        jsonReader.endArray();
        jsonReader.close();
        return multiPolygon;
    }

    /**
     * Coordinates are buffered as a JsonElement first because "type" may come after "coordinates"
     * in the object, and the nesting depth depends on the type. Once both are known, the buffered
     * coordinates are serialized again and read by a fresh reader.
     */
    private static void readRegionalLocation(Request request, final JsonReader reader) throws IOException {
        reader.beginObject();

        List<List<MyLocation>> result = null;
        RegionalLocationType type = null;
        JsonElement geoJson = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                type = RegionalLocationType.valueOf(reader.nextString());
            } else if (name.equals("coordinates")) {
                geoJson = JsonParser.parseReader(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The type is stored even for Point or when no coordinates came, so isRegionalOfTypePoint
        // works without any geometry.
        request.setRegionalLocationType(type);

        if (geoJson != null && type != null && type != RegionalLocationType.Point) {
            String polygonValueString = new Gson().toJson(geoJson);
            JsonReader jsonReader = new JsonReader(new StringReader(polygonValueString));
            switch (type) {
                case Polygon:
                    result = readPolygon(jsonReader);
                    break;
                case MultiPolygon:
                    result = readMultiPolygon(jsonReader);
                    break;
            }
        }

        // An empty result, for example when every ring has fewer than three points, leaves
        // regionalLocation null rather than an empty list.
        if (result != null && result.size() > 0) {
            request.setRegionalLocation(result);
        }
    }

    /**
     * Consumes one whole request object from the current reader position, passing unknown keys to
     * skipValue, so that a list caller stays aligned on the next element. Returns null when
     * validateRequest rejects the request.
     */
    private static Request readRequest(final JsonReader reader, User loggedInUser) throws IOException {
        Request tmp = new Request();

        reader.beginObject();

        while (reader.hasNext()) {
            String nextName = reader.nextName();

            switch (nextName) {
                case "title":
                    tmp.setTitle(reader.nextString());
                    break;
                case "details":
                    tmp.setDetails(reader.nextString());
                    break;
                case "contentRequestType":
                    tmp.setContentRequestType(reader.nextString());
                    break;
                case "isLive":
                    tmp.setLive(reader.nextBoolean());
                    break;
                case "_id":
                    tmp.setId(reader.nextString());
                    break;
                case "location":
                    // "location" is a [longitude, latitude] pair. Separate "latitude" and
                    // "longitude" keys override it, and it overrides them, depending on which
                    // comes last in the object.
                    reader.beginArray();
                    tmp.setLongitude(reader.nextDouble());
                    tmp.setLatitude(reader.nextDouble());
                    reader.endArray();
                    break;
                case "regionalLocation":
                    Request.readRegionalLocation(tmp, reader);
                    break;
                case "address":
                    tmp.setAddress(reader.nextString());
                    break;
                // Amount and currency are set only from a "price" object. Without one, both stay
                // null, unlike the constructor's defaults.
                case "price":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String priceKey = reader.nextName();
                        if (priceKey.equals("currency")) {
                            tmp.setCurrency(reader.nextString());
                        } else if (priceKey.equals("amount")) {
                            tmp.setAmount(reader.nextDouble());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    break;
                case "translations":
                    Map<String, Translation> translationList = Translation.translationListFromJson(reader);
                    tmp.setRequestTranslations(translationList);
                    break;
                case "deadline":
                    // Without a "deadline" key the deadline stays 0.
                    String deadlineString = reader.nextString();
                    if (deadlineString != null) {
                        long deadline = DateFormatter.parseDate(deadlineString);
                        tmp.setDeadline(deadline);
                    }
                    break;
                case "response":
                    // Only the "response" key sets acceptance. A request without it keeps a null
                    // acceptance and fails validation.
                    tmp.setAcceptance(Request.readAcceptance(reader, loggedInUser));
                    break;
                case "latitude":
                    tmp.setLatitude(reader.nextDouble());
                    break;
                case "longitude":
                    tmp.setLongitude(reader.nextDouble());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        boolean isValid = Request.validateRequest(tmp);
        return isValid ? tmp : null;
    }

    ///////////////////////////////////////////

    public static Request requestFromJson(String value, User loggedInUser) throws IOException {
        // Expects the string to hold one request object, and returns null when it fails
        // validation.
        JsonReader jsonReader = new JsonReader(new StringReader(value));

        return Request.readRequest(jsonReader, loggedInUser);
    }

    /**
     * Expects a top-level JSON array, and invalid entries are dropped. For example, an array of
     * three where one entry has a blank title gives a list of two. A parse error in any entry
     * propagates, and no list is returned.
     */
    public static List<Request> requestListFromJson(String value, User loggedInUser) throws IOException {
        final List<Request> results = new ArrayList<>();

        JsonReader jsonReader = new JsonReader(new StringReader(value));
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            Request tmp = Request.readRequest(jsonReader, loggedInUser);
            if (tmp != null) {
                results.add(tmp);
            }
        }
        jsonReader.endArray();
        jsonReader.close();

        return results;
    }

    ///////////////////////////////////////////

    /// MARK: - Setters

    private void setAmount(Double amount) {
        this.amount = amount;
    }

    private void setCurrency(String currency) {
        this.currency = currency;
    }

    private void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    private void setDetails(String details) {
        this.details = details;
    }

    private void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    private void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    private void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    private void setRequestTranslations(Map<String, Translation> requestTranslations) {
        this.requestTranslations = requestTranslations;
    }

    /**
     * Requires a non-blank title, address and details, a non-null acceptance, a known or absent
     * content type, and coordinates that are present and not exactly 0.
     */
    static boolean validateRequest(Request request) {
        // For example, a request parsed without a "response" key, or with "location": [0, 12.5],
        // is rejected.
        return request.getTitle() != null &&
                !request.getTitle().trim().isEmpty() &&
                request.getLatitude() != null &&
                request.getLongitude() != null &&
                request.getLatitude() != 0 &&
                request.getLongitude() != 0 &&
                request.getAcceptance() != null &&
                request.getAddress() != null &&
                !request.getAddress().trim().isEmpty() &&
                request.getDetails() != null &&
                !request.getDetails().trim().isEmpty() &&
                request.isValidRequestType();
    }

    ///////////////////////////////////////////

    public boolean contentTypeIsMissing() {
        // True for JSON without contentRequestType, which isAddress treats as an address request.
        return contentRequestType == null;
    }

    /**
     * Equality rests on id alone, and two requests with null ids are equal. hashCode hashes the
     * same field to stay consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        Request other = (Request) obj;
        if (id == null) {
            return other.id == null;
        } else return id.equals(other.id);
    }

    public StringrRequestAcceptance getAcceptance() {
        return acceptance;
    }

    public String getAddress() {
        return address;
    }

    public Double getAmount() {
        return amount;
    }

    public String getContentRequestType() {
        return contentRequestType;
    }

    public String getCurrency() {
        return this.currency;
    }

    public long getDeadline() {
        return this.deadline;
    }

    // MARK: - Getters & Setters

    public String getId() {
        return this.id;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public String getPriceFormatted() {
        String priceFormatted;
        try {
            // Uses the device locale, e.g. amount 40.0 with "USD" gives "40.00 USD", or "40,00
            // USD" where a comma is the decimal separator. Without an amount it gives "n/a".
            priceFormatted = String.format(Locale.getDefault(), "%.2f", amount.doubleValue()) + " " + currency;
        } catch (Exception e) {
            priceFormatted = "n/a";
        }
        return priceFormatted;
    }

    public List<List<MyLocation>> getRegionalLocation() {
        return regionalLocation;
    }

    public RegionalLocationType getRegionalLocationType() {
        return regionalLocationType;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id contributes, matching equals. A null id hashes to 31 * 1 + 0 = 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    public boolean isAccepted() {
        // Uploaded implies accepted here.
        return acceptance == StringrRequestAcceptance.accepted || acceptance == StringrRequestAcceptance.uploaded;
    }

    public boolean isAddress() {
        // A request with no content type, the address type, or the regional type with Point
        // geometry counts as an address. isRegional excludes that Point case, so the two never
        // both hold.
        return contentTypeIsMissing() || REQUEST_TYPE_ADDRESS.equals(contentRequestType) || isRegionalOfTypePoint();
    }

    public boolean isAnywhere() {
        return REQUEST_TYPE_ANYWHERE.equals(contentRequestType);
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isRegional() {
        return REQUEST_TYPE_REGIONAL.equals(contentRequestType) && !isRegionalOfTypePoint();
    }

    public boolean isRegionalOfTypePoint() {
        // Depends on the type set by readRegionalLocation. A regional request whose geometry had
        // no type counts as regional, not as Point.
        return REQUEST_TYPE_REGIONAL.equals(contentRequestType) && regionalLocationType == RegionalLocationType.Point;
    }

    public void setAcceptance(StringrRequestAcceptance acceptance) {
        this.acceptance = acceptance;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContentRequestType(String contentRequestType) {
        this.contentRequestType = contentRequestType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegionalLocation(List<List<MyLocation>> regionalLocation) {
        this.regionalLocation = regionalLocation;
    }

    public void setRegionalLocationType(RegionalLocationType regionalLocationType) {
        this.regionalLocationType = regionalLocationType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Request [id=" + id + ", title=" + title + ", acceptance=" + acceptance + ", deadline=" + deadline + "]";
    }

}
