/*
 * Pairs a User profile with an AudioInfo clip and has no logic. User and AudioInfo are non-static
 * inner classes, so each instance needs an enclosing CardModel, and code that builds one by hand
 * must write outer.new User().
 */
package me.zennerel.core.model.main;

import java.util.List;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.ImageModel;

public class CardModel implements IModel {

    public class User {
        public String name;
        public String avatar;
        public List<ImageModel> photos;
        public int gender;
        public int age;
        public String city;
        public String constellation;
        public int userId;
        public String liveId;
        public long activeTime;
        public boolean isFresh;
        public int imageCount;
    }

    public class AudioInfo {
        public String feedId;
        public int length;
        public String content;
        public String url;
        public String audio_local_path;
    }

    public User user;
    public AudioInfo audio;
}
