/*
 * Lists every series from TheApp.globalSeriesList in a grid and leads on to the detail and search
 * screens. A tap packs the series id, name, cover, genre and plot into the argument keys
 * SeriesDetailFragment2 reads, then swaps that fragment in. A long press toggles the series in the
 * favourites list. The search item offers live name suggestions built into a cursor. Submitting a
 * query or picking a suggestion opens SearchResultsFragment with source "series". The host
 * activity must implement OnMovieSelectedListener, which is held in a static field while the
 * fragment is attached.
 */
package com.pelrenor.iptv;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class SeriesFragment extends Fragment {

    private Context mContext;

    private SimpleCursorAdapter mAdapter;
    private RecyclerView rvSeries;
    private SeriesAdapter seriesAdapter;
    /**
     * Static so that the static onItemClicked can reach it; set in onAttach and cleared in
     * onDetach.
     */
    private static OnMovieSelectedListener mListener;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_series, container, false);

        rvSeries = rootView.findViewById(R.id.gridview_channels);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Utils.calculateNoOfColumns(mContext));
        rvSeries.setLayoutManager(gridLayoutManager);
        //To improve performance
        rvSeries.setHasFixedSize(true);

        // Positions from the adapter index TheApp.globalSeriesList directly, so the listeners
        // expect the adapter to show that same list in the same order.
        seriesAdapter = new SeriesAdapter(mContext, TheApp.globalSeriesList,
                true, new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle args = new Bundle();
                args.putInt("seriesId", TheApp.globalSeriesList.get(position).getSeriesId());
                args.putString("seriesName", TheApp.globalSeriesList.get(position).getName());
                args.putString("seriesCover", TheApp.globalSeriesList.get(position).getCoverImage());
                args.putString("seriesGenre", TheApp.globalSeriesList.get(position).getGenre());
                args.putString("seriesPlot", TheApp.globalSeriesList.get(position).getPlot());

                SeriesDetailFragment2 seriesDetailFragment = new SeriesDetailFragment2();
                seriesDetailFragment.setArguments(args);

                // Adding the transaction to the back stack lets Back return to this grid.
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, seriesDetailFragment)
                        .addToBackStack(null).commit();
            }
        }, new OnRecyclerItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {

                Series series = TheApp.globalSeriesList.get(position);
                // A long press toggles this series in the list stored under
                // key_favourite_series_ids.
                Utils.addRemoveFavourites(mContext, series.getSeriesId(),series.getName(), R.string.key_favourite_series_ids, seriesAdapter);
            }
        });

        rvSeries.setAdapter(seriesAdapter);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_main, menu);
        
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        // Maps the cursor's channelName column to R.id.text1 in each suggestion row. The adapter
        // starts with no cursor until the user types.
        String[] from = new String[] {"channelName"};
        int[] to = new int[] {R.id.text1};

        mAdapter = new SimpleCursorAdapter(mContext,
                R.layout.search_list_item,
                null,
                from,
                to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        searchView.setSuggestionsAdapter(mAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SearchResultsFragment resultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putString("query", s);
                args.putString("source", "series");
                resultsFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, resultsFragment)
                        .addToBackStack(null).commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Suggestions are rebuilt only from the second character on: "a" leaves them as
                // they were, while "ab" refills them. Returning false keeps SearchView's default
                // handling.
                if (newText.length() > 1) {
                    populateAdapter(newText);
                }
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Column 2 is suggest_intent_data, which populateAdapter fills with the series id.
                final MatrixCursor cursor = (MatrixCursor) mAdapter.getItem(position);
                int seriesId = cursor.getInt(2);

                SearchResultsFragment resultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putInt("cid", seriesId);
                args.putString("source", "series");
                resultsFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, resultsFragment)
                        .addToBackStack(null).commit();

                // Returning false leaves SearchView's default suggestion handling in place after
                // the fragment swap.
                return false;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });
    }


    //Populate the search suggestions
    private void populateAdapter(String query) {
        // Rebuilds the suggestions by scanning the whole series list. When the list is null, the
        // previous suggestions stay.
        if (TheApp.globalSeriesList!=null) {
            final MatrixCursor cursor = new MatrixCursor(new String[]{ BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA });
            for (int i = 0; i < TheApp.globalSeriesList.size(); i++) {
                Series series = TheApp.globalSeriesList.get(i);
                String channelName = series.getName();
                int id = series.getSeriesId();
                // A case-insensitive substring match: "ab" matches "Cabin" because "CABIN"
                // contains "AB". The id fills both _ID and suggest_intent_data.
                if (channelName.toUpperCase().contains(query.toUpperCase()))
                    cursor.addRow(new Object[]{id, channelName, id});

            }
            // changeCursor swaps in the new rows and closes the previous cursor.
            mAdapter.changeCursor(cursor);
        }
    }

    /**
     * Forwards a selection to the host only while attached; otherwise it does nothing.
     */
    public static void onItemClicked(Channel channel) {
        if (mListener != null) {
            mListener.onMovieSelected(channel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener fails at once with a RuntimeException.
        if (context instanceof OnMovieSelectedListener) {
            mListener = (OnMovieSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMovieSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the columns for the new screen width after a rotation.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Utils.calculateNoOfColumns(mContext));
        rvSeries.setLayoutManager(gridLayoutManager);
    }
}
