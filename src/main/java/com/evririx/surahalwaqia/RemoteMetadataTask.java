package com.evririx.surahalwaqia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the stream's base
 * URL, so "http://host:8000/;stream.mp3" asks "http://host:8000/7.html". A failed fetch or a
 * page that does not parse gives StreamInfo.empty().
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    /** Servers often answer 7.html only to a browser, so the request names itself as one. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0 Mobile Safari/537.36";

    public RemoteMetadataTask(DefaultMetadataTaskHandler handler) {
        super(handler);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // Only the first parameter is read, so params must hold at least one URL.
        source = params[0];
        try {
            // The absolute path "/7.html" replaces the base's whole path, dropping ";stream.mp3"
            // and any directories. A malformed source throws MalformedURLException, which is an
            // IOException, so it also gives empty().
            URL url = new URL(new URL(source), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                return StreamInfo.parse(read(connection.getInputStream()));
            } finally {
                // Runs whether the read or the parse succeeds or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    /** The whole response body as UTF-8 text. */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closed here so that a read error still frees the stream.
            in.close();
        }
        // The bytes are gathered first and decoded once, so a multibyte character split across two
        // reads stays whole.
        return out.toString("UTF-8");
    }
}
