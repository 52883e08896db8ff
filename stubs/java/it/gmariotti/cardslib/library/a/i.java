package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's card header, under the shortened name the fragment calls: a title, and
 * a layout that a(View) binds once inflated.
 */
public class i
{
    public String A;
    private final Context context;
    private final int layout;

    public i(Context context, int layout)
    {
        this.context = context;
        this.layout = layout;
    }

    public void a(String title)
    {
        A = title;
    }

    public void a(View view)
    {
    }

    public View inflate(ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        a(view);
        return view;
    }
}
