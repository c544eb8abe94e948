/*
 * Supplies rows for a region-picker list in one of two modes, chosen by isOnlineData. Offline mode
 * shows one of two fixed name-and-flag tables, picked in the constructor by whether the
 * "smartchefPref" login preference equals "ww". Online mode shows JSON objects: the English name,
 * a subtitle in the device language, and a flag image loaded by Glide. getCount, getItem, getView
 * and filter all branch on the mode. filter rebuilds the visible list from a full copy on each
 * call. selectRegion marks the highlighted row, and tempSelectRegion keeps a copy so that clearing
 * the search restores it.
 */
package reflex.smartcafe.coffee_tea_brewing.CountryPicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reflex.smartcafe.coffee_tea_brewing.Constant;
import reflex.smartcafe.coffee_tea_brewing.R;

public class CountryAdapter extends BaseAdapter {

	/**
	 * The offline list on screen, cleared and refilled by filter; arraylist keeps the full
	 * unfiltered set it is rebuilt from.
	 */
	private List<CountryObject> regionNamesList = null;
	private ArrayList<CountryObject> arraylist;
	/**
	 * A position in the list currently shown, not in the full list, because getView compares it
	 * with the row position.
	 */
	int selectRegion = 0;
	int tempSelectRegion;

	/**
	 * This array and the two flag-id arrays that follow are read in step by index, so all three
	 * must keep the same order and length (44 entries each); for example, index 2 "Canada
	 * (français)" reuses the canada flags.
	 */
	private String[] arrRegions = { "United States", "Canada", "Canada (français)", "Argentina", "Chile", "Colombia", "Costa Rica", "Ecuador", "Guatemala", "México", "Panamá", "Paraguay", "Perú",
			"Puerto Rico", "Venezuela", "Österreich", "België/Belgique/ Belgien/Beldjike (English)", "Danmark (engelsk)", "Deutschland", "Éire (Béarla)", "España", "Suomi (englanti)", "France",
			"Italia", "Nederland (Engels)", "Norge (engelsk)", "Sverige (engelska)", "Schweiz", "Suisse", "Svizzera", "United Kingdom", "Europe (Other)",
			"Australia", "中国", "香港 (英語)", "India (English)", "日本", "Malaysia (Bahasa Inggeris)", "New Zealand", "Pilipinas (Ingles)", "Singapore (English)", "대한민국", "台灣", "ประเทศไทย (อังกฤษ)"
	};

	private int[] arrImageId = { R.drawable.usa, R.drawable.canada, R.drawable.canada, R.drawable.argentina, R.drawable.chile, R.drawable.colombia,
			R.drawable.costa_rica, R.drawable.ecuador, R.drawable.guatemala, R.drawable.mexico, R.drawable.panama, R.drawable.paraguay, R.drawable.peru,
			R.drawable.puerto_rico, R.drawable.venezuela, R.drawable.austria, R.drawable.belgium, R.drawable.denmark, R.drawable.germany, R.drawable.ireland,
			R.drawable.spain, R.drawable.finland, R.drawable.france, R.drawable.italy, R.drawable.netherlands, R.drawable.norway, R.drawable.sweden, R.drawable.switzerland, R.drawable.switzerland,
			R.drawable.switzerland, R.drawable.uk, R.drawable.eu, R.drawable.australia,
			R.drawable.china, R.drawable.hongkong, R.drawable.india, R.drawable.japan, R.drawable.malaysia, R.drawable.new_zealand, R.drawable.philippines, R.drawable.singapore, R.drawable.korea,
			R.drawable.taiwan_taipei, R.drawable.thailand
	};

	private int[] arrImageSelectId = { R.drawable.usa_select, R.drawable.canada_select, R.drawable.canada_select, R.drawable.argentina_select, R.drawable.chile_select,
			R.drawable.colombia_select, R.drawable.costa_rica_select, R.drawable.ecuador_select, R.drawable.guatemala_select, R.drawable.mexico_select, R.drawable.panama_select,
			R.drawable.paraguay_select, R.drawable.peru_select, R.drawable.puerto_rico_select, R.drawable.venezuela_select, R.drawable.austria_select, R.drawable.belgium_select, R.drawable.denmark_select, R.drawable.germany_select, R.drawable.ireland_select, R.drawable.spain_select, R.drawable.finland_select, R.drawable.france_select, R.drawable.italy_select,
			R.drawable.netherlands_select, R.drawable.norway_select, R.drawable.sweden_select, R.drawable.switzerland_select, R.drawable.switzerland_select, R.drawable.switzerland_select, R.drawable.uk_select, R.drawable.eu_select,  R.drawable.australia_select,
			R.drawable.china_select, R.drawable.hongkong_select, R.drawable.india_select, R.drawable.japan_select, R.drawable.malaysia_select, R.drawable.new_zealand_select, R.drawable.philippines_select, R.drawable.singapore_select, R.drawable.korea_select,
			R.drawable.taiwan_taipei_select, R.drawable.thailand_select
	};

	/**
	 * The "ww" set: 15 names matched in step by index with the two 15-entry drawable arrays below.
	 */
	private String[] arrRegions_WW = { "United States", "Canada-English", "Canada-French", "Deutschland", "Australia", "Belgique", "België", "Brazil", "France", "Netherlands",
			"New Zealand", "Österreich", "United Kingdom", "Schweiz", "Suisse" };

	private int[] arrImageId_WW = { R.drawable.usa, R.drawable.canada, R.drawable.canada, R.drawable.germany, R.drawable.australia, R.drawable.belgium,
			R.drawable.belgium, R.drawable.brazil, R.drawable.france, R.drawable.netherlands, R.drawable.new_zealand, R.drawable.austria, R.drawable.uk,
			R.drawable.switzerland, R.drawable.switzerland
	};

	private int[] arrImageSelectId_WW = { R.drawable.usa_select, R.drawable.canada_select, R.drawable.canada_select, R.drawable.germany_select, R.drawable.australia_select,
			R.drawable.belgium_select, R.drawable.belgium_select, R.drawable.brazil_select, R.drawable.france_select, R.drawable.netherlands_select,
			R.drawable.new_zealand_select, R.drawable.austria_select, R.drawable.uk_select, R.drawable.switzerland_select, R.drawable.switzerland_select
	};
	Context mContext;
	LayoutInflater inflater;
	/**
	 * The full online list that filter restores from; reload appends to it rather than replacing
	 * it.
	 */
	private ArrayList<JSONObject> dataList;
	Boolean isOnlineData;

	/**
	 * dataList is kept by reference, while dataListFiltered starts as a new copy, so filter's
	 * clear() empties only the copy.
	 */
	public CountryAdapter(Context context, int selectRegion, ArrayList<JSONObject> dataList, Boolean isOnlineData) {

		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		this.regionNamesList = new ArrayList<>();
		this.selectRegion = selectRegion;
		this.tempSelectRegion = selectRegion;
		this.dataList = dataList;
		this.isOnlineData = isOnlineData;

		// The "abc" default never equals "ww", so when the key is absent the 44-entry table is
		// used.
		SharedPreferences localSubGroup = context.getSharedPreferences("smartchefPref", Context.MODE_PRIVATE);
		if (localSubGroup.getString(Constant.PREF_LOGIN, "abc").equals("ww")) {
			for (int i = 0; i < arrRegions_WW.length; i++) {
				regionNamesList.add(new CountryObject(arrRegions_WW[i], arrImageId_WW[i], arrImageSelectId_WW[i]));
			}
		} else {
			for (int i = 0; i < arrRegions.length; i++) {
				regionNamesList.add(new CountryObject(arrRegions[i], arrImageId[i], arrImageSelectId[i]));
			}
		}

		// A snapshot of the full offline list, taken before any filtering, which filter uses as
		// its source.
		this.arraylist = new ArrayList<>();
		this.arraylist.addAll(regionNamesList);

		this.dataListFiltered = new ArrayList<>();
		this.dataListFiltered.addAll(dataList);
	}

	ArrayList<JSONObject> dataListFiltered;

	/**
	 * Caches the row's views on the row through setTag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public class ViewHolder {
		TextView name;
		TextView subTitle;
		ImageView image;
		LinearLayout row;
	}

	/**
	 * Counts the online filtered list or the offline visible list, so the count matches getItem
	 * and getView in the same mode.
	 */
	public int getCount() {
		if (isOnlineData) {
			return dataListFiltered.size();
		} else {
			return regionNamesList.size();
		}
	}

	/**
	 * Returns a JSONObject in online mode and a CountryObject offline, so callers must cast to
	 * match isOnlineData.
	 */
	public Object getItem(int position) {
		if (isOnlineData) {
			return dataListFiltered.get(position);
		} else {
			return regionNamesList.get(position);
		}
	}

	/**
	 * The id is just the position, so the same region gets a different id after filtering moves
	 * it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.row_item_region, null);
			holder.name = view.findViewById(R.id.txtRegion);
			holder.subTitle = view.findViewById(R.id.txtSub_Title);
			holder.image = view.findViewById(R.id.imgRegion);
			holder.row = view.findViewById(R.id.view_row);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}


		if (isOnlineData) {
			JSONObject objData = dataListFiltered.get(position);
			holder.subTitle.setVisibility(View.VISIBLE);
			try {
				String flagImage = "";
				String enLangName;
				String selLangName;
				// A missing "en" key throws before any setText. A missing device-language key
				// leaves the subtitle empty.
				String selLang = Locale.getDefault().getLanguage();
				enLangName = objData.getString("en");
				selLangName = objData.optString(selLang);
				holder.name.setText(enLangName);
				holder.subTitle.setText(selLangName);
				if (objData.has("flag")) {
					Object flagObject = objData.get("flag");
					// An array flag uses its first element; an empty array leaves flagImage as "".
					// Any other type goes through getString.
					if (flagObject instanceof JSONArray) {
						JSONArray jsonArray = objData.getJSONArray("flag");
						if (jsonArray.length() > 0) {
							flagImage = jsonArray.getString(0);
						}
					} else {
						flagImage = objData.getString("flag");
					}
					String flagURL = String.format("https://media-host.example/media/%s", flagImage);

					RequestOptions requestOptions = new RequestOptions();
					requestOptions.placeholder(R.drawable.no_img_available);
					Glide.with(mContext).load(flagURL).apply(requestOptions).into(holder.image);

					// Online rows show selection as a background colour, while offline rows,
					// below, swap in the "_select" drawable.
					if (position == selectRegion) {
						holder.row.setBackgroundColor(Color.parseColor("#33A5FF"));
					} else {
						holder.row.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			holder.name.setText(regionNamesList.get(position).getRegionName());
			holder.subTitle.setText("");
			holder.subTitle.setVisibility(View.GONE);
			// The selected offline row gets its highlighted drawable; every other row gets the
			// plain one, which resets recycled rows.
			if (position == selectRegion) {
				holder.image.setImageResource(regionNamesList.get(position).getRegionImageSelectedid());
			} else {
				holder.image.setImageResource(regionNamesList.get(position).getRegionImageid());
			}
		}
		return view;
	}

	/**
	 * The new items are appended to dataList, so dataList grows with each call, and an empty
	 * filter afterwards shows every item ever loaded. dataListFiltered becomes the caller's own
	 * list, which later filter calls clear and refill.
	 */
	public void reload(ArrayList<JSONObject> dataListFiltered, Boolean isOnlineData, int selectRegion) {
		this.isOnlineData = isOnlineData;
		this.dataList.addAll(dataListFiltered);
		this.dataListFiltered = dataListFiltered;
		this.selectRegion = selectRegion;
		this.tempSelectRegion = selectRegion;

		notifyDataSetChanged();
	}

	/**
	 * Sets both fields, so clearing the search text in online mode keeps this choice rather than
	 * an older one.
	 */
	public void didSelectItem(int selectRegion) {
		this.selectRegion = selectRegion;
		this.tempSelectRegion = selectRegion;
		notifyDataSetChanged();
	}

	/**
	 * Lowercases both the query and each name with the default locale, so matching is a
	 * case-insensitive substring test; for example, "can" matches "Canada" and "Canada (français)"
	 * in the offline table. A null query throws at toLowerCase.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		if (isOnlineData) {
			dataListFiltered.clear();
			if (charText.length() == 0) {
				dataListFiltered.addAll(dataList);
				// Only online mode restores the saved selection on an empty query; offline leaves
				// selectRegion as it is.
				this.selectRegion = this.tempSelectRegion;
			} else {
				for (JSONObject objFilter : dataList) {
					try {
						// Online search looks only at the English "en" name; an object without it
						// is logged and left out of the results.
						String enLangCode = objFilter.getString("en");
						enLangCode = enLangCode.toLowerCase(Locale.getDefault());
						if (enLangCode.contains(charText)) {
							dataListFiltered.add(objFilter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e(Constant.TEXT_LOG, "filter Error: " + e);
					}
				}
			}
		} else {
			// Rebuilt from arraylist on every call, so each query filters the full set, not the
			// previous result.
			regionNamesList.clear();
			if (charText.length() == 0) {
				regionNamesList.addAll(arraylist);
			} else {
				for (CountryObject wp : arraylist) {
					if (wp.getRegionName().toLowerCase(Locale.getDefault()).contains(charText)) {
						regionNamesList.add(wp);
					}
				}
			}
		}

		// Tells the list to call getCount and getView again against the rebuilt list.
		notifyDataSetChanged();
	}
}
