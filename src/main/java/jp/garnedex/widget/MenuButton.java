/*
 * One cell of a grid of menu buttons: a FrameLayout inflated with a main icon and a small
 * selection badge. setPos chooses the cell's background piece from the cell's row and column. The
 * piece comes from a normal, highlighted or square table. setAsEvent and setAsMenu set the icon
 * and record the id that getMenuButtonId returns, and setEditType shows or hides the add/remove
 * badge.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import jp.garnedex.R;
import jp.garnedex.util.CommonUtil;

@RemoteViews.RemoteView
public class MenuButton extends FrameLayout {
	private ImageView icon;
	private ImageView selectIcon;
	
	/**
	 * The last id passed to setAsEvent or setAsMenu, including negative ones.
	 */
	private int menuButtonId;
	
	/**
	 * Each table holds 12 pieces, indexed as rowKind * 3 + column. The row kinds are 0 top, 1
	 * middle, 2 bottom and 3 single row. The columns are 0 left, 1 centre and 2 right.
	 */
	private static final int[] bg_drawables = {
		R.drawable.def_btn_table_t_l, R.drawable.def_btn_table_t_c, R.drawable.def_btn_table_t_r, 
		R.drawable.def_btn_table_c_l, R.drawable.def_btn_table_c_c, R.drawable.def_btn_table_c_r, 
		R.drawable.def_btn_table_b_l, R.drawable.def_btn_table_b_c, R.drawable.def_btn_table_b_r,
		R.drawable.def_btn_table_1_l, R.drawable.def_btn_table_1_c, R.drawable.def_btn_table_1_r									
	};

	/**
	 * Only the top and middle pieces differ from the normal table; the bottom and single-row
	 * pieces are shared with it.
	 */
	private static final int[] highlight_bg_drawables = {
		R.drawable.def_btn_table_t_l_red, R.drawable.def_btn_table_t_c_red, R.drawable.def_btn_table_t_r_red, 
		R.drawable.def_btn_table_c_l_red, R.drawable.def_btn_table_c_c_red, R.drawable.def_btn_table_c_r_red, 
		R.drawable.def_btn_table_b_l, R.drawable.def_btn_table_b_c, R.drawable.def_btn_table_b_r,
		R.drawable.def_btn_table_1_l, R.drawable.def_btn_table_1_c, R.drawable.def_btn_table_1_r									
	};
	
	/**
	 * Middle rows reuse the top pieces and single rows reuse the bottom pieces.
	 */
	private static final int[] bg_square_drawables = {
		R.drawable.def_btn_table2_t_l, R.drawable.def_btn_table2_t_c, R.drawable.def_btn_table2_t_r, 
		R.drawable.def_btn_table2_t_l, R.drawable.def_btn_table2_t_c, R.drawable.def_btn_table2_t_r, 
		R.drawable.def_btn_table2_b_l, R.drawable.def_btn_table2_b_c, R.drawable.def_btn_table2_b_r,
		R.drawable.def_btn_table2_b_l, R.drawable.def_btn_table2_b_c, R.drawable.def_btn_table2_b_r									
	};


	
	public enum EditType {
		ADD,
		REMOVE,
		NONE,
	}

	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuButton);
		
        // Index 0 is the first attribute of the MenuButton styleable. Without it the icon is left
        // empty.
        if (a.hasValue(0)) {
            final int iconSrcId = a.getResourceId(0, R.drawable.menu_schedule);
            icon.setImageResource(iconSrcId);
        } else {
            icon.setImageBitmap(null);
        }
        a.recycle();
        
	}
	
	public MenuButton(Context context, boolean isSquare) {
		super(context);
		init(context);
		// Set after init; it only affects later calls to setPos and setAsEvent.
		this.isSquare = isSquare;
	}
	
	private boolean isSquare = false;
	
	private void init(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menu_button, this);
		this.icon = (ImageView) findViewById(R.id.img_menu_button_icon);
		this.selectIcon = (ImageView) findViewById(R.id.img_menu_button_select);
	}
	
	/**
	 * posX must be 0 to 2, because it is added directly to the table offset. Example: posX 2, posY
	 * 2, sizeY 3 with flatBottom false selects bottom-right piece 8. posY 0 with sizeY 1 selects
	 * single-row piece 9 + posX. flatBottom keeps a last row on the middle piece.
	 */
	public void setPos(int posX, int posY, int sizeX, int sizeY, boolean flatBottom, boolean highlight) {
		int bgType = 0;
		
		// FIXME: 開放要素の場合、「下端」と「開放要素の矩形における下端」が違うので、ちょっと場合わけが増えている
		if (posY == 0) {
			if (flatBottom || sizeY != 1) {
				bgType = posX;
			} else {
				// もし最上段ならサイズが縦に1しかない場合に備えて
				bgType = 9 + posX;
			}
		} else {
			if (flatBottom || posY != sizeY - 1) {
				bgType = 3 + posX;
			} else {
				bgType = 6 + posX;
			}
		}

		
		Resources res = getContext().getResources();
		Drawable bg = null;
		// The highlight table is used even for square buttons.
		if (highlight) {
			bg = res.getDrawable(highlight_bg_drawables[bgType]);
		} else {
			if (!isSquare)
				bg = res.getDrawable(bg_drawables[bgType]);
			else
				bg = res.getDrawable(bg_square_drawables[bgType]);
		}
		
		if (bg != null) {
			setBackgroundDrawable(bg);
		}
	}
	
	public int getMenuButtonId() {
		return menuButtonId;
	}
	
	/**
	 * A negative eventId hides the icon but is still stored as the button id. Square buttons get
	 * the gray event drawable and ignore highlight.
	 */
	public void setAsEvent(int eventId, boolean highlight) {
		if (eventId >= 0) {
			Drawable frontDrawable = null;
			if (!isSquare) {
				frontDrawable = CommonUtil.getEventDrawableForMenu(getContext(), eventId, highlight);
			} else {
				frontDrawable = CommonUtil.getEventGrayDrawableForMenu(getContext(), eventId);
			} 
			setImageDrawable(frontDrawable);
		} else {
			setAsEmpty();
		}
		menuButtonId = eventId;
	}
	
	/**
	 * menuId decides empty or not and becomes the stored id, while the icon is drawn from
	 * newMenuId.
	 */
	public void setAsMenu(int menuId, int newMenuId) {
		if (menuId >= 0) {
			Drawable frontDrawable = CommonUtil.getMenuDrawable(getContext(), newMenuId);
			setImageDrawable(frontDrawable);
		} else {
			setAsEmpty();
		}
		menuButtonId = menuId;
	}
	
	public void setAsMenu(int menuId) {
		if (menuId >= 0) {
			// This overload disables the button for menu id 6.
			if (menuId == 6) {
				// disabled the click
				setEnabled(false);
			}
			
			Drawable frontDrawable = CommonUtil.getMenuDrawable(getContext(), menuId);
			setImageDrawable(frontDrawable);
		} else {
			setAsEmpty();
		}
		menuButtonId = menuId;
	}
	
	public void setImageResource(int resId) {
		this.icon.setImageResource(resId);
	}
	
	public void setImageDrawable(Drawable d) {
		this.icon.setImageDrawable(d);
	}
	
    public void setAsEmpty() {
    	// INVISIBLE keeps the icon's space in the layout.
    	this.icon.setVisibility(View.INVISIBLE);
    }
    
    public void setEditType(EditType editType) {
    	// NONE uses GONE, so the badge takes no space at all.
    	if (editType == EditType.NONE) {
        	selectIcon.setVisibility(View.GONE);
    	} else if (editType == EditType.ADD){
    		selectIcon.setVisibility(View.VISIBLE);
        	selectIcon.setImageResource(R.drawable.menu_edit_setting_icon);
    	} else if (editType == EditType.REMOVE) {
    		selectIcon.setVisibility(View.VISIBLE);
        	selectIcon.setImageResource(R.drawable.menu_edit_unsetting_icon);
    	}
    }
}
