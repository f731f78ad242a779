/*
 * Lets the user pick a purchase country and returns it to the caller with result code 2 in the
 * "country" extra. The choice can come from a tap on the country grid or from the autocomplete
 * search field, whose suggestions come from the R.array.country resource. The keyboard is kept
 * hidden when the screen opens, and it is hidden again whenever the activity finishes.
 */
package com.cysalio.buygo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.ChoseAreaAdapter;
import com.cysalio.buygo.Adapter.CountryGridAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

import java.util.Arrays;

/**
 * 选择地区
 */

public class ChoseAreaActivity extends BaseActivity{

  private CountryGridAdapter mCountryGridAdapter;
  private GridView mGvCountry;
  private TitleView mTitleView;
  private ListView mLvCountry;
  String[] list;
  private AutoCompleteTextView mActvShearch;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before the layout is inflated, so the search field does not bring up the keyboard when
    // the screen first opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    setContentView(R.layout.activity_chose_area);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void init() {
    mGvCountry = (GridView) findViewById(R.id.GvCountry);
    mTitleView = (TitleView) findViewById(R.id.myTitle);
    mLvCountry = (ListView) findViewById(R.id.LvCountry);
    mActvShearch = (AutoCompleteTextView) findViewById(R.id.ActvShearch);
    mTitleView.setTitle("选择购买地");
    mCountryGridAdapter = new CountryGridAdapter(this);
    mGvCountry.setAdapter(mCountryGridAdapter);
    mGvCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent=new Intent();
        // Returns the toString() of the adapter's data item at the tapped position.
        intent.putExtra("country", mCountryGridAdapter.getData().get(position).toString());
        setResult(2, intent);
        finish();
      }
    });
    list = getResources().getStringArray(R.array.country);
    // The adapter receives the whole country array; which entries appear as suggestions is decided
    // inside ChoseAreaAdapter.
    ChoseAreaAdapter arrayAdapter = new ChoseAreaAdapter(this,Arrays.asList(list));
    mActvShearch.setAdapter(arrayAdapter);
    mActvShearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking the entry with the text "找不到该国家或地区" clears the field instead of returning that
        // text as a country.
        if (mActvShearch.getText().toString().equals("找不到该国家或地区")) {
          mActvShearch.setText("");
        } else {
          Intent intent = new Intent();
          // By this point AutoCompleteTextView has already copied the chosen suggestion into the
          // field, so the field text is the selected country.
          intent.putExtra("country", mActvShearch.getText().toString());
          setResult(2, intent);
          finish();
        }
      }
    });
  }

  @Override
  public void finish() {
    // Hides the keyboard using the search field's window token before closing, so it does not stay
    // open after either kind of selection or a back press.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mActvShearch.getWindowToken(), 0);
    super.finish();
  }

}
