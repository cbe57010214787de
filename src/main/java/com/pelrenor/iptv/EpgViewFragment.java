/*
 * Fetches the program guide for one channel and shows it as swipeable pages, one per calendar day.
 * Creating the view sends a Volley request. Its answer fills the static epgList, derives tabList
 * as the distinct local midnights of the entries' start times, then builds the pager, links the
 * tabs and selects today's page. Each day page filters that same static list by its midnight, so
 * pages must only be built after the answer has filled it; the list is cleared whenever a new view
 * is created. An empty or unparsable answer shows the error layout, and a network failure shows a
 * toast and leaves the screen.
 */
package com.pelrenor.iptv;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgViewFragment extends Fragment {

    private ViewPager mViewPager;
    private TabLayout tabLayout;
    ProgressBar progressBar;
    /**
     * Local midnights in milliseconds, one per day that has an entry, in the order those days
     * first appear in epgList.
     */
    ArrayList<Long> tabList;
    private LinearLayout llError;
    /**
     * Static so the nested page fragments can read it; it is shared by every instance of this
     * fragment.
     */
    public static ArrayList<Epg> epgList;

    public EpgViewFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The day pages read epgList, which is filled again only when the new request answers, so
        // pages saved before a rotation are not restored but made again from that answer.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_epg, container, false);

        mViewPager = rootView.findViewById(R.id.container);
        tabLayout = rootView.findViewById(R.id.tabs);
        progressBar = rootView.findViewById(R.id.progressbar);
        llError = rootView.findViewById(R.id.linearlayout_error);
        epgList = new ArrayList<>();
        String mainUrl = new AppConfig(getActivity()).getMainUrl();
        Bundle b = getArguments();
        // getInt gives 0 when the argument is absent, which is treated as no channel.
        int channelId = b.getInt("channelId");

        if (channelId == 0) {
            // Leaves the screen without sending any request.
            getFragmentManager().popBackStack();
            return rootView;
        }

        // Credentials come from global app state and are URL-encoded; the channel number goes in
        // as stream_id.
        String url = mainUrl + "player_api.php?username=" + URLEncoder.encode(TheApp.globalUserInfo.getUsername()) +
                "&password=" + URLEncoder.encode(TheApp.globalUserInfo.getPassword()) +
                "&action=get_simple_data_table" +
                "&stream_id=" + channelId;

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Hidden first so every outcome below, including the early return and the parse
                // error, ends the loading state.
                progressBar.setVisibility(View.GONE);
                Log.i("mytag", s);
                try {
                    JSONObject json = new JSONObject(s);
                    JSONArray jArray = json.getJSONArray("epg_listings");

                    //Check length of Json array
                    if (jArray.length() == 0) {
                        llError.setVisibility(View.VISIBLE);
                        return;
                    }

                    for (int j=0; j < jArray.length(); j++) {
                        // getJSONObject throws on a non-object element, which shows the error
                        // layout; entries already added stay in the list.
                        epgList.add(new Epg(jArray.getJSONObject(j)));
                    }

                    tabList = new ArrayList<>();
                    // Truncates each start time to its local midnight in the default time zone;
                    // the contains check keeps one tab per day.
                    for (int i=0; i<epgList.size(); i++) {
                        long timestamp = epgList.get(i).getStartTimestamp();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(timestamp * 1000);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        if (!tabList.contains(cal.getTimeInMillis()))
                            tabList.add(cal.getTimeInMillis());
                    }

                    //Make title of tab
                    SectionsPagerAdapter adapter = new SectionsPagerAdapter(getChildFragmentManager());
                    // The adapter reads tabList, so it is attached only after the loop has filled
                    // it.
                    mViewPager.setAdapter(adapter);
                    tabLayout.setupWithViewPager(mViewPager);

                    // Select the day before the first one that starts in the future, or the last
                    // day when none does
                    int itemToSelect = tabList.size() - 1;
                    // For tabs yesterday, today and tomorrow, tomorrow's midnight is the first one
                    // past now, giving index 2 - 1 = 1, today.
                    for (int i=0; i<tabList.size(); i++) {
                        if (tabList.get(i) > Calendar.getInstance().getTimeInMillis()) {
                            Log.i("mytag", "greater index: " + i);
                            itemToSelect = i-1;
                            break;
                        }
                    }
                    if (itemToSelect < tabList.size())
                        mViewPager.setCurrentItem(itemToSelect);

                    Log.i("mytag", "epg list size: " + epgList.size());
                } catch (JSONException e) {
                    e.printStackTrace();
                    llError.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                Log.e("mytag", "volley error", volleyError);
                Toast.makeText(getActivity(), "Error Fetching Data", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        });
        // 12500 ms initial timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                12500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Every visit asks the server again instead of reusing a stored response.
        request.setShouldCache(false);
        // Tagged with this fragment, so onDestroyView drops the answer of a screen the user left.
        request.setTag(this);
        // Shown before queueing so it is visible while the request is in flight.
        progressBar.setVisibility(View.VISIBLE);
        TheApp.getVolleyQueue(getActivity().getApplicationContext()).add(request);

        // Lets this fragment take part in menu preparation so onPrepareOptionsMenu can hide the
        // layout action.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TheApp.getVolleyQueue(getActivity().getApplicationContext()).cancelAll(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_layout);
        // Hides the layout action while this fragment contributes to the menu.
        item.setVisible(false);
    }

    /**
     * One day page: lists the entries of epgList whose start falls on the midnight passed as
     * currentTabTime, each expandable to show its description.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private ArrayList<Epg> currentEpgList;

        public PlaceholderFragment() {

        }

        /**
         * The arguments carry the day, so a recreated page can rebuild its list from the bundle.
         */
        static PlaceholderFragment newInstance(int sectionNumber, long currentTabTime) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putLong("currentTabTime", currentTabTime);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.epg_tab_layout, container, false);
            ExpandableListView epgListView = rootView.findViewById(R.id.listview_1);
            currentEpgList = new ArrayList<>();
            Bundle b = getArguments();
            long currentTabTime = b.getLong("currentTabTime");

            // Midnight is computed exactly as for tabList, so equal milliseconds mean the same
            // day.
            for (int i=0; i<epgList.size(); i++) {
                Epg epg = epgList.get(i);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(epg.getStartTimestamp() * 1000);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                if (cal.getTimeInMillis() == currentTabTime)
                    currentEpgList.add(epg);
            }

            EpgAdapter adapter = new EpgAdapter(getActivity(), currentEpgList);
            epgListView.setAdapter(adapter);

            // Scrolls to the entry airing now, using the same test as the adapter's progress bar;
            // if several match, the last one wins.
            for (int i=0; i<currentEpgList.size(); i++) {
                Epg epg = currentEpgList.get(i);
                long currentTime = System.currentTimeMillis()/1000;
                if (currentTime > epg.getStartTimestamp() && currentTime <= epg.getStopTimestamp())
                    epgListView.setSelection(i);
            }

            return rootView;
        }
    }

    /**
     * Inner rather than static so it can read the fragment's tabList; FragmentPagerAdapter creates
     * the pages on demand.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position, tabList.get(position));
        }

        @Override
        public int getCount() {
            return tabList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles the tab with the abbreviated weekday, day of month and month of that
            // midnight, in English.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM", Locale.US);
            String formatted = formatter.format(tabList.get(position));
            Log.i("mytag", "position: " + position + ", millis: " + tabList.get(position) + ", formatted: " + formatted);
            return formatted;
        }
    }
}
