/*
 * Serves an image stored as base64 text in the value column of app_document, looked up by the name
 * parameter, and sends it inline as PNG. A numeric suffix on the name doubles as the last-modified
 * time for conditional requests.
 */
package dfs;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.util.Base64Coder;

import util.FF;

@WebServlet(name = "imageForDoc", urlPatterns = {"/imageForDoc"})
public class ImageForDoc extends HttpServlet {
    // The text after the last '-' is taken as the modification time: "logo-1700000000000" gives
    // 1700000000000. A name that does not end in a number gives -1, which tells HttpServlet that
    // no time is known.
    protected long getLastModified(HttpServletRequest req) {
        String name = FF.getStringFromRequest(req, "name", "");
        int p = name.lastIndexOf("-");
        name = name.substring(p + 1);
        try {
            return Long.valueOf(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        BufferedOutputStream bos = null;
        String table = FF.getStringFromRequest(req, "table", "app_document");
        // 只允许读文档表
        if (!table.equals("app_document")) table = "app_document";
        String name = FF.getStringFromRequest(req, "name", "");
        // The name is bound as a query parameter rather than joined into the SQL text.
        String s = FF.getStringFromSQL("", "select value from " + table + " where name=?", name);
        // A data-URL prefix such as "data:image/png;base64," is cut off, so only the payload is
        // decoded. A string that begins with "base64," at index 0 is left as it is.
        int p = s.indexOf("base64,");
        if (p > 0) s = s.substring(p+7);
        try {
            char[] src = s.toCharArray();
            byte[] decoded = Base64Coder.decode(src);
            bos = new BufferedOutputStream(res.getOutputStream());
            String mimeType = req.getSession().getServletContext().getMimeType("png");
            // If the container maps no type for "png", the type falls back to image/png.
            if (mimeType == null) {
                mimeType = "image/png";
            }
            if (mimeType.isEmpty()) mimeType = "APPLICATION/OCTET-STREAM";
            res.setContentType(mimeType);
            // Quotes, backslashes, CR and LF in the name become '_' so the header value cannot be
            // broken.
            res.setHeader("Content-Disposition", "inline; filename=\"" + name.replaceAll("[\"\\\\\\r\\n]", "_") + ".png\"");
            bos.write(decoded, 0, decoded.length);
            bos.flush();
            bos.close();
            // Clearing the reference stops the finally block from closing the stream again. That
            // block then closes it only when an exception left it open.
            bos = null;
            res.setContentType("text/html; charset=UTF-8");
            res.getOutputStream().print("<img src=\""+ escapeHtml(s) + "\">");

        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    // "&" is replaced first so the entities added afterwards are not escaped a second time. For
    // example, "a<b" becomes "a&lt;b".
    private static String escapeHtml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
