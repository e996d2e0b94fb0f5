/*
 * Checks URLUtil's query handling: parameter values are percent-encoded only once, and URLs are
 * split into a base and parameters.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;

import org.junit.Test;

public class URLUtilTest {
    @Test
    public void encodesRawValuesOnceAndLeavesEncodedOnesAlone() {
        String url = "fileServer?bucketName=default&objectName=凭证归档/202107/210700008[v5].pdf&fileName=a b.pdf";
        String once = URLUtil.URLEncoder(url);
        assertEquals("fileServer?bucketName=default&objectName=%E5%87%AD%E8%AF%81%E5%BD%92%E6%A1%A3%2F202107%2F210700008%5Bv5%5D.pdf"
                + "&fileName=a%7E-%7Eb.pdf", once);
        // Encoding already-encoded text must leave it unchanged.
        assertEquals(once, URLUtil.URLEncoder(once));
    }

    @Test
    public void splitsUrlsIntoBaseAndParameters() {
        // Surrounding spaces are trimmed and everything from "?" on is dropped.
        assertEquals("a/b", URLUtil.getBaseURL(" a/b?x=1 "));
        assertEquals("a/b", URLUtil.getBaseURL("a/b"));
        assertEquals("x=1&y=", URLUtil.getParameterStringOfURL("a?x=1&y="));
        LinkedHashMap<String, String> params = URLUtil.splitParameter("a?y=2&x=1=2&z");
        // A value is split at its first "=", and "z", which has no "=", is dropped.
        assertEquals("{y=2, x=1=2}", params.toString());
        // Parameters are sorted by name, an empty value is kept, and "d", which has no "=", is
        // dropped.
        assertEquals("a=1&b=2&c=", URLUtil.rebuildParameterToSorted("c=&b=2&a=1&d"));
    }
}
