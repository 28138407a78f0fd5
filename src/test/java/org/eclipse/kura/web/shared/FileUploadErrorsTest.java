/*
 * Checks that parseSizeLimitExceeded yields -1 for any body it cannot read.
 */
package org.eclipse.kura.web.shared;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks how the browser side reads a size limit back from an error body.
 */
public class FileUploadErrorsTest {

    @Test
    public void parseSizeLimitExceededGivesMinusOneForUnreadableBodies() {
        // Null, a bare number, a space after the colon and a value too large for a long all give
        // -1, while text after the digits is allowed.
        assertEquals(-1, FileUploadErrors.parseSizeLimitExceeded(null));
        assertEquals(-1, FileUploadErrors.parseSizeLimitExceeded("1048576"));
        assertEquals(-1, FileUploadErrors.parseSizeLimitExceeded("UPLOAD_SIZE_LIMIT_EXCEEDED: 5"));
        assertEquals(-1, FileUploadErrors.parseSizeLimitExceeded("UPLOAD_SIZE_LIMIT_EXCEEDED:99999999999999999999"));
        assertEquals(1048576, FileUploadErrors.parseSizeLimitExceeded("UPLOAD_SIZE_LIMIT_EXCEEDED:1048576 bytes"));
    }
}
