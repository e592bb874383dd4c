/*
 * Message list response with an image folder path and per-player entries (id, name, photo,
 * message, link), looked up by player ID through findMessage.
 */
package jp.garnedex.api2.data.response;

public class PlayersMessageRespData extends ResponseData {

    /**
     * お知らせ・プロフィール画像フォルダ
     * */
    public String imagePath;

    /**
     * 力士データ
     */
    public Message[] messages;

    /**
     * 力士データ field
     */
    public static class Message {
        /**
         * 力士IDです。
         */
        public int playerId;
        
        /**
         * 力士名です。
         */
        public String name;

        /**
         * プロフィール画像。イメージリンクではないことに注意。
         */
        public String photo;
        
        /**
         * お知らせメッセージです。null or nonempty
         * */
        public String message;
        
        /**
         * お知らせリンク先URL
         * null or nonempty
         * */
        public String link;
    }

    /**
     * Linear scan returning the first entry whose playerId matches, so with duplicates the
     * earliest wins; null when messages is null or nothing matches.
     */
    public Message findMessage(int playerId_) {
        if (messages != null) {
            for (Message msg : messages) {
                if (msg.playerId == playerId_) {
                    return msg;
                }
            }
        }
        return null;
    }

}
