/*
 * Six integer avatar part codes, serializable with a fixed ID, plus a copy constructor.
 */
package jp.garnedex.api2.data.response;

import java.io.Serializable;

public class AvatarData implements Serializable {

    private static final long serialVersionUID = -825023626708436155L;
    // 表情
    public int face;
    // 体
    public int body;
    // 腕
    public int arm;
    // 足
    public int leg;
    // 靴
    public int shoe;
    // 装飾品
    public int accessory;

    // コンストラクタ
    public AvatarData() {

    }

    // コピーコンストラクタ
    public AvatarData(AvatarData data) {
        // Copies all six fields one by one, so the source must not be null and later changes to it
        // do not reach this copy.
        this.face = data.face;
        this.body = data.body;
        this.arm = data.arm;
        this.leg = data.leg;
        this.shoe = data.shoe;
        this.accessory = data.accessory;
    }
}
