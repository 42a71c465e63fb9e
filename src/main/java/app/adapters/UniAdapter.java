/*
 * Lists universities from the caller's list, one row each. A row shows the name with its card
 * count and reveals a marker when its uuid matches the uni stored in preferences.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Uni;
import com.belvifen.cards.util.HtmlUtils;

import java.util.ArrayList;

public class UniAdapter extends ArrayAdapter<Uni> {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Uni> unis;

	public UniAdapter(Context context, ArrayList<Uni> unis) {
		// The ArrayAdapter is given no items; getCount and getView read the separate unis list
		// instead.
		super(context, R.layout.list_row_uni);
		this.context = context;
		this.inflater  = LayoutInflater.from( context );
		this.unis = unis;
	}

	@Override
	public int getCount() {
		return unis.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.list_row_uni, null, false);

		Uni uni = unis.get(position);

		TextView uniName = (TextView) convertView.findViewById(R.id.uni_name);
		// For example, a uni named Uni X with 120 cards is shown as Uni X (120 Lernkarten).
		uniName.setText(HtmlUtils.toSpanned(uni.uniName) + " (" + uni.numOfCards + " Lernkarten)");

		// The stored uni_uuid defaults to demo, so with nothing saved only a uni whose uuid is
		// demo gets the marker; a null uuid never matches.
		if (uni.uuid != null && uni.uuid.equals(AppPrefs.getStringPref(context, "uni_uuid", "demo"))) {
			convertView.findViewById(R.id.uni_preselected).setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
