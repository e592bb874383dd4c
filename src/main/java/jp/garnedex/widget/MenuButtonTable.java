/*
 * Builds a grid of MenuButton cells, three per row, either from a count of menu entries
 * (setAsMenu) or from a list of event ids (setEventIds). Each build first clears all rows and the
 * tracked button list, then adds rows whose cells share the row width equally. Only cells with a
 * non-negative id are tracked, get this table as their click listener and receive edit-type
 * changes; a click passes the cell's id to the registered listener. The square, flat-bottom and
 * highlight settings are read while cells are built, so they must be set before the build call.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public class MenuButtonTable extends TableLayout implements View.OnClickListener {

	private List<MenuButton> menuButtons = new ArrayList<MenuButton>();

	private boolean isFlatBottom;

	private boolean isSquare;

	private int screenWidth;

	private OnMenuButtonClickListener listener;

	/**
	 * -1 highlights nothing, because setEventIdsSub only highlights ids of zero or more.
	 */
	private int highlightEventId = -1;

	public MenuButtonTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScreenWidth(context);
    }
	
	public MenuButtonTable(Context context) {
        super(context);
        setScreenWidth(context);
    }

	@SuppressWarnings("deprecation")
	private void setScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        
        this.screenWidth = wm.getDefaultDisplay().getWidth();
	}

	public void setFlatBottom(boolean isFlatBottom) {
		this.isFlatBottom = isFlatBottom;
	}

	public void setSquare(boolean isSquare) {
		this.isSquare = isSquare;
	}

	public void setOnMenuButtoClickListener(OnMenuButtonClickListener listener) {
		this.listener = listener;
	}

	private void setAsMenuSub(TableRow tr, int menuId, int posX, int posY, int rowSize, boolean hasNews) {
		MenuButton mb = new MenuButton(getContext(), isSquare);

		// Width 0 with weight 1 makes the three cells of a row split its width evenly.
		TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT);
		params.weight = 1;
		mb.setLayoutParams(params);

		tr.addView(mb);
		
		// 新着ありの場合、メニュー3は新着表示付きにする
		if(menuId == 3 && hasNews) {
			mb.setAsMenu(menuId, 9);
		} else {
			mb.setAsMenu(menuId);
		}
		
		// menuId counts up from zero in setAsMenu, so every cell built there is tracked and
		// clickable.
		if (menuId >= 0) {
			menuButtons.add(mb);
			mb.setOnClickListener(this);
		}

		// The third argument is the column count; the cell also gets its column, its row and the
		// total row count.
		mb.setPos(posX, posY, 3, rowSize, isFlatBottom, false);
	}

	public void setAsMenu(int size, boolean hasNews) {
		clearAllMenuButtons();

		int menuId = 0;

		// Rounds up to whole rows: 7 entries give (7+2)/3 = 3 rows. Every row is filled, so 9
		// buttons with ids 0 to 8 are made, including ids past size-1.
		int rowSize = (size + 2) / 3;

		for (int row = 0; row < rowSize; row++) {

			TableRow tr = new TableRow(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(params);
			addView(tr);

			for (int col = 0; col < 3; col++) {
				setAsMenuSub(tr, menuId, col, row, rowSize, hasNews);
				menuId++;
			}	
		}
	}

	private void setEventIdsSub(TableRow tr, int eventId, int posX, int posY, int rowSize) {
		MenuButton mb = new MenuButton(getContext(), isSquare);

		TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT);
		params.weight = 1;
		mb.setLayoutParams(params);

		tr.addView(mb);

		boolean setHighlight = false;
		// The non-negative check keeps the -1 fillers from matching the default highlightEventId
		// of -1.
		if (eventId >= 0 && eventId == this.highlightEventId) {
			setHighlight = true;
		}

		mb.setAsEvent(eventId, setHighlight);

		// Blank fillers get no listener and are not tracked, so they ignore clicks and edit-type
		// changes.
		if (eventId >= 0) {
			menuButtons.add(mb);
			mb.setOnClickListener(this);
		}

		mb.setPos(posX, posY, 3, rowSize, isFlatBottom, setHighlight);
	}
	
	private void clearAllMenuButtons() {
		// Removing the rows and forgetting the buttons together keeps setEditType from reaching
		// cells of an earlier build.
		removeAllViews();
		menuButtons.clear();
	}

	public void setEventIds(List<Integer> eventIdList) {
		clearAllMenuButtons();

		int i = 0;

		int size = eventIdList.size();

		int rowSize = (size + 2) / 3;
		
		// 最終行に並べるイベント数
		int remaining = 3 - (3 * rowSize - size);

		for (int row = 0; row < rowSize; row++) {

			TableRow tr = new TableRow(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(params);
			addView(tr);

			if (row != rowSize - 1) {
				for (int col = 0; col < 3; col++) {
					setEventIdsSub(tr, eventIdList.get(i), col, row, rowSize);
					i++;
				}
			} else {
				for (int col = 0; col < remaining; col++) {
					setEventIdsSub(tr, eventIdList.get(i), col, row, rowSize);
					i++;
				}
				for (int col = remaining; col < 3; col++) {
					setEventIdsSub(tr, -1, col, row, rowSize);
				}
			}
		}
	}

	public void onClick(View view) {
		// The cast holds because this listener is only set on MenuButton cells built here.
		MenuButton mb = (MenuButton) view;

		int newMenuId = mb.getMenuButtonId();

		if (listener != null) {
			listener.onMenuButtonClicked(newMenuId);
		}
	}

	public void setEditType(MenuButton.EditType editType) {
		// Reaches only the tracked cells of the latest build.
		for (MenuButton mb : menuButtons) {
			mb.setEditType(editType);
		}
	}

	public void setHighlightEventId(int eventIdForHighlight) {
		this.highlightEventId = eventIdForHighlight;
	}

	public interface OnMenuButtonClickListener {
		void onMenuButtonClicked(int menuId);
	}

}
