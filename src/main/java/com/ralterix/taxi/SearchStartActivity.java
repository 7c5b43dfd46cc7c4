/*
 * Lets the user pick a start or end place for a new order from map search results and hands the
 * choice back through shared storage. onCreate reads the mode from the intent, shows the matching
 * city label and starts the first search: a nearby POI search around the stored start point in
 * start mode, or a keyword tips search seeded with the end city name in end mode. Both searches
 * run asynchronously, replace myList and pass it to the adapter. Tapping a row copies that row's
 * fields into storage and finishes with a mode-specific result code. The city label opens a picker
 * whose result reruns the search.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ralterix.taxi.CitySelect.CityPickerActivity;
import com.ralterix.taxi.tommao.SearchStartListAdapter;
import com.ralterix.taxi.tommao.TomConstants;
import com.ralterix.taxi.tommao.TomMao;
import com.ralterix.taxi.tommao.TomScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * myList is the one list that the adapter shows and that the row click indexes into, so each
 * search replaces it and calls setData in the same step.
 */
public class SearchStartActivity extends AppCompatActivity implements View.OnClickListener {
    //searchType=0，起点地址搜索，searchType=1，终点地址搜索

    //城市默认是起点城市

    private List<HashMap<String,String>> myList;
    private SearchStartListAdapter searchStartListAdapter;
    /**
     * Set once in onCreate from the intent extra, defaulting to 0; it decides which storage keys,
     * city and result code every later step uses.
     */
    private int searchType;
    /**
     * Keyword for tips searches; in start mode it stays null until the user types, and
     * onActivityResult uses that to choose POI search over tips search.
     */
    private String searchWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_start);
        initScreen();
        // A stored empty string means no city was chosen for this order, so each label falls back
        // to the current city; e.g. an empty neworder_endcity with currentCity set shows
        // currentCity in the end label.
        String startCity=TomMao.getStorage(this, "neworder_startcity");
        String endCity=TomMao.getStorage(this, "neworder_endcity");
        if(startCity.equals("")){
            startCity=TomMao.getStorage(this, "currentCity");
        }
        if(endCity.equals("")){
            endCity=TomMao.getStorage(this, "currentCity");
        }
        ((TextView) findViewById(R.id.cityTextViewStart)).setText(startCity);
        ((TextView) findViewById(R.id.cityTextViewEnd)).setText(endCity);
        Intent intentReceive = getIntent();
        // A missing extra gives 0; any value other than SEARCH_MODE_END takes the start branch
        // here and in the first search below.
        searchType = intentReceive.getIntExtra("searchType", 0);
        if(searchType==TomConstants.SEARCH_MODE_END){
            findViewById(R.id.cityTextViewEnd).setVisibility(View.VISIBLE);
            findViewById(R.id.cityTextViewStart).setVisibility(View.GONE);
        }else{
            findViewById(R.id.cityTextViewStart).setVisibility(View.VISIBLE);
            findViewById(R.id.cityTextViewEnd).setVisibility(View.GONE);
        }
        // The box holds both labels, so one listener serves either mode; onClick picks the picker
        // request code from searchType.
        findViewById(R.id.cityTextViewBox).setOnClickListener(this);

        // The list and adapter must exist before the first search, because both search callbacks
        // call setData on the adapter.
        initListView();
        initEditText();
        initClick();

        // In end mode the first tips query uses the end city's own name as the keyword, so the
        // list opens with places matching that name inside that city.
        if(searchType==TomConstants.SEARCH_MODE_END){
            searchWord=endCity;
            inputSearch();
        }else{
            poiSearch();
        }


    }

    private void initEditText() {
        EditText myEditText=(EditText)findViewById(R.id.myEditText);
        myEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new async tips request; inputSearch drops a reply for any
                // text but the latest.
                searchWord=s.toString();
                inputSearch();
            }
        });
    }

    private void initListView() {
        // Starts empty; searches replace this reference instead of filling it, and the row click
        // reads whichever list was last handed to the adapter.
        myList = new ArrayList<>();
        searchStartListAdapter=new SearchStartListAdapter(
                SearchStartActivity.this,
                R.id.myListView,
                myList);

        ListView myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(searchStartListAdapter);
        // position indexes myList directly, which lines up with the rows because every search
        // passes its new list to setData right after assigning it. Any searchType other than
        // SEARCH_MODE_START writes the end keys. Values are the strings the searches built, e.g.
        // lat "31.23".
        myListView.setOnItemClickListener((parent, view, position, id) -> {
            if(searchType==TomConstants.SEARCH_MODE_START){
                TomMao.setStorage(SearchStartActivity.this,"neworder_startplace", myList.get(position).get("place"));
                TomMao.setStorage(SearchStartActivity.this,"neworder_startlat", myList.get(position).get("lat"));
                TomMao.setStorage(SearchStartActivity.this,"neworder_startlng", myList.get(position).get("lng"));
                TomMao.setStorage(SearchStartActivity.this,"neworder_startpoi", myList.get(position).get("poiId"));
                // The caller tells start from end by this result code and then reads the chosen
                // place back from storage.
                setResult(TomConstants.SEARCH_RESULT_START_CODE);
                finish();
            }else{
                TomMao.setStorage(SearchStartActivity.this,"neworder_endplace", myList.get(position).get("place"));
                TomMao.setStorage(SearchStartActivity.this,"neworder_endlat", myList.get(position).get("lat"));
                TomMao.setStorage(SearchStartActivity.this,"neworder_endlng", myList.get(position).get("lng"));
                TomMao.setStorage(SearchStartActivity.this,"neworder_endpoi", myList.get(position).get("poiId"));
                setResult(TomConstants.SEARCH_RESULT_END_CODE);
                finish();
            }

        });
    }

    private void initScreen() {
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Finds up to 20 places of the types in poiSearchFilter within a radius of 1000 around the
     * stored start coordinates, in the stored start city code or else the current city code. The
     * keyword is empty, so the bound and type filter alone pick the results.
     */
    private void poiSearch(){
        //searchType==0?起点详细地址：终点详细地址搜索(这里不使用)

        String startCityCode=TomMao.getStorage(getApplicationContext(), "neworder_startcitycode");
        if(startCityCode.equals("")){
            startCityCode=TomMao.getStorage(getApplicationContext(), "currentCityCode");
        }
        String startLat=TomMao.getStorage(getApplicationContext(), "neworder_startlat");
        String startLng=TomMao.getStorage(getApplicationContext(), "neworder_startlng");
        // The stored coordinates are parsed from decimal strings such as "31.2304" to form the
        // search centre.
        double startLatDouble=Double.parseDouble(startLat);
        double startLngDouble=Double.parseDouble(startLng);

        // Loading shows and the empty box hides until the callback; a failed rCode only hides
        // loading and leaves the previous rows in place.
        findViewById(R.id.flexLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.emptyBox).setVisibility(View.GONE);

        PoiSearch.Query query = new PoiSearch.Query("",
                TomConstants.poiSearchFilter(),
                startCityCode);
        query.setPageSize(20);

        PoiSearch poiSearch = new PoiSearch(this, query);
        PoiSearch.SearchBound searchBound=new PoiSearch.SearchBound(
                new LatLonPoint(startLatDouble,startLngDouble),
                1000);
        poiSearch.setBound(searchBound);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                findViewById(R.id.flexLoading).setVisibility(View.GONE);
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    // Each POI becomes a map with the same five keys the tips search uses, so the
                    // adapter and row click handle both sources alike; coordinates become strings
                    // by concatenation.
                    myList=new ArrayList<>();
                    for(int i=0;i<poiResult.getPois().size();i++){
                        HashMap<String,String> item=new HashMap<>();
                        item.put("poiId", poiResult.getPois().get(i).getPoiId());
                        item.put("place", poiResult.getPois().get(i).getTitle());
                        item.put("lat", "" + poiResult.getPois().get(i).getLatLonPoint().getLatitude());
                        item.put("lng", "" + poiResult.getPois().get(i).getLatLonPoint().getLongitude());
                        item.put("add",poiResult.getPois().get(i).getSnippet());
                        myList.add(item);
                    }

                    // A successful reply with no POIs shows the empty box above the now-empty
                    // list.
                    if(myList.size()==0){
                        findViewById(R.id.emptyBox).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.emptyBox).setVisibility(View.GONE);
                    }

                    searchStartListAdapter.setData(myList);

                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int rCode) {

            }
        });
        poiSearch.searchPOIAsyn();
    }
    /**
     * Runs a keyword tips search for searchWord in the mode's city: the end city in end mode, the
     * start city otherwise, and the current city when the stored one is empty.
     */
    private void inputSearch() {
        String city=TomMao.getStorage(getApplicationContext(), "neworder_startcity");
        if(searchType==TomConstants.SEARCH_MODE_END){
            city=TomMao.getStorage(getApplicationContext(), "neworder_endcity");
        }
        if(city.equals("")){
            city=TomMao.getStorage(getApplicationContext(), "currentCity");
        }
        findViewById(R.id.flexLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.emptyBox).setVisibility(View.GONE);

        InputtipsQuery inputtipsQuery=new InputtipsQuery(searchWord,city);
        // With the city limit on, tips outside the named city are not returned.
        inputtipsQuery.setCityLimit(true);
        Inputtips inputTips=new Inputtips(this,inputtipsQuery);
        // Captures this request's keyword for the callback to compare with searchWord at reply
        // time; e.g. typing "ab" then "abc" sends two requests, and an "ab" reply that arrives
        // after the second edit is ignored.
        String sentWord=searchWord;

        inputTips.setInputtipsListener((list, rCode) -> {
            // Loading hides on every reply, stale and failed ones included; only a current,
            // successful reply changes the rows.
            findViewById(R.id.flexLoading).setVisibility(View.GONE);
            if (rCode == AMapException.CODE_AMAP_SUCCESS && TextUtils.equals(sentWord, searchWord)) {
                myList=new ArrayList<>();
                for(int temp=0;temp<list.size();temp++){
                    // Tips without a POI id are skipped, and so are those with an empty address
                    // (their map is built but not added); e.g. three tips where one lacks an id
                    // and one has no address leave one row.
                    if(list.get(temp).getPoiID()==null || list.get(temp).getPoiID().equals("")){
                        continue;
                    }
                    HashMap<String,String> item=new HashMap<>();
                    item.put("poiId",list.get(temp).getPoiID());
                    item.put("place",list.get(temp).getName());
                    item.put("lat",""+list.get(temp).getPoint().getLatitude());
                    item.put("lng",""+list.get(temp).getPoint().getLongitude());
                    item.put("add",list.get(temp).getAddress());
                    if(!list.get(temp).getAddress().equals("")){
                        myList.add(item);
                    }
                }
                if(myList.size()==0){
                    findViewById(R.id.emptyBox).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.emptyBox).setVisibility(View.GONE);
                }
                searchStartListAdapter.setData(myList);
            }
        });
        inputTips.requestInputtipsAsyn();
    }
    private void initClick() {
        findViewById(R.id.cancel).setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Cancel clears the stored end coordinates before closing, so a caller reading them
            // finds no end point.
            case R.id.cancel:
                TomMao.setStorage(SearchStartActivity.this,"neworder_endlat", "");
                TomMao.setStorage(SearchStartActivity.this,"neworder_endlng", "");
                finish();
                break;
        }
        // Opens the city picker with a mode flag and request code 2001 for start or 2002 for end;
        // onActivityResult matches both that code and the picker's result code. A searchType that
        // is neither mode opens nothing.
        if(view.getId()==R.id.cityTextViewBox){
            if(searchType==TomConstants.SEARCH_MODE_START){
                Intent mainIntent= new Intent(this,CityPickerActivity.class);
                mainIntent.putExtra("city_search_type",TomConstants.SEARCH_CITY_MODE_START);
                startActivityForResult(mainIntent,2001);
            }
            if(searchType==TomConstants.SEARCH_MODE_END){
                Intent mainIntent= new Intent(this,CityPickerActivity.class);
                mainIntent.putExtra("city_search_type",TomConstants.SEARCH_CITY_MODE_END);
                startActivityForResult(mainIntent,2002);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a new end city, an empty edit box makes the new city's name the keyword; otherwise
        // the last typed text is kept and searched again inside the new city.
        if(requestCode==2002 && resultCode==TomConstants.SEARCH_CITY_RESULT_CODE_END){
            String endCity=TomMao.getStorage(SearchStartActivity.this, "neworder_endcity");
            ((TextView)findViewById(R.id.cityTextViewEnd)).setText(endCity);

            String editSearchWord=((EditText)findViewById(R.id.myEditText)).getText().toString();
            if(editSearchWord.equals("")){
                searchWord=endCity;
            }

            inputSearch();
        }

        // After a new start city, no keyword means another nearby POI search around the stored
        // start coordinates; otherwise the tips search reruns in the new city.
        if(requestCode==2001 && resultCode==TomConstants.SEARCH_CITY_RESULT_CODE_START){
            String startCity=TomMao.getStorage(SearchStartActivity.this, "neworder_startcity");
            ((TextView)findViewById(R.id.cityTextViewStart)).setText(startCity);
            if(searchWord==null || searchWord.equals("")){
                poiSearch();
            }else{
                inputSearch();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The default back handling starts finishing the activity first; the two storage writes
        // still run in this call and clear the end coordinates as cancel does.
        super.onBackPressed();
        TomMao.setStorage(SearchStartActivity.this,"neworder_endlat", "");
        TomMao.setStorage(SearchStartActivity.this,"neworder_endlng", "");
    }
}
