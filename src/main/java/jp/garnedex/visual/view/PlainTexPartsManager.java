/*
 * Decodes PNG images from the app's assets under "parts_60/" and hands them out as PlainTexParts
 * for body parts, items, hair, a per-event bench, footer pieces, action items, commentary pictures
 * and speech balloons. Static string tables name the files; the row and position of a name is the
 * index callers use. load decodes every part, stage and action-item texture at once.
 * loadForStaticRendering only sizes the part table, and getTexParts then decodes each part the
 * first time it is asked for. Commentary and balloon images are loaded on demand into maps that
 * unload releases and clears; one of the two loaders must run before any part lookup.
 */
package jp.garnedex.visual.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.garnedex.api2.data.response.GetTweetsRespData;

/**
 * The asset-name tables are static, but the decoded arrays, the two maps and the mode flag are
 * instance fields, so each manager loads and releases its own textures.
 */
public class PlainTexPartsManager {

    /** Index represents TYPE_ITEM at partsTable */
    public static int TYPE_ITEM = 0;

    /** Index represents TYPE_HAND_ITEM at partsTable */
    public static int TYPE_HAND_ITEM = 1;

    /** Index represents TYPE_HEAD at partsTable */
    public static int TYPE_HEAD = 2;

    /** Index represents TYPE_BODY at partsTable */
    public static int TYPE_BODY = 3;

    /** Index represents TYPE_LEFT_UNDER_ARM at partsTable */
    public static int TYPE_LEFT_UNDER_ARM = 4;

    /** Index represents TYPE_LEFT_UPPER_ARM at partsTable */
    public static int TYPE_LEFT_UPPER_ARM = 5;

    /** Index represents TYPE_RIGHT_UNDER_ARM at partsTable */
    public static int TYPE_RIGHT_UNDER_ARM = 6;

    /** Index represents TYPE_RIGHT_UPPER_ARM at partsTable */
    public static int TYPE_RIGHT_UPPER_ARM = 7;

    /** Index represents TYPE_UPPER_FOOT at partsTable */
    public static int TYPE_UPPER_FOOT = 8;

    /** Index represents TYPE_UNDER_FOOT at partsTable */
    public static int TYPE_UNDER_FOOT = 9;

    /** Index represents TYPE_HAIR_BACK at partsTable */
    public static int TYPE_HAIR_BACK = 10;

    // numbers of textures of respective parts per gender

    /** Number of head textures per gender */
    public static final int HEAD_TEXTURE_SIZE_FOR_GENDER = 13;

    /** Number of arm textures per gender */
    public static final int ARM_TEXTURE_SIZE_FOR_GENDER = 4;

    /** Number of leg textures per gender */
    public static final int LEG_TEXTURE_SIZE_FOR_GENDER = 4;

    /** Number of body textures per gender */
    public static final int BODY_TEXTURE_SIZE_FOR_GENDER = 12;

    /** Number of shoe textures per gender */
    public static final int SHOE_TEXTURE_SIZE_FOR_GENDER = 12;

    /** Number of accessory textures per gender */
    public static final int ACCESSORY_TEXTURE_SIZE_FOR_GENDER = 12;

    /** path of texture files */
    private static final String TEX_DATA_PATH = "parts_60/";

    /** path of texture files for commentary */
    private static final String commentaryFileDir     = "commentary/";
    /**
     * Sub-folder for action items; it sits inside TEX_DATA_PATH because loadTexParts prepends that
     * root to every name it gets.
     */
    private static final String ACTION_ITEM_DIR   = "action_item/";
    /**
     * Used by the on-demand loaders: static-rendering parts, commentary and balloons. load uses
     * its own Context argument instead.
     */
    private Context context;

    /** Table that keeps paths of texture images */
    private static final String[][] partsNames = new String[][]{
        {   // items

            //Goggles
            "item/megane_01.png",
            "item/megane_02.png",
            "item/megane_03.png",
            "item/megane_04.png",

            //Paint
            "item/paint_02.png",
            "item/paint_03.png",
            "item/paint_04.png",
            "item/paint_05.png",
            "item/paint_06.png",
            "item/paint_07.png",
            "item/paint_08.png",
            "item/paint_09.png",
            "item/paint_01.png",

            //Headband
            "item/hatimaki_01.png",

            "item/megane_05.png",

            "item/laurel.png",

            // イベント限定アイテム「桂」(ITEM_ID_KATSURA)
            "item/katsura.png",
        },
        {   // HandItems
            "hand_item/flag_r.png",
            
            "hand_item/Balloon_b_01.png",
            "hand_item/Megaphone_y.png"
        },
        { // heads

            //Males
            "boy_head/boy_head_01.png",
            "boy_head/boy_head_02.png",
            "boy_head/boy_head_03.png",
            "boy_head/boy_head_04.png",
            "boy_head/boy_head_05.png",
            "boy_head/boy_head_06.png",
            "boy_head/boy_head_07.png",
            "boy_head/boy_head_08.png",
            "boy_head/boy_head_09.png",
            "boy_head/boy_head_10.png",
            "boy_head/boy_head_11.png",
            "boy_head/boy_head_12.png",
            "boy_head/boy_head_13.png",

            //Femails
            "girl_head/girl_head_01.png",
            "girl_head/girl_head_02.png",
            "girl_head/girl_head_03.png",
            "girl_head/girl_head_04.png",
            "girl_head/girl_head_05.png",
            "girl_head/girl_head_06.png",
            "girl_head/girl_head_07.png",
            "girl_head/girl_head_08.png",
            "girl_head/girl_head_09.png",
            "girl_head/girl_head_10.png",
            "girl_head/girl_head_11.png",
            "girl_head/girl_head_12.png",
            "girl_head/girl_head_13.png",

            //Males Smile
            "boy_head/boy_head_smile_01.png",
            "boy_head/boy_head_smile_02.png",
            "boy_head/boy_head_smile_03.png",
            "boy_head/boy_head_smile_04.png",
            "boy_head/boy_head_smile_05.png",
            "boy_head/boy_head_smile_06.png",
            "boy_head/boy_head_smile_07.png",
            "boy_head/boy_head_smile_08.png",
            "boy_head/boy_head_smile_09.png",
            "boy_head/boy_head_smile_10.png",
            "boy_head/boy_head_smile_11.png",
            "boy_head/boy_head_smile_12.png",
            "boy_head/boy_head_smile_13.png",

            //Femails Smile
            "girl_head/girl_head_smile_01.png",
            "girl_head/girl_head_smile_02.png",
            "girl_head/girl_head_smile_03.png",
            "girl_head/girl_head_smile_04.png",
            "girl_head/girl_head_smile_05.png",
            "girl_head/girl_head_smile_06.png",
            "girl_head/girl_head_smile_07.png",
            "girl_head/girl_head_smile_08.png",
            "girl_head/girl_head_smile_09.png",
            "girl_head/girl_head_smile_10.png",
            "girl_head/girl_head_smile_11.png",
            "girl_head/girl_head_smile_12.png",
            "girl_head/girl_head_smile_13.png",

            //Males Cry
            "boy_head/boy_head_cry_01.png",
            "boy_head/boy_head_cry_02.png",
            "boy_head/boy_head_cry_03.png",
            "boy_head/boy_head_cry_04.png",
            "boy_head/boy_head_cry_05.png",
            "boy_head/boy_head_cry_06.png",
            "boy_head/boy_head_cry_07.png",
            "boy_head/boy_head_cry_08.png",
            "boy_head/boy_head_cry_09.png",
            "boy_head/boy_head_cry_10.png",
            "boy_head/boy_head_cry_11.png",
            "boy_head/boy_head_cry_12.png",
            "boy_head/boy_head_cry_13.png",

            //Femails Cry
            "girl_head/girl_head_cry_01.png",
            "girl_head/girl_head_cry_02.png",
            "girl_head/girl_head_cry_03.png",
            "girl_head/girl_head_cry_04.png",
            "girl_head/girl_head_cry_05.png",
            "girl_head/girl_head_cry_06.png",
            "girl_head/girl_head_cry_07.png",
            "girl_head/girl_head_cry_08.png",
            "girl_head/girl_head_cry_09.png",
            "girl_head/girl_head_cry_10.png",
            "girl_head/girl_head_cry_11.png",
            "girl_head/girl_head_cry_12.png",
            "girl_head/girl_head_cry_13.png",

            //Males Anger
            "boy_head/boy_head_anger_01.png",
            "boy_head/boy_head_anger_02.png",
            "boy_head/boy_head_anger_03.png",
            "boy_head/boy_head_anger_04.png",
            "boy_head/boy_head_anger_05.png",
            "boy_head/boy_head_anger_06.png",
            "boy_head/boy_head_anger_07.png",
            "boy_head/boy_head_anger_08.png",
            "boy_head/boy_head_anger_09.png",
            "boy_head/boy_head_anger_10.png",
            "boy_head/boy_head_anger_11.png",
            "boy_head/boy_head_anger_12.png",
            "boy_head/boy_head_anger_13.png",

            //Femails Anger
            "girl_head/girl_head_anger_01.png",
            "girl_head/girl_head_anger_02.png",
            "girl_head/girl_head_anger_03.png",
            "girl_head/girl_head_anger_04.png",
            "girl_head/girl_head_anger_05.png",
            "girl_head/girl_head_anger_06.png",
            "girl_head/girl_head_anger_07.png",
            "girl_head/girl_head_anger_08.png",
            "girl_head/girl_head_anger_09.png",
            "girl_head/girl_head_anger_10.png",
            "girl_head/girl_head_anger_11.png",
            "girl_head/girl_head_anger_12.png",
            "girl_head/girl_head_anger_13.png",
        },
        { // bodys
            "shirt/shirt_b.png",
            "shirt/shirt_g.png",
            "shirt/shirt_y.png",
            "shirt/shirt_r.png",

            "shirt/shirt_shima_b.png",
            "shirt/shirt_shima_g.png",
            "shirt/shirt_shima_y.png",
            "shirt/shirt_shima_r.png",

            "shirt/shirt_star_b.png",
            "shirt/shirt_star_g.png",
            "shirt/shirt_star_y.png",
            "shirt/shirt_star_r.png",

            "shirt/shirt_d.png",
        },
        { // left under arm
            "arm_left/arm_Left_down.png"
        },
        { // left upper arm
            "arm_left/arm_Left_up_b.png",
            "arm_left/arm_Left_up_g.png",
            "arm_left/arm_Left_up_y.png",
            "arm_left/arm_Left_up_r.png",

            "arm_left/arm_Left_up_d.png",
        },
        { // right under arm
            "arm_right/arm_Right_down.png"
        },
        { // right upper arm
            "arm_right/arm_Right_up_b.png",
            "arm_right/arm_Right_up_g.png",
            "arm_right/arm_Right_up_y.png",
            "arm_right/arm_Right_up_r.png",

            "arm_right/arm_Right_up_d.png",
        },
        { // upper foot

            "boy_pants/boy_pants_b.png",
            "boy_pants/boy_pants_g.png",
            "boy_pants/boy_pants_y.png",
            "boy_pants/boy_pants_r.png",

            "girl_skrt/girl_skrt_b.png",
            "girl_skrt/girl_skrt_g.png",
            "girl_skrt/girl_skrt_y.png",
            "girl_skrt/girl_skrt_r.png",

            "girl_skrt/girl_skrt_d.png",

        },
        { // under foot
            "foot/foot_b_b.png",
            "foot/foot_b_g.png",
            "foot/foot_b_r.png",
            "foot/foot_b_y.png",

            "foot/foot_g_b.png",
            "foot/foot_g_g.png",
            "foot/foot_g_r.png",
            "foot/foot_g_y.png",

            "foot/foot_r_b.png",
            "foot/foot_r_g.png",
            "foot/foot_r_r.png",
            "foot/foot_r_y.png",

            "foot/foot_y_b.png",
            "foot/foot_y_g.png",
            "foot/foot_y_r.png",
            "foot/foot_y_y.png",
            
            "foot/foot_w_d.png",

        },
        { // back hears
            "hear_back/hear_back_01.png",
            "hear_back/hear_back_02.png",
            "hear_back/hear_back_03.png",
            "hear_back/hear_back_04.png",
            "hear_back/hear_back_05.png",
            "hear_back/hear_back_06.png",
            "hear_back/hear_back_07.png",
            "hear_back/hear_back_08.png",
            "hear_back/hear_back_09.png",
            "hear_back/hear_back_10.png",
            null,   // hear_back_11 は欠番
            "hear_back/hear_back_12.png",
            "hear_back/hear_back_13.png",
            
            // イベント限定アイテム「桂」(ITEM_ID_KATSURA) 用
            "hear_back/hear_back_katura.png",
        }
    };

    /**
     * A name's position here is its action-item index: load fills actionItemParts in this order
     * and getActionItemPartsIndex returns the position, so inserting or reordering entries shifts
     * the indices callers hold.
     */
    private static final String[] actionItemFileNames = new String[]{
        "Confetti_01.png",
        "Confetti_02.png",
        "Confetti_03.png",
        "Sigh_01.png",
        "Sigh_02.png",
        "Sigh_03.png",
        "Sweat_01.png",
        "Sweat_02.png",
        "Sweat_03.png",
        "Worry_01.png",
        "Worry_02.png",
        "Worry_03.png",
        "angry_01.png",
        "angry_02.png",
        "angry_03.png",
        "fire_1.png",
        "fire_2.png",
        "tear_01.png",
        "tear_02.png",
        "tear_03.png",
        "337_75.png",
        "337_76.png",
        "337_77.png",
        "337_78.png",
        "337_79.png",
        "337_85.png",
        "337_86.png",
        "337_87.png",
        "337_88.png",
        "337_95.png",
        "337_96.png",
        "337_97.png",
        "337_98.png",
        "337_105.png",
        "337_106.png",
        "337_107.png",
        "337_108.png",
        "337_115.png",
        "337_116.png",
        "337_117.png",
        "337_118.png",
        "337_125.png",
        "337_126.png",
        "337_127.png",
        "337_128.png",
        "337_135.png",
        "337_136.png",
        "337_137.png",
        "337_138.png",
        "337_139.png",
        "337_140.png",
        "337_141.png",

        "p_02.png",
        "p_03.png",
        "p_04.png",
        "p_05.png",
        "p_06.png",
        "p_07.png",
        "p_08.png",
        "p_09.png",
        "p_10.png",
        "p_11.png",
        "p_12.png",
        "p_13.png",
        "p_14.png",
        "p_15.png",
    };

    /** commentary parts */
    private static final String[] commentaryFilleNames = new String[]{
        "board.png",            // INDEX_COM_BOARD_S
        "board2.png",           // INDEX_COM_BOARD_L
        "daichan.png",          // INDEX_COM_DAICHAN
        "whistle.png",          // INDEX_COM_WHISTLE
        "1_1.png",              // INDEX_COM_1_1
        "1_2.png",              // INDEX_COM_1_2
        "1_3.png",              // INDEX_COM_1_3
        "2_1.png",              // INDEX_COM_2_1
        "2_2.png",              // INDEX_COM_2_2
        "2_3.png",              // INDEX_COM_2_3
        "2_4.png",              // INDEX_COM_2_4
        "3_1.png",              // INDEX_COM_3_1
        "3_2.png",              // INDEX_COM_3_2
        "5_1.png",              // INDEX_COM_5_1
        "6_1.png",              // INDEX_COM_6_1
        "6_2.png",              // INDEX_COM_6_2
        "6_3.png",              // INDEX_COM_6_3
        "6_4.png",              // INDEX_COM_6_4
        "6_5.png",              // INDEX_COM_6_5
        "6_6.png",              // INDEX_COM_6_6
        "6_7.png",              // INDEX_COM_6_7
        "6_8.png",              // INDEX_COM_6_8
        "6_9.png",              // INDEX_COM_6_9
        "6_10.png",             // INDEX_COM_6_10
        "6_11.png",             // INDEX_COM_6_11
        "6_12.png",             // INDEX_COM_6_12
        "6_13.png",             // INDEX_COM_6_13
        "6_14.png",             // INDEX_COM_6_14
        "6_15.png",             // INDEX_COM_6_15
        "6_16.png",             // INDEX_COM_6_16
        "6_17.png",             // INDEX_COM_6_17
        "7_1.png",              // INDEX_COM_7_1
        "7_2.png",              // INDEX_COM_7_2
        "7_3.png",              // INDEX_COM_7_3
        "7_4.png",              // INDEX_COM_7_4
        "7_5.png",              // INDEX_COM_7_5
        "8_1.png",              // INDEX_COM_8_1
    };
    
    /**
     * Indexed by balloon position type: RIGHT is 0, LEFT is 1, UP is 2. NONE (-1), INSIDE_SMALL
     * (4) and INSIDE_LARGE (5) fall outside these three slots, so getCommentaryBalloonTexParts
     * returns null for them.
     */
    private static final String[] commentaryBalloonFilleNames = new String[]{
        "Live_Balloon_left.png",    // COM_BALLOON_RIGHT
        "Live_Balloon_right.png",   // COM_BALLOON_LEFT
        "Live_Balloon_under.png",   // COM_BALLOON_UP
    };

    /** COMMENTARY: Board (small) */
    private static final int INDEX_COM_BOARD_S = 0;

    /** COMMENTARY: Board (large) */
    private static final int INDEX_COM_BOARD_L = INDEX_COM_BOARD_S + 1;

    /** COMMENTARY: Daichan */
    private static final int INDEX_COM_DAICHAN = INDEX_COM_BOARD_L + 1;

    /** COMMENTARY: Whistle */
    private static final int INDEX_COM_WHISTLE = INDEX_COM_DAICHAN + 1;

    // バルーン位置タイプ
    /** バルーンなし */
    public static final int COM_BALLOON_NONE = -1;
    /** 左バルーン */
    public static final int COM_BALLOON_LEFT = 1;
    /** 右バルーン */
    public static final int COM_BALLOON_RIGHT = 0;
    /** 上バルーン */
    public static final int COM_BALLOON_UP = 2;
    /** バルーン内側項目（左右反転NG） */
    public static final int COM_BALLOON_INSIDE_SMALL = 4;
    /** バルーン内側項目（左右反転OK。アニメーションで左右往復） */
    public static final int COM_BALLOON_INSIDE_LARGE = 5;


    // 以下コメンタリーパーツファイルインデック値
    private static final int INDEX_COM_1_1 = INDEX_COM_WHISTLE + 1;
    /**
     * Each index is the previous one plus one, starting from INDEX_COM_1_1 = 4, so the chain has
     * to keep the order of commentaryFilleNames and commentaryBallonPosTypes. For example,
     * INDEX_COM_5_1 = 13 and INDEX_COM_6_1 = 14.
     */
    private static final int INDEX_COM_1_2 = INDEX_COM_1_1 + 1;
    private static final int INDEX_COM_1_3 = INDEX_COM_1_2 + 1;
    private static final int INDEX_COM_2_1 = INDEX_COM_1_3 + 1;
    private static final int INDEX_COM_2_2 = INDEX_COM_2_1 + 1;
    private static final int INDEX_COM_2_3 = INDEX_COM_2_2 + 1;
    private static final int INDEX_COM_2_4 = INDEX_COM_2_3 + 1;
    private static final int INDEX_COM_3_1 = INDEX_COM_2_4 + 1;
    private static final int INDEX_COM_3_2 = INDEX_COM_3_1 + 1;
    private static final int INDEX_COM_5_1 = INDEX_COM_3_2 + 1;
    private static final int INDEX_COM_6_1 = INDEX_COM_5_1 + 1;
    private static final int INDEX_COM_6_2 = INDEX_COM_6_1 + 1;
    private static final int INDEX_COM_6_3 = INDEX_COM_6_2 + 1;
    private static final int INDEX_COM_6_4 = INDEX_COM_6_3 + 1;
    private static final int INDEX_COM_6_5 = INDEX_COM_6_4 + 1;
    private static final int INDEX_COM_6_6 = INDEX_COM_6_5 + 1;
    private static final int INDEX_COM_6_7 = INDEX_COM_6_6 + 1;
    private static final int INDEX_COM_6_8 = INDEX_COM_6_7 + 1;
    private static final int INDEX_COM_6_9 = INDEX_COM_6_8 + 1;
    private static final int INDEX_COM_6_10 = INDEX_COM_6_9 + 1;
    private static final int INDEX_COM_6_11 = INDEX_COM_6_10 + 1;
    private static final int INDEX_COM_6_12 = INDEX_COM_6_11 + 1;
    private static final int INDEX_COM_6_13 = INDEX_COM_6_12 + 1;
    private static final int INDEX_COM_6_14 = INDEX_COM_6_13 + 1;
    private static final int INDEX_COM_6_15 = INDEX_COM_6_14 + 1;
    private static final int INDEX_COM_6_16 = INDEX_COM_6_15 + 1;
    private static final int INDEX_COM_6_17 = INDEX_COM_6_16 + 1;
    private static final int INDEX_COM_7_1 = INDEX_COM_6_17 + 1;
    private static final int INDEX_COM_7_2 = INDEX_COM_7_1 + 1;
    private static final int INDEX_COM_7_3 = INDEX_COM_7_2 + 1;
    private static final int INDEX_COM_7_4 = INDEX_COM_7_3 + 1;
    private static final int INDEX_COM_7_5 = INDEX_COM_7_4 + 1;
    /**
     * Value 36, the last slot in both commentaryFilleNames and commentaryBallonPosTypes, which
     * have 37 entries each.
     */
    private static final int INDEX_COM_8_1 = INDEX_COM_7_5 + 1;

    /** コメンタリ画像ごとのバルーン位置タイプ */
    private static final int[] commentaryBallonPosTypes = new int[]{
        COM_BALLOON_INSIDE_SMALL,   // INDEX_COM_BOARD_S
        COM_BALLOON_INSIDE_LARGE,   // INDEX_COM_BOARD_L
        COM_BALLOON_RIGHT,          // INDEX_COM_DAICHAN
        COM_BALLOON_UP,             // INDEX_COM_WHISTLE
        COM_BALLOON_UP,             // INDEX_COM_1_1
        COM_BALLOON_RIGHT,          // INDEX_COM_1_2
        COM_BALLOON_RIGHT,          // INDEX_COM_1_3
        COM_BALLOON_NONE,           // INDEX_COM_2_1
        COM_BALLOON_NONE,           // INDEX_COM_2_2
        COM_BALLOON_RIGHT,          // INDEX_COM_2_3
        COM_BALLOON_RIGHT,          // INDEX_COM_2_4
        COM_BALLOON_LEFT,           // INDEX_COM_3_1
        COM_BALLOON_RIGHT,          // INDEX_COM_3_2
        COM_BALLOON_UP,             // INDEX_COM_5_1
        COM_BALLOON_RIGHT,          // INDEX_COM_6_1
        COM_BALLOON_UP,             // INDEX_COM_6_2
        COM_BALLOON_RIGHT,          // INDEX_COM_6_3
        COM_BALLOON_NONE,           // INDEX_COM_6_4
        COM_BALLOON_NONE,           // INDEX_COM_6_5
        COM_BALLOON_NONE,           // INDEX_COM_6_6
        COM_BALLOON_NONE,           // INDEX_COM_6_7
        COM_BALLOON_NONE,           // INDEX_COM_6_8
        COM_BALLOON_NONE,           // INDEX_COM_6_9
        COM_BALLOON_NONE,           // INDEX_COM_6_10
        COM_BALLOON_NONE,           // INDEX_COM_6_11
        COM_BALLOON_NONE,           // INDEX_COM_6_12
        COM_BALLOON_NONE,           // INDEX_COM_6_13
        COM_BALLOON_NONE,           // INDEX_COM_6_14
        COM_BALLOON_NONE,           // INDEX_COM_6_15
        COM_BALLOON_NONE,           // INDEX_COM_6_16
        COM_BALLOON_NONE,           // INDEX_COM_6_17
        COM_BALLOON_UP,             // INDEX_COM_7_1
        COM_BALLOON_RIGHT,          // INDEX_COM_7_2
        COM_BALLOON_RIGHT,          // INDEX_COM_7_3
        COM_BALLOON_RIGHT,          // INDEX_COM_7_4
        COM_BALLOON_RIGHT,          // INDEX_COM_7_5
        COM_BALLOON_RIGHT,          // INDEX_COM_8_1
        };

    /**
     * イベントIDごとの, commentaryType 4 以降に対応するコメンタリ画像インデックス
     * (null のイベントは個別コメントなし)
     */
    private static final int [][] commentaryIdTableForEvents = new int[][]{
        null,   // 0
        {   // 1
            INDEX_COM_5_1,
        },
        {   // 2
            INDEX_COM_6_1,
            INDEX_COM_6_2, INDEX_COM_6_3, INDEX_COM_6_4, INDEX_COM_6_8, INDEX_COM_6_5,
            INDEX_COM_6_15, INDEX_COM_6_12, INDEX_COM_6_9, INDEX_COM_6_6,
            INDEX_COM_6_16, INDEX_COM_6_13, INDEX_COM_6_10, INDEX_COM_6_7, INDEX_COM_6_17,
            INDEX_COM_6_14, INDEX_COM_6_11,
        },
        {   // 3
            INDEX_COM_WHISTLE, INDEX_COM_2_3, INDEX_COM_2_4, INDEX_COM_2_2, INDEX_COM_2_1,
        },
        null,   // 4
        null,   // 5
        {   // 6
            INDEX_COM_7_1, INDEX_COM_7_2, INDEX_COM_7_3, INDEX_COM_7_5, INDEX_COM_7_4,
        },
        null,   // 7
        null,   // 8
        null,   // 9
        null,   // 10
        {   // 11
            INDEX_COM_WHISTLE, INDEX_COM_8_1,
        },
        null,   // 12
        null,   // 13
        null,   // 14
        null,   // 15
        {   // 16
            INDEX_COM_WHISTLE,
        },
        null,   // 17
        null,   // 18
        null,   // 19
        {   // 20
            INDEX_COM_3_1, INDEX_COM_3_2,
        },
        null,   // 21
        null,   // 22
        {   // 23
            INDEX_COM_1_1, INDEX_COM_1_2, INDEX_COM_1_3,
        },
        null,   // 24
        null,   // 25
        null,   // 26
        null,   // 27
        null,   // 28
        null,   // 29
        null,   // 30
        null,   // 31
    };

    /** Array that keeps textures of parts */
    private PlainTexParts[][] partsTable;

    /**
     * Filled only by load. Slot 0 is the bench picked by event id, and the other slots follow
     * stagePartsNames; read through getStageTexParts with the STAGE_PARTS_* values.
     */
    private PlainTexParts[] stageParts;

    /**
     * These values match positions in stagePartsNames and stageParts (three slots).
     */
    public static final int STAGE_PARTS_BENCH = 0;
    public static final int STAGE_PARTS_NOMORE_TWEET_BG = 1;
    public static final int STAGE_PARTS_NOMORE_TWEET_TEXT = 2;

    /**
     * Compared against the raw itemId in getBackHearPartsId. It is also the 1-based position of
     * "item/katsura.png" in the item row: getTexParts(TYPE_ITEM, 17, 0) reads slot 16.
     */
    public static final int ITEM_ID_KATSURA = 17;
    /**
     * These equal the 0-based positions of the flag, balloon and megaphone images in the hand-item
     * row.
     */
    public static final int HAND_ITEM_ID_FLAG = 0;
    public static final int HAND_ITEM_ID_BALLOON = 1;
    public static final int HAND_ITEM_ID_MEGAPHONE = 2;
    /**
     * One head expression set is 13 male plus 13 female images, which is 26, so each imageChange
     * step jumps one block in the 104-entry head row. For example, imageChange 1 on head slot 0
     * gives slot 26, boy_head_smile_01; imageChange 2 gives 52, boy_head_cry_01.
     */
    private static final int IMAGE_CHANGE_STRIDE = 26;
    /**
     * ベンチのパーツ ([0]はイベント毎のベンチ画像)
     */
    private static final String[] stagePartsNames = new String[] {
        null,
        "stage/visualize_footer_bg.png",
        "stage/visualize_footer_text.png",
    };

    /**
     * イベント毎で変わるベンチ画像の名称テーブル
     */
    private static final String[] benchPartsNames = new String[] {
        "bench/bench_red.png",
        "bench/bench_brown.png",
        "bench/bench_sky_blue.png",
        "bench/bench_sky_blue.png",
        "bench/bench_sky_blue.png",
        "bench/bench_sky_blue.png",
        "bench/bench_blue.png",
        "bench/bench_yellow.png",
        "bench/bench_sky_blue.png",
        "bench/bench_green.png",
        "bench/bench_blue.png",
        "bench/bench_yellow.png",
        "bench/bench_yellow.png",
        "bench/bench_orange.png",
        "bench/bench_orange.png",
        "bench/bench_pink.png",
        "bench/bench_yellow.png",
        "bench/bench_sky_blue.png",
        "bench/bench_purple.png",
        "bench/bench_brown.png",
        "bench/bench_blue.png",
        "bench/bench_brown.png",
        "bench/bench_purple.png",
        "bench/bench_green.png",
        "bench/bench_yellow.png",
        "bench/bench_orange.png",
        "bench/bench_brown.png",
        "bench/bench_purple.png",
        "bench/bench_sky_blue.png",
        "bench/bench_pink.png",
        "bench/bench_pink.png",
        "bench/bench_brown.png"
    };

    /**
     * Only stores the Context; no image is decoded until load or loadForStaticRendering runs.
     */
    public PlainTexPartsManager(Context context) {
        this.context = context;
    }

    /**
     * headIdとitemIdから後ろ髪画像のインデックスを取得します.
     *
     * @param headId 頭（顔）ID
     * @param itemId 装着アイテムID
     * @return 対応する後ろ髪のインデックス.存在しない場合は-1
     */
    public int getBackHearPartsId(int headId, int itemId) {
        // The katsura item sets the back hair whatever the head is. 14 is the 1-based position of
        // "hear_back_katura.png", the 14th entry of the back-hair row.
        if (itemId == ITEM_ID_KATSURA) {
            return 14; // 桂用の後ろ髪
        }

        // Heads 1–13 are the male heads (1-based positions in the head row) and get no back hair;
        // -1 tells the caller there is none.
        if (headId <= 13) {
            return -1;
        } else {
            // Heads 14–26 are the female heads, so head 14 maps to back hair 1, hear_back_01. Head
            // 24 maps to 11, whose table entry is null, so that slot never gets a texture.
            return headId - 13;
        }
    }

    /**
     * Returns the number of names in one row, empty slots included; for example, TYPE_HEAD gives
     * 104. A type outside 0–10 throws ArrayIndexOutOfBoundsException.
     */
    public static int getPartsSize(final int type) {
        return partsNames[type].length;
    }

    // デバッグ用
    public static int debugGetCommentaryFileSize() {
        // Returns 37, the number of commentary image names.
        return commentaryFilleNames.length;
    }

    /**
     * アクションアイテムのインデックス値を取得します.
     * @param filename アイテムテクスチャのファイル名
     * @return 対応するインデックス. 見つからなかった場合は-1を返します.
     */
    public static int getActionItemPartsIndex(String filename) {
        // Linear search with exact, case-sensitive equals on the bare file name, without
        // ACTION_ITEM_DIR. The first match wins, and a null argument matches nothing, so it
        // returns -1.
        for (int i = 0; i < actionItemFileNames.length; ++i) {
            if (actionItemFileNames[i].equals(filename)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * アクションアイテムを取得します.
     * @param index インデックス値
     * @return 対応するテクスチャ. 対応するインデックスが存在しない場合, 戻り値は不定.
     */
    public PlainTexParts getActionItemTexParts(int index) {
        // No range check: an index outside 0 to length−1 throws ArrayIndexOutOfBoundsException,
        // and the array exists only after load.
        return actionItemParts[index];
    }


    /**
     * Same order and length as actionItemFileNames; created only by load.
     */
    private PlainTexParts[] actionItemParts;
    /**
     * Eagerly decodes every part, the stage pieces and the action items. eventId picks the bench
     * and must be 0–31, the size of benchPartsNames, or the lookup throws. A name that is null or
     * fails to load leaves a null slot.
     */
    public void load(final Context context, int eventId) {

        // 必要な数だけ配列のメモリを取る
        partsTable = new PlainTexParts[partsNames.length][];

        // Each row is sized from its name row, so partsTable[type][i] always corresponds to
        // partsNames[type][i]; the null back-hair name 11 stays a null slot.
        for (int i = 0; i < partsNames.length; i++) {
            int partsSize = partsNames[i].length;
            partsTable[i] = new PlainTexParts[partsSize];

            for (int j = 0; j < partsSize; j++) {
                String filename = partsNames[i][j];
                PlainTexParts parts = loadTexParts(context, filename);
                partsTable[i][j] = parts;
            }
        }

        // ベンチ等のステージ演出系の読み込み
        {
            // Sized from stagePartsNames (3 slots), but slot 0 is filled from the bench table
            // because the name at stagePartsNames[0] is null.
            stageParts = new PlainTexParts[stagePartsNames.length];

            // イベントIDから該当するベンチの画像を選択
            String benchFileName = benchPartsNames[eventId];
            // For example, event 6 loads "bench/bench_blue.png" into slot 0.
            stageParts[0] = loadTexParts(context, benchFileName);

            // ベンチ（バー）以外のステージパーツの読み込み
            for (int i = 1; i < stagePartsNames.length; ++i) {
                // Starts at 1 so the null bench entry in stagePartsNames is skipped.
                stageParts[i] = loadTexParts(context, stagePartsNames[i]);
            }
        }

        // アクションアイテムの読み込み
        {
            actionItemParts = new PlainTexParts[actionItemFileNames.length];
            for (int i = 0; i < actionItemFileNames.length; ++i) {
                // Builds paths such as "action_item/Confetti_01.png"; loadTexParts then opens
                // "parts_60/action_item/Confetti_01.png".
                actionItemParts[i] = loadTexParts(context, ACTION_ITEM_DIR + actionItemFileNames[i]);
            }
        }
    }

    /**
     * 読み込んだテクスチャを解放します.
     */
    public void unload() {
        // 本体パーツの開放
        for (int i = 0; i < partsNames.length; i++) {
            // Needs partsTable from load or loadForStaticRendering. Slots can be null for null
            // names, failed loads, or parts never requested in static-rendering mode, hence the
            // check.
            for (int j = 0; j < partsTable[i].length; j++) {
                if (partsTable[i][j] != null) {
                    partsTable[i][j].unload();
                }
            }
        }

        // ステージパーツの開放
        for (int i = 0; i < stageParts.length; ++i) {
            // stageParts and actionItemParts are created only by load, one slot per name.
            stageParts[i].unload();
        }

        // アクションアイテムの開放
        for (int i = 0; i < actionItemParts.length; ++i) {
            actionItemParts[i].unload();
        }

        // コメンタリ・バルーンの開放
        for (PlainTexParts parts : commentaryTexParts.values()) {
            // The maps can hold null values because a failed load is cached as null.
            if (parts != null) {
                parts.unload();
            }
        }
        // Clearing the map means that after unload a later commentary request reloads from assets
        // instead of returning a released texture.
        commentaryTexParts.clear();
        for (PlainTexParts parts : commentaryBalloonTexParts.values()) {
            if (parts != null) {
                parts.unload();
            }
        }
        commentaryBalloonTexParts.clear();
    }

    /**
     * When true, getTexParts goes through the on-demand path and ignores imageChange. Only
     * loadForStaticRendering sets it, and load does not clear it.
     */
    private boolean forStaticRendering = false;
    /**
     * Allocates empty rows shaped like partsNames and leaves texture loading to
     * getTexPartsForStaticRendering, which loads through the constructor's Context field.
     */
    public void loadForStaticRendering(final Context context) {
        forStaticRendering = true;
        // 必要な数だけ配列のメモリを取る（テクスチャは使用時に読み込む）
        partsTable = new PlainTexParts[partsNames.length][];
        for (int i = 0; i < partsNames.length; i++) {
            int partsSize = partsNames[i].length;
            partsTable[i] = new PlainTexParts[partsSize];
        }
    }

    /**
     * 指定したアセットファイルからテクスチャーを構築して
     * その参照を返します.
     * @param filename TEX_DATA_PATH からの相対パス
     * @return テキスチャーへの参照. 失敗した場合はnullを返します.
     */
    private PlainTexParts loadTexParts(final Context context, final String filename) {
        PlainTexParts ret = null;

        // A null or empty name returns null without opening any asset. This is how the null
        // back-hair and bench placeholders become empty slots.
        if (filename == null || "".equals(filename)) {
            return null;
        }

        // try-with-resources closes the asset stream after decoding, even if the decode fails. A
        // missing file raises IOException, which is swallowed, so the result stays null.
        try (InputStream is = context.getResources().getAssets().open(TEX_DATA_PATH + filename)) {
            // BitmapFactory.decodeStream returns null when the data cannot be decoded, and that
            // null bitmap is passed on to PlainTexParts as is.
            Bitmap b = BitmapFactory.decodeStream(is);
            ret = new PlainTexParts(filename, b);
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Indices here are 0-based. A type or index past the end returns null, and a decoded texture
     * is cached in partsTable. A null result is not remembered, so a failed part is retried on
     * every call.
     */
    public PlainTexParts getTexPartsForStaticRendering(int type, int index) {

        PlainTexParts ret;
        // Only the upper bounds are checked; getTexParts has already raised a negative index to 0
        // before calling here.
        if (type >= partsTable.length || index >= partsTable[type].length) {
            ret = null;
        } else if (partsTable[type][index] != null) {
            ret = partsTable[type][index];
        } else {
            final String path = partsNames[type][index];
            ret = loadTexParts(context, path);
            partsTable[type][index] = ret;
        }
        return ret;
    }

    /**
     * @param type パーツのタイプ (TYPE_XXXX)
     * @param index 1始まりのパーツインデックス
     * @param imageChange 画像の切り替わり数種類（現状は0か1）
     * @return 対応するテクスチャ. 無い場合はnull
     */
    public PlainTexParts getTexParts(int type, int index, int imageChange) {
        PlainTexParts ret = null;

        // Callers pass 1-based indices. For example, index 1 becomes slot 0.
        index -= 1; // インデックスは1始まり
        // An index of 0 means "no item" for TYPE_ITEM, which returns null. For every other type it
        // means the first texture.
        if (index < 0) {
            // アイテムはインデックス0で「なし」
            if (type == TYPE_ITEM) {
                return null;
            }
            index = 0;
        }

        if (forStaticRendering) {
            // The static-rendering path ignores imageChange, so it always returns the base
            // texture.
            ret = getTexPartsForStaticRendering(type, index);
        } else {
            // インデックスを計算
            if (imageChange != 0){
                // Shifts into the expression block of the head row. For example,
                // getTexParts(TYPE_HEAD, 14, 1) gives 13 + 26 = 39, girl_head_smile_01.
                index += (imageChange * IMAGE_CHANGE_STRIDE);
            }

            // A type of 11 or more returns null. A negative type is not checked.
            if (type < partsTable.length) {
                if (index < partsTable[type].length) {
                    ret = partsTable[type][index];
                }
                else {
                    // 0番目だったら持っているはず
                    ret = partsTable[type][0];
                }
            }
        }

        return ret;
    }

    public PlainTexParts getStageTexParts(int index) {
        // index is one of the STAGE_PARTS_* values. This requires load and throws outside 0–2.
        return stageParts[index];
    }

    /**
     * Cache keyed by commentary file index (0–36). It is filled on demand by getCommentaryTexParts
     * and cleared by unload.
     */
    private Map<Integer, PlainTexParts> commentaryTexParts = new HashMap<Integer, PlainTexParts>();

    /**
     * 指定したコメントデータが DAICHAN のコメンタリかどうかを検査します.
     * @return DAICHAN のコメンタリの場合はtrue.
     */
    public boolean isNormalBenchCommentary(final GetTweetsRespData.CommentaryData data) {
        final int eventId = data.eventid;
        final int commentaryType = data.type;
        final int index = getCommentaryIndex(eventId, commentaryType);
        // INDEX_COM_DAICHAN (2) comes only from type 3 through the 1–3 branch of
        // getCommentaryIndex, because no event row contains it. So this returns true only when the
        // data's type is 3, for any event.
        return index == INDEX_COM_DAICHAN;
    }

    /*　コメンタリの画像ファイル・インデックス値を取得します.
     */
    private int getCommentaryIndex(final int eventId, final int commentaryType) {
        int commentaryIndex = 0;

        // Type 0 and type 1 both give index 0, the small board.
        if (commentaryType == 0) {
            return 0;
        }

        if (commentaryType <= 3) {
            // Types 1–3 map to indices 0–2 for every event: small board, large board and
            // INDEX_COM_DAICHAN.
            commentaryIndex = commentaryType - 1;
        } else {
            // Types from 4 upward select within the event's own row. For example, event 2 with
            // type 5 reads row[1], INDEX_COM_6_2 = 15, and event 23 with type 6 reads
            // INDEX_COM_1_3 = 6.
            final int eventSpecificIndex = commentaryType - 4;
            if (eventId < commentaryIdTableForEvents.length) {
                final int[] eventContentIds = commentaryIdTableForEvents[eventId];
                // An event with a null row (for example, event 0) or a type past the end of its
                // row falls back to index 0 instead of failing.
                if (eventContentIds == null || eventSpecificIndex >= eventContentIds.length) {
                    // 存在しないコメントインデックス
                    return 0;
                } else {
                    commentaryIndex = eventContentIds[eventSpecificIndex];
                }
            } else {
                // 不正なイベントID
                return 0;
            }
        }

        return commentaryIndex;
    }

    /**
     * コメントテクスチャを取得します.
     * @param data コメントデータ
     * @return 有効なコメンタリテクスチャ・データを返します.
     */
    public PlainTexParts getCommentaryTexParts(final GetTweetsRespData.CommentaryData data) {

        final int eventId = data.eventid;
        final int commentaryType = data.type;
        final int index = getCommentaryIndex(eventId, commentaryType);
        // getCommentaryIndex returns a negative index only for a negative type; that case gets no
        // texture.
        if (index < 0) {
            return null;
        } else {
            // A missing key and a cached null both read as null, so a failed image is retried on
            // every request.
            PlainTexParts ret = commentaryTexParts.get(index);
            if (ret == null) {
                // Builds paths such as "commentary/board.png" under parts_60/. The fallback index
                // 0 means unknown event content shows the small board.
                if (index < commentaryFilleNames.length) {
                    final String path = commentaryFileDir + commentaryFilleNames[index];
                    ret = loadTexParts(context, path);
                    commentaryTexParts.put(index, ret);
                }
            }
            return ret;
        }
    }

    /**
     * 指定したコメントデータのバルーン位置・インデックス値を取得します.
     * @param data コメントデータ
     * @return 対応するバルーン位置が無い場合はCOM_BALLOON_NONE, それ以外の場合は
     * コメントのバルーン・インデックス値(COM_BALLOON_XXXX)を取得します.
     */
    public int getCommentaryBalloonPosType(final GetTweetsRespData.CommentaryData data) {
        final int eventId = data.eventid;
        final int commentaryType = data.type;
        final int index = getCommentaryIndex(eventId, commentaryType);
        // Looks up the position type for the resolved index. For example, event 20 with type 4
        // resolves to INDEX_COM_3_1 = 11, which gives COM_BALLOON_LEFT. The fallback index 0 gives
        // COM_BALLOON_INSIDE_SMALL.
        if (index < commentaryBallonPosTypes.length) {
            return commentaryBallonPosTypes[index];
        } else {
            return COM_BALLOON_NONE;
        }
    }

    /**
     * Cache keyed by balloon position type, 0–2. It is filled on demand and cleared by unload.
     */
    private  Map<Integer, PlainTexParts> commentaryBalloonTexParts = new HashMap<Integer, PlainTexParts>();

    /**
     * バルーンテクスチャを取得します.
     * @param posType バルーン位置タイプ
     * @return 有効なバルーンテクスチャ・データを返します. 範囲外の場合はnull
     */
    public PlainTexParts getCommentaryBalloonTexParts(int posType) {
        // Only RIGHT (0), LEFT (1) and UP (2) have balloon images. NONE and the two INSIDE types
        // return null here.
        if (posType < 0 || posType >= commentaryBalloonFilleNames.length) {
            return null;
        } else {
            // As with commentary, a cached null is treated as not loaded, so a failed balloon load
            // is attempted again on the next call.
            PlainTexParts ret = commentaryBalloonTexParts.get(posType);
            if (ret == null) {
                final String path = commentaryFileDir + commentaryBalloonFilleNames[posType];
                ret = loadTexParts(context, path);
                commentaryBalloonTexParts.put(posType, ret);
            }
            return ret;
        }
    }
}
