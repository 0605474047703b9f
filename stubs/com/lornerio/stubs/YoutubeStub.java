package com.lornerio.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for YouTube's search results page (/results?search_query=...) on loopback: the page
 * carries ytInitialData with one videoRenderer per result, titled from the query's words, each
 * with an 11-character id made from the query and its place. An empty query gives no results.
 */
public final class YoutubeStub extends LoopbackStub<YoutubeStub> {
    private static final String[] KINDS = {"Official Video", "Lyrics", "Live", "Cover", "Audio", "Slowed"};

    /** Listening at once; url() is what AssistantTools.youtubeBaseUrl is set to. */
    public YoutubeStub() throws Exception {
        start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !url.encodedPath().equals("/results")) return new MockResponse().setResponseCode(404);
        String query = url.queryParameter("search_query") == null ? "" : url.queryParameter("search_query").trim();
        try {
            JSONArray contents = new JSONArray();
            for (int i = 0; !query.isEmpty() && i < KINDS.length; i++) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((query + "#" + i).getBytes(StandardCharsets.UTF_8));
                String id = Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 11);
                JSONObject title = new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", query + " (" + KINDS[i] + ")")));
                contents.put(new JSONObject().put("videoRenderer", new JSONObject().put("videoId", id)
                        .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray())).put("title", title)));
            }
            JSONObject data = new JSONObject().put("contents", new JSONObject().put("sectionListRenderer",
                    new JSONObject().put("contents", contents)));
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><script>var ytInitialData = " + data + ";</script></body></html>");
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
