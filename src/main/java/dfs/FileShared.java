/*
 * Serves a shared download link. The whole query string is a share id, and the matching
 * app_urlshare record is checked for expiry and visit limit. The parameters of the record's stored
 * url then pick a file server and an object, which is streamed back as an attachment. Records that
 * are expired or used up are deleted when they are hit. Every failure, from a bad id to a missing
 * file, reaches a catch block and is only logged.
 */
package dfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import util.FF;
import util.URLUtil;

import webApp.App;

/**
 * 下载分享的文件
 */
@WebServlet(name = "share", urlPatterns = {"/share"})
public class FileShared extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests go through exactly the same path as POST.
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        // These CORS headers let a page from any origin fetch the link. They must be set before
        // any bytes are written, because written bytes commit the response.
        res.setHeader("Access-Control-Allow-Origin", "*");
        res.setHeader("Access-Control-Allow-Methods", "*");
        res.setHeader("Access-Control-Max-Age", "36000");
        res.setHeader("Access-Control-Allow-Headers", "*");
        res.setHeader("Access-Control-Allow-Credentials", "false");
        try (BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream())) {
            res.setContentType("text/html;charset = UTF-8");
            res.setCharacterEncoding("UTF-8");
            // The id is the raw query string, as in share?12345, not a named parameter.
            String id = req.getQueryString();
            // 共享id只允许是数字，防止SQL注入
            if (id == null || !id.matches("-?\\d+")) id = "err";
            DataStore ds = DataStoreFactory.newDataStore("", "select *  from app_urlshare where id=" + id);
            // The write target is registered before retrieve, so the deleteRow and setValue calls
            // below can be saved with update(true).
            ds.setUpdateProperty("app_urlshare", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                throw new Exception("非法的共享地址");
            }
            Date d1 = new Date();
            Date d2 = ds.getDate(0, "expirydate");
            int lc = ds.getInt(0, "limitcount");
            // A record whose expirydate is already past is deleted and the visit is refused.
            if (d2.getTime() < d1.getTime()) {
                ds.deleteRow(0);
                ds.update(true);
                throw new Exception("共享地址已过期");
            }
            // A limitcount of -1 means unlimited. With limitcount 3 and visitedcount 2, vc is 3,
            // which is not greater than 3, so 3 is stored. The next visit gives vc 4, and the
            // record is deleted.
            if (lc != -1) {
                int vc = ds.getInt(0, "visitedcount") + 1;
                if (vc > lc) {
                    ds.deleteRow(0);
                    ds.update(true);
                    throw new Exception("共享地址已达访问次数上限，禁止再访问");
                }
                // The new count is saved before the file is looked up, so a visit still counts if
                // the download fails later.
                ds.setValue(0, "visitedcount", vc);
                ds.update(true);
            }

            String jumpTo = ds.getString(0, "url");
            String params = URLUtil.getParameterStringOfURL(jumpTo);
            LinkedHashMap<String, String> paramMap = URLUtil.splitParameter(params);
            // The name from the stored url is URL-decoded. If the url has no fileName, a freshly
            // generated id string is used instead.
            String fileName = URLDecoder.decode(FF.getStringFromMap(paramMap, "fileName", DataStoreFactory.newLongID2String()), "utf-8");
            String tempPath = App.FileRoot + "/FileServer/temp";
            FF.MkDirs(tempPath);
            int serverIndex = FF.getIntFromMap(paramMap, "serverIndex", 1);
            String objectName = FF.getStringFromMap(paramMap, "objectName", "");
            // serverIndex defaults to 1 and objectName defaults to an empty string. The server
            // returned here must hand back a local path, which is checked and read below.
            IFileServer fs = FileServer.getInstance(serverIndex);
            if (fs == null) throw new Exception("serverIndex不合法");
            String fullName = fs.download(objectName);

            if (!FF.fileExists(fullName)) {
                throw new Exception("文件不存在");
            }

            String extName = "";
            // A dot at position 0 is ignored. So "report.pdf" gives ".pdf", while "README" and
            // ".env" both give "".
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > 0) extName = fileName.substring(dotIndex);

            String mimeType = req.getSession().getServletContext().getMimeType(extName);
            if (mimeType == null) mimeType = "";
            // If no type is known for the extension, or there is no extension, the download is
            // sent as a generic binary stream.
            if (mimeType.isEmpty()) mimeType = "APPLICATION/OCTET-STREAM";
            res.setContentType(mimeType);
            // The name is URL-encoded so that non-ASCII text fits the quoted header. Spaces become
            // '+'.
            fileName = URLEncoder.encode(fileName, "UTF-8");

            res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

            try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(Paths.get(fullName)))) {
                // The file is copied in 32 KB chunks until read returns -1 at end of stream.
                int once = 1024 * 32;
                byte[] buffer = new byte[once];
                int actually = 0;
                while ((actually = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, actually);
                }
                bis.close();
                bos.flush();
                bos.close();
                FF.log("下载文件完成");
            } catch (Exception ex) {
                // Errors while copying are logged here with full detail. The outer catch only logs
                // failures that happen before the copy starts.
                FF.log(FF.exceptionMessage(ex));
            }

        } catch (Exception ex) {
            FF.log("下载异常：" + ex.getMessage());
        }
    }

}
