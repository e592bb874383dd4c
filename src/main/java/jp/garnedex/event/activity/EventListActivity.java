/*
 * Lists events in two grids, selected and unselected, loaded from LocalSetting. In viewing mode a
 * tap opens the event. The header button switches to editing mode, where taps move IDs between the
 * two lists. Every move redraws both grids through gridViewChanged and saves the selected list
 * back to LocalSetting. Leaving or entering edit mode only redraws.
 */
package jp.garnedex.event.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.garnedex.R;
import jp.garnedex.setting.LocalSetting;
import jp.garnedex.visual.activity.VisualModeActivity;
import jp.garnedex.widget.MenuButton;
import jp.garnedex.widget.MenuButtonTable;

/**
 * 種目一覧
 *
 */
public class EventListActivity extends Activity {

    /** 表示モード/編集モード */
    private enum Mode {
        VIEWING, EDITING
    }

    /**
     * These lists are edited in place by add and remove calls and then passed back to the grids
     * and to setting.
     */
    private List<Integer> unselectedEventIds;
    private List<Integer> selectedEventIds;

    private MenuButtonTable unselectedGridView;
    private MenuButtonTable selectedGridView;

    private Mode mode = Mode.VIEWING;
    private Button editButton;
    private LocalSetting setting;

    /**
     * Restored on the header button whenever editing ends.
     */
    private static final String EDIT_LABEL = "追加／削除";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_list);

        TextView titleText = (TextView)findViewById(R.id.txt_header_title);
        titleText.setText("全競技一覧");
        editButton = (Button)findViewById(R.id.btn_header_left);
        editButton.setVisibility(View.VISIBLE);
        editButton.setText(EDIT_LABEL);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditButtonClicked();
            }
        });

        selectedGridView = (MenuButtonTable)findViewById(R.id.table_event_list_selected);
        unselectedGridView = (MenuButtonTable)findViewById(R.id.table_event_list_unselected);
        unselectedGridView.setSquare(true);

        setting = new LocalSetting(this);
        selectedEventIds = setting.getEventIds();
        unselectedEventIds = setting.getUnselectedEventIds();

        selectedGridView.setEventIds(selectedEventIds);
        unselectedGridView.setEventIds(unselectedEventIds);

        selectedGridView.setOnMenuButtoClickListener(new MenuButtonTable.OnMenuButtonClickListener() {
            @Override
            public void onMenuButtonClicked(int eventId) {
                if (mode == Mode.EDITING) {
                    removeSelectedEvent(eventId);
                } else {
                    moveToEventDetail(eventId);
                }
            }
        });

        unselectedGridView.setOnMenuButtoClickListener(new MenuButtonTable.OnMenuButtonClickListener() {
            @Override
            public void onMenuButtonClicked(int eventId) {
                if (mode == Mode.EDITING) {
                    addSelectedEvent(eventId);
                } else {
                    moveToEventDetail(eventId);
                }
            }
        });
    }

    /**
     * 非選択種目を選択状態にする.
     *
     * @param eventId 選択する種目のID
     */
    private void addSelectedEvent(int eventId) {
        selectedEventIds.add(eventId);
        // Boxing makes this call remove(Object) rather than remove(int index); with list [5, 3]
        // and eventId 3, remove(3) would look for index 3 and throw, while the boxed call removes
        // the value 3.
        unselectedEventIds.remove(new Integer(eventId));
        gridViewChanged(true);
    }

    /**
     * 選択種目を非選択状態にします. 選択種目が1つしかない場合は何もしません.
     *
     * @param eventId 非選択にする種目のID
     */
    private void removeSelectedEvent(int eventId) {
        // 少なくとも2つは選択状態である必要がある、それが無ければ非選択とはしない.
        if (selectedEventIds.size() >= 2) {
            // Boxed for the same reason as in addSelectedEvent, so the value is removed rather
            // than an index.
            selectedEventIds.remove(new Integer(eventId));
            unselectedEventIds.add(eventId);
            gridViewChanged(true);
        }
    }

    /**
     * 種目が押された時に呼び出され、種目ID が 0 ならビジュアルモードアクティビティを、それ以外なら種目詳細アクティビティを開始します.
     *
     * @param eventId 押下された種目ID
     */
    private void moveToEventDetail(int eventId) {
        // ID 0 opens VisualModeActivity instead of a detail page; CLEAR_TOP finishes activities
        // above an existing instance of it in the back stack.
        if (eventId == 0) {
            Intent intent = new Intent(this, VisualModeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("event", eventId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra(EventDetailActivity.EXTRA_EVENT_ID, eventId);
            startActivity(intent);
        }
    }

    /**
     * 種目の選択状態やモードが変更された時にグリッドの表示を再構築します.
     *
     * @param saving 表示再構築後に永続化する(Local Settingsに種目情報を保存する)場合は true
     */
    private void gridViewChanged(final boolean saving) {
        selectedGridView.setEventIds(selectedEventIds);
        unselectedGridView.setEventIds(unselectedEventIds);

        if (mode == Mode.EDITING) {
            // The remove marker is shown only when at least two events are selected, matching the
            // guard in removeSelectedEvent; e.g. with 2 selected, removing one leaves 1 and the
            // grid switches to NONE.
            if (selectedEventIds.size() >= 2) {
                selectedGridView.setEditType(MenuButton.EditType.REMOVE);
            } else {
                selectedGridView.setEditType(MenuButton.EditType.NONE);
            }
            unselectedGridView.setEditType(MenuButton.EditType.ADD);
        } else {
            selectedGridView.setEditType(MenuButton.EditType.NONE);
            unselectedGridView.setEditType(MenuButton.EditType.NONE);
        }

        if (saving == true) {
            setting.setEventIds(selectedEventIds);
        }
    }

    /**
     * ヘッダの、編集モード切替ボタンが押されたときの処理を行います.
     */
    public void onEditButtonClicked() {
        if (mode == Mode.EDITING) {
            mode = Mode.VIEWING;
            editButton.setText(EDIT_LABEL);
        } else {
            mode = Mode.EDITING;
            editButton.setText("編集終了");
        }

        // Passes false because switching mode changes no selection, so nothing needs saving.
        gridViewChanged(false);
    }
}
