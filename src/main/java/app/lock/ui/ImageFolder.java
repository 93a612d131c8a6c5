/*
 * Plain holder for one gallery folder, filled through its setters and read by ImageFolderAdapter
 * to draw a grid cell; the count is shown as it is and the cover path goes to Glide.
 */
package app.lock.ui;

/**
 * One folder of device images in the gallery: its name, how many images it holds and the path of
 * the image shown as its cover.
 */
public class ImageFolder {
    private String name;
    private int count;
    private String coverPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
