package com.xiaomi.passport.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.xiaomi.passport.utils.PhoneNumUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The country (area code) picker: lists the countries of {@link PhoneNumUtil}'s data, with their calling
 * codes unless the extra "show_country_code" is false, and returns the chosen one's ISO as "country_iso".
 */
public class AreaCodePickerActivity extends ListActivity {
    private List<PhoneNumUtil.CountryPhoneNumData> mCountries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneNumUtil.initializeCountryPhoneData(getApplicationContext());
        mCountries = PhoneNumUtil.getCountryPhoneDataList();
        boolean showCode = getIntent().getBooleanExtra("show_country_code", true);
        List<String> labels = new ArrayList<String>();
        for (PhoneNumUtil.CountryPhoneNumData data : mCountries) {
            labels.add(showCode ? data.countryName + "  +" + data.countryCode : data.countryName);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("country_iso", mCountries.get(position).countryISO));
        finish();
    }
}
