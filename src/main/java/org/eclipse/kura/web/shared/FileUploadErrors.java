/*
 * Builds and parses the plain-text error bodies written when an upload is rejected. A client can
 * use them to tell a busy uploader from an oversized request and to read back the permitted size.
 */
package org.eclipse.kura.web.shared;

public final class FileUploadErrors {

    private static final String SIZE_LIMIT_EXCEEDED_PREFIX = "UPLOAD_SIZE_LIMIT_EXCEEDED:";
    private static final String UPLOAD_ALREADY_IN_PROGRESS = "UPLOAD_ALREADY_IN_PROGRESS";

    private FileUploadErrors() {
        // no code
    }

    public static String sizeLimitExceeded(final long maxSizeBytes) {
        return SIZE_LIMIT_EXCEEDED_PREFIX + maxSizeBytes;
    }

    public static String uploadAlreadyInProgress() {
        return UPLOAD_ALREADY_IN_PROGRESS;
    }

    public static boolean isUploadAlreadyInProgress(final String response) {
        // contains rather than equals lets the marker be found even when the response wraps it in
        // other text.
        return response != null && response.contains(UPLOAD_ALREADY_IN_PROGRESS);
    }

    /**
     * Reads the digits right after the prefix, so "UPLOAD_SIZE_LIMIT_EXCEEDED:1024" gives 1024. It
     * returns -1 for null, for a missing prefix, when no digit follows, or when the digits
     * overflow a long.
     */
    public static long parseSizeLimitExceeded(final String response) {
        if (response == null) {
            return -1;
        }

        final int start = response.indexOf(SIZE_LIMIT_EXCEEDED_PREFIX);
        if (start == -1) {
            return -1;
        }

        int i = start + SIZE_LIMIT_EXCEEDED_PREFIX.length();
        final int digitsStart = i;
        while (i < response.length() && Character.isDigit(response.charAt(i))) {
            i++;
        }

        if (i == digitsStart) {
            return -1;
        }

        try {
            return Long.parseLong(response.substring(digitsStart, i));
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

}
