/*
 * Receives the answer of the activate dialog. Only on yes does it ask the adapter to activate the
 * box number stored in the click listener.
 */
package app.adapters;

import com.belvifen.cards.util.callbacks.BooleanCallback;

class ActivateConfirmListener implements BooleanCallback {
    final ActivateClickListener clickListener;

    ActivateConfirmListener(ActivateClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            clickListener.adapter.activateCardBox(clickListener.cardBoxNbr);
        }
    }
}
