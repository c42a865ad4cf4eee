/*
 * Stand-in plumbing (not a stand-in of its own): the small request/response model, query and
 * multipart/form-data parsing shared by the stand-ins of the app's servers (its backend
 * dailypower.example, Pexels and Pixabay). Nothing here is from a framework.
 */
package de.dorrovia.dailypower.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Http {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    /** One request as a stand-in sees it: the path is decoded, the query split into its parameters. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Request(String method, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = parseQuery(rawQuery);
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String query(String name) {
            return query.get(name);
        }

        int intQuery(String name, int fallback) {
            String value = query.get(name);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "\"" + name + "\" is not a number: " + value);
            }
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonElement json) {
            return new Response(status, "application/json; charset=utf-8",
                    GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Response json(JsonElement json) {
            return json(200, json);
        }

        static Response empty(int status) {
            return new Response(status, null, new byte[0]);
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response bytes(String contentType, byte[] body) {
            return new Response(200, contentType, body);
        }
    }

    /** Thrown anywhere in a handler to answer with this status and a JSON {"error": message}. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }

        Response toResponse() {
            JsonObject error = new JsonObject();
            error.addProperty("error", getMessage());
            error.addProperty("status", status);
            return Response.json(status, error);
        }
    }

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // A name that repeats in the query keeps only its first value and later ones are
            // dropped, so a handler never sees more than one value for a name, although a query
            // string may carry several.
            query.putIfAbsent(name, value);
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits a multipart/form-data body into its parts by name (RFC 7578): the boundary comes from
     * the Content-Type header, each part has headers, an empty line and its bytes up to the CRLF
     * before the next delimiter.
     */
    static Map<String, Part> multipart(Request request) {
        String contentType = request.header("Content-Type");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw new HttpError(415, "multipart/form-data expected, got " + contentType);
        }
        String boundary = parameter(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new HttpError(400, "multipart body without boundary");
        }
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();

        int start = indexOf(body, delimiter, 0);
        if (start < 0) {
            throw new HttpError(400, "multipart body without delimiter");
        }
        int pos = start + delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos = skipLine(body, pos);                      // rest of the delimiter line
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) {
                throw new HttpError(400, "multipart part without header end");
            }
            Map<String, String> headers = new LinkedHashMap<>();
            String headerBlock = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            for (String line : headerBlock.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            int dataStart = headersEnd + 4;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) {
                throw new HttpError(400, "multipart part without closing delimiter");
            }
            int dataEnd = next - 2;                          // CRLF before the delimiter
            if (dataEnd < dataStart) {
                dataEnd = dataStart;
            }
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);

            String disposition = headers.getOrDefault("content-disposition", "");
            String name = parameter(disposition, "name");
            if (name != null) {
                // Parts are keyed by their name, so a later part with the same name replaces an
                // earlier one, although multipart/form-data lets several parts share one name (as
                // when several files are sent for one field). A part whose Content-Disposition has
                // no name parameter is dropped.
                parts.put(name, new Part(name, parameter(disposition, "filename"), headers.get("content-type"), data));
            }
            pos = next + delimiter.length;
        }
        return parts;
    }

    /** Reads a parameter such as boundary=... or name="..." from a header value. */
    static String parameter(String headerValue, String name) {
        for (String piece : headerValue.split(";")) {
            String trimmed = piece.trim();
            int eq = trimmed.indexOf('=');
            if (eq > 0 && trimmed.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = trimmed.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLine(byte[] data, int pos) {
        while (pos < data.length && data[pos] != '\n') {
            pos++;
        }
        return pos + 1;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
