package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.ContactItem;

import java.util.List;

/**
 * Lists the addresses of the contact passed as "contact" and returns the one tapped as
 * "emailAddress".
 */
public class EmailAddressList extends Activity implements OnItemClickListener {
	private List<String> mAddresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_address_list);
		mAddresses = ((ContactItem) getIntent().getSerializableExtra("contact")).emailAddresses;
		ListView listView = (ListView) findViewById(R.id.address_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mAddresses));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("emailAddress", mAddresses.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
