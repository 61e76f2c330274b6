/*
 * Read-only list of albums plus a grand total size. Every size and count is a string, so
 * arithmetic needs parsing first, for example with BigDecimal. Image paths share the one domain.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Albums with their sizes; images are paths under domain.
 */
public class SpecialResult extends BaseResult {
    private String domain;
    /**
     * Total size over all albums, as a string.
     */
    private String total_file_size;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public String getTotal_file_size() {
        return total_file_size;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One album; sizes in bytes.
     */
    public static class DataBean {
        /**
         * Number of files in the album, as a string.
         */
        private String album_file_num;
        /**
         * Field name kept exactly as spelled, since the getter repeats it.
         */
        private String album_fize_size;
        private String id;
        private String image;
        private String title;
        private String type;

        public String getAlbum_file_num() {
            return album_file_num;
        }

        public String getAlbum_fize_size() {
            return album_fize_size;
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

        public String getType() {
            return type;
        }
    }
}
