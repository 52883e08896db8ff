package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's card header: a title, and a layout that setupInnerViewElements binds
 * once inflated.
 */
public class CardHeader
{
    protected String mTitle;
    private final Context context;
    private final int layout;

    public CardHeader(Context context, int layout)
    {
        this.context = context;
        this.layout = layout;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    /**
     * Empty in this stub, so the title is never shown; cardslib's version puts the title into its
     * title view.
     */
    public void setupInnerViewElements(View view)
    {
    }

    public View inflate(ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        setupInnerViewElements(view);
        return view;
    }
}
