/*
 * Shows the details of one video-on-demand item passed in as a serialized Channel under the
 * "movie" argument. It builds a player_api request from the global user's credentials and the
 * item's stream id, and sends it through the app's shared Volley queue. A successful reply fills
 * the poster and text fields from the response's "info" object, then shows the detail container
 * and the watch button. The watch button hands the item back to the hosting activity through
 * OnChannelSelectedListener, which onAttach requires the activity to implement. The options menu
 * hides the VOD action while this screen is shown.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import org.json.JSONObject;

public class MovieDetailFragment extends Fragment {

    /**
     * Static, so the listener from the latest onAttach is shared by every instance of this
     * fragment; onDetach sets it back to null.
     */
    private static OnChannelSelectedListener mListener;
    private Context mContext;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_detail, container, false);
        final ImageView ivPoster = view.findViewById(R.id.iv_poster);
        final TextView tvName = view.findViewById(R.id.tv_name);
        final TextView tvGenre = view.findViewById(R.id.tv_genre);
        final TextView tvRelease = view.findViewById(R.id.tv_release);
        final TextView tvDirector = view.findViewById(R.id.tv_director);
        final TextView tvRating = view.findViewById(R.id.tv_rating);
        final TextView tvDuration = view.findViewById(R.id.tv_duration);
        final TextView tvDescription = view.findViewById(R.id.tv_description);
        final ProgressBar progressBar = view.findViewById(R.id.progressbar);
        final RelativeLayout movieDetailContainer = view.findViewById(R.id.movie_detail_container);
        final Button btnWatch = view.findViewById(R.id.button_watch);


        Bundle bundle = getArguments();
        // The "movie" argument must hold a Channel; a missing key gives null and takes the early
        // return below.
        final Channel selectedMovie = (Channel) bundle.getSerializable("movie");
        //now find movie detail

        if(selectedMovie == null){
            Toast.makeText(getActivity(), "No detail available", Toast.LENGTH_SHORT).show();
            return view;
        }

        // Captured here so the response callbacks, which run later, can use the activity for
        // toasts and Picasso.
        mContext = getActivity();
        AppConfig appConfig = new AppConfig(mContext);
        // URLEncoder turns a space into '+'. For example, user "a b", password "p" and stream id
        // 42 give mainUrl +
        // "player_api.php?username=a+b&password=p&action=get_vod_info&vod_id=42".
        String url = appConfig.getMainUrl() + "player_api.php?username="
                + URLEncoder.encode(TheApp.globalUserInfo.getUsername()) + "&password=" + URLEncoder.encode(TheApp.globalUserInfo.getPassword()) + "&action=get_vod_info&vod_id=" + selectedMovie.getStreamId();



        StringRequest request = new StringRequest(url,new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // The spinner is hidden first, so a parse failure still clears it; a missing
                // "info" object throws and says that no detail is available.
                try {
                    progressBar.setVisibility(View.GONE);
                    JSONObject response = new JSONObject(responseString);
                    JSONObject infoObject = response.getJSONObject("info");
                    // An empty "info" object counts as having no detail. optString returns "" for
                    // a missing key, so a label such as "Director: " can appear with nothing after
                    // it.
                    if (infoObject.keys().hasNext()){
                        String movieImage = infoObject.optString("movie_image");
                        String genre = infoObject.optString("genre");
                        String plot = infoObject.optString("plot");
                        String rating = infoObject.optString("rating");
                        String director = infoObject.optString("director");
                        String releaseDate = infoObject.optString("releasedate");
                        String duration = infoObject.optString("duration");

                        // The poster load is skipped for an empty image path, which leaves the
                        // layout's own image in place.
                        if (!movieImage.isEmpty()) {
                            Picasso.with(mContext).
                                    load(movieImage)
                                    .placeholder(R.drawable.placeholder)
                                    .into(ivPoster);
                        }
                        tvName.setText(selectedMovie.getName());
                        tvGenre.setText(genre);
                        tvRelease.setText("Release: "+releaseDate);
                        tvDirector.setText("Director: "+director);
                        tvRating.setText("Rating: "+rating);
                        tvDuration.setText("Duration: "+duration);
                        tvDescription.setText(plot);

                        // The container and button are made visible only here, after every field
                        // has been filled from a parsed reply.
                        movieDetailContainer.setVisibility(View.VISIBLE);
                        btnWatch.setVisibility(View.VISIBLE);
                        btnWatch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Hands the same Channel that was shown back to the hosting
                                // activity.
                                mListener.onChannelSelected(selectedMovie);
                            }
                        });

                    }else {
                        Toast.makeText(mContext, "No detail available", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "No detail available", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the spinner is hidden and no message is shown.
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The spinner is shown before the request is queued, so it stays visible until one of the
        // two listeners hides it.
        progressBar.setVisibility(View.VISIBLE);
        TheApp.getVolleyQueue(mContext).add(request);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement the listener throws at once.
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item_vod = menu.findItem(R.id.action_vod);
        item_vod.setVisible(false);
    }
}
