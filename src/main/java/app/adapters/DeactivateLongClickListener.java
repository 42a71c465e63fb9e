package app.adapters;

import android.view.View;

import com.belvifen.cards.R;
import com.belvifen.cards.util.DialogUtils;

/**
 * Long press on an active box's row. Confirming sends the deactivation for the box number
 * captured when the row was bound.
 */
class DeactivateLongClickListener implements View.OnLongClickListener {
    final CardBoxAdapter adapter;
    final String cardBoxNbr;

    DeactivateLongClickListener(CardBoxAdapter adapter, String cardBoxNbr) {
        this.adapter = adapter;
        this.cardBoxNbr = cardBoxNbr;
    }

    @Override
    public boolean onLongClick(View v) {
        DialogUtils.showYesNoDialog(adapter.getContext(),
                adapter.getContext().getString(R.string.activeBox),
                adapter.getContext().getString(R.string.deactivateCardboxQuestion),
                adapter.getContext().getString(R.string.yes),
                adapter.getContext().getString(R.string.no),
                new DeactivateConfirmListener(this));
        return true;
    }
}
