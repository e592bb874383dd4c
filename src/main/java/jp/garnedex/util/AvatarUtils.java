/*
 * Builds AvatarData part numbers, either by overlaying badge-derived parts onto an avatar made
 * from a base avatar or by rolling random parts. Each random overload fills in a coin-flip gender
 * or a 100 percent accessory rate, then delegates to createRandomAvatar(boolean, int), which draws
 * from the shared static Random.
 */
package jp.garnedex.util;

import java.util.List;
import java.util.Random;

import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.mypage.BadgeManager;

public class AvatarUtils {
	private static Random random = new Random();
	
	public static AvatarData createAtarWithBadges(AvatarData baseAvatar, List<Integer> badgeIds) {
		AvatarData avatar = new AvatarData(baseAvatar);
		
		// Badges apply in list order, so a later badge of the same parts type overwrites an
		// earlier one; parts types not listed in the switch are ignored.
		for (int badge : badgeIds) {
			int partsType = BadgeManager.getBadgePartsType(badge);
			int partsId = BadgeManager.getBadgePartsId(badge);
			switch (partsType) {
			case BadgeManager.PARTS_TYPE_BODY_AND_ARM:
				// 体
				avatar.body = partsId;
				// A body badge also forces the arm to the badge attachment arm id, replacing
				// whatever arm the base had.
				avatar.arm = BadgeManager.BADGE_PARTS_ATTACH_ARM_ID;
				break;
				
			case BadgeManager.PARTS_TYPE_LEG:
				// 脚
				avatar.leg = partsId;
				break;
				
			case BadgeManager.PARTS_TYPE_SHOE:
				// 靴
				avatar.shoe = partsId;
				break;
				
			case BadgeManager.PARTS_TYPE_ACCESSORY:
				// アクセサリ
				avatar.accessory = partsId;
				break;
			}
		}
		
		return avatar;
	}
	
	/**
	 * ランダムアバター作成
	 */
	public static AvatarData createRandomAvatar() {
		// nextInt() can be negative, where % 2 gives 0 or -1, so the test is true only for even
		// values, about half the time.
		return createRandomAvatar(random.nextInt() % 2 == 0);
	}
	
	public static AvatarData createRandomAvatar(int accessPutRate) {
		return createRandomAvatar(random.nextInt() % 2 == 0, accessPutRate);
	}

	/**
	 * ランダムアバター作成
	 * @param gentleman true:男 false:女
	 */
	public static AvatarData createRandomAvatar(boolean gentleman) {
		return createRandomAvatar(gentleman, 100);
	}
	
	/**
	 * ランダムアバター作成
	 * @param gentleman true:男 false:女
	 * @param accessPutRate アクセサリーをつける確率（％）
	 */
	public static AvatarData createRandomAvatar(boolean gentleman, int accessPutRate) {
		AvatarData avatar = new AvatarData();
		
		// 顔
		avatar.face = random.nextInt(13) + 1;
		// 脚
		avatar.leg = random.nextInt(4) + 1;
		if (!gentleman) {
			// 女なら女性用の顔と脚のパーツ番号にずらす
			avatar.face += 13;
			avatar.leg += 4;
		}
		// 体
		avatar.body = random.nextInt(12) + 1;
		// 靴
		avatar.shoe = random.nextInt(12) + 1;
		// 腕
		avatar.arm = random.nextInt(4) + 1;
		
		// アクセサリ
		if (accessPutRate == 100) {
			avatar.accessory = random.nextInt(12) + 1;			
		} else {
			// rate runs 0 to 99, so accessPutRate 30 gives an accessory on 30 of 100 draws, and 0
			// never gives one.
			int rate = random.nextInt(100);
			if (rate < accessPutRate) {
				avatar.accessory = random.nextInt(12) + 1;
			} else {
				avatar.accessory = 0;
			}
		}
	
		return avatar;
	}
}
