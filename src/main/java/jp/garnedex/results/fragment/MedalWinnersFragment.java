/*
 * Shows the Japanese athletes' medal winners as one list, grouped by gold, silver and bronze.
 * onCreateView inflates the layout, wires item clicks and starts loadResults. Its asynchronous
 * request fills the winners field with a header row for each medal, followed by that medal's
 * winner rows. WinnerAdapter draws both kinds of row from WinnerItem. It disables header rows and
 * rows whose player data isn't found, so only the remaining rows open the player detail screen.
 * The progress circle stays visible until a non-null response arrives while the fragment still has
 * a view.
 */
package jp.garnedex.results.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.response.GetMedalWinnersRespData;
import jp.garnedex.api2.data.response.GetMedalWinnersRespData.Winner;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;
import jp.garnedex.util.PlayersUtil;

/**
 * 日本人選手によるメダル獲得状況のフラグメントクラス
 */
public class MedalWinnersFragment extends Fragment {

    /**
     * Tag passed to Logger for this fragment's lifecycle messages.
     */
    private static final String TAG = MedalWinnersFragment.class.getSimpleName();

    /**
     * Flat list in display order, built in onPostExecute and replaced on each load; the adapter
     * created there displays this same list.
     */
    private List<WinnerItem> winners;
    private WinnerAdapter winnerAdapter;
    private ListView listView;
    private ProgressBar progressCircle;

    /**
     * Takes no arguments, since all displayed data comes from the API request.
     */
    public static MedalWinnersFragment newInstance() {
        MedalWinnersFragment fragment = new MedalWinnersFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved beyond the default state, so a recreated fragment requests the medal
        // data again in onCreateView.
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "__________onSaveInstanceState()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_medal_winners, container, false);
        progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);
        ((TextView) view.findViewById(R.id.txt_header_title)).setText("日本人選手によるメダル獲得状況\n");
        
        // The application context is captured once and shared by the click listener, the API task
        // and the adapter, so none of them holds the activity itself.
        final Context appContext = getActivity().getApplicationContext();
        listView = (ListView) view.findViewById(R.id.list_results);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly to WinnerItem entries; separator rows never arrive here
                // because the adapter reports them as disabled.
                WinnerItem item = (WinnerItem) parent.getItemAtPosition(position);
                int playerId = item.winner.playerid;
                // Only a positive player id opens the detail screen; any other id makes the tap do
                // nothing.
                if (playerId > 0) {
                    // The page extra selects the player detail page, and playerId tells it which
                    // player to show.
                    Intent intent = new Intent(appContext, PlayersActivity.class);
                    intent.putExtra("page", PlayersActivity.PAGE_PLAYER_DETAIL);
                    intent.putExtra("playerId", playerId);
                    startActivity(intent);
                }
            }
        });
        
        // The request runs on every view creation, including after a configuration change, because
        // the winners list is not kept in saved state.
        loadResults(appContext);
        return view;
    }

    /**
     * レスポンスデータ取得
     */
    private void loadResults(final Context appContext) {
        // The endpoint URL is looked up in preferences by its API name.
        String apiUrl = new ConfigPreferences(appContext).getAPI2Url("getMedalWinners");
        new API2AsyncTask<Void, GetMedalWinnersRespData>(apiUrl, "GET", GetMedalWinnersRespData.class) {
            protected void onPostExecute(GetMedalWinnersRespData result) {
                // Drops a failed request, and also a response that arrives after the view was
                // destroyed, since everything below looks up views through getView().
                if (result == null || getView() == null) {
                    return;
                }
                // The update timestamp from the response is parsed so the header can show when the
                // counts were current.
                Date updated = CommonUtil.toDate(result.updated);
                
                TextView headerTitle = (TextView) getView().findViewById(R.id.txt_header_title);
                headerTitle.setText(String.format("%s\n%s 現在", "日本人選手によるメダル獲得状況", CommonUtil.formatDateWithDayOfWeek(updated)));
                
                // n numbers winner rows across all three groups without restarting at separators,
                // so the stripe pattern runs on through the list; e.g. two gold winners get 0 and
                // 1, and the first silver winner gets 2.
                winners = new ArrayList<WinnerItem>();
                int n = 0;
                
                WinnerItem separator;
                
                // Each group opens with a separator row carrying the medal and the count reported
                // by the API, not the size of the winners array.
                separator = new WinnerItem();
                separator.separator = true;
                separator.medal = Medal.GOLD;
                separator.medalNum = result.gold.num;
                winners.add(separator);
                for (Winner w : result.gold.winners) {
                    WinnerItem item = new WinnerItem();
                    item.medal = Medal.GOLD;
                    item.winner = w;
                    item.index = n++;
                    winners.add(item);
                }
                
                separator = new WinnerItem();
                separator.separator = true;
                separator.medal = Medal.SILVER;
                separator.medalNum = result.silver.num;
                winners.add(separator);
                for (Winner w : result.silver.winners) {
                    WinnerItem item = new WinnerItem();
                    item.medal = Medal.SILVER;
                    item.winner = w;
                    item.index = n++;
                    winners.add(item);
                }
                
                separator = new WinnerItem();
                separator.separator = true;
                separator.medal = Medal.BRONZE;
                separator.medalNum = result.bronze.num;
                winners.add(separator);
                for (Winner w : result.bronze.winners) {
                    WinnerItem item = new WinnerItem();
                    item.medal = Medal.BRONZE;
                    item.winner = w;
                    item.index = n++;
                    winners.add(item);
                }
                
                // A new adapter is made on each load, so the list always shows the freshly built
                // winners.
                winnerAdapter = new WinnerAdapter(appContext, winners);
                listView.setAdapter(winnerAdapter);

                // The progress circle is hidden only after the list has its adapter.
                progressCircle.setVisibility(View.GONE);
            }
        }.execute();
    }
    
    /**
     * Renders both separator rows and winner rows from the same list, choosing the layout for each
     * item.
     */
    private class WinnerAdapter extends ArrayAdapter<WinnerItem> {

        public WinnerAdapter(Context context, List<WinnerItem> objects) {
            // Resource id 0 is passed because getView inflates its own layouts instead of using
            // ArrayAdapter's default view.
            super(context, 0, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Returning false makes ListView ask isEnabled for each position, which is what lets
         * separators and unknown players be unclickable.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        /**
         * A row is enabled only if it is a winner whose id yields non-null player data from
         * PlayersUtil; ListView does not deliver clicks to disabled rows.
         */
        public boolean isEnabled(int position) {
            boolean enabled;
            WinnerItem item = getItem(position);
            if (item.separator) {
                enabled = false;
            } else {
                int playerId = item.winner.playerid;
                enabled = PlayersUtil.getPlayerData(getContext(), playerId) != null;
            }
            return enabled;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            WinnerItem item = getItem(position);
            View view = convertView;
            // Separator rows are always inflated fresh rather than reusing convertView, and are
            // tagged so a later winner row knows not to reuse them.
            if (item.separator) {
                view = inflater.inflate(R.layout.results_medal_winners_separator, parent, false);
                view.setTag("separator");
                
                StringBuilder sb = new StringBuilder();
                if (item.medal == Medal.GOLD) {
                    sb.append("金メダル");
                    view.setBackgroundResource(R.drawable.result_gold_bg);
                } else if (item.medal == Medal.SILVER) {
                    sb.append("銀メダル");
                    view.setBackgroundResource(R.drawable.result_silver_bg);
                } else {
                    sb.append("銅メダル");
                    view.setBackgroundResource(R.drawable.result_bronze_bg);
                }
                sb.append("　計").append(item.medalNum).append("個");
                ((TextView) view.findViewById(R.id.txt_results_medal_winners_separator)).setText(sb.toString());
            } else {
                // A recycled view is reused only if it was a winner row, because a separator view
                // lacks the widgets looked up below.
                if (view == null || "separator".equals(view.getTag())) {
                    view = inflater.inflate(R.layout.results_medal_winners_item, parent, false);
                }
                view.setTag("winner");
                
                // Even indexes get def_players_list_item2 and odd ones get def_players_list_item,
                // giving alternating stripes.
                if (item.index % 2 == 0) {
                    view.setBackgroundResource(R.drawable.def_players_list_item2);
                } else {
                    view.setBackgroundResource(R.drawable.def_players_list_item);
                }
                
                Winner w = item.winner;
                
                // メダルアイコン
                ImageView medalImage = (ImageView) view.findViewById(R.id.img_player_detail_event_medal);
                if (item.medal == Medal.GOLD) {
                    medalImage.setImageResource(R.drawable.medal_gold);
                } else if (item.medal == Medal.SILVER) {
                    medalImage.setImageResource(R.drawable.medal_silver);
                } else {
                    medalImage.setImageResource(R.drawable.medal_bronze);
                }
                
                // 顔写真
                AsyncImageView profileImage = (AsyncImageView) view.findViewById(R.id.img_player_detail_face);
                // The face photo is fetched from the winner's URL by AsyncImageView.
                profileImage.setUrl(w.imgurl);
                
                // 選手氏名
                TextView nameText = (TextView) view.findViewById(R.id.txt_players_listitem_name);
                // e.g. a winner aged 25 shows as the name followed by (25).
                nameText.setText(String.format("%s (%d)", w.name, w.age));
                // The text colour is set on every bind, so a recycled row always shows this
                // colour.
                int textColor = getResources().getColor(R.color.text_color);
                nameText.setTextColor(textColor);
                
                // 種目・チーム
                TextView eventNameText = (TextView) view.findViewById(R.id.txt_players_listitem_team);
                eventNameText.setText(w.event);
                
                // 矢印
                ImageView arrow = (ImageView) view.findViewById(R.id.img_arrow);
                // The arrow uses the same test as isEnabled, so it appears only on rows that can
                // be tapped; INVISIBLE keeps its space so rows stay aligned.
                if (isEnabled(position)) {
                    arrow.setVisibility(View.VISIBLE);
                } else {
                    arrow.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
        
        /**
         * Set once in the constructor from the context's layout inflater service.
         */
        private LayoutInflater inflater;
    }
    
    /**
     * One list row: either a header with separator true, a medal and medalNum, or a winner row
     * with its medal, Winner and stripe index.
     */
    private class WinnerItem {
        public Medal medal;
        public Winner winner;
        public boolean separator = false;
        /**
         * Stays -1 on winner rows; only separators set it.
         */
        public int medalNum = -1;
        public int index;
    }
    
    /**
     * The three values match the three groups built in display order in onPostExecute.
     */
    private enum Medal {
        GOLD, SILVER, BRONZE,
    }
}
