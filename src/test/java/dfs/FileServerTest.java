/*
 * Tests FileServer settings and InnerFileServer size formatting, then a full upload, list, rename,
 * download and delete cycle on server 1 of a started test server.
 */
package dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import webApp.App;
import webApp.TestServer;

public class FileServerTest {
    /**
     * Writes the text as UTF-8 into a fresh temp file and returns it as an upload source.
     */
    static File file(String text) throws Exception {
        File f = Files.createTempFile("up", ".txt").toFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void bucketsAndImageSizeComeFromTheSettings() {
        // Index -1 has no server, while servers 0 and 1 work without any settings.
        assertNull(FileServer.getInstance(-1));
        assertEquals("autoDeleteAfterOneHour", FileServer.getInstance(0).getBucketName());
        assertEquals("default", FileServer.getInstance(1).getBucketName());
        assertEquals(4096, FileServer.getInstance(1).getImageMaxWidthOrHeight());
        // Server 3 is configured only through these system properties, read under the
        // "/文件服务/文件服务器.3/" keys.
        System.setProperty("/文件服务/文件服务器.3/inner_bucket", "b3");
        System.setProperty("/文件服务/文件服务器.3/imageMaxWidthOrHeight", "800");
        assertEquals("b3", FileServer.getInstance(3).getBucketName());
        assertEquals(800, FileServer.getInstance(3).getImageMaxWidthOrHeight());
        // Sizes follow 1024 steps: 5 stays "5字节", 1536/1024 gives "1.5KB", and 3<<20 = 3145728
        // gives "3.0MB".
        assertEquals("5字节 1.5KB 3.0MB", InnerFileServer.fileSize(5) + " " + InnerFileServer.fileSize(1536) + " " + InnerFileServer.fileSize(3 << 20));
    }

    @Test
    public void uploadListRenameDeleteAndDownload() throws Exception {
        TestServer.start();
        IFileServer fs = FileServer.getInstance(1);
        File src = file("hello");
        JSONObject up = fs.upload("/docs/a.txt", "报告.txt", src.getPath());
        // The leading slash is dropped from the object name, and the display name is
        // percent-encoded as UTF-8.
        assertEquals("fileServer?bucketName=default&objectName=docs/a.txt&fileName=%E6%8A%A5%E5%91%8A.txt&serverIndex=1&action=view", up.getString("url", ""));
        // A second upload to the same object name gets "-1" before the extension instead of
        // overwriting.
        assertEquals("docs/a-1.txt", fs.upload("docs/a.txt", "", src.getPath()).getString("objectname", ""));
        fs.upload("docs/中文.txt", "", src.getPath());
        fs.upload("docs/#1.txt", "", src.getPath());
        fs.mkdir("/docs", "sub");
        JSONArray list = fs.getFileList("/docs");
        // Five entries: a.txt, a-1.txt, 中文.txt, #1.txt and the sub directory.
        assertEquals(5, list.length());
        // The directory comes first. Each entry carries name, type, fullName and a formatted
        // fileSize; "hello" is 5 bytes.
        assertTrue(list.toString(), list.toString().matches("\\[\\{[^}]*\"name\":\"sub\",\"type\":\"目录\".*"
                + "\"name\":\"中文.txt\".*\"name\":\"a-1.txt\".*\"name\":\"a.txt\",\"type\":\"txt\",\"fullName\":\"docs/a.txt\".*\"fileSize\":\"5字节\".*\"name\":\"#1.txt\".*"));
        // rename returns "" on success and a message otherwise. The second call fails because
        // a.txt is now c.txt.
        assertEquals("", fs.rename("docs/a.txt", "c.txt"));
        assertEquals("文件不存在", fs.rename("docs/a.txt", "d.txt"));
        String local = fs.download("/docs/c.txt");
        // The local copy lies under FileRoot at FileServer/<bucket>/<object name>.
        assertEquals(new File(App.FileRoot, "FileServer/default/docs/c.txt").getPath(), local);
        assertEquals("hello", new String(Files.readAllBytes(new File(local).toPath()), "UTF-8"));
        assertTrue(fs.delete("docs/c.txt"));
        assertFalse(fs.objectExists("docs/c.txt"));
        // Downloading a deleted object must throw; the AssertionError is caught too, but then the
        // message check fails.
        try {
            fs.download("docs/c.txt");
            throw new AssertionError("downloaded a deleted file");
        } catch (Exception e) {
            assertEquals("文件不存在", e.getMessage());
        }
    }
}
