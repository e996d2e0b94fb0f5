/*
 * A standalone demo of the MinIO client. It builds a client, creates the bucket if missing, and
 * uploads a short text object. It then lists the bucket, prints the object back and removes it.
 * The steps depend on running in this order: listing and reading expect the uploaded object, and
 * deleting comes last. An exception in any step skips all later steps and is printed.
 */
package dfs;

import http.OkHttpUtil;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;

public class MinioExample {

    // MinIO服务器配置
    private static final String ENDPOINT = "http://localhost:8002";  // MinIO服务地址
    private static final String ACCESS_KEY = "YOUR_ACCESS_KEY";  // 访问密钥
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";  // 秘密密钥
    private static final String BUCKET_NAME = "temp";  // 存储桶名称
    private static final String OBJECT_NAME = "example.txt";  // 要上传的文件名
    private static final String FILE_CONTENT = "Hello, this is a test file content.";  // 文件内容

    private static MinioClient getMinioClient(String endPoint, String accessKey, String secretKey) throws Exception {
        int port = 0;
        boolean secure = endPoint == null || !endPoint.startsWith("http://");
        OkHttpClient httpClient = OkHttpUtil.getOkHttpClient();
        String region = null;
        MinioClient minioClient =
                new MinioClient(endPoint, port, accessKey, secretKey, region, secure, httpClient);
        return minioClient;
    }

    public static void main(String[] args) {
        try {

            MinioClient minioClient = getMinioClient(ENDPOINT,ACCESS_KEY,SECRET_KEY);

            // 创建存储桶（如果不存在）
            if (!minioClient.bucketExists(BUCKET_NAME)) {
                minioClient.makeBucket(BUCKET_NAME);
                System.out.println("创建存储桶: " + BUCKET_NAME);
            }

            // 上传文件
            uploadFile(minioClient);

            // 列出存储桶中的内容
            listBucketContents(minioClient);

            // 下载文件内容
            downloadFile(minioClient);

            // 删除文件
            deleteFile(minioClient);

        } catch (Exception e) {
            System.err.println("发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 上传文件
    private static void uploadFile(MinioClient minioClient) throws Exception {
        // 创建输入流
        InputStream stream = new ByteArrayInputStream(
                FILE_CONTENT.getBytes("UTF-8"));

        // 上传文件
        minioClient.putObject(
                BUCKET_NAME,
                OBJECT_NAME,
                stream,
                "text/plain");  // 指定内容类型
        // The content comes from memory, so the stream is closed once putObject has returned.
        stream.close();
        System.out.println("文件上传成功: " + OBJECT_NAME);
    }

    // 列出存储桶中的对象
    private static void listBucketContents(MinioClient minioClient) throws Exception {
        System.out.println("存储桶 " + BUCKET_NAME + " 中的内容:");
        // Each Result is unwrapped with get(), which can throw for an entry that failed to list.
        Iterable<Result<Item>> results = minioClient.listObjects(BUCKET_NAME);

        for (Result<Item> result : results) {
            Item item = result.get();
            System.out.println(" - " + item.objectName() +
                    " (大小: " + item.objectSize() + " bytes)");
        }
    }

    // 下载并显示文件内容
    private static void downloadFile(MinioClient minioClient) throws Exception {
        // 获取文件输入流
        InputStream stream = minioClient.getObject(BUCKET_NAME, OBJECT_NAME);

        // 读取并打印内容
        byte[] buf = new byte[1024];
        int bytesRead;
        System.out.println("文件内容:");
        // The object is read in 1024-byte chunks until read returns -1. Each chunk is decoded as
        // UTF-8 and printed.
        while ((bytesRead = stream.read(buf, 0, buf.length)) != -1) {
            System.out.print(new String(buf, 0, bytesRead, "UTF-8"));
        }
        System.out.println();
        stream.close();
    }

    // 删除文件
    private static void deleteFile(MinioClient minioClient) throws Exception {
        // The uploaded object is removed, so the bucket ends as it was before upload, unless it
        // was newly created.
        minioClient.removeObject(BUCKET_NAME, OBJECT_NAME);
        System.out.println("文件删除成功: " + OBJECT_NAME);
    }
}
