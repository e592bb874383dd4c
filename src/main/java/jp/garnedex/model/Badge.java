/*
 * Represents one of sixteen badges, identified by a numeric id from 1 to 16. Ids 1 to 8 are item
 * badges earned through specific activities, and ids 9 to 16 are cheering-action badges earned at
 * rising point thresholds. The id is fixed at construction and indexes the parallel name and
 * drawable tables. It also selects the branch used by the condition, win and next-badge texts, and
 * it alone defines equality and hashing so that badges can live in hash sets. For item badges, the
 * next-badge hint takes the ids a user already owns, builds a Badge for each, and picks a random
 * hint among the items still missing.
 */
package jp.garnedex.model;

import android.util.SparseArray;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jp.garnedex.R;

public class Badge implements Serializable
{
    private static final long serialVersionUID = -7836961122171323978L;

    /** アイテムバッジのID。 */
    public static final int HACHIMAKI = 1;
    public static final int GEKKEIKAN = 2;
    public static final int GLASSES = 3;
    public static final int PAINT = 4;
    public static final int JACKET = 5;
    public static final int PANTS = 6;
    public static final int AFRO_HAIR = 7;
    public static final int SHOES = 8;

    /**
     * Indexed by id minus one, so entry order must match the id constants and DRAWABLES; entries 9
     * to 16 are the action badges in threshold order.
     */
    private static final String[] NAMES = {
        "ハチマキ",
        "月桂冠",
        "闘魂メガネ",
        "国旗ペイント",
        "オフィシャルウェア(上)",
        "オフィシャルウェア(下)",
        "アフロ",
        "オフィシャルウェア(シューズ)",
        "闘魂",
        "メガホン",
        "ポンポン",
        "風船",
        "バク転",
        "フレーフレー",
        "紙吹雪",
        "337拍子"
    };

    /**
     * Parallel to NAMES: the drawable for id n sits at index n - 1, so both arrays need exactly
     * sixteen entries.
     */
    private static final int[] DRAWABLES = {
        R.drawable.badge_item_01,
        R.drawable.badge_item_02,
        R.drawable.badge_item_03,
        R.drawable.badge_item_04,
        R.drawable.badge_item_05,
        R.drawable.badge_item_06,
        R.drawable.badge_item_07,
        R.drawable.badge_item_08,
        R.drawable.badge_item_09,
        R.drawable.badge_item_10,
        R.drawable.badge_item_11,
        R.drawable.badge_item_12,
        R.drawable.badge_item_13,
        R.drawable.badge_item_14,
        R.drawable.badge_item_15,
        R.drawable.badge_item_16
    };

    private int id;

    /**
     * Rejecting ids outside 1..16 keeps every later id - 1 index inside the sixteen-entry tables.
     */
    public Badge(int badgeId) {
        if (badgeId < 1 || 16 < badgeId) {
            throw new IllegalArgumentException("Invalid badgeId: " + badgeId);
        }

        this.id = badgeId;
    }

    /** アイテムバッジかどうか。 */
    public boolean isItem() {
        // Valid ids 1 to 8 are items, and 9 to 16 are actions.
        return this.id <= 8;
    }

    /** 応援アクションバッジかどうか。 */
    public boolean isAction() {
        return !this.isItem();
    }

    /** バッジ名称を取得する。 */
    public String getName() {
        return NAMES[this.id - 1];
    }

    /** バッジ名称を取得する。 */
    public static String getName(int badgeId) {
        // Unlike the instance method, this does no range check, so an id outside 1..16 fails with
        // ArrayIndexOutOfBoundsException.
        return NAMES[badgeId - 1];
    }

    /** バッジ画像のリソースIDを取得する。 */
    public int getDrawableResourceId() {
        return DRAWABLES[this.id - 1];
    }

    /** バッジ画像のリソースIDを取得する。 */
    public static int getDrawableResourceId(int badgeId) {
        return DRAWABLES[badgeId - 1];
    }

    /** バッジ達成条件の文言を取得する。 */
    public String getWinConditionText()
    {
        String message;

        if (this.isAction()) {
            // Action badges show their point threshold; for example, id 11 yields 60.
            message = String.format("このアクションは応援ポイントが\n%dポイントになるともらえるよ。", this.getWinCoditionPoint());
        }
        else {
            StringBuilder sb = new StringBuilder("このアイテムは");
            // Only reached for ids 1 to 8, so exactly one case appends its sentence.
            switch (this.id) {
            case HACHIMAKI: sb.append("応援ツイートをするともらえるよ。"); break;
            case GEKKEIKAN: sb.append("応援アクションをするともらえるよ。"); break;
            case GLASSES: sb.append("5つの競技で応援ツイートをするともらえるよ。"); break;
            case PAINT: sb.append("5つの競技で応援アクションをするともらえるよ。"); break;
            case 5: sb.append("友達をたくさん誘うともらえるよ。"); break;
            case 6: sb.append("アラームを5回セットするともらえるよ。"); break;
            case 7: sb.append("ソーシャル応援に2回参加するともらえるよ。"); break;
            case 8: sb.append("選手名鑑で選手をたくさん見るともらえるよ。"); break;
            }

            message = sb.toString();
        }

        return message;
    }

    /** アクションバッジの獲得に必要な応援ポイントを取得する。 */
    private int getWinCoditionPoint() {
        return this.getWinCoditionPoint(this.id);
    }

    /**
     * Maps action ids to cumulative point thresholds, rising from 10 for id 9 to 500 for id 16;
     * any item id throws IllegalStateException.
     */
    private int getWinCoditionPoint(int badgeId)
    {
        int power = 0;

        switch (badgeId) {
        case 9: power = 10; break;
        case 10: power = 30; break;
        case 11: power = 60; break;
        case 12: power = 100; break;
        case 13: power = 150; break;
        case 14: power = 200; break;
        case 15: power = 300; break;
        case 16: power = 500; break;
        default: throw new IllegalStateException("アクションバッジでのみこのメソッドは利用できます。");
        }

        return power;
    }

    /** バッジ達成時のメッセージを生成する。 */
    public String getWinMessage()
    {
        String message;

        if (this.id == HACHIMAKI) {
            message = "応援ツイートをしたので、ハチマキをゲット！";
        }
        else if (this.id == GEKKEIKAN) {
            message = "応援アクションをしたので、月桂冠をゲット！";
        }
        else if (this.id == GLASSES) {
            message = "応援ツイートを5競技で達成したので、五輪メガネをゲット！";
        }
        else if (this.id == PAINT) {
            message = "応援アクションを5競技で達成したので、国旗ペイントをゲット！";
        }
        else if (this.id == 5) {
            message = "友達を3人誘ったのでオフィシャルウェア(上)をゲット！";
        }
        else if (this.id == 6) {
            message = "アラームを5つ以上設定してくれたあなたにはオフィシャルウェア(下)をプレゼント！";
        }
        else if (this.id == 7) {
            message = "2回以上ソーシャル応援に参加したので、アフロをゲット！";
        }
        else if (this.id == 8) {
            message = "選手名鑑を使いこなしてくれたあなたにはオフィシャルウェア(シューズ)をプレゼント！";
        }
        else if (this.id >= 9) {
            message = String.format("応援ポイントが%dポイントになったので、%sアクションをゲット！",
                                    this.getWinCoditionPoint(), this.getName());
        }
        else {
            throw new IllegalStateException();
        }

        return message;
    }

    /** 次に達成すると良いバッジを提案する。 */
    public String getNextBadgeConditionMessage(int[] badgeIds)
    {
        String message;

        if (this.isAction()) {
            // Id 16 is the last threshold, so there is no id + 1 to look up.
            if (this.id == 16) {
                message = "おめでとう！最高ランクのポイントだよ！";
            }
            else {
                // Shows the threshold of the next id; for example, a holder of id 9 (10 points) is
                // told 30.
                message = String.format("%dポイントになれば、次のアイテムをゲットできるよ！", this.getWinCoditionPoint(this.id + 1));
            }
        }
        else {
            // アイテムバッジの場合は、ランダムメッセージを返す。
            message = this.getItemWinConditionMessageAtRandom(badgeIds);
        }

        return message;
    }

    /**
     * Returns an empty string when nothing is left to suggest, either because all eight items are
     * owned or because every hinted item is owned. Each entry in badgeIds is wrapped in a Badge,
     * so an id outside 1..16 throws IllegalArgumentException, while duplicate ids collapse in the
     * set.
     */
    private String getItemWinConditionMessageAtRandom(int[] badgeIds)
    {
        // 8つのアイテムを全て取得済みなら何も表示しない。
        Set<Badge> itemBadges = new HashSet<Badge>(8);
        for (int badgeId: badgeIds) {
            Badge b = new Badge(badgeId);
            if (b.isItem()) {
                itemBadges.add(b);
            }
        }
        if (itemBadges.size() == 8) {
            return "";
        }

        // 未取得のアイテムバッジからランダムで取得方法を説明するメッセージを表示する。
        SparseArray<String> messages = new SparseArray<String>();
        messages.put(HACHIMAKI, "各競技の応援画面で、応援ツイートをするとさらにアイテムが手に入るよ！");
        messages.put(GEKKEIKAN, "各競技の応援画面で、応援アクションをするとさらにアイテムが手に入るよ！");
        messages.put(PAINT, "5種の競技の応援画面で、応援アクションをするとさらにアイテムが手に入るよ！");
        messages.put(5, "友達を誘うともっとたのしくなるよ！3人以上アプリに誘うとアイテムが手に入るよ！メニューの中の「友達を誘う」ボタンから友達を誘ってみよう");
        messages.put(6, "メニューの「スケジュール」などからアラームを使ってみよう！5つ以上アラームをセットするとアイテムが手に入るよ！");
        messages.put(7, "試合観戦中に時々あらわれる「ソーシャル応援」に参加しよう！2回参加するとアイテムが手に入るよ！");
        messages.put(8, "選手名鑑でさまざまな選手をチェックしてみよう！5人以上チェックするとアイテムが手に入るよ！");
        for (Badge b: itemBadges) {
            messages.remove(b.getId());
        }
        // When both the single-action and five-sport-action items are missing, only the
        // single-action hint is kept.
        if (messages.indexOfKey(PAINT) > -1 && messages.indexOfKey(GEKKEIKAN) > -1) {
            messages.remove(PAINT);
        }

        int size = messages.size();
        if (size < 1) {
            return "";
        }
        else {
            // Math.random is below 1, so the index ranges over 0..size-1; with three hints left,
            // 0.7 gives index 2.
            int index = (int)(Math.floor(Math.random() * size));
            return messages.valueAt(index);
        }
    }

    /** このバッジを付けた状態で一緒に着用できるバッジかどうかを判定する。 */
    public boolean wearTogether(Badge b) {
        // True unless both badges are among ids 1 to 4 and 7; for example, 1 with 7 gives false
        // and 1 with 5 gives true.
        return (this.id > 4 && this.id != 7) || (b.id > 4 && b.id != 7);
    }

    @Override
    public int hashCode() {
        // Equality and hashing use only the id, so a Set holds at most one badge per id.
        return this.id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Badge)) {
            return false;
        }
        else {
            return ((Badge)o).id == this.id;
        }
    }

    public int getId() {
        return this.id;
    }

    /** このバッジを取得した際にアナウンスツイートを行うかどうか。 */
    public boolean postAnnounceTweetOnGot() {
        // True for action ids 13 to 16, which are the thresholds of 150 points and above.
        return this.id >= 13;
    }
}
