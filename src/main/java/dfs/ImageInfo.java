/*
 * Holds an image's type and pixel width and height.
 */
package dfs;

public class ImageInfo {

    public String type = "未知";
    public int width = 0;
    public int height = 0;

    public ImageInfo() {
        type = "";
        width = 0;
        height = 0;
    }
}
