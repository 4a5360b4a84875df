package com.obmemex.djrasasayangemp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host
 * and port holds one line "current,status,peak,max,unique,bitrate,song title". Gives null when
 * the page cannot be read or the line cannot be parsed.
 */
public class StreamMetadataTask extends MetadataTask<String, TrackData> {

    public StreamMetadataTask(TaskListener<TrackData> listener) {
        super(listener);
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the audio itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String line;
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                line = reader.readLine();
            } finally {
                connection.disconnect();
            }
            if (line == null) {
                return null;
            }
            // The song title comes last and keeps its own commas.
            String[] values = line.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7) {
                return null;
            }
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            return new TrackData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], values[6]);
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
