package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's card. A plain card shows nothing; a card with a list shows its header
 * and rows.
 */
public class Card
{
    private final Context context;

    public Card(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public void show(ViewGroup parent)
    {
    }
}
