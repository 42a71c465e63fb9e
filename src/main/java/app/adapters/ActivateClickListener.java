/*
 * Turns a tap on an inactive box's row into a yes/no dialog about activating it. The answer goes
 * to an ActivateConfirmListener, which reads the adapter and box number back from this listener.
 */
package app.adapters;

import android.view.View;

import com.belvifen.cards.R;
import com.belvifen.cards.util.DialogUtils;

class ActivateClickListener implements View.OnClickListener {
    final CardBoxAdapter adapter;
    final String cardBoxNbr;

    ActivateClickListener(CardBoxAdapter adapter, String cardBoxNbr) {
        this.adapter = adapter;
        this.cardBoxNbr = cardBoxNbr;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.showYesNoDialog(adapter.getContext(),
                adapter.getContext().getString(R.string.inactiveBox),
                adapter.getContext().getString(R.string.activateCardboxQuestion),
                adapter.getContext().getString(R.string.yes),
                adapter.getContext().getString(R.string.no),
                new ActivateConfirmListener(this));
    }
}
