/*
 * Represents one page of found items: total comes from "totalNums", the items from "founds", and
 * pages, which has no annotation, is matched by its own name or set through setPages.
 */
package com.cn21.flowcon.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class FoundPage {

    @SerializedName("totalNums")
    private int total = 0;
    private int pages = 0;
    @SerializedName("founds")
    private ArrayList<FoundItem> founds;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<FoundItem> getFounds() {
        return founds;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    /**
     * The "id" value lands in itemId, which has no getter in this class.
     */
    public static class FoundItem {
        @SerializedName("id")
        private int itemId = 0;
        @SerializedName("name")
        private String name = null;
        @SerializedName("logoUrl")
        private String logoUrl = null;
        @SerializedName("href")
        private String href = null;

        public String getName() {
            return name;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getHref() {
            return href;
        }
    }
}
