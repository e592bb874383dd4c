/*
 * News list response: each item has text, a date string and a link.
 */
package jp.garnedex.api2.data.response;

public class NewsRespData extends ResponseData {

    /**
     * お知らせデータ
     * */
    public NewsItem[] news;

    public class NewsItem {
        // News Text
        public String description;

        // Description date
        public String date;

        // リンク先
        public String link;
    }
}
