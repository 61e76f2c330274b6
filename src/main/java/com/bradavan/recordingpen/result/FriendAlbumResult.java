/*
 * Carries the albums a friend shows. Each entry holds an id, a title, a relative image path and a
 * file count. The images are meant to be joined with the top-level domain.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Albums a friend shows; images are paths under domain.
 */
public class FriendAlbumResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The number of files in the album, kept as a string and not computed from any list here.
         */
        private String album_file_num;
        private String id;
        private String image;
        private String title;

        public String getAlbum_file_num() {
            return album_file_num;
        }

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }
    }
}
