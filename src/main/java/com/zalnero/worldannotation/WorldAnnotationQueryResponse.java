/*
 * Holds one page of WorldAnnotation results plus an end-of-data flag. computeEtag derives a weak
 * tag from each item's guid and revision in list order. removeErasedElements strips annotations
 * flagged as deleted and returns their guids.
 */
package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.api.utils.DigestUtils;
import com.zalnero.generaldatatypes.EtagResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is an counted query response. It is used for querying WorldAnnotation datatypes.
 * It allows questing each WorldAnnotations revision, and returns deleted Documents
 * as a list of guids.
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
getterVisibility = JsonAutoDetect.Visibility.NONE,
setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorldAnnotationQueryResponse implements EtagResponse {

    /**
     * Flag which indicates the server has no more data available
     */
    public boolean eof;

    public List<WorldAnnotation> worldAnnotations;

    public WorldAnnotationQueryResponse() {}

    /**
     * This is a shallow copy: both responses share one list, so removing erased elements through
     * either alters both. A null argument leaves the list null and eof false.
     */
    public WorldAnnotationQueryResponse(WorldAnnotationQueryResponse worldAnnotationQueryResponse) {
        if (worldAnnotationQueryResponse != null) {
            this.worldAnnotations = worldAnnotationQueryResponse.worldAnnotations;
            this.eof = worldAnnotationQueryResponse.eof;
        }
    }

    @Override
    public String computeEtag() {
        // also add a revision number to every item, we have!!!!
        StringBuilder sb = new StringBuilder();
        if (worldAnnotations != null && worldAnnotations.size() != 0) {
            for (int i = 0; i < worldAnnotations.size(); i++) {
                sb.append(worldAnnotations.get(i).guid);
                // No separator is used, so guid ab with revision 12 gives ab12, the same as guid
                // ab1 with revision 2.
                sb.append(worldAnnotations.get(i).revision);
            }
        }

        // A null or empty list still yields a tag: the digest of the empty string, marked weak by
        // W/.
        return "W/" + generateETagHeaderValue(sb.toString());
    }

    @Override
    public List<String> removeErasedElements() {
        // Stays null when the list is null or empty, so callers get null rather than an empty
        // list.
        List<String> erasedWorldAnnotations = null;
        if (worldAnnotations != null && worldAnnotations.size() != 0) {
            erasedWorldAnnotations = new ArrayList<>(10);
            Iterator<WorldAnnotation> iter = worldAnnotations.listIterator();
            while (iter.hasNext()) {
                WorldAnnotation wa = iter.next();
                // Only the exact string true marks deletion; null or any other text keeps the
                // item.
                if ("true".equals(wa.isDeleted)) {
                    erasedWorldAnnotations.add(wa.guid);
                    iter.remove();
                }
            }
        }
        return erasedWorldAnnotations;
    }

    public static String generateETagHeaderValue(String origin) {
        ByteArrayInputStream bis = new ByteArrayInputStream(origin.getBytes());
        return generateETagHeaderValue(bis);
    }

    protected static String generateETagHeaderValue(InputStream inputStream) {
        // Wraps the hex digest in double quotes with a leading 0, as an ETag header value.
        StringBuilder builder = new StringBuilder("\"0");
        try {
            DigestUtils.appendMd5DigestAsHex(inputStream, builder);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        builder.append('"');
        return builder.toString();
    }

}
