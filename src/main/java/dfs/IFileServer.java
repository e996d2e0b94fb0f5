/*
 * The contract a storage backend meets. download must return a local file path, because the share
 * servlet reads that path straight from disk. Servers are chosen by a numeric serverIndex.
 */
package dfs;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IFileServer {
    JSONObject upload(String fullName, String shortName, String fileName) throws Exception;

    String download(String fullName) throws Exception;

    JSONArray getFileList(String path);

    String mkdir(String path, String folderName);

    String getDownloadToLocalFileName(String fullName);

    String getBucketName();

    boolean delete(String objectName);

    String rename(String objectName, String newName);

    int getImageMaxWidthOrHeight();

    boolean objectExists(String objectName);

    String getDomain();
}
