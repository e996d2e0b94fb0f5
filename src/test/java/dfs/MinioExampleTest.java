/*
 * Starts an s3proxy server in a separate JVM, waits for its port, and runs MinioExample.main with
 * standard output captured. It then checks the printed steps in order: upload, listing, content,
 * delete.
 */
package dfs;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;

/** MinioExample against s3proxy, started from its served jar with stubs/s3proxy.conf. */
public class MinioExampleTest {
    @Test
    public void runsAgainstAnS3Server() throws Exception {
        // Output and errors go to target/s3proxy.log, so the child process never blocks on a full
        // pipe.
        Process s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/hosts/s3proxy.jar",
                "--properties", "stubs/s3proxy.conf").redirectOutput(new File("target/s3proxy.log")).redirectErrorStream(true).start();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Polls port 8002 every 100 ms and rethrows after about 600 failed tries, roughly one
            // minute.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", 8002)) {
                    break;
                } catch (Exception e) {
                    if (i > 600) throw e;
                    Thread.sleep(100);
                }
            }
            // Captures everything MinioExample prints; the finally block restores System.out and
            // kills the proxy even when the example fails.
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            MinioExample.main(new String[0]);
        } finally {
            System.setOut(out);
            s3proxy.destroy();
        }
        String printed = buffer.toString("UTF-8");
        // (?s) lets .* span line breaks. The bucket line is optional because the bucket may
        // already exist. The 35 bytes are the length of "Hello, this is a test file content."
        assertTrue(printed, printed.matches("(?s)(创建存储桶: temp\n)?文件上传成功: example.txt\n存储桶 temp 中的内容:\n.*"
                + " - example.txt \\(大小: 35 bytes\\)\n.*文件内容:\nHello, this is a test file content.\n文件删除成功: example.txt\n"));
    }
}
