/*
 * A file server on local disk. Every object lives under App.FileRoot/FileServer/<bucket>/, and
 * each object name is a path inside that bucket with any leading '/' removed. The serverIndex
 * picks the bucket and the config entries. Index 0 always uses a fixed bucket, and the other
 * indexes read theirs from CacheConfig. Each method rebuilds the full path from these parts on
 * every call, so the class keeps no state besides the index.
 */
package dfs;

import config.CacheConfig;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import util.CnToSpell;
import util.DirCopyUtil;
import util.FF;

import webApp.App;

/**
 * 本地访问fileServer文件和子目录
 */
public class InnerFileServer implements IFileServer {

    /**
     * Index 0 is special in getBucketName. Other values select the config section "文件服务器.<index>".
     */
    int serverIndex = 0;

    public InnerFileServer(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    @Override
    public String getBucketName() {
        if (serverIndex == 0) return "autoDeleteAfterOneHour";
        // If no bucket is configured, "default" is used.
        return CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/inner_bucket", "default");

    }

    @Override
    public int getImageMaxWidthOrHeight() {
        String t = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/imageMaxWidthOrHeight", "4096");
        int ret = FF.String2Int(t);
        // A configured value that converts to 0 falls back to 4096.
        if (ret == 0) ret = 4096;
        return ret;
    }


    /**
     * web部署跟路径
     */
    public String getAPPFileRoot() {
        return FF.pathJoin(App.FileRoot, "FileServer/");
    }

    /**
     * 读取文件列表
     */
    @Override
    public JSONArray getFileList(String path) {
        String bucketName = getBucketName();
        JSONArray ret = new JSONArray();
        if (path.startsWith("/")) path = path.substring(1);
        // The path is normalized to the form "dir/": "/docs" becomes "docs/", so it can be joined
        // under the bucket and prefixed to child names.
        if (!path.endsWith("/")) path = path + "/";
        String root = FF.pathJoin(getAPPFileRoot(), bucketName);
        String fullPath = FF.pathJoin(root, path);
        FF.log(fullPath);
        File[] arr = new File(fullPath).listFiles();
        List<File> list;
        // listFiles returns null when the path is missing or is not a directory. That case gives
        // an empty listing.
        if (arr == null) {
            list = new ArrayList<>();
        } else {
            list = Arrays.asList(arr);
        }
        FF.log("有" + list.size() + "个文件或目录 ，现在排序");
        // Directories sort before files. Names are compared in upper case. A name starting with a
        // CJK character in U+4E00 to U+9FA5 becomes "." plus its spelling, and since '.' is below
        // '0' it sorts before digits and letters. A name starting below '0', or between '9' and
        // 'A', gets a "{" prefix and sorts after Latin letters. All other names compare as they
        // are.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile()) return -1;
                if (o1.isFile() && o2.isDirectory()) return 1;
                String name1, name2;
                {
                    String name = o1.getName().toUpperCase();
                    char c = name.toCharArray()[0];
                    String name1Spell = CnToSpell.getFullSpell(name);
                    name1 = name;
                    if (c >= '\u4e00' && c <= '\u9fa5') {
                        name1 = "." + name1Spell;
                    } else if (c < '0') {
                        name1 = "{" + name1Spell;
                    } else if (c > '9' && c < 'A') {
                        name1 = "{" + name1Spell;
                    }
                }
                {
                    String name = o2.getName().toUpperCase();
                    char c = name.toCharArray()[0];
                    String name2Spell = CnToSpell.getFullSpell(name);
                    name2 = name;
                    if (c >= '\u4e00' && c <= '\u9fa5') {
                        name2 = "." + name2Spell;
                    } else if (c < '0') {
                        name2 = "{" + name2Spell;
                    } else if (c > '9' && c < 'A') {
                        name2 = "{" + name2Spell;
                    }
                }
                return name1.compareTo(name2);
            }
        });
        FF.log("排序完成");

        for (int i = 0; i < list.size(); i++) {
            File f = list.get(i);
            String extName = f.getName();
            FF.log(extName);
            // The type is the text after the last dot, but only when a dot appears after the first
            // character. "a.tar.gz" gives "gz", while ".env" gives "". Directories are labelled
            // "目录" in all cases.
            if (extName.indexOf(".") > 0) {
                extName = extName.substring(extName.lastIndexOf(".") + 1);
            } else {
                extName = "";
            }
            if (f.isDirectory()) extName = "目录";
            FF.log(extName);
            JSONObject one = new JSONObject();
            one.put("parentPath", fullPath);
            one.put("name", f.getName());
            one.put("type", extName);
            // fullName is relative to the bucket, so it can be passed back as an objectName.
            one.put("fullName", path + f.getName());
            one.put("isDir", f.isDirectory());
            one.put("lastModified", FF.get_yyyyMMdd_HHmm_FormatedDate(new Date(f.lastModified())));
            one.put("lastModifiedDate", f.lastModified());
            one.put("fileSize", fileSize(f));
            FF.log(one.toString());
            ret.put(one);
        }
        return ret;
    }

    /**
     * A directory gives an empty string. A size under 1024 is shown in whole bytes. Larger sizes
     * are shown in KB or MB with one decimal and grouping: 1536 gives "1.5KB", and 2621440 gives
     * "2.5MB".
     */
    public static String fileSize(File f) {
        double fl = f.length();
        if (f.isDirectory()) return "";
        DecimalFormat df = new DecimalFormat("###,###,###.0");
        String size;
        if (fl < 1024) {
            size = (long) fl + "字节";
        } else if (fl < 1024 * 1024) {
            size = df.format(fl / 1024) + "KB";
        } else {
            size = df.format(fl / (1024 * 1024)) + "MB";
        }
        return size;
    }

    public static String fileSize(long fl) {
        DecimalFormat df = new DecimalFormat("###,###,###.0");
        String size;
        if (fl < 1024) {
            size = fl + "字节";
        } else if (fl < 1024 * 1024) {
            // The divisor is 1024.0 so that the long size is divided as a double. A long divisor
            // would drop the fraction, turning 1536 into "1.0KB".
            size = df.format(fl / 1024.0) + "KB";
        } else {
            size = df.format(fl / (1024.0 * 1024)) + "MB";
        }
        return size;
    }

    @Override
    public String mkdir(String path, String subPath) {
        String bucketName = getBucketName();
        if (path.startsWith("/")) path = path.substring(1);
        if (!path.endsWith("/")) path = path + "/";
        String root = getAPPFileRoot();
        String fullPath = FF.pathJoin(FF.pathJoin(root, bucketName), FF.pathJoin(path, subPath));
        FF.MkDirs(fullPath);
        return "";
    }

    @Override
    public JSONObject upload(String objectName, String showName, String file) throws Exception {
        String bucketName = getBucketName();
        JSONObject ret = new JSONObject().put("success", true);
        if (objectName.startsWith("/")) objectName = objectName.substring(1);
        String root = getAPPFileRoot();
        String toFile = FF.pathJoin(FF.pathJoin(root, bucketName), objectName);
        String toPath = toFile.substring(0, toFile.lastIndexOf("/"));
        FF.MkDirs(toPath);
        File f = new File(file);
        // When the source is already the target, compared ignoring case, there is no copy and no
        // renaming.
        if (!file.equalsIgnoreCase(toFile)) {

            //如果objectName存在
            if (objectExists(objectName)) {
                String name0 = objectName;
                String extName = "";
                if (name0.indexOf(".") > 0) {
                    int p = name0.lastIndexOf(".");
                    name0 = name0.substring(0, p);
                    extName = objectName.substring(p);
                }
                int i = 0;
                while (true) {
                    objectName = name0 + "-" + (++i) + extName;
                    if (!objectExists(objectName)) {
                        toFile = FF.pathJoin(FF.pathJoin(root, bucketName), objectName);
                        break;
                    }
                    FF.log(toPath + "/" + objectName + "已存在， 系统自动重新生成一个文件名，避免覆盖");
                }
            }
            DirCopyUtil.copy(f, new File(toFile), true);
        }


        String shortName = f.getName();
        if (showName != null && !showName.isEmpty()) shortName = showName;
        shortName = URLEncoder.encode(shortName, "UTF-8");
        // Only the display name is encoded. objectName may have been changed by the renaming
        // above, so the url and objectname carry its final value.
        String url = "fileServer?bucketName=" + bucketName + "&objectName=" + objectName + "&fileName=" + shortName + "&serverIndex=" + serverIndex + "&action=view";
        ret.put("url", url);
        ret.put("url_img", url);
        ret.put("serverindex", serverIndex);
        ret.put("bucketname", getBucketName());
        ret.put("objectname", objectName);
        // filename holds showName exactly as it was passed in, not the encoded shortName.
        ret.put("filename", showName);

        return ret;
    }

    @Override
    public String download(String objectName) throws Exception {
        String toFile = getDownloadToLocalFileName(objectName);
        // The local path is returned only if the file exists. Otherwise an exception is thrown.
        if (!FF.fileExists(toFile)) throw new Exception("文件不存在");
        return toFile;
    }

    @Override
    public String getDownloadToLocalFileName(String objectName) {
        String bucketName = getBucketName();
        if (objectName.startsWith("/")) objectName = objectName.substring(1);
        return FF.pathJoin(FF.pathJoin(getAPPFileRoot(), bucketName), objectName);
    }

    @Override
    public boolean delete(String objectName) {
        String bucketName = getBucketName();
        if (objectName.startsWith("/")) objectName = objectName.substring(1);
        String root = getAPPFileRoot();
        String path = FF.pathJoin(root, bucketName);
        String sourceFile = FF.pathJoin(path, objectName);
        // The method returns true both when the file is missing and after deleting it.
        if (!FF.fileExists(sourceFile)) return true;
        FF.deleteFile(sourceFile);
        return true;
    }

    @Override
    public String rename(String objectName, String newName) {
        String bucketName = getBucketName();
        if (objectName.startsWith("/")) objectName = objectName.substring(1);
        String root = getAPPFileRoot();
        String path = FF.pathJoin(root, bucketName);
        String sourceFile = FF.pathJoin(path, objectName);

        // The new name stays in the same folder: "docs/a.txt" renamed to "b.txt" ends at
        // ".../docs/b.txt". An empty string means success, and any other return value is a
        // message.
        String destFile = sourceFile.substring(0, sourceFile.lastIndexOf("/") + 1);
        destFile += newName;
        if (!FF.fileExists(sourceFile)) return "文件不存在";
        File f = new File(sourceFile);
        if (f.renameTo(new File(destFile))) return "";
        return "重命名失败";
    }

    @Override
    public boolean objectExists(String objectName) {
        String bucketName = getBucketName();
        if (objectName.startsWith("/")) objectName = objectName.substring(1);
        String root = getAPPFileRoot();
        String path = FF.pathJoin(root, bucketName);
        String sourceFile = FF.pathJoin(path, objectName);
        return FF.fileExists(sourceFile);
    }

    @Override
    public String getDomain() {
        // A local server has no domain, so this returns an empty string.
        return "";
    }


}
