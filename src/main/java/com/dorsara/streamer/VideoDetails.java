/*
 * Holds descriptive details of the current video and turns them into a JSON object string with
 * Gson's JsonWriter. Only fields that are set are written: strings when non-null, numbers when
 * non-zero.
 */
package com.dorsara.streamer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import com.google.gson.stream.JsonWriter;

public class VideoDetails {
    public double bandwidth;
    public String format;
    public String antiFlicker;
    public String resolution;
    public int bitrate;
    public int exposureValue;
    public String focusMode;
    public float fps;
    public String whiteBalance;

    public String toJson() throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonWriter json = new JsonWriter(stringWriter);
        json.beginObject();
        if (bandwidth > 0) {
            // Divided by 1000 and shown with two decimals in the default locale, e.g. 2500 becomes
            // "2.50Mbps"; some locales use a comma as separator.
            String title = String.format(Locale.getDefault(), "%.2fMbps", bandwidth / 1000.);
            json.name("bandwidth").value(title);
        }
        if (format != null) {
            json.name("format").value(format);
        }
        if (antiFlicker != null) {
            json.name("antiFlicker").value(antiFlicker);
        }
        if (resolution != null) {
            json.name("resolution").value(resolution);
        }
        if (bitrate != 0) {
            // The non-zero check is on the raw value, so integer division can still write 0:
            // 2,500,000 gives 2500, but 500 gives 0.
            json.name("bitrate").value(bitrate / 1000);
        }
        if (exposureValue != 0) {
            json.name("exposureValue").value(exposureValue);
        }
        if (focusMode != null) {
            json.name("focusMode").value(focusMode);
        }
        if (fps != 0) {
            json.name("fps").value(fps);
        }
        if (whiteBalance != null) {
            json.name("whiteBalance").value(whiteBalance);
        }
        json.endObject();
        // Closing finishes the document before the buffer is read; JsonWriter throws IOException
        // if the object is incomplete.
        json.close();
        return stringWriter.toString();
    }
}
