/*
 * Describes one album folder with its name, a cover image path and a childs list of strings.
 * Neither constructor fills that list, so childs starts null.
 */
package me.zennerel.core.model;

import java.util.List;

public class AlbumImageModel implements IModel {
    public String topImagePath;
    public List<String> childs;
    public String folderName;


    public AlbumImageModel(String topImagePath, String folderName) {
        this.topImagePath = topImagePath;
        this.folderName = folderName;
    }

    public AlbumImageModel() {
    }
}
