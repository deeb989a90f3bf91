/*
 * Shows news articles read from an Odoo model, newest first, and opens a tapped article's source
 * link in ActivityWebView. The list survives recreation through instance state:
 * onSaveInstanceState stores it when non-empty and onCreate restores it. initComponent, called
 * from onCreateView after onCreate, then either shows the restored list at once or starts
 * AsyncFetchNews. The task swaps the list for a status panel while it runs, builds News objects
 * off the main thread, and in onPostExecute either sorts and shows them or shows an error with an
 * empty adapter.
 */
package com.beldafen.mobile.activity.c_fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_main.ActivityWebView;
import com.beldafen.mobile.adapters.AdapterListNews;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.model.News;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class FragHome extends Fragment {
    /**
     * Intent extra keys for ActivityWebView; every tap from this list sends the article URL with a
     * false notification flag.
     */
    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";
    private static final String EXTRA_URL = "key.EXTRA_URL";

    private View parentView;
    private RecyclerView recyclerView;
    private AdapterListNews mAdapter;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    private ArrayList<News> articles;
    private StorageReference mStorageRef;
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;

    public FragHome() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_home, container, false);

        // Init Firebase Components
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        mStorageRef = FirebaseStorage.getInstance().getReference();

        initComponent();

        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so articles stays null and initComponent starts a
        // fetch.
        if (savedInstanceState != null) {
            articles = savedInstanceState.getParcelableArrayList("articles");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // An empty list is not saved, so after recreation articles is null again and the articles
        // are fetched anew.
        if (articles != null) {
            if (articles.size() > 0) {
                outState.putParcelableArrayList("articles", articles);
            }
        }
        super.onSaveInstanceState(outState);
    }

    private void initComponent() {
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));

        recyclerView.setHasFixedSize(true);

        // A non-empty restored list is shown directly with no network call. Otherwise a fresh list
        // is created and AsyncFetchNews fetches the articles.
        if (articles != null) {
            if (articles.size() > 0) {
                ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
                ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.GONE);
                //set data and list adapter
                mAdapter = new AdapterListNews(parentView.getContext(), articles, R.layout.item_news_card);
                recyclerView.setAdapter(mAdapter);

                // on item list clicked
                mAdapter.setOnItemClickListener(new AdapterListNews.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, News obj, int position) {
                        Intent intent = new Intent(getActivity(), ActivityWebView.class);
                        intent.putExtra(EXTRA_URL, obj.articleSrc);
                        intent.putExtra(EXTRA_FROM_NOTIF, false);
                        startActivity(intent);
                    }
                });
            } else {
                // articles stays empty until a successful AsyncFetchNews hands it the fetched list.
                articles = new ArrayList<>();
                new AsyncFetchNews().execute();
            }
        } else {
            articles = new ArrayList<>();
            new AsyncFetchNews().execute();
        }
    }

    /**
     * Runs the search_read in the background, appends each parsed record to its own list and returns a
     * Boolean for onPostExecute, which hands that list to articles on success.
     */
    private class AsyncFetchNews extends AsyncTask<Object, Object, Object> {
        /**
         * Filled only on the background thread and handed to articles only in onPostExecute, so
         * articles never changes while the fetch is running.
         */
        private ArrayList<News> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
            ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_home_message1)).setText("Updating Articles");
            ((TextView) parentView.findViewById(R.id.error_home_message2)).setText("Please Wait...");
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        protected Object doInBackground(Object[] objects) {
            // status becomes true only after at least one record is parsed, so an empty result is
            // reported as a failure and shows "Unable to Load Articles".
            boolean status = false;
            // Odoo setup Details
            Odoo odoo = new Odoo(Odoo.url);

            // Odoo.ready is a static flag read right after constructing the helper; when it is
            // false no request is made and the task reports failure.
            if (Odoo.ready) {
                String model = "cheryapp.articles";
                String method = "search_read";
                ArrayList criteria = new ArrayList();
                // One domain list holding three conditions: a non-empty title, active equal to
                // true, and a non-empty source.
                criteria.add(Arrays.asList(Arrays.asList("title", "<>", ""), Arrays.asList("active", "=", true), Arrays.asList("source", "<>", "")));
                ArrayList<String> fields = new ArrayList<>();
                fields.add("id");
                fields.add("category");
                fields.add("desc");
                fields.add("image");
                fields.add("source");
                fields.add("stamp");
                fields.add("title");
                fields.add("imagefile");
                Object[] results = odoo.fetch(model, method, criteria, fields, 0, 0);
                for (Object result : results) {
                    try {
                        Gson gson = new Gson();
                        // Each result is turned into JSON text by Gson and parsed again so fields
                        // can be read by name; getString throws when a key is absent, which sends
                        // the record to the outer catch.
                        JSONObject jsonObject = new JSONObject(gson.toJson(result));
                        News news = new News();
                        news.title = jsonObject.getString("title");
                        news.articleSrc = jsonObject.getString("source");
                        news.category = jsonObject.getString("category");
                        news.date = jsonObject.getString("stamp");
                        System.err.println(news.date);
                        news.imageSrc = jsonObject.getString("image");

                        try {
                            // The inner try keeps a bad image from failing the record: an empty
                            // imagefile or any error while decoding falls back to the bundled
                            // image_12 drawable.
                            if (jsonObject.getString("imagefile").length() > 0) {
                                byte[] decodedString = Base64.decode(jsonObject.getString("imagefile"), Base64.DEFAULT);
                                news.image = new BitmapDrawable(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                            } else {
                                news.image = getActivity().getResources().getDrawable(R.drawable.image_12);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            news.image = getActivity().getResources().getDrawable(R.drawable.image_12);
                        }

                        fetched.add(news);

                        status = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // One unreadable record ends the whole fetch as a failure, and articles
                        // gets none of the records added before it.
                        return false;
                    }
                }

            } else {
                status = false;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // doInBackground returns a boxed Boolean, so equals(true) is true only when status or
            // the early return was true.
            if (obj.equals(true)) {
                articles = fetched;
                ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
                ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.GONE);

                // Sorts newest first: when lhs has the later stamp, date2.compareTo(date1) is
                // negative, so lhs goes ahead of rhs. A stamp that fails to parse makes compare
                // return 0, so that pair is treated as equal.
                Collections.sort(articles, new Comparator<News>() {
                    @Override
                    public int compare(News lhs, News rhs) {
                        try {
                            // parse(String) reads from the start and ignores text after the date,
                            // so a stamp with a time part is compared by its date alone.
                            Date date1 = new SimpleDateFormat("yyyy-MM-dd").parse(lhs.date);
                            Date date2 = new SimpleDateFormat("yyyy-MM-dd").parse(rhs.date);
                            return date2.compareTo(date1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });

                //set data and list adapter
                mAdapter = new AdapterListNews(parentView.getContext(), articles, R.layout.item_news_card);
                recyclerView.setAdapter(mAdapter);

                // on item list clicked
                mAdapter.setOnItemClickListener(new AdapterListNews.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, News obj, int position) {
                        Intent intent = new Intent(getActivity(), ActivityWebView.class);
                        intent.putExtra(EXTRA_URL, obj.articleSrc);
                        intent.putExtra(EXTRA_FROM_NOTIF, false);
                        startActivity(intent);
                    }
                });
            } else {
                ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.VISIBLE);
                ((TextView) parentView.findViewById(R.id.error_home_message1)).setText("Unable to Load Articles");
                ((TextView) parentView.findViewById(R.id.error_home_message2)).setText("Please Try Again Later");
                //set data and list adapter
                mAdapter = new AdapterListNews(parentView.getContext(), new ArrayList<News>(), R.layout.item_news_card);
                recyclerView.setAdapter(mAdapter);
            }
        }
    }

}
