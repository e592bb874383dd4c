/*
 * Builds the my-page screen: a header with the user's support points, the screen name, an avatar
 * drawn with the attached item badges, and two rows of eight badge buttons. Button position i
 * stands for item badge i+1 (badges 1 to 8) or action badge i+9 (badges 9 to 16). buildView fills
 * everything in once the logged-in user's location is set, retrying every 250 ms until then.
 * Clicking an earned item badge attaches or detaches it, saves the attached list through
 * BaseActivity and redraws the avatar; clicking an unearned badge opens
 * UngainedBadgeDialogFragment.
 */
package jp.garnedex.mypage.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.model.Badge;
import jp.garnedex.model.User;
import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.util.AvatarUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.AvatarView;

public class MypageFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();

    private static final String UNGAINED_BADGE_DIALOG_TAG = "ungainedBadgeDialog";

    /**
     * Index i holds the button for item badge i+1; getItemImageButton and ItemBadgeOnClickListener
     * both depend on this order.
     */
    private static final int[] itemBadgeButtonResourceIds = new int[] {
         R.id.btn_badge_1,
         R.id.btn_badge_2,
         R.id.btn_badge_3,
         R.id.btn_badge_4,
         R.id.btn_badge_5,
         R.id.btn_badge_6,
         R.id.btn_badge_7,
         R.id.btn_badge_8
    };
    /**
     * Index i holds the button for action badge i+9.
     */
    private static final int[] actionBadgeButtonResourceIds = new int[] {
        R.id.btn_badge_9,
        R.id.btn_badge_10,
        R.id.btn_badge_11,
        R.id.btn_badge_12,
        R.id.btn_badge_13,
        R.id.btn_badge_14,
        R.id.btn_badge_15,
        R.id.btn_badge_16
    };
    
    /**
     * Plain backgrounds, indexed by badgeId - 1; must stay aligned with itemBadgeButtonResourceIds
     * and with the attached variants.
     */
    private static final int[] itemBadgeButtonBgResourceIds = new int[] {
        R.drawable.def_badge_baloon_1,
        R.drawable.def_badge_baloon_5,
        R.drawable.def_badge_baloon_2,
        R.drawable.def_badge_baloon_6,
        R.drawable.def_badge_baloon_3,
        R.drawable.def_badge_baloon_7,
        R.drawable.def_badge_baloon_4,
        R.drawable.def_badge_baloon_8
    };
    /**
     * Backgrounds for attached badges, using the same badgeId - 1 indexing as the plain array.
     */
    private static final int[] attachedItemBadgeButtonBgResourceIds = new int[] {
        R.drawable.def_badge_baloon_active_1,
        R.drawable.def_badge_baloon_active_5,
        R.drawable.def_badge_baloon_active_2,
        R.drawable.def_badge_baloon_active_6,
        R.drawable.def_badge_baloon_active_3,
        R.drawable.def_badge_baloon_active_7,
        R.drawable.def_badge_baloon_active_4,
        R.drawable.def_badge_baloon_active_8
    };

    private ItemBadgeOnClickListener itemBadgeOnClickListener;
    private ActionBadgeOnClickListener actionBadgeOnClickListener;
    private User user;
    private AvatarView avatarView;
    
    public static MypageFragment newInstance() {
        MypageFragment f = new MypageFragment();
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "__________onSaveInstanceState()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "__________onResume()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Logger.d(TAG, "__________onCreateView(): " + state);
        
        View view = inflater.inflate(R.layout.mypage_mypage, container, false);
        
        this.avatarView = (AvatarView) view.findViewById(R.id.view_mypage_avatar);
        // Kept invisible until buildView finds the user data ready.
        this.avatarView.setVisibility(View.INVISIBLE);
        
        buildView(view);
        
        return view;
    }
    
    
    private void buildView(final View view) {
    	// With no activity nothing is built and no retry is scheduled.
    	BaseActivity activity = (BaseActivity)getActivity();
    	if (activity != null) {
    		user = activity.getLoggedInUser();
    		// A null location is taken to mean the user data is not ready yet, which leads to the
    		// delayed retry.
    		if (user.location != null) {
    			((TextView)view.findViewById(R.id.txt_header_title)).setText("応援ポイント "+user.getPoint()+"ポイント");

				((TextView)view.findViewById(R.id.txt_mypage_name)).setText(user.screenName);

	            avatarView.setVisibility(View.VISIBLE);
				avatarView.setScale(2);

                // Stays null when the user has no avatar, so no item button then gets the attached
                // background.
                List<Integer> attachedItemBadgeIds=null;
                if (user.avatar!=null) {
                	attachedItemBadgeIds = ((BaseActivity)getActivity()).getAttachedItemBadgeIds();
                	AvatarData avatar = AvatarUtils.createAtarWithBadges(this.user.avatar, attachedItemBadgeIds);
                    avatarView.setAvatar(avatar);
                }
    
                itemBadgeOnClickListener = (new ItemBadgeOnClickListener());
                for (int i=0; i<itemBadgeButtonResourceIds.length; i++) {
                    int badgeId = i+1;
                    
                    ImageButton b = getItemImageButton(view, badgeId);
                    // Unearned item buttons keep the layout's image but still get the listener,
                    // which shows the ungained-badge dialog for them.
                    if (user.hasBadge(badgeId)) {
                        b.setImageResource(Badge.getDrawableResourceId(badgeId));
                        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The attached background is used only for a badge that is both earned and
                        // attached.
                        if (attachedItemBadgeIds!=null && attachedItemBadgeIds.contains(badgeId)) {
                        	b.setBackgroundResource(attachedItemBadgeButtonBgResourceIds[i]);
                        }
                    }
                    b.setOnClickListener(itemBadgeOnClickListener);
                }
                actionBadgeOnClickListener = (new ActionBadgeOnClickListener());
                for (int i=0; i<actionBadgeButtonResourceIds.length; i++) {
                    int badgeId = i+9;
                    int resourceId = actionBadgeButtonResourceIds[i];
                    
                    ImageButton b = (ImageButton)view.findViewById(resourceId);
                    if (user.hasBadge(badgeId)) {
                        b.setImageResource(Badge.getDrawableResourceId(badgeId));
                        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Earned action badges are disabled and get no listener; only unearned
                        // ones open the dialog.
                        b.setEnabled(false);
                    } else {
                        b.setOnClickListener(actionBadgeOnClickListener);
                    }
                }
            } else {
            	// ユーザー情報が揃うまで少し待ってから再試行する
            	new Handler().postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					buildView(view);
    				}
            	}, 250);
    		}
    	}
    }
    
    private ImageButton getItemImageButton(View view, int badgeId) {
        // Valid only for badge IDs 1 to 8; for example, badge 3 maps to index 2, which is
        // btn_badge_3.
        int resourceId = itemBadgeButtonResourceIds[badgeId-1];
        ImageButton b = (ImageButton)view.findViewById(resourceId);
        return b;
    }
    private ImageButton getItemImageButton(int badgeId) {
        // Uses getView, so it works only after onCreateView has returned the view.
        return getItemImageButton(getView(), badgeId);
    }

    private class ItemBadgeOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int resourceId = v.getId();

            // A linear search turns the clicked view ID back into an array position; for example,
            // btn_badge_4 stops at index 3, which is badge 4.
            int index = 0;
            for (int id : itemBadgeButtonResourceIds) {
                if (resourceId == id) {
                    break;
                }
                index++;
            }
            int badgeId = index+1;
            
            // Earned badges toggle attachment; unearned ones only explain how to earn them.
            if (user.hasBadge(badgeId)) {
                itemBadgeSelected(badgeId);
            } else {
                showUngainedBadgeDialog(badgeId);
            }
        }
    }
    
    private class ActionBadgeOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int resourceId = v.getId();

            int index = 0;
            for (int id : actionBadgeButtonResourceIds) {
                if (resourceId == id) {
                    break;
                }
                index++;
            }
            // For example, btn_badge_10 stops at index 1, so badge 10 is shown in the dialog.
            int badgeId = index+9;
            showUngainedBadgeDialog(badgeId);
        }
    }

    private void itemBadgeSelected(int badgeId) {
    	BaseActivity activity = (BaseActivity)getActivity();
        List<Integer> attachedItemBadgeIds = activity.getAttachedItemBadgeIds();
        
        ImageButton b = getItemImageButton(badgeId);
        if (attachedItemBadgeIds.contains(badgeId)) {
            // Boxing to Integer makes this remove by value; remove(int) would remove by list
            // position instead.
            attachedItemBadgeIds.remove(Integer.valueOf(badgeId));
            b.setBackgroundResource(itemBadgeButtonBgResourceIds[badgeId-1]);
        } else {
            int partsType = BadgeManager.getBadgePartsType(badgeId);
            // パーツタイプ3のバッジは同時に一つしか付けられない
            if (partsType == BadgeManager.PARTS_TYPE_ACCESSORY) {
                Iterator<Integer> it = attachedItemBadgeIds.iterator();
                while (it.hasNext()) {
                    int bid = it.next();
                    int type = BadgeManager.getBadgePartsType(bid);
                    if (type == BadgeManager.PARTS_TYPE_ACCESSORY) {
                        it.remove();
                        getItemImageButton(bid).setBackgroundResource(itemBadgeButtonBgResourceIds[bid-1]);
                    }
                }
            }
            attachedItemBadgeIds.add(badgeId);
            b.setBackgroundResource(attachedItemBadgeButtonBgResourceIds[badgeId-1]);
        }
        
        // The attached list is saved on every toggle, so buildView's next read through
        // getAttachedItemBadgeIds matches what is shown.
        activity.saveAttachedItemBadgeIds(attachedItemBadgeIds);

        // The avatar is rebuilt from the base avatar plus the updated badge list, but only when
        // the user has an avatar.
        if (user.avatar!=null) {
        	AvatarData avatar = AvatarUtils.createAtarWithBadges(this.user.avatar, attachedItemBadgeIds);
            avatarView.setAvatar(avatar);
        }
    }
    
    private void showUngainedBadgeDialog(int badgeId) {
        UngainedBadgeDialogFragment f = UngainedBadgeDialogFragment.newInstance(badgeId);
        // A fixed tag identifies the dialog within the fragment manager.
        f.show(getFragmentManager(), UNGAINED_BADGE_DIALOG_TAG);
    }
}
