package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's card, under the shortened name the fragment calls. A plain card shows
 * nothing; a card with a list shows its header and rows.
 */
public class b_2
{
    private final Context context;

    public b_2(Context context)
    {
        this.context = context;
    }

    public Context m()
    {
        return context;
    }

    public void show(ViewGroup parent)
    {
    }
}
