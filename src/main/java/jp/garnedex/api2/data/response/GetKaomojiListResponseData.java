package jp.garnedex.api2.data.response;

import java.io.Serializable;

/** 顔文字リスト取得 response data */
public class GetKaomojiListResponseData extends ResponseData implements Serializable {

    /**
     * Fixed ID so that serialized copies of this list stay readable.
     */
    private static final long serialVersionUID = -6187864712152530245L;

    /** 顔文字リスト */
    public String[] kaomoji;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
