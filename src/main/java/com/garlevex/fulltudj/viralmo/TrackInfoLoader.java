package com.garlevex.fulltudj.viralmo;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status page, "<stream url>/7.html", whose body is the CSV
 * "current,status,peak,max,unique,bitrate,song" (the song may hold commas), into a Track.
 */
final class TrackInfoLoader extends TrackInfoTask<String, Track> {

    /** A handler that is also told which stream failed, with error -1. */
    interface TrackCallback extends TrackCallbackHandler {
        void onTrackLoadError(String url, int error);
    }

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

    private final TrackCallbackHandler handler;
    private String url;

    TrackInfoLoader(TrackCallbackHandler handler) {
        this.handler = handler;
    }

    /** Returns the stream's Track, or null when the page cannot be fetched or parsed. */
    @Override
    protected Track doInBackground(String... urls) {
        url = urls[0];
        String base = url;
        while (base.endsWith("/") || base.endsWith(";")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            // SHOUTCAST serves the page, not the stream, only to a browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A silent server must not hold the serial AsyncTask queue the other loaders share.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder html = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    html.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
            return parse(html.toString());
        } catch (IOException | RuntimeException e) {
            // A page that is not the 7-field CSV throws here too.
            return null;
        }
    }

    /** Takes the text of the body (tags stripped, entities decoded) and splits its 7 fields. */
    private static Track parse(String html) {
        Matcher body = BODY.matcher(html);
        String csv = Html.fromHtml(body.find() ? body.group(1) : html).toString().trim();
        String[] fields = csv.split(",", 7);
        Track track = new Track();
        track.currentListeners = Integer.parseInt(fields[0].trim());
        track.status = Integer.parseInt(fields[1].trim());
        track.peakListeners = Integer.parseInt(fields[2].trim());
        track.maxListeners = Integer.parseInt(fields[3].trim());
        track.uniqueListeners = Integer.parseInt(fields[4].trim());
        track.bitrate = Integer.parseInt(fields[5].trim());
        track.song = fields[6].trim();
        return track;
    }

    /** A failure is reported to a TrackCallback first; the handler always gets a Track. */
    @Override
    protected void onPostExecute(Track track) {
        if (track == null) {
            if (handler instanceof TrackCallback) {
                ((TrackCallback) handler).onTrackLoadError(url, -1);
            }
            track = Track.empty();
        }
        handler.onTrackLoaded(track);
    }
}
